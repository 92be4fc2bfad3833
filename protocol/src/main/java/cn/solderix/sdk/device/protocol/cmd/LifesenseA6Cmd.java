/*
 * Encodes and decodes the commands of a Bluetooth LE device protocol carried on a fixed set of
 * GATT characteristics. To send, a command class's getData gives the 2-byte command code followed
 * by its fields. LifesenseA6FrameData.fromCmdData then cuts those bytes into frames that fit the
 * MTU, adding a CRC32 only when more than one frame is needed, and toHex renders each frame as a
 * control byte, a length byte and the content. To receive, fromHex parses each frame, and
 * parseCmdData joins the frame contents, checks the CRC for multi-frame input and hands the bytes
 * after the code to a new instance of the matching command class. Each method that uses a ByteBuf
 * takes it from ByteBufUtils and releases it in finally, logging any exception as JSON and
 * rethrowing it as a RuntimeException.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ByteUtil;
import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.base.utils.JsonUtils;
import cn.solderix.sdk.device.protocol.base.utils.LifesenseCRC32;
import cn.solderix.sdk.device.protocol.base.utils.UUIDUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members and nested types; the class-wide log is also used by the nested
 * classes, each of which logs an exception as JSON before rethrowing it unchecked.
 */
@Slf4j
public class LifesenseA6Cmd {
    /**
     * Characteristic and service identifiers in 128-bit form. Of these, only the main service and
     * the notify, ack-notify and indication characteristics are referenced by the two checks
     * below, which compare through UUIDUtils.isSameBleUUID rather than String.equals.
     */
    public static final String MAIN_SERVICE_UUID = "0000a610-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_WRITE_WITH_RESPONSE_CHARACTERISTIC_UUID = "0000a623-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_WRITE_CHARACTERISTIC_UUID = "0000a624-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_ACK_WRITE_CHARACTERISTIC_UUID = "0000a622-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_NOTIFY_CHARACTERISTIC_UUID = "0000a621-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_INDICATION_CHARACTERISTIC_UUID = "0000a620-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_ACK_NOTIFY_CHARACTERISTIC_UUID = "0000a625-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_CHARACTERISTIC_UUID = "0000a640-0000-1000-8000-00805f9b34fb";
    public static final String FEATURE_CHARACTERISTIC_UUID = "0000a641-0000-1000-8000-00805f9b34fb";

    public static final long BLOOD_PRESSURE_DEVICE_UTC_OFFSET = 1262275200;

