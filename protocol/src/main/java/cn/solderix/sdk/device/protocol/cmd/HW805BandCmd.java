/*
 * Encodes and decodes the byte frames exchanged with an HW805 band over BLE, and tells which
 * notify channel a service/characteristic pair belongs to. An application message (AppLayerData:
 * sequence number, command, version header, then key/ack/length/value entries) is cut by
 * toTransportLayerData into TransportLayerData frames carrying at most 16 payload bytes each.
 * Received frames are rejoined by AppLayerData.parseFrom and decoded by parseFromHex, which turns
 * history keys into timestamped heart-rate, step and skin-temperature lists. SimpleCmd is a
 * separate short frame with its own 0xB2 header and typed payload objects, and RealTimeHeartRate
 * decodes flag-led heart-rate notifications. Most encoders and decoders work through a temporary
 * Netty ByteBuf that they release in finally.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.hutool.core.util.ArrayUtil;
import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.base.utils.UUIDUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * HW805 手环协议
 */
@Slf4j
public class HW805BandCmd {

    /* ########## 蓝牙 UUID ########## */

    public static final String MAIN_SERVICE_UUID = "0000fd00-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_SERVICE_UUID = "0000180d-0000-1000-8000-00805f9b34fb";

    public static final String MAIN_WRITE_CHARACTERISTIC_UUID = "0000fd1a-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_NOTIFY_CHARACTERISTIC_UUID = "0000fd19-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_NOTIFY_CHARACTERISTIC_UUID_SHORT = "fd19";

    public static final String SIMPLE_WRITE_CHARACTERISTIC_UUID = "0000fd0a-0000-1000-8000-00805f9b34fb";
    public static final String SIMPLE_NOTIFY_CHARACTERISTIC_UUID = "0000fd09-0000-1000-8000-00805f9b34fb";
    public static final String SIMPLE_NOTIFY_CHARACTERISTIC_UUID_SHORT = "fd09";

    public static final String HEART_RATE_NOTIFY_CHARACTERISTIC_UUID = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_NOTIFY_CHARACTERISTIC_UUID_SHORT = "2a37";

    /**
     * True only when both the service and the characteristic match the main service and its fd19
     * notify characteristic; the matching itself is left to UUIDUtils.isSameBleUUID.
     */
    public static boolean isHW805MainNotify(String serviceUUID, String characteristicUUID) {
        return UUIDUtils.isSameBleUUID(HW805BandCmd.MAIN_SERVICE_UUID, serviceUUID)
                && UUIDUtils.isSameBleUUID(HW805BandCmd.MAIN_NOTIFY_CHARACTERISTIC_UUID, characteristicUUID);
    }

    /**
     * Uses the same main service as isHW805MainNotify but the fd09 characteristic, so the two
     * channels differ only by characteristic.
     */
    public static boolean isHW805SimpleNotify(String serviceUUID, String characteristicUUID) {
        return UUIDUtils.isSameBleUUID(HW805BandCmd.MAIN_SERVICE_UUID, serviceUUID)
                && UUIDUtils.isSameBleUUID(HW805BandCmd.SIMPLE_NOTIFY_CHARACTERISTIC_UUID, characteristicUUID);
    }

    /**
     * Matches the heart-rate service with its 2a37 characteristic; both must match for a true
     * result.
     */
    public static boolean isHW805HeartRateNotify(String serviceUUID, String characteristicUUID) {
        return UUIDUtils.isSameBleUUID(HW805BandCmd.HEART_RATE_SERVICE_UUID, serviceUUID)
                && UUIDUtils.isSameBleUUID(HW805BandCmd.HEART_RATE_NOTIFY_CHARACTERISTIC_UUID, characteristicUUID);
    }


    /* ########## 请求数据结构 ########## */

    @Setter
    @Getter
    public static class TransportLayerData implements Serializable {

        private static final long serialVersionUID = 3186710149661630615L;

        /**
         * 包头 1字节(默认0xFF)
         */
        private int header = 0xFF;

        /**
         * 包标识 1字节
         */
        private int identifier;

        /**
         * 包长度 1字节
         */
        private int length;

        /**
         * 校验码 1字节
         */
        private int checkSum;

        /**
         * 数据负载
         */
        private byte[] payload;

        /**
         * 包标识 1字节
         */
        private HW805BandCmd.TransportLayerData.TransportLayerIdentifierData identifierData;

        /**
         * Builds the frame header, identifier, length, payload, checksum and returns it as
         * lowercase hex. As a side effect it overwrites the identifier, length and checkSum
         * fields, so values set on them beforehand are ignored.
         */
        public String toHex() {
            ByteBuf buf = null;
            try {
                // identifierData must be set before calling; a null here makes the call fail with
                // a RuntimeException whose message is null.
                setIdentifier(getIdentifierData().value());
                buf = ByteBufUtils.getDefaultByteBuf();
                buf.writeByte(this.getHeader());
                buf.writeByte(this.getIdentifier());
                // The length counts the four fixed bytes (header, identifier, length, checksum)
                // plus the payload, so a 16-byte payload gives 20 and a null payload gives 4.
                setLength(getPayload() != null ? (getPayload().length + 4) : 4);
                buf.writeByte(this.getLength());
                if (this.getPayload() != null) {
                    buf.writeBytes(this.getPayload());
                }
                // Sums header, identifier, length and payload bytes. Payload bytes are added as
                // signed Java bytes (0x90 adds -112), but the low 8 bits match an unsigned sum.
                // Example: 0xFF + 0x00 + 5 + 0x10 = 276, so 0x14 is sent and the frame is
                // ff00051014.
                int checkSum = 0;
                checkSum += this.getHeader();
                checkSum += this.getIdentifier();
                checkSum += this.getLength();

                if (this.getPayload() != null) {
                    for (byte b : this.getPayload()) {
                        checkSum += b;
                    }
                }

                this.checkSum = checkSum;

                // writeByte keeps only the low 8 bits, while the checkSum field keeps the full int
                // sum.
                buf.writeByte(this.getCheckSum());

                return ByteBufUtil.hexDump(buf);
            } catch (Exception e) {
                // Only the message is kept; the original exception and its stack trace are
                // dropped.
                throw new RuntimeException(e.getMessage());
            } finally {
                // The hex string is already built, so releasing the buffer here cannot affect the
                // result.
                ByteBufUtils.release(buf);
            }
        }

