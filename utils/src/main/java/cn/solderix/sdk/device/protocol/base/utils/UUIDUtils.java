/*
 * Compares Bluetooth LE UUID strings by widening any four-character form into the 128-bit base
 * UUID, then matching case-insensitively.
 */
package cn.solderix.sdk.device.protocol.base.utils;

public class UUIDUtils {

    private static final String BLE_BASE_UUID_PREFIX = "0000";
    private static final String BLE_BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * Case is ignored, and a 16-bit short form such as fd19 equals 0000fd19-0000-1000-8000-00805f9b34fb.
     */
    public static boolean isSameBleUUID(String uuid, String otherUuid) {
        // A null on either side gives false, even when both are null.
        if (uuid == null || otherUuid == null) {
            return false;
        }
        return toFullBleUUID(uuid).equalsIgnoreCase(toFullBleUUID(otherUuid));
    }

    private static String toFullBleUUID(String uuid) {
        // Only length is checked: "180f" becomes 0000180f-0000-1000-8000-00805f9b34fb, and any
        // other length passes through unchanged.
        return uuid.length() == 4 ? BLE_BASE_UUID_PREFIX + uuid + BLE_BASE_UUID_SUFFIX : uuid;
    }

}
