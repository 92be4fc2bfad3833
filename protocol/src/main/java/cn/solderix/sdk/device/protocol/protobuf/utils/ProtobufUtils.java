/*
 * Converts protobuf ByteString and string-list values into new Java ArrayLists. Each method
 * returns null rather than an empty list when its input is null or empty, so callers must
 * null-check the result.
 */
package cn.solderix.sdk.device.protocol.protobuf.utils;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;

import java.util.ArrayList;
import java.util.List;

public class ProtobufUtils {

    /**
     * Bytes are sign-extended, so 0xFF becomes -1. Use toUnsignedIntegerList when values from 0 to
     * 255 are needed.
     */
    public static List<Integer> toIntegerList(ByteString byteString) {
        if (byteString != null && !byteString.isEmpty()) {
            List<Integer> out = new ArrayList<>();
            byteString.forEach(byteVal -> {
                out.add(byteVal.intValue());
            });
            return out;
        }
        return null;
    }

    public static List<String> toStringList(ProtocolStringList protocolStringList) {
        if (protocolStringList != null && !protocolStringList.isEmpty()) {
            // The result is a separate ArrayList, so changing it leaves the protobuf list
            // untouched.
            List<String> out = new ArrayList<>();
            protocolStringList.forEach(val -> {
                out.add(val);
            });
            return out;
        }
        return null;
    }

    /**
     * Each byte maps into 0..255, so 0xFF becomes 255.
     */
    public static List<Integer> toUnsignedIntegerList(ByteString byteString) {
        if (byteString != null && !byteString.isEmpty()) {
            List<Integer> out = new ArrayList<>();
            byteString.forEach(byteVal -> {
                // 单个字节的无符号值
                out.add(Byte.toUnsignedInt(byteVal));
            });
            return out;
        }
        return null;
    }
}