        /**
         * Converts the hex text to bytes and decodes them with parseFromByteArray.
         */
        public static HW805BandCmd.TransportLayerData parseFromHex(String hex) {
            return parseFromByteArray(HexUtils.toByteArray(hex));
        }

        /**
         * Reads a frame as header byte, identifier byte, length byte, payload, and one trailing
         * checksum byte. The header is stored as read, without being compared with 0xFF.
         */
        public static HW805BandCmd.TransportLayerData parseFromByteArray(byte[] byteArray) {
            HW805BandCmd.TransportLayerData data = new HW805BandCmd.TransportLayerData();
            ByteBuf buf = null;
            try {
                buf = ByteBufUtils.getDefaultByteBuf();
                buf.writeBytes(byteArray);
                data.setHeader(buf.readUnsignedByte());

                data.setIdentifier(buf.readUnsignedByte());

                // 长度 1 字节，前 3bit 无效
                short packetLength = buf.readUnsignedByte();

                // Pads to 8 binary digits so substring(3) always keeps the low 5 bits. Example:
                // 0xAC is 10101100, which leaves 01100, so length becomes 12.
                String binaryString = StringUtils.leftPad(Integer.toBinaryString(packetLength), 8, "0");

                data.setLength(Integer.parseUnsignedInt(binaryString.substring(3), 2));

                // Splits the identifier byte into its flag bits and 4-bit sequence number.
                HW805BandCmd.TransportLayerData.TransportLayerIdentifierData identifierData = HW805BandCmd.TransportLayerData.TransportLayerIdentifierData.parseFromInt(data.getIdentifier());
                data.setIdentifierData(identifierData);

                // payload
                if (buf.readableBytes() > 1) {
                    // The payload is every byte between the length byte and the final byte, so its
                    // size comes from the input array and not from the length field. A 3-byte
                    // input has no checksum byte, so the read that follows throws.
                    byte[] payload = new byte[buf.readableBytes() - 1];
                    buf.readBytes(payload);
                    data.setPayload(payload);
                }

                // checkSum
                data.setCheckSum(buf.readUnsignedByte());

                return data;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(buf);
            }
        }

        /**
         * Packs the identifier byte with the most significant bit first: single flag, finish, ack,
         * a reserved bit, then a 4-bit sequence number. parseFromInt and value() are exact
         * inverses apart from the reserved bit.
         */
        @Setter
        @Getter
        public static class TransportLayerIdentifierData implements Serializable {

            private static final long serialVersionUID = 8202109715729951995L;

            /**
             * 是否为一整条消息，不需要拼接；
             * bit0
             */
            private boolean single;

            /**
             * 是否为消息结束
             * bit1
             */
            private boolean finish;

            /**
             * 该片段需要确认，则 ACK 包置为 1
             * bit 2
             */
            private boolean hasAck;

            /**
             * bit 3，保留位，默认都为0
             */

            /**
             * 序列号,连续递增
             * bit 4 - bit 7
             */
            private int seq;


            /**
             * Example: 0xC3 is 11000011, which gives single false, finish true, hasAck false and
             * seq 3.
             */
            public static HW805BandCmd.TransportLayerData.TransportLayerIdentifierData parseFromInt(int identifier) {
                HW805BandCmd.TransportLayerData.TransportLayerIdentifierData data = new HW805BandCmd.TransportLayerData.TransportLayerIdentifierData();

                String binaryString = StringUtils.leftPad(Integer.toBinaryString(identifier), 8, "0");

                // The sense is inverted: a 0 in the top bit means a single, unfragmented message.
                data.setSingle("0".equals(binaryString.substring(0, 1)));

                data.setFinish("1".equals(binaryString.substring(1, 2)));

                data.setHasAck("1".equals(binaryString.substring(2, 3)));

                // binaryString.substring(3, 4)是保留位，不解析

                data.setSeq(Integer.parseUnsignedInt(binaryString.substring(4), 2));

                return data;
            }

            /**
             * Rebuilds the byte from the flags. single false, finish true, hasAck false and seq 3
             * give 1100 0011, which is 0xC3. seq must stay within 0..15; a larger value widens the
             * binary string and shifts the flags upward.
             */
            public int value() {
                StringBuilder fBuilder = new StringBuilder();

                fBuilder.append(this.isSingle() ? '0' : '1');

                fBuilder.append(this.isFinish() ? '1' : '0');

                fBuilder.append(this.isHasAck() ? '1' : '0');

                // The reserved bit is always written as 0, whatever the parsed byte carried.
                fBuilder.append(0);

                fBuilder.append(StringUtils.leftPad(Integer.toBinaryString(this.getSeq()), 4, "0"));

                return Integer.parseInt(fBuilder.toString(), 2);
            }
        }
    }


