package cn.solderix.sdk.device.protocol.base.utils;

public class MacUtils {

    /**
     * Input containing a colon returns unchanged; e.g. aabbccddeeff becomes aa:bb:cc:dd:ee:ff.
     */
    public static String convertMac(String mac) {
        if (mac.contains(":")) {
            return mac;
        }
        // put a colon before every two characters, then drop the leading one
        return mac.replaceAll("(.{2})", ":$1").substring(1);
    }

}
