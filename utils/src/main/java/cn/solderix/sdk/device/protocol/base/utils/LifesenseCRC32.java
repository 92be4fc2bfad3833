package cn.solderix.sdk.device.protocol.base.utils;

public class LifesenseCRC32 {

    /**
     * The unsigned CRC-32 of a multi-frame command's content, as LifesenseA6Cmd checks it.
     */
    public static long crc32(byte[] bytes) {
        return CrcUtils.crc32(bytes);
    }

}