    /**
     * An application message made of a 2-byte big-endian sequence number, a command byte, and a
     * header byte holding version and customized flag. A list of key entries follows; toHex and
     * parseFromHex mirror this layout.
     */
    @Setter
    @Getter
    public static class AppLayerData implements Serializable {

        private static final long serialVersionUID = -2800006825337570260L;

        /**
         * 消息序号 2字节 大端序
         */
        private int seq;

        /**
         * 接口命令 1字节
         */
        private int cmd;

        /**
         * The acknowledgement mode of a key entry, carried in two bits. fromInt maps 3 and any
         * other out-of-range number to RESERVED, so decoding never fails.
         */
        public enum AckType {

            NO_ACK,

            CONFIRM_ACK,

            DATA_ACK,

            RESERVED;

            /**
             * Example: fromInt(7) returns RESERVED, and so does fromInt(-1).
             */
            public static AckType fromInt(int ackType) {
                switch (ackType) {
                    case 0:
                        return NO_ACK;
                    case 1:
                        return CONFIRM_ACK;
                    case 2:
                        return DATA_ACK;
                    case 3:
                        return RESERVED;
                    default:
                        return RESERVED;
                }
            }

            /**
             * Each constant maps back to the number that fromInt reads, so value() and fromInt
             * round-trip for 0..3.
             */
            public int value() {
                switch (this) {
                    case NO_ACK:
                        return 0;
                    case CONFIRM_ACK:
                        return 1;
                    case DATA_ACK:
                        return 2;
                    case RESERVED:
                        return 3;
                    default:
                        return 3;
                }
            }
        }

        /**
         * 接口版本 4bit
         */
        private int version;

        /**
         * 0 默认命令集，1 定制化命令集 ,1 bit
         */
        private boolean customized;

        /**
         * 第一字节的，bit5 - bit7，保留，默认 000
         */
        private int headerReserved;

        /**
         * Stays null for a message that holds only a sequence number. Once the header byte has
         * been read, parseFromHex sets an empty list, so null and empty mean different things.
         * toHex writes no entries for either.
         */
        private List<HW805BandCmd.AppLayerData.AppLayerKeyValueData> payload;

        /**
         * One key entry: key byte, ack byte, length byte and raw value. Only the cmd 4 history
         * keys fill hrData, stepsData or skinTemperatureData; other keys keep just the raw
         * keyValue.
         */
        @Getter
        @Setter
        public static class AppLayerKeyValueData implements Serializable {

            private static final long serialVersionUID = 3090088698397402626L;

            private int key;
            private int keyHeaderReserved;
            private HW805BandCmd.AppLayerData.AckType ackType;
            private int keyLength;
            private byte[] keyValue;

            private List<HW805BandCmd.AppLayerData.HRKeyValue> hrData;

            private List<HW805BandCmd.AppLayerData.StepsKeyValue> stepsData;

            private List<HW805BandCmd.AppLayerData.SkinTemperatureKeyValue> skinTemperatureData;
        }

        /**
         * One step slot with start and end times in seconds, as taken from the 4-byte timestamp in
         * the message.
         */
        @Getter
        @Setter
        public static class StepsKeyValue implements Serializable {
            private static final long serialVersionUID = 3090088698397402626L;

            private long startTimestamp;
            private long endTimestamp;
            private int steps;
        }

        /**
         * One heart-rate reading with its timestamp in seconds.
         */
        @Getter
        @Setter
        public static class HRKeyValue implements Serializable {
            private static final long serialVersionUID = 3090088698397402626L;

            private long timestamp;
            private int hr;
        }

        /**
         * One skin-temperature reading, holding the raw byte value without scaling.
         */
        @Getter
        @Setter
        public static class SkinTemperatureKeyValue implements Serializable {
            private static final long serialVersionUID = 3090088698397402626L;

            private long timestamp;
            private int temperature;
        }

        /**
         * Writes the sequence number (big-endian short), the command, the packed header byte, then
         * each key entry, and returns the result as hex. The headerReserved field is not written;
         * the three low header bits are always 000.
         */
        public String toHex() {
            ByteBuf buf = null;
            try {
                buf = ByteBufUtils.getDefaultByteBuf();

                // 消息序号
                buf.writeShort(this.getSeq());

                // command
                buf.writeByte(this.getCmd());

                //  version，customized, headerReserved
                StringBuilder fBuilder = new StringBuilder();
                // version is written as 4 binary digits and must stay within 0..15. Example:
                // version 1 with customized false gives 0001 0 000, which is 0x10.
                fBuilder.append(StringUtils.leftPad(Integer.toBinaryString(this.getVersion()), 4, "0"));
                // customized
                fBuilder.append(this.isCustomized() ? "1" : "0");

                // headerReserved
                fBuilder.append("000");

                // The 8-character string parses back to a single byte. customized true sets bit 3,
                // so version 1 becomes 0x18.
                buf.writeByte(Integer.parseInt(fBuilder.toString(), 2));

                // payload
                if (this.getPayload() != null) {
                    for (HW805BandCmd.AppLayerData.AppLayerKeyValueData keyValueData : this.getPayload()) {
                        buf.writeByte(keyValueData.getKey());

                        // ackType must be non-null. Its value fills the whole byte, while
                        // parseFromHex reads back only the low two bits.
                        buf.writeByte(keyValueData.getAckType().value());

                        // keyLength is written as set, not taken from keyValue, so the caller must
                        // keep it equal to the length of keyValue.
                        buf.writeByte(keyValueData.getKeyLength());

                        if (keyValueData.getKeyValue() != null) {
                            buf.writeBytes(keyValueData.getKeyValue());
                        }
                    }
                }

                // The hex covers only the bytes written so far in this call.
                return ByteBufUtil.hexDump(buf);
            } catch (Exception e) {
                // Prints the stack trace, then rethrows with only the message.
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(buf);
            }
        }

