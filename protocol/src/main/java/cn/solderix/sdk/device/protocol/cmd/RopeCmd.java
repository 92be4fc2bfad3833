/*
 * Builds and parses the hex-encoded byte frames exchanged with a BLE device, and holds the service
 * and characteristic UUIDs those frames travel on. Framed commands share one layout: a head byte,
 * a version byte, a 16-bit additive checksum, then a body of command byte, 16-bit length and
 * payload. `RopeLinkLayerData` models both header frames and sequence-numbered continuation
 * frames. The static builders write little-endian fields into a `ByteBuf` of their own and release
 * it when done. `generateOtaInfoCmd` reads an OTA zip through `getOtaFileInfo`, and `splitCmd`
 * cuts any encoded frame into 20-byte write chunks. `OldOta` produces the short unframed commands
 * of the older OTA exchange.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.ZipUtil;
import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.base.utils.UUIDUtils;
import cn.solderix.sdk.device.protocol.dto.RopeRecordA2Dto;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RopeCmd {

    public static final String ROPE_FIRMWARE_CHARACTERISTIC_UUID = "00002a26-0000-1000-8000-00805f9b34fb";

    public static final String ROPE_MAIN_SERVICE_UUID = "0000ffd0-0000-1000-8000-00805f9b34fb";
    public static final String ROPE_WRITE_CHARACTERISTIC_UUID = "0000ffd1-0000-1000-8000-00805f9b34fb";
    public static final String ROPE_INDICATION_CHARACTERISTIC_UUID = "0000ffd2-0000-1000-8000-00805f9b34fb";

    public static final String ROPE_CONTROL_WRITE_CHARACTERISTIC_UUID = "0000fec1-0000-1000-8000-00805f9b34fb";
    public static final String ROPE_CONTROL_NOTIFY_CHARACTERISTIC_UUID = "0000fec2-0000-1000-8000-00805f9b34fb";
    public static final String ROPE_FILE_WRITE_CHARACTERISTIC_UUID = "0000fec3-0000-1000-8000-00805f9b34fb";

    public static final String ROPE_OLD_WRITE_NOTIFY_CHARACTERISTIC_UUID = "00005631-55aa-efde-2323-985feabcd512";
    public static final String ROPE_OLD_FILE_WRITE_CHARACTERISTIC_UUID = "00005632-55aa-efde-2323-985feabcd512";

    /**
     * `Arrays.asList` gives a fixed-size list, so calling add or remove on it throws.
     */
    public static final List<Integer> INDICATION_HANDLE_LIST = Arrays.asList(25, 29);

    /**
     * Returns true only when the service UUID and the characteristic UUID both match, each
     * compared through `UUIDUtils.isSameBleUUID`.
     */
    public static boolean isRopeIndication(String uuid, String characteristicUuid) {
        return UUIDUtils.isSameBleUUID(ROPE_MAIN_SERVICE_UUID, uuid) && UUIDUtils.isSameBleUUID(ROPE_INDICATION_CHARACTERISTIC_UUID, characteristicUuid);
    }

    /**
     * A frame takes one of two shapes. A non-null head gives a full header: head, version, 2-byte
     * LE verify code, cmd, 2-byte LE length, then the payload. A null head gives a single seq byte
     * followed by the payload.
     */
    @Getter
    @Setter
    public static class RopeLinkLayerData implements Serializable {

        private static final long serialVersionUID = 3186710149661630615L;

        private Integer head;
        private Integer protocolVersion;
        private Integer verifyCode;
        private Integer cmd;
        private Integer seq;
        private Integer length;

        private byte[] payload;

        /**
         * With head set, protocolVersion, verifyCode, cmd and length must all be non-null. A null
         * one fails on unboxing and surfaces as "data is invalid". Length is written as stored and
         * is not recomputed from the payload. Byte fields keep only their low 8 bits.
         */
        public String toHex() {
            ByteBuf buf = null;
            try {

                buf = ByteBufUtils.getDefaultByteBuf();

                if (this.getHead() != null) {
                    buf.writeByte(this.getHead());
                    buf.writeByte(this.getProtocolVersion());
                    buf.writeShortLE(this.getVerifyCode());
                    buf.writeByte(this.getCmd());
                    buf.writeShortLE(this.getLength());
                } else {
                    buf.writeByte(this.getSeq());
                }

                if (this.getPayload() != null) {
                    buf.writeBytes(this.getPayload());
                }

                return ByteBufUtil.hexDump(buf);
            } catch (Exception e) {
                throw new RuntimeException("data is invalid");
            } finally {
                // The buffer is released whether or not encoding failed, because hexDump has
                // already copied its contents into the string.
                ByteBufUtils.release(buf);
            }
        }

        public static RopeLinkLayerData parseFromHex(String hex) {
            return parseFromByteArray(HexUtils.toByteArray(hex));
        }

        /**
         * The first byte decides the shape. For example, bytes FC A0 34 12 81 09 00 ... give head
         * 0xFC, version 0xA0, verifyCode 0x1234, cmd 0x81 and length 9, and the rest becomes the
         * payload. Length is not checked against the payload size. An empty or truncated array
         * fails on read and surfaces as "data is invalid".
         */
        public static RopeLinkLayerData parseFromByteArray(byte[] byteArray) {
            RopeLinkLayerData data = new RopeLinkLayerData();
            ByteBuf buf = null;
            try {

                buf = ByteBufUtils.getDefaultByteBuf();
                buf.writeBytes(byteArray);

                short headOrSeq = buf.readUnsignedByte();
                if (headOrSeq == 0xFC) {
                    // head not null
                    data.setHead((int) headOrSeq);
                    data.setProtocolVersion((int) buf.readUnsignedByte());
                    data.setVerifyCode(buf.readUnsignedShortLE());
                    data.setCmd((int) buf.readUnsignedByte());
                    data.setLength(buf.readUnsignedShortLE());
                } else {
                    data.setSeq((int) headOrSeq);
                }

                if (buf.readableBytes() > 0) {
                    // When nothing follows the header or seq byte, payload stays null rather than
                    // becoming an empty array.
                    data.setPayload(ByteBufUtil.getBytes(buf));
                }

                return data;
            } catch (Exception e) {
                throw new RuntimeException("data is invalid");
            } finally {
                ByteBufUtils.release(buf);
            }
        }

    }

    /**
     * Filled by `getOtaFileInfo` from the OTA zip's manifest. The bin stream is left open, and
     * whoever holds this object must close it.
     */
    @Getter
    @Setter
    public static class OtaFileInfo {

        private BigInteger applicationVersion;
        private Integer projectNumber;
        private Integer deviceType;
        private Integer firmwareCrc16;

        /**
         * Taken from `available()` on the bin entry stream, not read from the manifest.
         */
        private Integer fileSize;

        private InputStream binFileInputStream;

    }

    /**
     * Sums every byte as an unsigned value by reading it back from its two hex digits, then keeps
     * the low 16 bits. For example, 81 09 00 gives 0x8A, and a sum of 0x10005 gives 0x0005.
     */
    public static int getVerifyCode(byte[] bytes) {
        int verifyCode = 0;
        String cmdHex = HexUtils.toHex(bytes);
        for (int i = 0; i < bytes.length; i++) {
            String v = cmdHex.substring(i * 2, i * 2 + 2);
            int intv = Integer.valueOf(v, 16);
            verifyCode += intv;
        }

        verifyCode = verifyCode & 0xFFFF;

        return verifyCode;
    }

    /**
     * The checksum covers the cmd byte, the LE payload length and the payload, but not the head or
     * version bytes. This is the same body the frame builders sum. A null payload fails and
     * surfaces as "data is invalid".
     */
    public static int getVerifyCode(int cmd, byte[] payload) {
        ByteBuf buf = null;
        try {

            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeByte(cmd);
            buf.writeShortLE(payload.length);
            buf.writeBytes(payload);

            byte[] bytes = ByteBufUtil.getBytes(buf);
            return getVerifyCode(bytes);

        } catch (Exception e) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(buf);
        }
    }

    /**
     * Builds the frame FC A0 + checksum + body. The body is cmd 0x81, length 9, then mode (1
     * byte), setting (2 LE), time (4 LE) and delay (2 LE), which is exactly 9 payload bytes and 16
     * bytes in all. The output changes from call to call because it embeds the current time.
     */
    public static String generateRopeStartCmd(int mode, int setting, int delay) {
        ByteBuf cmdByteBuf = null;
        ByteBuf byteBuf = null;
        try {
            cmdByteBuf = ByteBufUtils.getDefaultByteBuf();
            cmdByteBuf.writeByte(0x81);
            cmdByteBuf.writeShortLE(9);
            cmdByteBuf.writeByte(mode);
            cmdByteBuf.writeShortLE(setting);
            // Seconds since the epoch, cast to int and written little-endian.
            cmdByteBuf.writeIntLE((int) (System.currentTimeMillis() / 1000));
            cmdByteBuf.writeShortLE(delay);

            byte[] bytes = ByteBufUtil.getBytes(cmdByteBuf);

            byteBuf = ByteBufUtils.getDefaultByteBuf();
            byteBuf.writeByte(0xFC);
            byteBuf.writeByte(0xA0);
            // The checksum is taken over the body bytes only, so it must be computed before the
            // body is appended after it.
            byteBuf.writeShortLE(getVerifyCode(bytes));
            byteBuf.writeBytes(bytes);
            byte[] resultBytes = ByteBufUtil.getBytes(byteBuf);

            return HexUtils.toHex(resultBytes);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            ByteBufUtils.release(cmdByteBuf);
            ByteBufUtils.release(byteBuf);
        }
    }

    /**
     * Unlike the other builders, this writes no checksum and no computed length. It starts with
     * the fixed bytes 1E FF FC A2, whatever the list sizes are. The variable `length` simply holds
     * the fixed 0xFC. Exceptions are rethrown unchanged rather than wrapped.
     */
    public static String generateRopeRecordA2Cmd(RopeRecordA2Dto record) {
        ByteBuf cmdByteBuf = null;
        try {
            cmdByteBuf = ByteBufUtils.getDefaultByteBuf();
            cmdByteBuf.writeByte(0x1E);
            cmdByteBuf.writeByte(Integer.valueOf("FF", 16));

            Integer length = Integer.valueOf("FC", 16);
            cmdByteBuf.writeByte(length);

            cmdByteBuf.writeByte(Integer.valueOf("A2", 16));

            // The MAC hex is converted to bytes and reversed. For example, "112233445566" goes out
            // as 66 55 44 33 22 11.
            byte[] macArray = HexUtils.toByteArray(record.getMac());
            ArrayUtils.reverse(macArray);
            cmdByteBuf.writeBytes(macArray);

            cmdByteBuf.writeByte(record.getMode());
            // The time is narrowed to its low 32 bits and written little-endian.
            cmdByteBuf.writeIntLE(Long.valueOf(record.getTime()).intValue());
            cmdByteBuf.writeShortLE(record.getNums());
            cmdByteBuf.writeByte(record.getStatus());

            List<Integer> historyNums = record.getHistoryNums();
            if (historyNums != null) {
                // Values are packed two per byte, with the first in the high nibble, so each is
                // expected to be 0–15. For example, [3, 5] becomes 0x35; an odd last value gets a
                // zero low nibble.
                for (int i = 0; i < historyNums.size(); i = i + 2) {
                    cmdByteBuf.writeByte(Integer.parseInt(StringUtils.leftPad(Integer.toBinaryString(historyNums.get(i)), 4, "0") + StringUtils.leftPad(Integer.toBinaryString(i + 1 < historyNums.size() ? historyNums.get(i + 1) : 0), 4, "0"), 2));
                }
            }

            // Each value is appended as decimal text, so the values are expected to be 0 or 1.
            // Every eight of them form one byte, first value as the top bit. For example,
            // [1,0,1,0,0,0,0,1] gives "10100001", which is 0xA1. Only complete groups of eight are
            // written.
            List<Integer> historyTripWireNums = record.getHistoryTripWireNums();
            if (historyTripWireNums != null) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < historyTripWireNums.size(); i++) {
                    builder.append(historyTripWireNums.get(i));
                    if ((i + 1) % 8 == 0) {
                        cmdByteBuf.writeByte(Integer.parseInt(builder.toString(), 2));
                        builder = new StringBuilder();
                    }
                }
            }

            byte[] bytes = ByteBufUtil.getBytes(cmdByteBuf);

            return HexUtils.toHex(bytes);
        } catch (Exception e) {
            throw e;
        } finally {
            ByteBufUtils.release(cmdByteBuf);
        }
    }

    /**
     * Reads manifest.json from the zip and walks manifest → application. Its bin_file names the
     * firmware entry, and init_packet_data supplies the version, project number, device type and
     * CRC16. On success the bin stream is returned open. On any failure it is closed and the error
     * is rethrown as a RuntimeException with the same message. The manifest stream is always
     * closed.
     */
    public static OtaFileInfo getOtaFileInfo(ZipFile zipFile) {
        InputStream inputStream = null;
        InputStream binFileInputStream = null;
        try {
            inputStream = ZipUtil.get(zipFile, "manifest.json");
            byte[] byteArray = IOUtils.toByteArray(inputStream);
            // Decodes the manifest with the platform default charset.
            String json = new String(byteArray);

            JSONObject jsonObject = JSONObject.parseObject(json);
            // A missing key yields a null object here, so the next access fails and is reported
            // through the catch below.
            JSONObject application = jsonObject.getJSONObject("manifest").getJSONObject("application");
            String binFile = application.getString("bin_file");

            binFileInputStream = ZipUtil.get(zipFile, binFile);

            JSONObject initPacketData = application.getJSONObject("init_packet_data");
            BigInteger applicationVersion = initPacketData.getBigInteger("application_version");
            Integer projectNumber = initPacketData.getInteger("project_number");
            Integer deviceType = initPacketData.getInteger("device_type");
            Integer firmwareCrc16 = initPacketData.getInteger("firmware_crc16");

            Integer fileSize = binFileInputStream.available();

            OtaFileInfo otaFileInfo = new OtaFileInfo();
            otaFileInfo.setDeviceType(deviceType);
            otaFileInfo.setFileSize(fileSize);
            otaFileInfo.setFirmwareCrc16(firmwareCrc16);
            otaFileInfo.setProjectNumber(projectNumber);
            otaFileInfo.setApplicationVersion(applicationVersion);
            otaFileInfo.setBinFileInputStream(binFileInputStream);
            return otaFileInfo;
        } catch (Exception e) {
            IOUtils.closeQuietly(binFileInputStream);
            throw new RuntimeException(e.getMessage());
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Builds the frame 55 A0 + checksum + body. The body is cmd 0x02 and length 15, then fileType
     * (1), file size (4 LE), device type (2), a zero word (2), version (2), CRC16 (2) and prnn
     * (2), which adds up to 15.
     */
    public static String generateOtaInfoCmd(ZipFile zipFile, int fileType, int prnn) {
        ByteBuf cmdByteBuf = null;
        ByteBuf byteBuf = null;
        OtaFileInfo otaFileInfo = getOtaFileInfo(zipFile);
        if (otaFileInfo == null) {
            throw new RuntimeException("OTA file is invalid.");
        }
        try {
            cmdByteBuf = ByteBufUtils.getDefaultByteBuf();
            cmdByteBuf.writeByte(0x02);
            cmdByteBuf.writeShortLE(0x0F);
            cmdByteBuf.writeByte(fileType);
            cmdByteBuf.writeIntLE(otaFileInfo.getFileSize());
            cmdByteBuf.writeShortLE(otaFileInfo.getDeviceType());
            cmdByteBuf.writeShortLE(0);
            // The application version is narrowed to int and then written as a short, so only its
            // low 16 bits are sent.
            cmdByteBuf.writeShortLE(otaFileInfo.getApplicationVersion().intValue());
            cmdByteBuf.writeShortLE(otaFileInfo.getFirmwareCrc16());
            cmdByteBuf.writeShortLE(prnn);

            final byte[] bytes = ByteBufUtil.getBytes(cmdByteBuf);

            // The same low-16-bit byte sum as `getVerifyCode(byte[])`, computed inline over the
            // body.
            int verifyCode = 0;

            String cmdHex = HexUtils.toHex(bytes);
            for (int i = 0; i < bytes.length; i++) {
                String v = cmdHex.substring(i * 2, i * 2 + 2);
                int intv = Integer.valueOf(v, 16);
                verifyCode += intv;
            }

            byteBuf = ByteBufUtils.getDefaultByteBuf();
            byteBuf.writeByte(0x55);
            byteBuf.writeByte(0xA0);
            byteBuf.writeShortLE(verifyCode & 0xFFFF);
            byteBuf.writeBytes(bytes);
            byte[] resultBytes = ByteBufUtil.getBytes(byteBuf);

            return HexUtils.toHex(resultBytes);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            // Only the header fields are used here, so the bin stream opened for them is closed.
            IOUtils.closeQuietly(otaFileInfo.getBinFileInputStream());
            ByteBufUtils.release(cmdByteBuf);
            ByteBufUtils.release(byteBuf);
        }
    }

    /**
     * Builds the frame 55 A0 + checksum + body 10 01 00 fileType. For example, fileType 1 gives
     * body 10 01 00 01, whose sum is 0x12, so the frame is 55 A0 12 00 10 01 00 01.
     */
    public static String generateFileSendFinishCmd(int fileType) {
        ByteBuf cmdByteBuf = null;
        ByteBuf byteBuf = null;
        try {
            cmdByteBuf = ByteBufUtils.getDefaultByteBuf();
            cmdByteBuf.writeByte(0x10);
            // Payload length 1: the file type.
            cmdByteBuf.writeShortLE(0x01);
            cmdByteBuf.writeByte(fileType);

            final byte[] bytes = ByteBufUtil.getBytes(cmdByteBuf);

            int verifyCode = 0;

            // Same 16-bit byte sum over the body as in `generateOtaInfoCmd`.
            String cmdHex = HexUtils.toHex(bytes);
            for (int i = 0; i < bytes.length; i++) {
                String v = cmdHex.substring(i * 2, i * 2 + 2);
                int intv = Integer.valueOf(v, 16);
                verifyCode += intv;
            }

            byteBuf = ByteBufUtils.getDefaultByteBuf();
            byteBuf.writeByte(0x55);
            byteBuf.writeByte(0xA0);
            byteBuf.writeShortLE(verifyCode & 0xFFFF);
            byteBuf.writeBytes(bytes);
            byte[] resultBytes = ByteBufUtil.getBytes(byteBuf);

            return HexUtils.toHex(resultBytes);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            ByteBufUtils.release(cmdByteBuf);
            ByteBufUtils.release(byteBuf);
        }
    }

    /**
     * The first chunk carries 20 raw bytes. Each later chunk carries up to 19 bytes behind a
     * one-byte index written as at least two hex digits, so every chunk fits in 20 bytes. For
     * example, a 45-byte command gives bytes 0–19, then "01" + bytes 20–38, then "02" + bytes
     * 39–44. A command of 20 bytes or fewer is returned as a single chunk with no index.
     */
    public static List<String> splitCmd(byte[] cmd) {
        int mtu = 20;

        byte[][] blobBytesArray = null;
        if (cmd.length > mtu) {
            byte[] first = Arrays.copyOfRange(cmd, 0, mtu);
            // The remainder after the first 20 bytes is cut into 19-byte pieces, and the last
            // piece may be shorter.
            blobBytesArray = ArrayUtil.split(Arrays.copyOfRange(cmd, mtu, cmd.length), mtu - 1);
            blobBytesArray = ArrayUtil.insert(blobBytesArray, 0, new byte[][]{first});
        } else {
            blobBytesArray = new byte[1][];
            blobBytesArray[0] = cmd;
        }

        List<String> result = new ArrayList<>();
        for (int x = 0; x < blobBytesArray.length; x++) {
            StringBuilder sb = new StringBuilder();
            String blobData = HexUtil.encodeHexStr(blobBytesArray[x]);
            if (x > 0) {
                // The index starts at 1 for the second chunk. `leftPad` only widens the hex text
                // and never cuts it, so an index above 255 takes three or more digits.
                sb.append(StringUtils.leftPad(Integer.toHexString(x), 2, "0"));
            }
            sb.append(blobData);

            result.add(sb.toString());
        }

        return result;
    }

    public static RopeCmd parseFromHex(String hex) {
        return null;
    }

    /**
     * Commands for the older OTA exchange. They have no head, version or checksum, and most of
     * them are fixed hex strings.
     */
    public static class OldOta {
        public static String generate0x01Cmd() {
            return "0104";
        }

        public static String generate0x02Cmd(int cmd) {
            // 0 selects "0200", and any other value selects "0201".
            return cmd == 0 ? "0200" : "0201";
        }

        public static String generate0x03Cmd() {
            return "03";
        }

        public static String generate0x04Cmd() {
            return "04";
        }

        public static String generate0x05Cmd() {
            return "05";
        }

        public static String generate0x06Cmd() {
            return "06";
        }

        /**
         * Twelve bytes: two zero ints, then the file size as an LE int. For example, 1024 gives
         * 00000000 00000000 00040000.
         */
        public static String generateOtaFileSizeCmd(int fileSize) {
            ByteBuf cmdByteBuf = null;
            try {
                cmdByteBuf = ByteBufUtils.getDefaultByteBuf();
                cmdByteBuf.writeIntLE(0);
                cmdByteBuf.writeIntLE(0);
                cmdByteBuf.writeIntLE(fileSize);

                final byte[] bytes = ByteBufUtil.getBytes(cmdByteBuf);
                return HexUtils.toHex(bytes);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(cmdByteBuf);
            }
        }

        /**
         * Fourteen bytes, all little-endian: 0x0001, the project number (2), the application
         * version (4), 0x0001, 0xFFFE (sent as FE FF) and the CRC16 (2).
         */
        public static String generateOtaHeaderInfoCmd(int projectNumber, int applicationVersion, int firmwareCrc16) {
            ByteBuf cmdByteBuf = null;
            try {
                cmdByteBuf = ByteBufUtils.getDefaultByteBuf();
                cmdByteBuf.writeShortLE(0x01);
                cmdByteBuf.writeShortLE(projectNumber);
                cmdByteBuf.writeIntLE(applicationVersion);
                cmdByteBuf.writeShortLE(0x01);
                cmdByteBuf.writeShortLE(0xFFFE);
                cmdByteBuf.writeShortLE(firmwareCrc16);

                final byte[] bytes = ByteBufUtil.getBytes(cmdByteBuf);
                return HexUtils.toHex(bytes);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(cmdByteBuf);
            }
        }
    }

}
