package cn.solderix.sdk.device.protocol.base.utils;

import java.util.zip.CRC32;

public class CrcUtils {

    /**
     * The unsigned CRC-32 (IEEE 802.3) of the bytes.
     */
    public static long crc32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return crc32.getValue();
    }

}