        /**
         * Goes through the hex form, so its bytes are exactly what toHex produced.
         */
        public byte[] toByteArray() {
            return HexUtils.toByteArray(toHex());
        }

        /* ########## 解析请求数据 ########## */
        public static HW805BandCmd.AppLayerData parseFromHex(String hex) {
            // Decodes the layout written by toHex from the joined hex of one message. For cmd 1
            // and cmd 4 it also interprets certain keys; for every other case the raw bytes are
            // kept.
            HW805BandCmd.AppLayerData data = new HW805BandCmd.AppLayerData();

            ByteBuf buf = null;

            // 构建原始数据（剔除 ACK 后的数据）
            ByteBuf keyValueBuf = ByteBufUtils.getDefaultByteBuf();

            // keyValueBuf is created before this block and released in finally together with buf,
            // including on the early return below.
            try {
                buf = ByteBufUtils.getDefaultByteBuf();

                buf.writeBytes(HexUtils.toByteArray(hex));

                // 消息序号
                data.setSeq(buf.readUnsignedShort());

                // 无数据
                if (buf.readableBytes() == 0) {
                    // A message of only two bytes yields just seq, with cmd 0 and payload null. A
                    // message of exactly three bytes throws on the header-byte read.
                    return data;
                }

                // command
                data.setCmd(buf.readUnsignedByte());

                // version，customized, headerReserved
                String binaryString = StringUtils.leftPad(Integer.toBinaryString(buf.readUnsignedByte()), 8, "0");

                // version
                data.setVersion(Integer.valueOf(binaryString.substring(0, 4), 2));

                // customized
                data.setCustomized(binaryString.substring(4, 5).equals("1"));

                // The header byte above gave version from its top 4 bits and customized from bit
                // 3. Its low 3 bits are dropped, so headerReserved stays 0 after parsing.
                List<HW805BandCmd.AppLayerData.AppLayerKeyValueData> keyValueDataList = new ArrayList<>();

                data.setPayload(keyValueDataList);

                // 解析 Payload，Payload 至少包含一个 Key

                while (buf.readableBytes() >= 3) {
                    // Each pass needs at least the 3 fixed bytes of an entry; one or two leftover
                    // bytes at the end of the message are ignored.
                    HW805BandCmd.AppLayerData.AppLayerKeyValueData keyValueData = new HW805BandCmd.AppLayerData.AppLayerKeyValueData();

                    // key
                    keyValueData.setKey(buf.readUnsignedByte());

                    // ack type
                    String ackBinaryString = StringUtils.leftPad(Integer.toBinaryString(buf.readUnsignedByte()), 8, "0");

                    // ack type
                    keyValueData.setAckType(HW805BandCmd.AppLayerData.AckType.fromInt(Integer.valueOf(ackBinaryString.substring(6), 2)));

                    // Only the low two bits of the ack byte set ackType; the upper six bits are
                    // discarded.
                    keyValueData.setKeyLength(buf.readUnsignedByte());

                    // keyValueBuf is reused for every key in this message. It is emptied first, so
                    // the switch below reads only this key's value, whatever earlier keys left.
                    keyValueBuf.clear();

                    // A zero length leaves keyValue null and keyValueBuf empty, so the key
                    // handlers below find nothing to read. If fewer bytes remain than keyLength,
                    // readBytes throws and the whole parse fails.
                    if (keyValueData.getKeyLength() > 0) {
                        byte[] keyValue = new byte[keyValueData.getKeyLength()];
                        buf.readBytes(keyValue);
                        keyValueData.setKeyValue(keyValue);

                        keyValueBuf.writeBytes(keyValueData.getKeyValue());
                    }

                    // Chooses a decoder by command, then by key. Pairs not listed here keep only
                    // the raw value.
                    switch (data.getCmd()) {
                        case 1:
                            switch (keyValueData.getKey()) {
                                // Reads a 3-byte big-endian total and a 1-byte cadence. Example:
                                // 00 27 10 64 gives 10000 steps and cadence 100. Both values are
                                // only logged, not stored on keyValueData.
                                case 0x02: {
                                    // 当前总步数与步频
                                    if (keyValueBuf.readableBytes() >= 4) {
                                        // 总步数
                                        int totalSteps = keyValueBuf.readUnsignedMedium();

                                        // 步频
                                        int cadence = keyValueBuf.readUnsignedByte();

                                        log.info("当前总步数：" + totalSteps + "，步频：" + cadence);
                                    }
                                    break;
                                }
                                // Reads a signed big-endian short in hundredths of a degree.
                                // Example: 0x0E42 is 3650, logged as 36.5. The value is only
                                // logged.
                                case 0x04: {
                                    // 当前温度
                                    if (keyValueBuf.readableBytes() >= 2) {
                                        // 温度
                                        int temp = keyValueBuf.readShort();
                                        log.info("当前温度：" + temp / 100d + ",原始值：" + temp);
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                            break;
                        case 4:
                            // 历史记录
                            switch (keyValueData.getKey()) {
                                // Each heart-rate segment is a 1-byte count, a 4-byte big-endian
                                // start timestamp, then count one-byte readings taken 2 seconds
                                // apart.
                                case 0x08: {
                                    // 心率
                                    List<HW805BandCmd.AppLayerData.HRKeyValue> hrData = new ArrayList<>();
                                    keyValueData.setHrData(hrData);

                                    // More than 5 bytes means the 5-byte segment header plus at
                                    // least one reading. If count exceeds the bytes left, a read
                                    // throws and the whole parse fails.
                                    while (keyValueBuf != null && keyValueBuf.readableBytes() > 5) {
                                        // 本次数据包长度
                                        int segmentDataLen = keyValueBuf.readUnsignedByte();

                                        // 本次数据的起始时间戳
                                        long utc = keyValueBuf.readUnsignedInt();

                                        // Example: count 3 with start 1000 gives readings stamped
                                        // 1000, 1002 and 1004.
                                        for (int x = 0; x < segmentDataLen; x++) {
                                            HW805BandCmd.AppLayerData.HRKeyValue hrKeyValue = new HW805BandCmd.AppLayerData.HRKeyValue();

                                            // 每2秒获取1次
                                            int hr = keyValueBuf.readUnsignedByte();
                                            hrKeyValue.setHr(hr);

                                            hrKeyValue.setTimestamp(utc);
                                            utc = utc + 2;
                                            hrData.add(hrKeyValue);
                                        }
                                    }

                                    break;
                                }
                                // Each step segment is a 1-byte length in bytes, a 4-byte start
                                // timestamp, and a 1-byte duration in minutes for the last slot.
                                // Two-byte step counts follow, one per slot.
                                case 0x09: {
                                    // 步数
                                    List<HW805BandCmd.AppLayerData.StepsKeyValue> stepsData = new ArrayList<>();
                                    keyValueData.setStepsData(stepsData);

                                    // Eight bytes is the 6-byte segment header plus one 2-byte
                                    // slot.
                                    while (keyValueBuf != null && keyValueBuf.readableBytes() >= 8) {
                                        // 本次数据包长度
                                        int segmentDataLen = keyValueBuf.readUnsignedByte();

                                        // 本次数据的起始时间戳
                                        long utc = keyValueBuf.readUnsignedInt();

                                        // 最后一段的时长（分钟）
                                        int lastSlotMinutes = keyValueBuf.readUnsignedByte();

                                        log.info("utc：" + utc + ",segmentDataLen:" + segmentDataLen + ",time:" + lastSlotMinutes);

                                        // segmentDataLen counts bytes, so halving it gives the
                                        // number of 2-byte slots; a length of 6 yields three
                                        // slots.
                                        for (int x = 0; x < segmentDataLen / 2; x++) {
                                            HW805BandCmd.AppLayerData.StepsKeyValue stepsKeyValue = new HW805BandCmd.AppLayerData.StepsKeyValue();

                                            // 每15分钟获取1次
                                            int steps = keyValueBuf.readUnsignedShort();
                                            stepsKeyValue.setSteps(steps);

                                            stepsKeyValue.setStartTimestamp(utc);

                                            // Every slot is 15 minutes except the last, which
                                            // lasts `lastSlotMinutes`. For example, length 6, start 0
                                            // and lastSlotMinutes 10 give [0,900], [900,1800] and
                                            // [1800,2400].
                                            if (x == (segmentDataLen / 2) - 1) {
                                                utc = utc + ((long) lastSlotMinutes * 60);
                                            } else {
                                                utc = utc + 15 * 60;
                                            }

                                            stepsKeyValue.setEndTimestamp(utc);
                                            stepsData.add(stepsKeyValue);
                                        }
                                    }

                                    break;
                                }
                                // Each skin-temperature segment has the same 6-byte header as
                                // steps, followed by count one-byte readings at 15-minute steps.
                                case 0x0C: {
                                    // 皮肤温度
                                    List<HW805BandCmd.AppLayerData.SkinTemperatureKeyValue> skinTemperatureData = new ArrayList<>();
                                    keyValueData.setSkinTemperatureData(skinTemperatureData);

                                    // More than 6 bytes means the header plus at least one
                                    // reading.
                                    while (keyValueBuf != null && keyValueBuf.readableBytes() > 6) {
                                        // 本次数据包长度
                                        int segmentDataLen = keyValueBuf.readUnsignedByte();

                                        // 本次数据的起始时间戳
                                        long utc = keyValueBuf.readUnsignedInt();

                                        // 最后一段的时长（分钟）
                                        int lastSlotMinutes = keyValueBuf.readUnsignedByte();

                                        for (int x = 0; x < segmentDataLen; x++) {
                                            HW805BandCmd.AppLayerData.SkinTemperatureKeyValue skinTemperatureKeyValue = new HW805BandCmd.AppLayerData.SkinTemperatureKeyValue();

                                            // 每15分钟获取1次
                                            int skinTemperature = keyValueBuf.readUnsignedByte();
                                            // The byte is stored as read, with no scaling applied.
                                            skinTemperatureKeyValue.setTemperature(skinTemperature);

                                            skinTemperatureKeyValue.setTimestamp(utc);

                                            if (x == segmentDataLen - 1) {
                                                utc = utc + ((long) lastSlotMinutes * 60);
                                            } else {
                                                utc = utc + 15 * 60;
                                            }

                                            skinTemperatureData.add(skinTemperatureKeyValue);
                                        }
                                    }

                                    break;
                                }

                                default:
                                    break;
                            }

                            break;
                        default:
                            break;
                    }

                    // Every entry is kept, including those whose key was not recognised, so the
                    // list order matches the order in the message.
                    keyValueDataList.add(keyValueData);
                }

                // Reaching here means the payload loop stopped with fewer than 3 bytes left.
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(buf);
                // Releasing both buffers here also covers the early return and any thrown
                // exception.
                ByteBufUtils.release(keyValueBuf);
            }
        }

        /**
         * Joins the payloads of the frames in list order, skipping frames with a null payload, and
         * decodes the result as one message. Frame sequence numbers and flags are not checked, so
         * the list must already be in order and complete.
         */
        public static HW805BandCmd.AppLayerData parseFrom(List<HW805BandCmd.TransportLayerData> transportLayerDataList) {
            // 聚合分片结果
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (HW805BandCmd.TransportLayerData transportLayerData : transportLayerDataList) {
                if (transportLayerData.getPayload() != null) {
                    try {
                        out.write(transportLayerData.getPayload());
                        out.flush();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // The joined bytes go through hex only because parseFromHex takes a hex string.
            return HW805BandCmd.AppLayerData.parseFromHex(HexUtils.toHex(out.toByteArray()));
        }

        /**
         * Splits the encoded message into frames of at most 16 payload bytes (mtu - 3 - 4). Each
         * frame is then at most 20 bytes once header, identifier, length and checksum are added.
         * The header keeps its 0xFF default, and the checksum is filled only when each frame's
         * toHex runs.
         */
        public List<HW805BandCmd.TransportLayerData> toTransportLayerData() {
            // MTU 取 23
            int mtu = 23;

            List<HW805BandCmd.TransportLayerData> result = new ArrayList<>();

            byte[] byteArray = this.toByteArray();

            /* ########## 数据长度 <= MTU ########## */

            if ((byteArray.length + 4) <= (mtu - 3)) {
                // Up to 16 message bytes fit one frame: 16 + 4 is 20, which equals mtu - 3. That
                // frame is marked single with seq 0, so its identifier is 0x00.
                HW805BandCmd.TransportLayerData.TransportLayerIdentifierData identifierData = new HW805BandCmd.TransportLayerData.TransportLayerIdentifierData();
                identifierData.setSingle(true);
                identifierData.setFinish(false);
                identifierData.setHasAck(false);
                identifierData.setSeq(0);

                HW805BandCmd.TransportLayerData transportLayerData = new HW805BandCmd.TransportLayerData();
                transportLayerData.setPayload(byteArray);
                // The length is also recomputed by toHex; it is set here so the frame list is
                // complete before encoding.
                transportLayerData.setLength(transportLayerData.getPayload().length + 4);
                transportLayerData.setIdentifier(identifierData.value());
                transportLayerData.setIdentifierData(identifierData);
                result.add(transportLayerData);

                return result;
            }

            /* ########## 数据长度 > MTU ########## */

            int seq = 0;

            HW805BandCmd.TransportLayerData transportLayerData = new HW805BandCmd.TransportLayerData();
            HW805BandCmd.TransportLayerData.TransportLayerIdentifierData identifierData = new HW805BandCmd.TransportLayerData.TransportLayerIdentifierData();
            // hasAck keeps its default false, so the first fragment has identifier 0x80 (not
            // single, seq 0).
            identifierData.setSingle(false);
            identifierData.setFinish(false);
            identifierData.setSeq(seq++);
            transportLayerData.setIdentifier(identifierData.value());
            transportLayerData.setIdentifierData(identifierData);
            // The first fragment takes bytes 0..15. Because this branch is reached only with 17 or
            // more bytes, at least one byte is left for the loop below.
            transportLayerData.setPayload(Arrays.copyOfRange(byteArray, 0, mtu - 3 - 4));

            transportLayerData.setLength(transportLayerData.getPayload().length + 4);

            result.add(transportLayerData);

            byte[] toSplit = Arrays.copyOfRange(byteArray, (mtu - 3 - 4), byteArray.length);
            // ArrayUtil.split cuts the remainder into 16-byte pieces, leaving a shorter final
            // piece when the remainder is not a multiple of 16.
            byte[][] splitArr = ArrayUtil.split(toSplit, mtu - 3 - 4);

            for (int i = 0; i < splitArr.length; i++) {
                byte[] payload = splitArr[i];
                transportLayerData = new HW805BandCmd.TransportLayerData();
                identifierData = new HW805BandCmd.TransportLayerData.TransportLayerIdentifierData();
                identifierData.setSingle(false);
                // Only the last fragment sets finish and ack. Example: a 40-byte message gives 16
                // + 16 + 8 bytes, with identifiers 0x80, 0x81 and 0xE2 (1110 0010).
                identifierData.setFinish(i == splitArr.length - 1);
                identifierData.setHasAck(i == splitArr.length - 1);
                // seq has 4 bits in the identifier byte, so past 16 fragments it wraps to 0.
                identifierData.setSeq(seq++ & 0x0F);
                transportLayerData.setIdentifier(identifierData.value());
                transportLayerData.setIdentifierData(identifierData);
                transportLayerData.setPayload(payload);

                transportLayerData.setLength(transportLayerData.getPayload().length + 4);

                result.add(transportLayerData);
            }

            // The list holds the first fragment, then one frame for each piece, in sending order.
            return result;
        }
    }

    /**
     * A short frame: header byte (default 0xB2), length, command, payload and checksum.
     * payloadObject offers a typed view of the payload, built by parseFromByteArray and serialized
     * by toHex.
     */
    @Setter
    @Getter
    public static class SimpleCmd implements Serializable {

        private static final long serialVersionUID = 8002068872090890757L;

        /**
         * 包头 1字节(默认0xB2)
         */
        private int header = 0xb2;

        /**
         * Counts header, length, command and checksum plus the payload; toHex recomputes it.
         */
        private int length;

        private int cmd;

        private byte[] payload;

        private int checkSum;

        /**
         * When set, toHex replaces payload with this object's bytes.
         */
        private HW805BandCmd.SimpleCmd.PayloadObject payloadObject;

        /**
         * The default toByteArray returns null. Types that do not override it therefore encode
         * with no payload and a length of 4.
         */
        public interface PayloadObject extends Serializable {
            default byte[] toByteArray() {
                return null;
            }
        }

        /**
         * Decoded from a cmd 0x0A frame: the first payload byte is the on flag, the second the
         * threshold as an unsigned byte.
         */
        @Getter
        @Setter
        public static class HrWarning implements HW805BandCmd.SimpleCmd.PayloadObject {

            private static final long serialVersionUID = 2646234914732178670L;

            // 0 / 1
            private boolean on;

            private int hrWarning;
        }

        /**
         * Encodes only the threshold, as one byte.
         */
        @Getter
        @Setter
        public static class HrWarningRequest implements HW805BandCmd.SimpleCmd.PayloadObject {

            private static final long serialVersionUID = 2646234914732178670L;

            private int hrWarning;

            @Override
            public byte[] toByteArray() {
                // The cast keeps the low 8 bits, so values above 255 wrap.
                return new byte[]{(byte) hrWarning};
            }
        }

        /**
         * Decoded from a cmd 0x22 frame as one unsigned byte.
         */
        @Getter
        @Setter
        public static class BloodOxygen implements HW805BandCmd.SimpleCmd.PayloadObject {

            private static final long serialVersionUID = 2646234914732178670L;

            private int bloodOxygen;
        }

        /**
         * Decoded from a cmd 0x21 frame from the first payload byte; any value other than 0x01
         * means off.
         */
        @Getter
        @Setter
        public static class BloodOxygenSetting implements HW805BandCmd.SimpleCmd.PayloadObject {

            private static final long serialVersionUID = 2646234914732178670L;

            // 0 / 1
            private boolean on;
        }

        /**
         * Encodes a 1-byte on flag followed by a 2-byte big-endian seconds value.
         */
        @Getter
        @Setter
        public static class BloodOxygenSettingRequest implements HW805BandCmd.SimpleCmd.PayloadObject {

            private static final long serialVersionUID = 2646234914732178670L;

            // 0 / 1
            private boolean on;

            private int seconds;

            @Override
            public byte[] toByteArray() {
                ByteBuf buf = null;
                try {
                    buf = ByteBufUtils.getDefaultByteBuf();
                    buf.writeByte(this.isOn() ? 1 : 0);
                    // Example: on with 300 seconds gives 01 01 2c. Seconds are cut to 16 bits.
                    buf.writeShort(this.getSeconds());

                    // ByteBufUtil.getBytes copies the readable bytes, so the array stays valid
                    // after the buffer is released below.
                    return ByteBufUtil.getBytes(buf);

                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
                } finally {
                    ByteBufUtils.release(buf);
                }
            }
        }

        /**
         * Lays out header, length, command, payload and a checksum summed as in
         * TransportLayerData, and returns it as hex. It overwrites payload (when payloadObject is
         * set), length and checkSum on this object.
         */
        public String toHex() {
            ByteBuf buf = null;
            try {
                buf = ByteBufUtils.getDefaultByteBuf();

                if (this.getPayloadObject() != null) {
                    // A payloadObject that returns null also clears payload, leaving a 4-byte
                    // frame.
                    this.setPayload(this.getPayloadObject().toByteArray());
                }

                // Example: a 1-byte payload gives length 5.
                this.setLength(this.getPayload() != null ? (this.getPayload().length + 4) : 4);
                buf.writeByte(this.getHeader());

                buf.writeByte(this.getLength());

                buf.writeByte(this.getCmd());

                if (this.getPayload() != null) {
                    buf.writeBytes(this.getPayload());
                }

                // 校验和
                int checkSum = 0;
                // Example: header 0xB2, length 5, command 0x0A and payload 0x78 sum to 313. Its
                // low byte, 0x39, is written, giving b2050a7839.
                checkSum += this.getHeader();
                checkSum += this.getLength();
                checkSum += this.getCmd();

                if (this.getPayload() != null) {
                    for (byte b : this.getPayload()) {
                        checkSum += b;
                    }
                }

                this.checkSum = checkSum;
                // writeByte sends only the low 8 bits of the sum.
                buf.writeByte(this.getCheckSum());

                return ByteBufUtil.hexDump(buf);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(buf);
            }
        }

        /* ########## 解析请求数据 ########## */
        public static HW805BandCmd.SimpleCmd parseFromHex(String hex) {
            return parseFromByteArray(HexUtils.toByteArray(hex));
        }

        /**
         * Reads header, length and command, then treats everything but the final byte as payload.
         * The length byte is not used to size it. Only commands 0x0A, 0x21 and 0x22 get a
         * payloadObject.
         */
        public static HW805BandCmd.SimpleCmd parseFromByteArray(byte[] byteArray) {
            HW805BandCmd.SimpleCmd data = new HW805BandCmd.SimpleCmd();
            ByteBuf buf = null;
            try {
                buf = ByteBufUtils.getDefaultByteBuf();
                buf.writeBytes(byteArray);
                data.setHeader(buf.readUnsignedByte());

                data.setLength(buf.readUnsignedByte());

                data.setCmd(buf.readUnsignedByte());

                // content
                if (buf.readableBytes() > 1) {
                    // With exactly one byte after the command there is no payload, and that byte
                    // becomes the checksum.
                    byte[] payload = new byte[buf.readableBytes() - 1];
                    buf.readBytes(payload);
                    data.setPayload(payload);

                    switch (data.getCmd()) {
                        case 0x0A: {
                            // 设置心率阀值
                            HW805BandCmd.SimpleCmd.HrWarning payloadObject = new HW805BandCmd.SimpleCmd.HrWarning();
                            // Command 0x0A needs at least two payload bytes; a shorter payload
                            // throws and the parse fails.
                            payloadObject.setOn(payload[0] == 0x01);
                            payloadObject.setHrWarning(Byte.toUnsignedInt(payload[1]));
                            data.setPayloadObject(payloadObject);
                            break;
                        }
                        case 0x21: {
                            // 设置血氧监测
                            HW805BandCmd.SimpleCmd.BloodOxygenSetting payloadObject = new HW805BandCmd.SimpleCmd.BloodOxygenSetting();
                            // Only the first payload byte is read; further bytes stay in payload.
                            payloadObject.setOn(payload[0] == 0x01);
                            data.setPayloadObject(payloadObject);
                            break;
                        }
                        case 0x22: {
                            // 血氧
                            HW805BandCmd.SimpleCmd.BloodOxygen payloadObject = new HW805BandCmd.SimpleCmd.BloodOxygen();
                            // Read as unsigned, so 0xFF gives 255.
                            payloadObject.setBloodOxygen(Byte.toUnsignedInt(payload[0]));
                            data.setPayloadObject(payloadObject);
                            break;
                        }

                        default:
                            break;

                    }

                }

                // checkSum
                data.setCheckSum(buf.readUnsignedByte());

                // The checksum is stored as read, with no comparison against a recomputed sum.
                return data;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(buf);
            }
        }
    }

    /**
     * A heart-rate notification: a flags byte, a heart rate of 1 or 2 bytes, then an optional
     * energy value and optional RR intervals, all multi-byte values little-endian.
     */
    @Setter
    @Getter
    public static class RealTimeHeartRate implements Serializable {

        private static final long serialVersionUID = 8002068872090890757L;

        /**
         * Byte width of the heart-rate value, 1 or 2, taken from flag bit 0.
         */
        private int length;

        /**
         * 是否有 Energy expended [kJ] 字段
         */
        private boolean supportCal;

        /**
         * 是否有 RR-Interval [values of 1/1024 s] 字段
         */
        private boolean supportRRInterval;

        /**
         * Beats per minute, unsigned in either width.
         */
        private int hr;

        /**
         * Filled only when the energy flag is set and at least two bytes remain after the heart
         * rate.
         */
        private int cal;

        /**
         * Stays null unless the RR flag is set and bytes remain; each entry is one little-endian
         * 16-bit value.
         */
        private List<Integer> rrInterval;

        /**
         * Encodes only the flags byte and the heart rate; cal and rrInterval are not written,
         * whatever the support flags say.
         */
        public String toHex() {
            ByteBuf buf = null;
            try {
                buf = ByteBufUtils.getDefaultByteBuf();
                // Flags byte first, as parseFromByteArray reads it: bit 0 marks a two-byte HR.
                buf.writeByte(this.getLength() == 2 ? 0x01 : 0x00);
                // Any length other than 2, including the default 0, writes a one-byte heart rate.
                if (this.getLength() == 2) {
                    buf.writeShortLE(this.getHr());
                } else {
                    buf.writeByte(this.getHr());
                }
                return ByteBufUtil.hexDump(buf);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(buf);
            }
        }

        /* ########## 解析请求数据 ########## */
        public static HW805BandCmd.RealTimeHeartRate parseFromHex(String hex) {
            return parseFromByteArray(HexUtils.toByteArray(hex));
        }

        /**
         * Decodes flags first, then reads the fields in the order the flags allow. Bits 1 and 2 of
         * the flags byte are ignored.
         */
        public static HW805BandCmd.RealTimeHeartRate parseFromByteArray(byte[] byteArray) {
            HW805BandCmd.RealTimeHeartRate data = new HW805BandCmd.RealTimeHeartRate();
            ByteBuf buf = null;
            try {
                buf = ByteBufUtils.getDefaultByteBuf();
                buf.writeBytes(byteArray);

                short flags = buf.readUnsignedByte();

                String binaryString = StringUtils.leftPad(Integer.toBinaryString(flags), 8, "0");

                // The padded string runs from bit 7 to bit 0, so index 7 is bit 0 (heart-rate
                // width), index 4 is bit 3 (energy) and index 3 is bit 4 (RR intervals).
                String lengthFlag = binaryString.substring(7, 8);
                String calFlag = binaryString.substring(4, 5);
                String rrFlag = binaryString.substring(3, 4);

                // Example: flags 0x10 set only the RR bit, giving a one-byte heart rate with no
                // energy value.
                data.setLength(lengthFlag.equals("1") ? 2 : 1);
                data.setSupportCal(calFlag.equals("1"));
                data.setSupportRRInterval(rrFlag.equals("1"));

                // HR
                data.setHr(data.getLength() == 1 ? buf.readUnsignedByte() : buf.readUnsignedShortLE());

                if (data.isSupportCal() && buf.readableBytes() >= 2) {
                    data.setCal(buf.readUnsignedShortLE());
                }

                // Example: 10 48 00 04 gives heart rate 72 and one RR value of 0x0400, which is
                // 1024.
                if (data.isSupportRRInterval() && buf.readableBytes() > 0) {
                    List<Integer> rrInterval = new ArrayList<>();
                    data.setRrInterval(rrInterval);
                    // Every remaining byte is read in pairs, so an odd trailing byte makes the
                    // last read throw.
                    while (buf.readableBytes() > 0) {
                        rrInterval.add(buf.readUnsignedShortLE());
                    }
                }

                return data;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                ByteBufUtils.release(buf);
            }
        }
    }
}
