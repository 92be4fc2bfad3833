package cn.solderix.sdk.device.protocol.cmd;

/**
 * Y007 手环协议
 */
public class Y007BandCmd {

    public static class CRC32MPEG2 {

        /**
         * CRC-32/MPEG-2: poly 0x04C11DB7, init 0xFFFFFFFF, not reflected, no final xor.
         */
        public static int CRC32MPEG2GetValue(byte[] data) {
            int crc = 0xFFFFFFFF;
            for (byte b : data) {
                crc ^= (b & 0xFF) << 24;
                for (int i = 0; i < 8; i++) {
                    crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
                }
            }
            return crc;
        }
    }
}