    /**
     * True only when the service is the main service and the characteristic is either the notify
     * or the ack-notify one. The indication characteristic is not matched here but by
     * isA6Indication, so a caller routing incoming data must test both.
     */
    public static boolean isA6Notify(String serviceUuid, String characteristicUuid) {
        if (UUIDUtils.isSameBleUUID(MAIN_SERVICE_UUID, serviceUuid)) {
            if (UUIDUtils.isSameBleUUID(MAIN_NOTIFY_CHARACTERISTIC_UUID, characteristicUuid)
                    || UUIDUtils.isSameBleUUID(MAIN_ACK_NOTIFY_CHARACTERISTIC_UUID, characteristicUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the indication characteristic under the main service; the notify
     * characteristics give false here.
     */
    public static boolean isA6Indication(String serviceUuid, String characteristicUuid) {
        if (UUIDUtils.isSameBleUUID(MAIN_SERVICE_UUID, serviceUuid)
                && UUIDUtils.isSameBleUUID(MAIN_INDICATION_CHARACTERISTIC_UUID, characteristicUuid)) {
            return true;
        }
        return false;
    }

    /**
     * Joins the content of the frames in list order, so the caller must pass them sorted by
     * frameSeq; frameSeq and frameCount are not checked. The first two bytes are read as the
     * unsigned big-endian command code, and the remainder becomes the payload parsed by the
     * matching command class. An empty list, a frame with null content, too few bytes or a CRC
     * mismatch all reach the caller as a RuntimeException wrapping the cause.
     */
    public static LifesenseA6CmdData parseCmdData(List<LifesenseA6FrameData> frameDataList) {
        ByteBuf byteBuf = null;

        try {
            byteBuf = ByteBufUtils.getDefaultByteBuf();
            int cmd = 0;
            byte[] cmdData = null;

            // A single frame carries no CRC, matching LifesenseA6FrameData.fromCmdData, which
            // appends one only when it splits. getBytes copies all readable bytes after the code
            // without moving the reader index.
            if (frameDataList.size() == 1) {
                LifesenseA6FrameData frameData = frameDataList.get(0);
                byteBuf.writeBytes(frameData.getContent());
                cmd = byteBuf.readUnsignedShort();
                cmdData = ByteBufUtil.getBytes(byteBuf);
            } else {
                for (LifesenseA6FrameData frameData : frameDataList) {
                    byteBuf.writeBytes(frameData.getContent());
                }

                // multi-frame commands end with a CRC32 over cmd + data
                cmd = byteBuf.readUnsignedShort();
                // The payload is everything after the code except the 4-byte trailer. For example,
                // 34 joined bytes give a 2-byte code, 28 payload bytes and a 4-byte CRC. With
                // fewer than 4 bytes after the code, the array size is negative and the allocation
                // throws.
                cmdData = new byte[byteBuf.readableBytes() - 4];
                byteBuf.readBytes(cmdData);
                long crc32 = byteBuf.readUnsignedInt();

                // The code is rebuilt as two big-endian bytes so that the checksum covers the same
                // code-plus-payload bytes that the sender passed to LifesenseCRC32.
                byte[] cmdBytes = ByteUtil.shortToBytes((short) cmd, ByteOrder.BIG_ENDIAN);
                byte[] fullCmdData = ArrayUtil.addAll(cmdBytes, cmdData);
                log.info(HexUtils.toHex(fullCmdData));
                long realCrc32 = LifesenseCRC32.crc32(fullCmdData);
                log.info("crc32:{},realCrc32:{},intcrc32:{}", crc32, realCrc32, (int) crc32);

                // The mismatch is thrown inside the try, so the catch below wraps it in a second
                // RuntimeException.
                if (crc32 != realCrc32) {
                    throw new RuntimeException("crc32 is invalid.");
                }
            }

            // Each case builds a new instance, so a result never shares state with earlier ones.
            // The 0x1100, 0x1102, 0x2100, 0x2101, 0x2104 and 0x4903 classes parse with the layout
            // of the class they extend.
            switch (cmd) {
                case 0x0001:
                    return new LifesenseA6Cmd0x0001().fromCmdData(cmdData);
                case 0x0002:
                    return new LifesenseA6Cmd0x0002().fromCmdData(cmdData);
                case 0x0003:
                    return new LifesenseA6Cmd0x0003().fromCmdData(cmdData);
                case 0x0004:
                    return new LifesenseA6Cmd0x0004().fromCmdData(cmdData);
                case 0x0007:
                    return new LifesenseA6Cmd0x0007().fromCmdData(cmdData);
                case 0x0008:
                    return new LifesenseA6Cmd0x0008().fromCmdData(cmdData);
                case 0x0009:
                    return new LifesenseA6Cmd0x0009().fromCmdData(cmdData);
                case 0x000A:
                    return new LifesenseA6Cmd0x000A().fromCmdData(cmdData);
                case 0x1000:
                    return new LifesenseA6Cmd0x1000().fromCmdData(cmdData);
                case 0x1002:
                    return new LifesenseA6Cmd0x1002().fromCmdData(cmdData);
                case 0x1100:
                    return new LifesenseA6Cmd0x1100().fromCmdData(cmdData);
                case 0x1101:
                    return new LifesenseA6Cmd0x1101().fromCmdData(cmdData);
                case 0x1102:
                    return new LifesenseA6Cmd0x1102().fromCmdData(cmdData);
                case 0x1104:
                    return new LifesenseA6Cmd0x1104().fromCmdData(cmdData);
                case 0x1105:
                    return new LifesenseA6Cmd0x1105().fromCmdData(cmdData);
                case 0x2100:
                    return new LifesenseA6Cmd0x2100().fromCmdData(cmdData);
                case 0x2101:
                    return new LifesenseA6Cmd0x2101().fromCmdData(cmdData);
                case 0x2104:
                    return new LifesenseA6Cmd0x2104().fromCmdData(cmdData);
                case 0x4803:
                    return new LifesenseA6Cmd0x4803().fromCmdData(cmdData);
                case 0x4901:
                    return new LifesenseA6Cmd0x4901().fromCmdData(cmdData);
                case 0x4902:
                    return new LifesenseA6Cmd0x4902().fromCmdData(cmdData);
                case 0x4903:
                    return new LifesenseA6Cmd0x4903().fromCmdData(cmdData);
                case 0x4904:
                    return new LifesenseA6Cmd0x4904().fromCmdData(cmdData);
                case 0x4C02:
                    return new LifesenseA6Cmd0x4C02().fromCmdData(cmdData);
                // A code without a case yields null rather than an exception, so callers must
                // check the result before using it.
                default:
                    return null;
            }
        } catch (Exception e) {
            log.warn(JsonUtils.toJson(e));
            throw new RuntimeException(e);
        } finally {
            ByteBufUtils.release(byteBuf);
        }
    }

    /**
     * Contract shared by the command classes. getCmd gives the 16-bit code and getData gives the
     * encoded bytes, starting with that code. fromCmdData fills the object from the bytes after
     * the code and returns the same instance. So getData output is two bytes longer than the input
     * fromCmdData expects.
     */
    public interface LifesenseA6CmdData {
        int getCmd();

        byte[] getData();

        LifesenseA6CmdData fromCmdData(byte[] cmdData);
    }

    /**
     * One transport frame: a 4-bit frame count and a 4-bit sequence number packed into a control
     * byte, followed by the content. Frames come from fromCmdData, ack and nack for sending, and
     * from fromHex for received data.
     */
    @Getter
    @Setter
    public static class LifesenseA6FrameData {
        /**
         * Total frames in the command: 1 for an unsplit command, and 0 in ack and nack frames.
         */
        private int frameCount;
        /**
         * Zero-based position of this frame; fromCmdData numbers frames 0 to frameCount - 1.
         */
        private int frameSeq;
        private byte[] content;

        /**
         * Serialises as control byte, length byte and content in lowercase hex from Netty's
         * hexDump. For example, frameCount 2, frameSeq 1 and content aabbcc give "2103aabbcc".
         * Content must stay at 255 bytes or fewer for the single length byte to be exact.
         */
        public String toHex() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                // getFrameControl returns an Integer that is unboxed here, and writeByte keeps
                // only its low 8 bits.
                byteBuf.writeByte(this.getFrameControl());

                if (this.getContent() != null) {
                    byteBuf.writeByte(this.getContent().length);
                    byteBuf.writeBytes(this.getContent());
                } else {
                    // Null content gives just the control byte and a zero length, which fromHex
                    // reads back with null content.
                    byteBuf.writeByte(0);
                }

                return ByteBufUtil.hexDump(ByteBufUtil.getBytes(byteBuf));
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        /**
         * Control byte 0x00 and the one-byte content 0x01, so toHex gives "000101".
         */
        public static LifesenseA6FrameData ack() {
            LifesenseA6FrameData frameData = new LifesenseA6FrameData();
            frameData.setFrameSeq(0);
            frameData.setFrameCount(0);
            frameData.setContent(new byte[]{0x01});

            return frameData;
        }

        /**
         * Builds a control-0x00 frame whose content is 0x02, 0x00 and then one byte per listed
         * sequence number, in list order. For example, [1, 3] gives content 02 00 01 03 and toHex
         * "000402000103". A null or empty list leaves only 02 00.
         */
        public static LifesenseA6FrameData nack(List<Integer> frameSeqList) {
            LifesenseA6FrameData frameData = new LifesenseA6FrameData();
            frameData.setFrameSeq(0);
            frameData.setFrameCount(0);
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeByte(0x02);
                byteBuf.writeByte(0x00);

                if (CollectionUtils.isNotEmpty(frameSeqList)) {
                    for (Integer frameSeq : frameSeqList) {
                        // The Integer is unboxed, so a null element throws and surfaces as a
                        // RuntimeException. writeByte keeps the low 8 bits of each value.
                        byteBuf.writeByte(frameSeq);
                    }
                }

                frameData.setContent(ByteBufUtil.getBytes(byteBuf));
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }

            return frameData;
        }

        /**
         * Packs frameCount into the high nibble and frameSeq into the low nibble by joining two
         * 4-digit binary strings. For example, count 3 and seq 1 give "00110001", which is 0x31
         * (49). leftPad only pads and never truncates, so a value above 15 adds digits instead of
         * being masked; both values must stay in 0..15 for the result to fit one byte.
         */
        public Integer getFrameControl() {
            StringBuilder builder = new StringBuilder();
            builder.append(StringUtils.leftPad(Integer.toBinaryString(this.getFrameCount()), 4, "0"));
            builder.append(StringUtils.leftPad(Integer.toBinaryString(this.getFrameSeq()), 4, "0"));

            return Integer.parseInt(builder.toString(), 2);
        }

        /**
         * Splits encoded command bytes, as returned by getData and so starting with the code, into
         * frames whose content is at most mtu - 5 bytes. With mtu 23 the limit is 18. A 30-byte
         * command gets a 4-byte CRC32 appended big-endian, making 34 bytes, which are cut into 18
         * and 16 bytes: two frames with frameCount 2 and frameSeq 0 and 1. A command of 18 bytes
         * or fewer becomes one frame with frameCount 1 and no CRC.
         */
        public static List<LifesenseA6FrameData> fromCmdData(byte[] cmdData, int mtu) {
            List<LifesenseA6FrameData> result = new ArrayList<>();

            try {
                // mtu - 3 是GATT头部， 2表示frame头部 mtu  min = 23
                if (cmdData.length > (mtu - 3 - 2)) {
                    // Once the length exceeds the limit, the four added bytes guarantee at least
                    // two chunks, so a CRC is present exactly when there is more than one frame.
                    // This is the rule parseCmdData relies on. The (int) cast keeps the low 32
                    // bits of the checksum.
                    long crc32 = LifesenseCRC32.crc32(cmdData);
                    byte[] fullCmdData = ArrayUtils.addAll(cmdData, ByteUtil.intToBytes((int) crc32, ByteOrder.BIG_ENDIAN));
                    // Chunks keep their order, and only the last chunk can be shorter. Because the
                    // control byte holds the count in four bits, the split must give 15 frames or
                    // fewer, which is at most 270 bytes including the CRC when mtu is 23.
                    byte[][] contentArr = ArrayUtil.split(fullCmdData, mtu - 3 - 2);
                    int frameCount = contentArr.length;


                    for (int frameSeq = 0;frameSeq < frameCount;frameSeq++) {
                        LifesenseA6FrameData frameData = new LifesenseA6FrameData();
                        frameData.setFrameCount(frameCount);
                        frameData.setFrameSeq(frameSeq);
                        frameData.setContent(contentArr[frameSeq]);
                        result.add(frameData);
                    }
                } else {
                    int frameCount = 1;
                    int frameSeq = 0;
                    LifesenseA6FrameData frameData = new LifesenseA6FrameData();
                    frameData.setFrameCount(frameCount);
                    frameData.setFrameSeq(frameSeq);
                    // The array is stored by reference by the Lombok setter, so later changes to
                    // cmdData show in the frame.
                    frameData.setContent(cmdData);
                    result.add(frameData);
                }

                return result;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            }
        }

        /**
         * Parses one frame given as hex: a control byte, a length byte, then the content. The high
         * nibble of the control byte becomes frameCount and the low nibble frameSeq. Content is
         * set only when the length is positive and equals the number of bytes left; otherwise
         * content stays null.
         */
        public static LifesenseA6FrameData fromHex(String frameDataHex) {
            LifesenseA6FrameData frameData = new LifesenseA6FrameData();
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                // The whole hex string is decoded; input shorter than two bytes makes one of the
                // two reads below throw, and the catch wraps it.
                byteBuf.writeBytes(HexUtils.toByteArray(frameDataHex));

                int frameControl = byteBuf.readUnsignedByte();
                int length = byteBuf.readUnsignedByte();
                // The control byte is widened to an 8-digit binary string and cut into two
                // nibbles. For example, 0x21 becomes "00100001", giving frameCount 2 and frameSeq
                // 1.
                String frameControlBinStr = StringUtils.leftPad(Integer.toBinaryString(frameControl), 8, "0");
                frameData.setFrameCount(Integer.parseInt(frameControlBinStr.substring(0, 4), 2));
                frameData.setFrameSeq(Integer.parseInt(frameControlBinStr.substring(4, 8), 2));

                // For example, "2103aabbcc" sets content aabbcc, while "2104aabbcc" or "2100"
                // leave content null. Callers must check getContent before joining frames in
                // parseCmdData.
                if (length > 0 && length == byteBuf.readableBytes()) {
                    frameData.setContent(ByteBufUtil.getBytes(byteBuf));
                }
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }

            return frameData;
        }
    }

    /**
     * Command 0x0001: a 6-byte identifier held as hex text and a one-byte status. With deviceId
     * "a1b2c3d4e5f6" and status 1, getData gives 00 01 a1 b2 c3 d4 e5 f6 01.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x0001 implements LifesenseA6CmdData {
        /**
         * Parsed from exactly 6 bytes, while getData writes however many bytes the string decodes
         * to, so the string must hold 6 bytes of hex for the parser to read it back.
         */
        private String deviceId;
        /**
         * Read with readByte, so bytes 0x80 to 0xFF come back negative. writeByte keeps the low 8
         * bits, so a parsed -1 is written back as 0xFF.
         */
        private int status;

        @Override
        public int getCmd() {
            return 0x0001;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeBytes(HexUtils.toByteArray(this.getDeviceId()));
                byteBuf.writeByte(this.getStatus());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                byte[] deviceIdBytes = new byte[6];
                byteBuf.readBytes(deviceIdBytes);
                this.setDeviceId(HexUtils.toHex(deviceIdBytes));
                this.setStatus(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x0002: a single result byte, so getData yields 3 bytes including the code.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x0002 implements LifesenseA6CmdData {
        private int result;

        @Override
        public int getCmd() {
            return 0x0002;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeByte(this.getResult());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);
                // Needs one byte. The value is read signed, so 0xFF becomes -1.
                this.setResult(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x0003: user number then result, one byte each, encoded as 00 03 followed by the two
     * bytes.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x0003 implements LifesenseA6CmdData {
        private int userNumber;
        private int result;


        @Override
        public int getCmd() {
            return 0x0003;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeByte(this.getUserNumber());
                byteBuf.writeByte(this.getResult());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);
                // Both bytes are read signed, in the same order getData writes them; fewer than
                // two bytes throw.
                this.setUserNumber(byteBuf.readByte());
                this.setResult(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x0004: the same one-byte result layout as 0x0002, kept in its own class so that
     * getCmd and parseCmdData distinguish the two codes.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x0004 implements LifesenseA6CmdData {
        private int result;

        @Override
        public int getCmd() {
            return 0x0004;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeByte(this.getResult());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);
                // Needs one byte, read signed; any extra bytes are ignored.
                this.setResult(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x0007: a 6-byte code as hex, then the user number and the battery as one byte each,
     * 8 data bytes after the command code.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x0007 implements LifesenseA6CmdData {
        private String code;
        private int userNumber;
        private int battery;


        @Override
        public int getCmd() {
            return 0x0007;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeBytes(HexUtils.toByteArray(this.getCode()));
                byteBuf.writeByte(this.getUserNumber());
                byteBuf.writeByte(this.getBattery());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // The code is always parsed from exactly 6 bytes, so the user number sits at
                // offset 6 and the battery at offset 7.
                byte[] codeBytes = new byte[6];
                byteBuf.readBytes(codeBytes);
                this.setCode(HexUtils.toHex(codeBytes));
                this.setUserNumber(byteBuf.readByte());
                // The battery is read signed, so a byte above 0x7F comes back negative.
                this.setBattery(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x0008: result, a 6-byte hex code, work type and platform, 9 data bytes after the
     * command code.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x0008 implements LifesenseA6CmdData {
        private int result;
        private String code;
        private int workType;
        private int platform;


        @Override
        public int getCmd() {
            return 0x0008;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeByte(this.getResult());
                byteBuf.writeBytes(HexUtils.toByteArray(this.getCode()));
                byteBuf.writeByte(this.getWorkType());
                byteBuf.writeByte(this.getPlatform());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // The order differs from 0x0007: the result comes first, so the 6-byte code starts
                // at offset 1 and the work type sits at offset 7.
                this.setResult(byteBuf.readByte());
                byte[] codeBytes = new byte[6];
                byteBuf.readBytes(codeBytes);
                this.setCode(HexUtils.toHex(codeBytes));
                this.setWorkType(byteBuf.readByte());
                this.setPlatform(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x0009: a flag byte whose bits 0x01, 0x02 and 0x04 mark that mtu, slave latency and
     * supervisory timeout follow as one byte each. Bits 0x08, 0x10 and 0x20 only announce UTC,
     * time zone and timestamp support and carry no values.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x0009 implements LifesenseA6CmdData {
        private int flag;
        /**
         * These three booleans are set only by fromCmdData. getData derives bits 0x01 to 0x04 from
         * whether mtu, slaveLatency and supervisoryTimeout are non-null and ignores these
         * booleans.
         */
        private boolean supportMtu;
        private boolean supportSlaveLatency;
        private boolean supportSupervisoryTimeout;
        private boolean supportUtc;
        private boolean supportTimeZone;
        private boolean supportTimestamp;

        /**
         * Null means absent. Parsed values are unsigned bytes, 0 to 255.
         */
        private Integer mtu;
        private Integer slaveLatency;
        private Integer supervisoryTimeout;

        @Override
        public int getCmd() {
            return 0x0009;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());

                // The binary string is built most significant bit first: timestamp, time zone,
                // UTC, supervisory timeout, slave latency, mtu. For example, mtu 185 with UTC
                // support gives "001001", flag 0x09, and output 00 09 09 b9.
                StringBuilder flagBuilder = new StringBuilder();
                flagBuilder.append(this.isSupportTimestamp() ? 1 : 0);
                flagBuilder.append(this.isSupportTimeZone() ? 1 : 0);
                flagBuilder.append(this.isSupportUtc() ? 1 : 0);
                flagBuilder.append(this.getSupervisoryTimeout() != null ? 1 : 0);
                flagBuilder.append(this.getSlaveLatency() != null ? 1 : 0);
                flagBuilder.append(this.getMtu() != null ? 1 : 0);
                // The stored flag is overwritten, so after this call it matches the bytes written,
                // whatever value was set before.
                this.setFlag(Integer.parseInt(flagBuilder.toString(), 2));

                byteBuf.writeByte(this.getFlag());

                // Values follow in ascending bit order, mtu first, which is the order fromCmdData
                // reads them.
                if (this.getMtu() != null) {
                    byteBuf.writeByte(this.getMtu());
                }
                if (this.getSlaveLatency() != null) {
                    byteBuf.writeByte(this.getSlaveLatency());
                }
                if (this.getSupervisoryTimeout() != null) {
                    byteBuf.writeByte(this.getSupervisoryTimeout());
                }

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // readByte sign-extends, but only bits 0x01 to 0x20 are tested, and sign extension
                // does not change them.
                this.setFlag(byteBuf.readByte());

                // These checks must stay in ascending bit order, because each one consumes the
                // next byte only when its bit is set. For example, flag 0x05 reads mtu from the
                // first byte and supervisory timeout from the second.
                if ((this.getFlag() & 0x01) == 0x01) {
                    this.setMtu((int) byteBuf.readUnsignedByte());
                    this.setSupportMtu(true);
                }

                if ((this.getFlag() & 0x02) == 0x02) {
                    this.setSlaveLatency((int) byteBuf.readUnsignedByte());
                    this.setSupportSlaveLatency(true);
                }


                if ((this.getFlag() & 0x04) == 0x04) {
                    this.setSupervisoryTimeout((int) byteBuf.readUnsignedByte());
                    this.setSupportSupervisoryTimeout(true);
                }


                if ((this.getFlag() & 0x08) == 0x08) {
                    this.setSupportUtc(true);
                }

                if ((this.getFlag() & 0x10) == 0x10) {
                    this.setSupportTimeZone(true);
                }

                if ((this.getFlag() & 0x20) == 0x20) {
                    this.setSupportTimestamp(true);
                }

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x000A: the same flag scheme as 0x0009, except that the UTC, time-zone and timestamp
     * bits carry values. After the one-byte fields come a 4-byte UTC, a 1-byte time zone and a
     * 4-byte timestamp.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x000A implements LifesenseA6CmdData {
        private int flag;
        private Integer mtu;
        private Integer slaveLatency;
        private Integer supervisoryTimeout;
        private Long utc;
        private Integer timeZone;
        private Long timestamp;


        @Override
        public int getCmd() {
            return 0x000A;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());

                // The flag is rebuilt from which fields are non-null, most significant bit first.
                // For example, mtu and utc set give "001001" = 0x09 and a payload of flag, mtu
                // byte and 4 UTC bytes, 6 data bytes in all.
                StringBuilder flagBuilder = new StringBuilder();
                flagBuilder.append(this.getTimestamp() != null ? 1 : 0);
                flagBuilder.append(this.getTimeZone() != null ? 1 : 0);
                flagBuilder.append(this.getUtc() != null ? 1 : 0);
                flagBuilder.append(this.getSupervisoryTimeout() != null ? 1 : 0);
                flagBuilder.append(this.getSlaveLatency() != null ? 1 : 0);
                flagBuilder.append(this.getMtu() != null ? 1 : 0);
                this.setFlag(Integer.parseInt(flagBuilder.toString(), 2));

                byteBuf.writeByte(this.getFlag());

                if (this.getMtu() != null) {
                    byteBuf.writeByte(this.getMtu());
                }
                if (this.getSlaveLatency() != null) {
                    byteBuf.writeByte(this.getSlaveLatency());
                }
                if (this.getSupervisoryTimeout() != null) {
                    byteBuf.writeByte(this.getSupervisoryTimeout());
                }
                if (this.getUtc() != null) {
                    // intValue keeps the low 32 bits and the parser reads them back unsigned, so
                    // values from 0 to 4294967295 round-trip unchanged.
                    byteBuf.writeInt(this.getUtc().intValue());
                }
                if (this.getTimeZone() != null) {
                    // One byte holds the zone. A negative value such as -8 is written as 0xF8, and
                    // fromCmdData reads it back as 248.
                    byteBuf.writeByte(this.getTimeZone());
                }
                if (this.getTimestamp() != null) {
                    byteBuf.writeInt(this.getTimestamp().intValue());
                }

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // The flag byte is read signed, but only bits 0x01 to 0x20 are tested.
                this.setFlag(byteBuf.readByte());

                // The reads follow the writer's ascending bit order, and a field whose bit is
                // clear stays null.
                if ((this.getFlag() & 0x01) == 0x01) {
                    this.setMtu((int) byteBuf.readUnsignedByte());
                }

                if ((this.getFlag() & 0x02) == 0x02) {
                    this.setSlaveLatency((int) byteBuf.readUnsignedByte());
                }


                if ((this.getFlag() & 0x04) == 0x04) {
                    this.setSupervisoryTimeout((int) byteBuf.readUnsignedByte());
                }


                if ((this.getFlag() & 0x08) == 0x08) {
                    this.setUtc(byteBuf.readUnsignedInt());
                }

                if ((this.getFlag() & 0x10) == 0x10) {
                    this.setTimeZone((int) byteBuf.readUnsignedByte());
                }

                if ((this.getFlag() & 0x20) == 0x20) {
                    this.setTimestamp(byteBuf.readUnsignedInt());
                }

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }


    /**
     * Command 0x1000: a 2-byte unsigned setting code followed by a one-byte result, a layout
     * reused by 0x1100 and 0x2100. For example, settingCmd 0x1101 with result 0 encodes as 10 00
     * 11 01 00.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x1000 implements LifesenseA6CmdData {
        private int settingCmd;
        private int result;


        @Override
        public int getCmd() {
            return 0x1000;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeShort(this.getSettingCmd());
                byteBuf.writeByte(this.getResult());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // Needs 3 bytes. The setting code is read unsigned, 0 to 65535, and the result is
                // read signed.
                this.setSettingCmd(byteBuf.readUnsignedShort());
                this.setResult(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x1002, also used by 0x1102: a flag byte where 0x01 marks a 4-byte UTC, 0x02 a
     * 1-byte time zone and 0x04 a 4-byte timestamp, with the values following in that order.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x1002 implements LifesenseA6CmdData {
        private int flag;
        private Long utc;
        private Integer timeZone;
        private Long timestamp;

        @Override
        public int getCmd() {
            return 0x1002;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());

                // Bits are appended as timestamp, time zone, UTC, so UTC lands on 0x01. For
                // example, UTC and timestamp set without a time zone give "101" = 0x05 and 9 data
                // bytes: the flag, 4 UTC bytes and 4 timestamp bytes.
                StringBuilder flagBuilder = new StringBuilder();
                flagBuilder.append(this.getTimestamp() != null ? 1 : 0);
                flagBuilder.append(this.getTimeZone() != null ? 1 : 0);
                flagBuilder.append(this.getUtc() != null ? 1 : 0);
                this.setFlag(Integer.parseInt(flagBuilder.toString(), 2));

                byteBuf.writeByte(this.getFlag());
                if (this.getUtc() != null) {
                    byteBuf.writeInt(this.getUtc().intValue());
                }
                if (this.getTimeZone() != null) {
                    byteBuf.writeByte(this.getTimeZone());
                }
                if (this.getTimestamp() != null) {
                    byteBuf.writeInt(this.getTimestamp().intValue());
                }

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // Reads in ascending bit order to match the writer; a missing bit leaves its field
                // null. The time zone comes back unsigned, so -8 written as 0xF8 parses as 248.
                this.setFlag(byteBuf.readByte());

                if ((this.getFlag() & 0x01) == 0x01) {
                    this.setUtc(byteBuf.readUnsignedInt());
                }

                if ((this.getFlag() & 0x02) == 0x02) {
                    this.setTimeZone((int) byteBuf.readUnsignedByte());
                }


                if ((this.getFlag() & 0x04) == 0x04) {
                    this.setTimestamp(byteBuf.readUnsignedInt());
                }

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x1101, reused by 0x2101: a fixed 9-byte user profile with no optional fields. It
     * holds the user number, gender and age (one byte each), height (2 bytes), the sports flag and
     * sports level (one byte each), and weight (2 bytes).
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x1101 implements LifesenseA6CmdData {
        private int userNumber;
        private int gender;
        private int age;
        private int height;
        private boolean sportsUser;
        private int sportsLevel;
        private int weight;


        @Override
        public int getCmd() {
            return 0x1101;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeByte(this.getUserNumber());
                byteBuf.writeByte(this.getGender());
                byteBuf.writeByte(this.getAge());
                byteBuf.writeShort(this.getHeight());
                // The sports flag is written as 1 or 0.
                byteBuf.writeByte(this.isSportsUser() ? 1 : 0);
                byteBuf.writeByte(this.getSportsLevel());
                byteBuf.writeShort(this.getWeight());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // User number and gender are read signed, while age, height, sports level and
                // weight are read unsigned; fewer than 9 bytes throw.
                this.setUserNumber(byteBuf.readByte());
                this.setGender(byteBuf.readByte());
                this.setAge(byteBuf.readUnsignedByte());
                this.setHeight(byteBuf.readUnsignedShort());
                // Only the exact byte 0x01 counts as true; any other value, such as 0x02, parses
                // as false.
                this.setSportsUser(byteBuf.readByte() == 0x01);
                this.setSportsLevel(byteBuf.readUnsignedByte());
                this.setWeight(byteBuf.readUnsignedShort());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Uses the 0x1000 layout. Because getData calls this.getCmd(), the override alone makes it
     * write 11 00 as the code.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x1100 extends LifesenseA6Cmd0x1000 {
        @Override
        public int getCmd() {
            return 0x1100;
        }
    }

    /**
     * Uses the 0x1002 flag layout, including the derived flag, with 0x1102 as the code.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x1102 extends LifesenseA6Cmd0x1002 {
        @Override
        public int getCmd() {
            return 0x1102;
        }
    }

    /**
     * Command 0x1104, reused by 0x2104: a single unit byte, 3 bytes with the code.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x1104 implements LifesenseA6CmdData {
        private int unit;


        @Override
        public int getCmd() {
            return 0x1104;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeByte(this.getUnit());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // The unit is read signed from the first byte; any extra bytes are ignored.
                this.setUnit(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x1105: user number, clear and a 2-byte unsigned items value, 4 data bytes. For
     * example, user 1, clear 0 and items 3 encode as 11 05 01 00 00 03.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x1105 implements LifesenseA6CmdData {
        private int userNumber;
        private int clear;
        private int items;


        @Override
        public int getCmd() {
            return 0x1105;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeByte(this.getUserNumber());
                byteBuf.writeByte(this.getClear());
                byteBuf.writeShort(this.getItems());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                this.setUserNumber(byteBuf.readByte());
                this.setClear(byteBuf.readByte());
                // Items is read unsigned, 0 to 65535, after the two signed single bytes.
                this.setItems(byteBuf.readUnsignedShort());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * The 0x1101 profile layout under code 0x2101.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x2101 extends LifesenseA6Cmd0x1101 {
        @Override
        public int getCmd() {
            return 0x2101;
        }
    }

    /**
     * Extends 0x1100 and so uses the 0x1000 layout; getCmd returns 0x2100.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x2100 extends LifesenseA6Cmd0x1100 {
        @Override
        public int getCmd() {
            return 0x2100;
        }
    }

    /**
     * The 0x1104 unit layout under code 0x2104.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x2104 extends LifesenseA6Cmd0x1104 {
        @Override
        public int getCmd() {
            return 0x2104;
        }
    }

    /**
     * Command 0x4803: a 2-byte flag followed by optional fields in bit order. Bit 0x01 marks an SN
     * length byte plus that many SN bytes, 0x02 a 6-byte MAC, 0x04 battery and 0x08 RSSI (one byte
     * each), and 0x10 a 4-byte UTC.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x4803 implements LifesenseA6CmdData {
        private int flag;
        private Integer snNumberLength;
        private String deviceSn;
        private String deviceMac;
        private Integer battery;
        private Integer rssi;
        private Long utc;

        @Override
        public int getCmd() {
            return 0x4803;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                // Unlike 0x0009, 0x000A and 0x1002, the flag here is written as stored, not
                // derived from the fields. The caller must set bits that match the non-null fields
                // for the parser to read them back.
                byteBuf.writeShort(this.getFlag());

                if (this.getSnNumberLength() != null) {
                    byteBuf.writeByte(this.getSnNumberLength());

                    // The SN is sent as raw characters when its length equals snNumberLength, and
                    // otherwise as hex. With length 6, "SN0001" is written as its six character
                    // bytes in the platform charset; with length 3, "0a0b0c" becomes the bytes 0a
                    // 0b 0c.
                    if (!StringUtils.isEmpty(this.getDeviceSn())) {
                        if (this.getDeviceSn().length() == this.getSnNumberLength()) {
                            byteBuf.writeBytes(this.getDeviceSn().getBytes());
                        } else {
                            byteBuf.writeBytes(HexUtils.toByteArray(this.getDeviceSn()));
                        }
                    }
                }

                if (!StringUtils.isEmpty(this.getDeviceMac())) {
                    byteBuf.writeBytes(HexUtils.toByteArray(this.getDeviceMac()));
                }

                if (this.getBattery() != null) {
                    byteBuf.writeByte(this.getBattery());
                }

                if (this.getRssi() != null) {
                    // A negative RSSI such as -60 is written as 0xC4 and parses back as 196, since
                    // fromCmdData reads it unsigned.
                    byteBuf.writeByte(this.getRssi());
                }

                if (this.getUtc() != null) {
                    byteBuf.writeInt(this.getUtc().intValue());
                }

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // readShort sign-extends, which leaves the tested bits 0x01 to 0x10 unchanged.
                this.setFlag(byteBuf.readShort());

                if ((this.getFlag() & 0x01) == 0x01) {
                    this.setSnNumberLength((int) byteBuf.readUnsignedByte());
                }

                // On a fresh instance snNumberLength is non-null only when bit 0x01 was just read,
                // so the SN bytes are read only with that bit.
                if (this.getSnNumberLength() != null) {
                    byte[] deviceSnBytes = new byte[this.getSnNumberLength()];
                    byteBuf.readBytes(deviceSnBytes);

                    // The SN is decoded with the platform default charset, because new
                    // String(byte[]) is used without naming one.
                    this.setDeviceSn(new String(deviceSnBytes));
                }

                if ((this.getFlag() & 0x02) == 0x02) {
                    byte[] macBytes = new byte[6];
                    byteBuf.readBytes(macBytes);

                    this.setDeviceMac(HexUtils.toHex(macBytes));
                }

                if ((this.getFlag() & 0x04) == 0x04) {
                    // Battery and RSSI are read unsigned, 0 to 255, each only when its own bit is
                    // set.
                    this.setBattery((int) byteBuf.readUnsignedByte());
                }

                if ((this.getFlag() & 0x08) == 0x08) {
                    this.setRssi((int) byteBuf.readUnsignedByte());
                }


                if ((this.getFlag() & 0x10) == 0x10) {
                    this.setUtc(byteBuf.readUnsignedInt());
                }

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x4901: user number and status, one byte each, both read signed; encoded as 49 01
     * followed by the two bytes.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x4901 implements LifesenseA6CmdData {
        private int userNumber;
        private int status;

        @Override
        public int getCmd() {
            return 0x4901;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeByte(this.getUserNumber());
                byteBuf.writeByte(this.getStatus());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                this.setUserNumber(byteBuf.readByte());
                this.setStatus(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x4902, also parsed for 0x4903: a measurement record. It starts with 14 fixed bytes:
     * a 2-byte pending count, a 4-byte flag and four 2-byte values (systolic, diastolic, mean and
     * status). Optional fields selected by flag bits follow.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x4902 implements LifesenseA6CmdData {
        private int unUploadDataCount;
        /**
         * Held as a long because the parser reads the 4-byte flag unsigned.
         */
        private long flag;
        /**
         * Derived from flag bit 0x01 when parsing. It adds no bytes, and getData does not write it
         * separately.
         */
        private int unit;
        private int systolic;
        private int diastolic;
        private int meanPressure;
        private int bloodPressureStatus;
        private Integer pulseRate;
        private Integer userNumber;
        private Long utc;
        private Integer timeZone;
        private Long timestamp;
        /**
         * Set from flag bit 0x10, which likewise adds no bytes.
         */
        private boolean bodyMovementDetection;

        @Override
        public int getCmd() {
            return 0x4902;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeShort(this.getUnUploadDataCount());
                // The flag is written as stored rather than derived, so its bits must match which
                // optional fields are non-null for the parser to find them. The (int) cast keeps
                // the low 32 bits.
                byteBuf.writeInt((int) this.getFlag());
                byteBuf.writeShort(this.getSystolic());
                byteBuf.writeShort(this.getDiastolic());
                byteBuf.writeShort(this.getMeanPressure());
                byteBuf.writeShort(this.getBloodPressureStatus());

                // Optional values follow in the parser's order: pulse (bit 0x02), user number
                // (0x04), UTC (0x08) and time zone (0x100). For example, flag 0x0A with pulse 72
                // and a UTC adds 2 + 4 bytes to the 14 fixed ones, 20 data bytes.
                if (this.getPulseRate() != null) {
                    byteBuf.writeShort(this.getPulseRate());
                }

                if (this.getUserNumber() != null) {
                    byteBuf.writeByte(this.getUserNumber());
                }

                if (this.getUtc() != null) {
                    byteBuf.writeInt(this.getUtc().intValue());
                }

                if (this.getTimeZone() != null) {
                    byteBuf.writeByte(this.getTimeZone());
                }

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // The fixed part is read first and unconditionally; fewer than 14 bytes make a
                // read throw.
                this.setUnUploadDataCount(byteBuf.readUnsignedShort());
                this.setFlag(byteBuf.readUnsignedInt());
                this.setSystolic(byteBuf.readUnsignedShort());
                this.setDiastolic(byteBuf.readUnsignedShort());
                this.setMeanPressure(byteBuf.readUnsignedShort());
                this.setBloodPressureStatus(byteBuf.readUnsignedShort());

                // 单位
                if ((this.getFlag() & 0x01) == 0x01) {

                    // Bit 0x01 selects unit 1, and its absence unit 0; no byte is consumed either
                    // way.
                    this.setUnit(1);
                } else {
                    this.setUnit(0);
                }

                // The remaining checks consume bytes in ascending bit order; reordering them would
                // misalign every later field.
                if ((this.getFlag() & 0x02) == 0x02) {
                    this.setPulseRate(byteBuf.readUnsignedShort());
                }

                if ((this.getFlag() & 0x04) == 0x04) {
                    this.setUserNumber((int) byteBuf.readUnsignedByte());
                }


                if ((this.getFlag() & 0x08) == 0x08) {
                    this.setUtc(byteBuf.readUnsignedInt());
                }

                // 肢体移动
                if ((this.getFlag() & 0x10) == 0x10) {
                    this.setBodyMovementDetection(true);
                }

                if ((this.getFlag() & 0x20) == 0x20) {
                    if (this.getUtc() != null) {
                    }
                }

                // Bit 0x100 reads the time zone after any UTC bytes, unsigned, 0 to 255.
                if ((this.getFlag() & 0x100) == 0x100) {
                    this.setTimeZone((int) byteBuf.readUnsignedByte());
                }

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Parses and encodes with the 0x4902 layout; only the code differs.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x4903 extends LifesenseA6Cmd0x4902 {
        @Override
        public int getCmd() {
            return 0x4903;
        }
    }

    /**
     * Command 0x4904: a 2-byte unsigned pressure and a one-byte cuff value read signed. For
     * example, pressure 180 and cuff 1 encode as 49 04 00 b4 01.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x4904 implements LifesenseA6CmdData {
        private int pressure;
        private int cuff;

        @Override
        public int getCmd() {
            return 0x4904;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                byteBuf.writeShort(this.getPressure());
                byteBuf.writeByte(this.getCuff());

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                this.setPressure(byteBuf.readUnsignedShort());
                this.setCuff(byteBuf.readByte());

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }

    /**
     * Command 0x4C02: a 2-byte flag and a 2-byte pending count, then optional fields in bit order.
     * Bits 0x02 to 0x10 select 2-byte blood sugar, ketone, uric acid and lipids; 0x20 to 0x100
     * select one-byte user number, enzyme type, sample category and meal flag; 0x200 a 4-byte UTC;
     * 0x400 a 1-byte time zone.
     */
    @Setter
    @Getter
    public static class LifesenseA6Cmd0x4C02 implements LifesenseA6CmdData {
        private int flag;
        /**
         * Derived from flag bit 0x01 when parsing; it consumes no byte and is not written
         * separately.
         */
        private int unit;
        private int unUploadDataCount;
        private Integer bloodSugar;
        private Integer bloodKetone;
        private Integer uricAcid;
        private Integer bloodLipids;
        private Integer userNumber;
        private Integer enzymeType;
        private Integer sampleCategory;
        private Integer mealFlag;
        private Long utc;
        private Integer timeZone;


        @Override
        public int getCmd() {
            return 0x4C02;
        }

        @Override
        public byte[] getData() {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeShort(this.getCmd());
                // The flag is written as stored and must match the non-null fields. For example,
                // flag 0x0222 with blood sugar, user number and UTC set gives the 4 fixed bytes
                // plus 2 + 1 + 4, 11 data bytes after the code.
                byteBuf.writeShort(this.getFlag());
                byteBuf.writeShort(this.getUnUploadDataCount());

                if (this.getBloodSugar() != null) {
                    byteBuf.writeShort(this.getBloodSugar());
                }

                if (this.getBloodKetone() != null) {
                    byteBuf.writeShort(this.getBloodKetone());
                }

                if (this.getUricAcid() != null) {
                    byteBuf.writeShort(this.getUricAcid());
                }

                if (this.getBloodLipids() != null) {
                    byteBuf.writeShort(this.getBloodLipids());
                }

                if (this.getUserNumber() != null) {
                    byteBuf.writeByte(this.getUserNumber());
                }

                if (this.getEnzymeType() != null) {
                    byteBuf.writeByte(this.getEnzymeType());
                }

                if (this.getSampleCategory() != null) {
                    byteBuf.writeByte(this.getSampleCategory());
                }

                if (this.getMealFlag() != null) {
                    byteBuf.writeByte(this.getMealFlag());
                }

                if (this.getUtc() != null) {
                    byteBuf.writeInt(this.getUtc().intValue());
                }

                if (this.getTimeZone() != null) {
                    byteBuf.writeByte(this.getTimeZone());
                }

                return ByteBufUtil.getBytes(byteBuf);
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }

        @Override
        public LifesenseA6CmdData fromCmdData(byte[] cmdData) {
            ByteBuf byteBuf = null;

            try {
                byteBuf = ByteBufUtils.getDefaultByteBuf();
                byteBuf.writeBytes(cmdData);

                // readShort sign-extends, so a flag with bit 0x8000 set becomes negative. The
                // tested bits, up to 0x400, are unaffected.
                this.setFlag(byteBuf.readShort());
                this.setUnUploadDataCount(byteBuf.readUnsignedShort());

                // 单位
                if ((this.getFlag() & 0x01) == 0x01) {
                    this.setUnit(1);
                } else {
                    this.setUnit(0);
                }

                // Each check consumes its field only when its bit is set, in ascending bit order,
                // so this order must match getData's writes.
                if ((this.getFlag() & 0x02) == 0x02) {
                    this.setBloodSugar(byteBuf.readUnsignedShort());
                }

                if ((this.getFlag() & 0x04) == 0x04) {
                    this.setBloodKetone(byteBuf.readUnsignedShort());
                }

                if ((this.getFlag() & 0x08) == 0x08) {
                    this.setUricAcid(byteBuf.readUnsignedShort());
                }


                if ((this.getFlag() & 0x10) == 0x10) {
                    this.setBloodLipids(byteBuf.readUnsignedShort());
                }

                if ((this.getFlag() & 0x20) == 0x20) {
                    this.setUserNumber((int) byteBuf.readUnsignedByte());
                }

                if ((this.getFlag() & 0x40) == 0x40) {
                    this.setEnzymeType((int) byteBuf.readUnsignedByte());
                }

                if ((this.getFlag() & 0x80) == 0x80) {
                    this.setSampleCategory((int) byteBuf.readUnsignedByte());
                }

                if ((this.getFlag() & 0x100) == 0x100) {
                    this.setMealFlag((int) byteBuf.readUnsignedByte());
                }

                // The UTC is read unsigned into a Long, 0 to 4294967295, and the time zone after
                // it as one unsigned byte.
                if ((this.getFlag() & 0x200) == 0x200) {
                    this.setUtc(byteBuf.readUnsignedInt());
                }

                if ((this.getFlag() & 0x400) == 0x400) {
                    this.setTimeZone((int) byteBuf.readUnsignedByte());
                }

                return this;
            } catch (Exception e) {
                log.warn(JsonUtils.toJson(e));
                throw new RuntimeException(e);
            } finally {
                ByteBufUtils.release(byteBuf);
            }
        }
    }
}
