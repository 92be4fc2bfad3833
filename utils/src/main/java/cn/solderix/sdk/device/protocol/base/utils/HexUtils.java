package cn.solderix.sdk.device.protocol.base.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;

public class HexUtils {

    /**
     * Odd-length or non-hex input throws; upper and lower case are both accepted.
     */
    public static byte[] toByteArray(String hex) {
        try {
            return Hex.decodeHex(hex.toCharArray());
        } catch (DecoderException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two upper-case hex digits a byte, no separators; an empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        return Hex.encodeHexString(bytes).toUpperCase();
    }

    /**
     * The text that the hex bytes spell, e.g. 312e30 gives 1.0.
     */
    public static String decodeHexStr(String hex) {
        return new String(toByteArray(hex), StandardCharsets.UTF_8);
    }

}
