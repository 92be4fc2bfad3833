/*
 * Builds and parses the byte protocol spoken with a BLE wristband, as three layers plus a file
 * format. Outgoing, a CmdData (category byte, command byte, optional payload, usually a protobuf
 * message) becomes the payload of a TransportLayerData, which adds a header and a CRC32 trailer.
 * toLinkLayerData(mtu) then cuts that transport frame into LinkLayerData fragments small enough
 * for one write each. Incoming, the caller collects the fragments in sequence order, rebuilds the
 * transport frame with parseFromLinkLayerData and reads its payload back with
 * CmdData.parseFromByteArray. OTA commands use their own smaller framing in OtaCmdData, and the
 * parse*File methods turn downloaded record files into lists of protobuf messages.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.hutool.core.date.CalendarUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.base.utils.CrcUtils;
import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.base.utils.JsonUtils;
import cn.solderix.sdk.device.protocol.base.utils.UUIDUtils;
import cn.solderix.sdk.device.protocol.protobuf.mioband.MioBandPB;
import cn.solderix.sdk.device.protocol.protobuf.utils.ProtobufUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.CharEncoding;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 蓝牙手环命令封装及解析
 *
 */
@Slf4j
public class MioBandCmd {

    /**
     * UUIDs are kept as full 128-bit strings and are only matched through UUIDUtils.isSameBleUUID
     * in the two checks below, so the accepted spelling of a UUID is decided there.
     */
    public static final String MAIN_SERVICE_UUID = "0000ac00-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_WRITE_CHARACTERISTIC_UUID = "0000ac31-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_CHARACTERISTIC_UUID = "0000ac21-0000-1000-8000-00805f9b34fb";

    public static final String OTA_CMD_WRITE_CHARACTERISTIC_UUID = "0000a702-0000-1000-8000-00805f9b34fb";
    public static final String OTA_FILE_WRITE_CHARACTERISTIC_UUID = "0000a703-0000-1000-8000-00805f9b34fb";
    public static final String OTA_INDICATION_CHARACTERISTIC_UUID = "0000a701-0000-1000-8000-00805f9b34fb";

    public static final int WRITE_HANDLE = 127;
    public static final int NOTIFY_HANDLE = 129;
    public static final int OPEN_NOTIFY_WRITE_HANDLE = 130;

    public static final int OTA_INDICATION_HANDLE = 157;
    public static final int OTA_CMD_WRITE_HANDLE = 160;
    public static final int OTA_FILE_WRITE_HANDLE = 162;

    /**
     * 如果当前命令为手环的NOTIFY_CHARACTERISTIC则返回true
     *
     * @param serviceUUID        service uuid
     * @param characteristicUUID characteristic uuid
     * @return boolean
     */
    public static boolean isMioBandNotify(final String serviceUUID, final String characteristicUUID) {
        // Both the service and the characteristic must match; a notification from the right
        // characteristic under another service gives false.
        return UUIDUtils.isSameBleUUID(MAIN_SERVICE_UUID, serviceUUID)
                && UUIDUtils.isSameBleUUID(NOTIFY_CHARACTERISTIC_UUID, characteristicUUID);
    }

    /**
     * 如果当前命令为手环的OTA_INDICATION_CHARACTERISTIC_UUID则返回true
     *
     * @param serviceUUID        service uuid
     * @param characteristicUUID characteristic uuid
     * @return boolean
     */
    public static boolean isMioBandIndication(final String serviceUUID, final String characteristicUUID) {
        // Pairs the main service UUID with the OTA indication characteristic; true only when both
        // comparisons succeed.
        return UUIDUtils.isSameBleUUID(MAIN_SERVICE_UUID, serviceUUID)
                && UUIDUtils.isSameBleUUID(OTA_INDICATION_CHARACTERISTIC_UUID, characteristicUUID);
    }

    /**
     * 文件类型
     */
    public enum FileType {
        /**
         * 无效
         */
        无效(0),
        /**
         * log文件
         */
        log文件(1),
        /**
         * 表盘文件
         */
        表盘文件(2),
        /**
         * 心率记录文件
         */
        心率记录文件(3),
        /**
         * 血氧记录文件
         */
        血氧记录文件(4),
        /**
         * 睡眠记录文件
         */
        睡眠记录文件(5),
        /**
         * 运动报告文件
         */
        运动报告文件(6),
        /**
         * 日常活动文件
         */
        日常活动文件(7),
        /**
         * 运动心率文件
         */
        运动心率文件(8),
        /**
         * 七天活动历史汇总
         */
        七天活动历史汇总(12),
        /**
         * 静息心率
         */
        静息心率(13),
        ;

        /**
         * Each constant carries an explicit protocol code rather than relying on ordinal(),
         * because the codes have a gap (nothing between 8 and 12).
         */
        FileType(int code) {
            this.code = code;
        }

        int code;

        /**
         * Returns the protocol code boxed; look constants up by this value, never by ordinal,
         * since the two differ from 七天活动历史汇总 onward.
         */
        public Integer code() {
            return code;
        }
    }


    /**
     * ota数据结构
     */
    @Getter
    @Setter
    public static class OtaCmdData implements Serializable {

        private static final long serialVersionUID = -8021490359836451143L;

        public OtaCmdData() {

        }

        /**
         * Sets the command and payload directly; subclasses such as OtaCmdRequest0x03 ignore these
         * fields by overriding getCmd and getPayload.
         */
        public OtaCmdData(int cmd, byte[] payload) {
            this.cmd = cmd;
            this.payload = payload;
        }

        /**
         * ota指令
         */
        private int cmd;

        /**
         * ota指令对应payload
         */
        private byte[] payload;

        /**
         * 转换为蓝牙帧
         */
        public List<OtaCmdFrameData> toOtaCmdFrameData(int mtu) {
            // Frame ids start at 1, and only frame 1 carries the total payload length, which is
            // why the first frame has one byte less room than the rest.
            List<OtaCmdFrameData> result = new ArrayList<>();

            // Goes through getPayload() rather than the field so that a subclass's computed
            // payload, such as the three ints of OtaCmdRequest0x03, is what gets framed.
            byte[] byteArray = getPayload();

            int frameId = 1;

            // Splits only when payload plus the 3-byte first-frame header (cmd, frameId, length)
            // exceeds mtu - 3. Example with mtu 23: a 17-byte payload gives 20, which fits in one
            // frame; an 18-byte payload gives 21 and is split.
            if (byteArray != null && byteArray.length + 3 > mtu - 3) {

                // 拆包
                OtaCmdFrameData frameData = new OtaCmdFrameData();
                frameData.setCmd(getCmd());
                // First frame takes mtu - 6 payload bytes: mtu - 3 of room minus cmd, frameId and
                // length. With mtu 23 that is 17 bytes. Because splitting only happens when the
                // payload is longer than this, the remainder below is never empty.
                frameData.setPayload(Arrays.copyOfRange(byteArray, 0, mtu - 3 - 3));
                frameData.setFrameId(frameId++);
                // Length is the whole payload size, not this fragment's size; the receiver uses it
                // to know how much to collect across frames.
                frameData.setLength(byteArray.length);

                result.add(frameData);

                // The remainder starts exactly where the first fragment ended, so no byte is sent
                // twice or skipped.
                byte[] toSplit = Arrays.copyOfRange(byteArray, mtu - 3 - 3, byteArray.length);

                // Later frames carry only cmd and frameId, so they get mtu - 5 bytes each;
                // hutool's split leaves the last chunk shorter. Example mtu 23, 40-byte payload:
                // 17 bytes in frame 1, then 23 remaining bytes as 18 + 5 in frames 2 and 3.
                byte[][] splitArr = ArrayUtil.split(toSplit, mtu - 3 - 2);

                for (int i = 0; i < splitArr.length; i++) {

                    byte[] payload = splitArr[i];

                    frameData = new OtaCmdFrameData();
                    frameData.setCmd(getCmd());
                    frameData.setPayload(payload);
                    // Later frames leave length at 0; toHex writes no length byte for them because
                    // their frameId is not 1.
                    frameData.setFrameId(frameId++);

                    result.add(frameData);

                }

                return result;

            }

            // Single-frame case: frame id stays 1, so toHex will write the length byte.
            OtaCmdFrameData frameData = new OtaCmdFrameData();
            frameData.setCmd(getCmd());
            frameData.setFrameId(frameId);

            if (byteArray != null) {

                frameData.setPayload(byteArray);
                frameData.setLength(byteArray.length);

            } else {

                // A null payload still yields one frame with length 0, so a bare OTA command can
                // be sent.
                frameData.setLength(0);

            }

            result.add(frameData);

            return result;

        }

        /**
         * OTA帧数据
         */
        @Getter
        @Setter
        public static class OtaCmdFrameData implements Serializable {

            private static final long serialVersionUID = -8021490359836451143L;

            public OtaCmdFrameData() {

            }

            public OtaCmdFrameData(int cmd, int frameId, byte[] payload) {
                this.cmd = cmd;
                this.frameId = frameId;
                this.payload = payload;
            }

            /**
             * ota指令
             */
            private int cmd;

            /**
             * 帧id (从1开始)
             */
            private int frameId;

            /**
             * 上层协议总数据长度
             */
            private int length;

            /**
             * ota帧对应payload
             */
            private byte[] payload;

            /**
             * Layout is cmd byte, frameId byte, a length byte only when frameId is 1, then the
             * payload. writeByte keeps only the low 8 bits of each int. Any failure surfaces as
             * RuntimeException("data is invalid"), and the buffer is released in finally either
             * way.
             */
            public String toHex() {

                ByteBuf buf = null;
                try {

                    buf = ByteBufUtils.getDefaultByteBuf();

                    buf.writeByte(getCmd());
                    buf.writeByte(getFrameId());

                    // Must agree with parseFromByteArray, which reads the length byte only for
                    // frame id 1; otherwise the first payload byte would be taken as the length.
                    if (getFrameId() == 1) {

                        buf.writeByte(getLength());

                    }

                    if (getPayload() != null) {

                        buf.writeBytes(getPayload());

                    }

                    return ByteBufUtil.hexDump(buf);

                } catch (Exception e) {

                    throw new RuntimeException("data is invalid");

                } finally {

                    ByteBufUtils.release(buf);

                }

            }

            /**
             * Goes through the hex string of toHex, so the bytes are exactly what toHex writes.
             */
            public byte[] toByteArray() {

                return HexUtils.toByteArray(toHex());

            }

            public static OtaCmdFrameData parseFromHex(String hex) {

                return parseFromByteArray(HexUtils.toByteArray(hex));

            }

            /**
             * Reads cmd and frameId as unsigned bytes, so values come back as 0 to 255. Fewer than
             * two input bytes makes Netty's read throw, which is reported as "data is invalid".
             */
            public static OtaCmdFrameData parseFromByteArray(byte[] bytes) {

                OtaCmdFrameData data = new OtaCmdFrameData();

                ByteBuf buf = null;
                try {

                    buf = ByteBufUtils.getDefaultByteBuf();
                    buf.writeBytes(bytes);

                    data.setCmd(buf.readUnsignedByte());
                    data.setFrameId(buf.readUnsignedByte());

                    // The readable-bytes check lets a first frame of only cmd and frameId parse
                    // without a length byte.
                    if (data.getFrameId() == 1 && buf.readableBytes() > 0) {

                        data.setLength(buf.readUnsignedByte());

                    }

                    if (buf.readableBytes() > 0) {

                        byte[] payload = new byte[buf.readableBytes()];

                        buf.readBytes(payload);
                        data.setPayload(payload);
                        data.setLength(payload.length);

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
         * 0x03指令 设备请求数据
         */
        @Getter
        @Setter
        public static class OtaCmdRequest0x03 extends OtaCmdData {

            private static final long serialVersionUID = 3814267092701786192L;

            private long sizeTxedData;
            private long crcTxedData;
            private long offsetCurrent;

            @Override
            public int getCmd() {
                // The command is fixed at 3 whatever the cmd field holds, so toOtaCmdFrameData
                // always frames this request as command 3.
                return 3;
            }

            /**
             * Payload is rebuilt on each call from the three long fields, never from the stored
             * payload field.
             */
            @Override
            public byte[] getPayload() {

                ByteBuf buf = null;
                try {

                    buf = ByteBufUtils.getDefaultByteBuf();

                    // writeInt is big-endian and the cast keeps only the low 32 bits of each long,
                    // giving a fixed 12-byte payload: size, CRC, offset. This contrasts with the
                    // little-endian fields of the transport and link layers.
                    buf.writeInt((int) getSizeTxedData());
                    buf.writeInt((int) getCrcTxedData());
                    buf.writeInt((int) getOffsetCurrent());

                    return ByteBufUtil.getBytes(buf);

                } catch (Exception e) {

                    throw new RuntimeException("data is invalid");

                } finally {

                    ByteBufUtils.release(buf);

                }

            }
        }

        /**
         * OTA响应指令
         */
        @Getter
        @Setter
        public static class OtaCmdResponse implements Serializable {

            private static final long serialVersionUID = -8021490359836451143L;

            /**
             * 要响应的指令
             */
            private int rspCmd;

            /**
             * 响应代码
             */
            private int rspCode;

        }

        /**
         * 0x02指令的响应
         */
        @Getter
        @Setter
        public static class OtaCmdResponse0x02 extends OtaCmdResponse {

            private static final long serialVersionUID = -7331574030626639466L;

            /**
             * 单次传输最大帧数
             */
            private int maxFrmPerInter;

            /**
             * 分包下载块大小
             */
            private int cntFrmBufBlock;

            /**
             * 下载起始偏移量
             */
            private long offsetDnldStart;

            /**
             * 当前下载偏移量
             */
            private long offsetDnldCurrent;

            /**
             * 需要下载的数据量
             */
            private long sizeNeedDnld;

        }

        /**
         * 0x03指令的响应
         */
        @Getter
        @Setter
        public static class OtaCmdResponse0x03 extends OtaCmdResponse {

            private static final long serialVersionUID = -7331574030626639466L;

            /**
             * 下一个要传输数据块的偏移量
             */
            private long offsetNextBlock;

            /**
             * 已下载百分比
             */
            private int percentDnlded;

        }

    }

    /**
     * 记录数据相关上传已解包原始文件中的数据存放状态信息和数据内容
     */
    @Getter
    @Setter
    public static class FileChunkData implements Serializable {

        private static final long serialVersionUID = 3011056133339129724L;

        /**
         * 对应的 taskId
         */
        private int taskId;

        /**
         * 当前包序号
         */
        private int index;

        /**
         * 当前块数据内容
         */
        private byte[] content;
    }

    /**
     * 命令
     */
    @Getter
    @Setter
    public static class CmdData implements Serializable {

        private static final long serialVersionUID = -8021490359836451143L;

        public CmdData() {

        }

        public CmdData(int category, int cmd) {
            this(category, cmd, null);
        }

        public CmdData(int category, int cmd, byte[] payload) {
            this.category = category;
            this.cmd = cmd;
            this.payload = payload;
        }

        /**
         * 类别
         */
        private int category;

        /**
         * 命令
         */
        private int cmd;

        /**
         * 数据
         */
        private byte[] payload;

        /**
         * Encodes category byte, command byte, then the payload if any. Example: new CmdData(1, 1)
         * gives "0101"; with payload bytes 0x08 0x05 it gives "01010805".
         */
        public String toHex() {

            ByteBuf buf = null;
            try {

                buf = ByteBufUtils.getDefaultByteBuf();

                buf.writeByte(getCategory());
                buf.writeByte(getCmd());
                if (getPayload() != null) {

                    buf.writeBytes(getPayload());

                }

                return ByteBufUtil.hexDump(buf);

            } catch (Exception e) {

                throw new RuntimeException("data is invalid");

            } finally {

                ByteBufUtils.release(buf);

            }

        }

        public byte[] toByteArray() {

            return HexUtils.toByteArray(toHex());

        }

        public static CmdData parseFromHex(String hex) {

            return parseFromByteArray(HexUtils.toByteArray(hex));

        }

        /**
         * Inverse of toHex: the first two bytes become category and cmd, and everything after is
         * the payload. At least two bytes are needed, or the read fails and "data is invalid" is
         * thrown.
         */
        public static CmdData parseFromByteArray(byte[] bytes) {

            CmdData data = new CmdData();

            ByteBuf buf = null;
            try {

                buf = ByteBufUtils.getDefaultByteBuf();
                buf.writeBytes(bytes);

                data.setCategory(buf.readUnsignedByte());
                data.setCmd(buf.readUnsignedByte());

                // Exactly two input bytes leave payload null rather than an empty array, matching
                // what the no-payload constructor produces.
                if (buf.readableBytes() > 0) {

                    byte[] payload = new byte[buf.readableBytes()];

                    buf.readBytes(payload);

                    data.setPayload(payload);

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
     * 传输层包
     */
    @Getter
    @Setter
    public static class TransportLayerData implements Serializable {

        private static final long serialVersionUID = -2800006825337570260L;

        /**
         * Builds a non-encrypted, non-debug frame on port 1. The request and response flags are
         * set as opposites, so exactly one of them is on. The CRC is not set here; toHex computes
         * it when the frame is encoded.
         */
        public static TransportLayerData newInstance(int seq, boolean request, byte[] payload) {

            TransportLayerCtrlData ctrlData = new TransportLayerCtrlData();
            ctrlData.setDebug(false);
            ctrlData.setEncryption(false);
            ctrlData.setRequest(request);
            ctrlData.setResponse(!request);

            // For a request the flag byte is 1 (bit 0); for a response it is 2 (bit 1). See
            // TransportLayerCtrlData.value.
            int ctrl = ctrlData.value();

            TransportLayerData transportLayerData = new TransportLayerData();

            transportLayerData.setCtrl(ctrl);
            transportLayerData.setPort(1);
            transportLayerData.setSeq(seq);

            if (ctrlData.isDebug()) {

                transportLayerData.setDebug(43690);

            }

            // With a null payload, length stays at its default 0 and toHex writes no payload
            // bytes.
            if (payload != null) {

                transportLayerData.setPayload(payload);
                transportLayerData.setLength(transportLayerData.getPayload().length);

            }

            return transportLayerData;

        }

        /**
         * Replies reuse the sequence number passed in, which lets the device pair the reply with
         * its own message.
         */
        public static TransportLayerData response(int seq, byte[] payload) {

            return newInstance(seq, false, payload);

        }

        /**
         * Callers supply seq; nothing in this class increments or tracks it.
         */
        public static TransportLayerData request(int seq, byte[] payload) {

            return newInstance(seq, true, payload);

        }


        /**
         * CTRL
         * 是否请求命令（1）、是否应答命令（1）、是否传输加密（1）、是否调试数据（1）、保留（4）
         */
        private int ctrl;

        public static class TransportLayerCtrlData implements Serializable {

            private static final long serialVersionUID = 3090088698397402626L;

            /**
             * 是否请求命令（1）
             */
            @Setter
            @Getter
            private boolean request;

            /**
             * 是否应答命令（1）
             */
            @Setter
            @Getter
            private boolean response;

            /**
             * 是否传输加密（1）
             */
            @Setter
            @Getter
            private boolean encryption;

            /**
             * 是否调试数据（1）
             */
            @Setter
            @Getter
            private boolean debug;

            /**
             * Packs four flags into the low nibble: bit 0 request, bit 1 response, bit 2
             * encryption, bit 3 debug. The upper four bits are always 0. Example: request only
             * gives "00000001" = 1; response plus encryption gives "00000110" = 6.
             */
            public int value() {

                StringBuilder fBuilder = new StringBuilder();

                fBuilder.append("0000");

                fBuilder.append(isDebug() ? "1" : "0");
                fBuilder.append(isEncryption() ? "1" : "0");
                fBuilder.append(isResponse() ? "1" : "0");
                fBuilder.append(isRequest() ? "1" : "0");

                return Integer.parseInt(fBuilder.toString(), 2);

            }

            public static TransportLayerCtrlData parseFromInt(int ctrl) {

                TransportLayerCtrlData data = new TransportLayerCtrlData();

                // Left-pads to 8 binary digits so that index 7 is bit 0. Example: ctrl 2 becomes
                // "00000010", so request is false and response is true. Input comes from
                // readUnsignedByte, so it fits in 8 digits.
                String binaryString = StringUtils.leftPad(Integer.toBinaryString(ctrl), 8, "0");

                data.setRequest("1".equals(binaryString.substring(7)));
                data.setResponse("1".equals(binaryString.substring(6, 7)));
                data.setEncryption("1".equals(binaryString.substring(5, 6)));
                data.setDebug("1".equals(binaryString.substring(4, 5)));

                return data;

            }

        }

        /**
         * port
         */
        private int port;

        /**
         * seq，报文序列号。
         */
        private int seq;

        /**
         * length，负载总长度。
         */
        private int length;

        /**
         * Debug，调试辅助数据，只有Debug置1时才能被解析
         */
        private Integer debug;

        /**
         * payload，传输层负载的数据包或特定负载
         */
        private byte[] payload;

        /**
         * CRC32校验（4）
         */
        private long crc32;

        /**
         * Layout: ctrl (1), port (1), seq (2, little-endian), length (2, LE), debug (2, LE, only
         * when set), payload, then CRC32 (4, LE). Example of the fixed part: a request with seq 5
         * and a 4-byte payload starts "01010500" followed by "0400".
         */
        public String toHex() {

            ByteBuf buf = null;
            try {

                buf = ByteBufUtils.getDefaultByteBuf();

                buf.writeByte(getCtrl());
                buf.writeByte(getPort());
                // writeShortLE keeps only the low 16 bits, so seq and length wrap above 65535.
                buf.writeShortLE(getSeq());
                buf.writeShortLE(getLength());
                if (getDebug() != null) {

                    buf.writeShortLE(getDebug());

                }
                if (getPayload() != null) {

                    buf.writeBytes(getPayload());

                }

                // The CRC covers every byte written so far, header and payload, and is stored in
                // the crc32 field as a side effect before being appended, so the object reflects
                // the CRC last sent.
                crc32 = CrcUtils.crc32(ByteBufUtil.getBytes(buf));

                // The long CRC is cast to int only so writeIntLE can take it; the 4 written bytes
                // still hold the full unsigned 32-bit value.
                buf.writeIntLE((int) getCrc32());

                return ByteBufUtil.hexDump(buf);

            } catch (Exception e) {

                throw new RuntimeException("data is invalid");

            } finally {

                ByteBufUtils.release(buf);

            }

        }

        public byte[] toByteArray() {

            return HexUtils.toByteArray(toHex());

        }

        /**
         * Reads the 6-byte fixed header, then the 2 debug bytes if the debug flag is set, takes
         * everything except the last 4 bytes as payload, and reads those last 4 bytes as the CRC.
         * The payload size comes from the remaining bytes, not from the length field.
         */
        public static TransportLayerData parseFromHex(String hex) {

            TransportLayerData data = new TransportLayerData();

            ByteBuf buf = null;
            try {

                buf = ByteBufUtils.getDefaultByteBuf();
                buf.writeBytes(HexUtils.toByteArray(hex));

                data.setCtrl(buf.readUnsignedByte());
                data.setPort(buf.readUnsignedByte());
                data.setSeq(buf.readUnsignedShortLE());
                data.setLength(buf.readUnsignedShortLE());

                TransportLayerCtrlData ctrlData = TransportLayerCtrlData.parseFromInt(data.getCtrl());

                data.setCtrlData(ctrlData);

                // Must follow setCtrlData: only the debug bit decides whether two more header
                // bytes come before the payload, mirroring toHex writing debug only when it is
                // non-null.
                if (ctrlData.isDebug()) {

                    data.setDebug(buf.readUnsignedShortLE());

                }

                // With exactly 4 bytes left there is no payload, and payload stays null. With
                // fewer than 4 bytes left, the CRC read throws and the frame is reported as
                // invalid.
                if (buf.readableBytes() > 4) {

                    byte[] payload = new byte[buf.readableBytes() - 4];

                    buf.readBytes(payload);

                    data.setPayload(payload);

                }

                data.setCrc32(buf.readUnsignedIntLE());

                return data;

            } catch (Exception e) {

                throw new RuntimeException("data is invalid");

            } finally {

                ByteBufUtils.release(buf);

            }

        }

        @Setter
        @Getter
        private TransportLayerCtrlData ctrlData;

        /**
         * Joins the fragment payloads in list order, skipping fragments without a payload, and
         * parses the result as one transport frame. The list must be complete and already sorted
         * by seq; seq, ctrl and the length fields are not consulted here.
         */
        public static TransportLayerData parseFromLinkLayerData(List<LinkLayerData> linkLayerDataList) {

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            for (LinkLayerData linkLayerData : linkLayerDataList) {

                if (linkLayerData.getPayload() != null) {

                    try {
                        out.write(linkLayerData.getPayload());
                        // ByteArrayOutputStream cannot fail on write; the IOException catch only
                        // satisfies the checked signature of write(byte[]).
                        out.flush();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                }

            }

            // Goes through a hex string because parseFromHex is the only transport-layer parser;
            // the bytes are unchanged by the round trip.
            return TransportLayerData.parseFromHex(HexUtils.toHex(out.toByteArray()));

        }

        /**
         * The first fragment's header is 6 bytes (ctrl, seq, length, higherLength); later
         * fragments drop higherLength and use 4. mtu - 3 is the room available per write. Example
         * with mtu 23 and a 40-byte frame: seq 0 carries 14 bytes (ctrl 5), seq 1 carries 16 (ctrl
         * 0), and seq 2 carries the last 10 (ctrl 2).
         */
        public List<LinkLayerData> toLinkLayerData(int mtu) {

            List<LinkLayerData> result = new ArrayList<>();

            byte[] byteArray = toByteArray();

            // Fits in one fragment when frame plus 6 header bytes is at most mtu - 3. With mtu 23,
            // frames up to 14 bytes go unsplit.
            if (byteArray.length + 6 <= mtu - 3) {
                // 数据无需拆包

                LinkLayerData.LinkLayerCtrlData ctrlData = new LinkLayerData.LinkLayerCtrlData();
                ctrlData.setFirst(true);
                ctrlData.setFinish(true);
                // A lone fragment is both first and last and carries the total length, giving ctrl
                // 7 (bits 0, 1 and 2).
                ctrlData.setHasHigherLength(true);

                LinkLayerData linkLayerData = new LinkLayerData();

                linkLayerData.setPayload(byteArray);
                linkLayerData.setHigherLength(byteArray.length);
                // Fragment sequence numbering restarts at 0 for every transport frame; it is
                // independent of the transport-layer seq.
                linkLayerData.setSeq(0);
                linkLayerData.setLength(linkLayerData.getPayload().length);
                linkLayerData.setCtrl(ctrlData.value());
                linkLayerData.setCtrlData(ctrlData);

                result.add(linkLayerData);

                return result;

            }

            // 拆包
            int seq = 0;
            LinkLayerData linkLayerData = new LinkLayerData();
            LinkLayerData.LinkLayerCtrlData ctrlData = new LinkLayerData.LinkLayerCtrlData();
            ctrlData.setFirst(true);
            ctrlData.setFinish(false);
            ctrlData.setHasHigherLength(true);
            linkLayerData.setCtrl(ctrlData.value());
            linkLayerData.setCtrlData(ctrlData);
            // First fragment carries mtu - 9 bytes, which is mtu - 3 minus the 6-byte header.
            // Because splitting happens only when the frame is longer than that, the remainder
            // below always has at least one byte.
            linkLayerData.setPayload(Arrays.copyOfRange(byteArray, 0, mtu - 3 - 6));
            linkLayerData.setHigherLength(byteArray.length);
            linkLayerData.setSeq(seq++);
            linkLayerData.setLength(linkLayerData.getPayload().length);

            result.add(linkLayerData);

            // The remainder begins right after the first fragment's bytes, so concatenating
            // payloads in seq order restores the frame byte for byte.
            byte[] toSplit = Arrays.copyOfRange(byteArray, mtu - 3 - 6, byteArray.length);

            // Continuation fragments have a 4-byte header and so hold mtu - 7 bytes; hutool's
            // split leaves the final chunk shorter if the size does not divide evenly.
            byte[][] splitArr = ArrayUtil.split(toSplit, mtu - 3 - 4);

            for (int i = 0; i < splitArr.length; i++) {

                byte[] payload = splitArr[i];

                linkLayerData = new LinkLayerData();
                ctrlData = new LinkLayerData.LinkLayerCtrlData();
                ctrlData.setFirst(false);
                // Only the last chunk gets the finish bit. Middle fragments encode ctrl 0 and the
                // last one ctrl 2.
                ctrlData.setFinish(i == splitArr.length - 1);
                ctrlData.setHasHigherLength(false);
                linkLayerData.setCtrl(ctrlData.value());
                linkLayerData.setCtrlData(ctrlData);
                linkLayerData.setPayload(payload);
                linkLayerData.setSeq(seq++);
                linkLayerData.setLength(linkLayerData.getPayload().length);
                result.add(linkLayerData);

            }

            return result;

        }

    }

    /**
     * 链路层包
     */
    @Getter
    @Setter
    public static class LinkLayerData implements Serializable {

        private static final long serialVersionUID = 3186710149661630615L;

        /**
         * 控制bit
         * 是否首包（1）、是否末包（1）、是否带上层数据帧总长度（1）、保留（5）
         */
        private int ctrl;

        /**
         * 包序号
         */
        private int seq;

        /**
         * 链路层有效负载的长度，当分片包为1时则此字段为分片负载的长度
         */
        private int length;

        /**
         * 上层数据帧总的长度
         */
        private Integer higherLength;

        /**
         * 负载
         */
        private byte[] payload;

        @Setter
        @Getter
        private LinkLayerCtrlData ctrlData;

        public String toHex() {

            ByteBuf buf = null;
            try {

                buf = ByteBufUtils.getDefaultByteBuf();

                buf.writeByte(getCtrl());
                // seq is written as a single byte, so its low 8 bits are all that the fragment
                // carries.
                buf.writeByte(getSeq());
                buf.writeShortLE(getLength());
                // higherLength is written only when it is non-null; toLinkLayerData sets it only
                // on the first fragment, which agrees with the hasHigherLength bit parsers check.
                if (getHigherLength() != null) {

                    buf.writeShortLE(getHigherLength());

                }
                if (getPayload() != null) {

                    buf.writeBytes(getPayload());

                }

                return ByteBufUtil.hexDump(buf);

            } catch (Exception e) {

                throw new RuntimeException("data is invalid");

            } finally {

                ByteBufUtils.release(buf);

            }

        }

        public static LinkLayerData parseFromHex(String hex) {

            return parseFromByteArray(HexUtils.toByteArray(hex));

        }

        /**
         * Reads ctrl, seq and a little-endian length, then the 2-byte higherLength only when bit 2
         * of ctrl is set, and takes all remaining bytes as payload. The length field is stored but
         * not used to bound the payload.
         */
        public static LinkLayerData parseFromByteArray(byte[] byteArray) {

            LinkLayerData data = new LinkLayerData();

            ByteBuf buf = null;
            try {

                buf = ByteBufUtils.getDefaultByteBuf();
                buf.writeBytes(byteArray);

                data.setCtrl(buf.readUnsignedByte());
                data.setSeq(buf.readUnsignedByte());
                data.setLength(buf.readUnsignedShortLE());

                LinkLayerCtrlData ctrlData = LinkLayerCtrlData.parseFromInt(data.getCtrl());

                data.setCtrlData(ctrlData);

                // Must use the parsed flag, not the presence of extra bytes: a continuation
                // fragment's payload would otherwise lose its first two bytes to higherLength.
                if (ctrlData.isHasHigherLength()) {

                    data.setHigherLength(buf.readUnsignedShortLE());

                }

                if (buf.readableBytes() > 0) {

                    // getBytes copies the readable bytes without moving the reader index; the
                    // buffer is released right after, so the copy is needed.
                    data.setPayload(ByteBufUtil.getBytes(buf));

                }

                return data;

            } catch (Exception e) {

                throw new RuntimeException("data is invalid");

            } finally {

                ByteBufUtils.release(buf);

            }

        }

        /**
         * ctrl类
         */
        public static class LinkLayerCtrlData implements Serializable {

            private static final long serialVersionUID = 8202109715729951995L;

            /**
             * 是否首包（1）
             */
            @Setter
            @Getter
            private boolean first;

            /**
             * 是否末包（1）
             */
            @Setter
            @Getter
            private boolean finish;

            /**
             * 是否带2字节的上层数据帧总长度
             */
            @Setter
            @Getter
            private boolean hasHigherLength;

            /**
             * Packs bit 0 as first, bit 1 as finish and bit 2 as hasHigherLength; the top five
             * bits are 0. Example: first plus hasHigherLength is "00000101" = 5.
             */
            public int value() {

                StringBuilder fBuilder = new StringBuilder();

                fBuilder.append("00000");

                fBuilder.append(isHasHigherLength() ? "1" : "0");
                fBuilder.append(isFinish() ? "1" : "0");
                fBuilder.append(isFirst() ? "1" : "0");

                return Integer.parseInt(fBuilder.toString(), 2);

            }

            /**
             * Same padding scheme as the transport-layer flags: index 7 holds bit 0. Example: ctrl
             * 6 is "00000110", giving first false, finish true, hasHigherLength true.
             */
            public static LinkLayerCtrlData parseFromInt(int ctrl) {

                LinkLayerCtrlData data = new LinkLayerCtrlData();

                String binaryString = StringUtils.leftPad(Integer.toBinaryString(ctrl), 8, "0");

                data.setFirst("1".equals(binaryString.substring(7)));
                data.setFinish("1".equals(binaryString.substring(6, 7)));
                data.setHasHigherLength("1".equals(binaryString.substring(5, 6)));

                return data;

            }
        }

    }

    /**
     * Encodes the MTU in a ConnectNegotiationParm_t message and sends it as category 0, command 1.
     */
    public static TransportLayerData buildMtuRequest(int seq, int mtu) {

        byte[] payload =
                MioBandPB.ConnectNegotiationParm_t.newBuilder().setMaxTransimissionUnit(mtu).build().toByteArray();

        // Each builder below follows this shape: an optional protobuf payload is wrapped in
        // CmdData(category, cmd), encoded, and placed in a transport request or response with the
        // caller's seq. None of them split; call toLinkLayerData on the result.
        return TransportLayerData.request(seq, new CmdData(0, 1, payload).toByteArray());

    }

    /**
     * Commands without parameters pass no payload, so the encoded CmdData is just the two bytes
     * category and command, here "0101".
     */
    public static TransportLayerData buildReadDeviceTimeRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(1, 1).toByteArray());

    }

    /**
     * timestamp and timezone are passed through unchanged; timezone() below gives an offset in
     * minutes if that is the unit the device expects.
     */
    public static TransportLayerData buildSetDeviceTimeRequest(int seq, int timestamp, int timezone,
                                                               String timezoneCity,
                                                               int timeFormat, int dateFormat) {

        byte[] payload = MioBandPB.Time_t.newBuilder()
                .setTimestamp(timestamp)
                .setTimezone(timezone)
                .setTimezoneCity(timezoneCity)
                .setTimeFormat(timeFormat)
                .setDateFormat(dateFormat)
                .build().toByteArray();

        return TransportLayerData.request(seq, new CmdData(1, 2, payload).toByteArray());

    }

    public static TransportLayerData buildReadDeviceInfoRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(1, 3).toByteArray());

    }

    public static TransportLayerData buildReadDeviceBatteryRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(1, 4).toByteArray());

    }

    public static TransportLayerData buildGetHrSwitchRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(2, 1).toByteArray());

    }

    /**
     * dataType and recordType go into RecordData_t as given; nothing here checks them against
     * FileType.
     */
    public static TransportLayerData buildGetRecordDataRequest(int seq, int dataType, int recordType) {

        byte[] payload = MioBandPB.RecordData_t.newBuilder()
                .setDataType(dataType)
                .setRecordType(recordType)
                .build().toByteArray();

        return TransportLayerData.request(seq, new CmdData(2, 11, payload).toByteArray());

    }

    public static TransportLayerData buildGetSleepReportRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(2, 12).toByteArray());

    }

    public static TransportLayerData buildGetPressureStatusRequest(int seq, int status) {

        byte[] payload = MioBandPB.PressureStatusReq_t.newBuilder().setStatus(status).build().toByteArray();

        return TransportLayerData.request(seq, new CmdData(2, 18, payload).toByteArray());

    }

    public static TransportLayerData buildTodayActiveTotalRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(3, 7).toByteArray());

    }

    public static TransportLayerData buildGetSportIdRequest(int seq, int startTime, int endTime) {

        byte[] payload = MioBandPB.SportDescription_t.newBuilder()
                .setEndTime(endTime).setStartTime(startTime).build().toByteArray();

        return TransportLayerData.request(seq, new CmdData(3, 8, payload).toByteArray());

    }

    /**
     * sportId is set as a single string on the sportIds field of SportDetail_t.
     */
    public static TransportLayerData buildGetSportDetailFileRequest(int seq, String sportId) {

        byte[] payload = MioBandPB.SportDetail_t.newBuilder().setSportIds(sportId).build().toByteArray();

        return TransportLayerData.request(seq, new CmdData(3, 9, payload).toByteArray());

    }

    public static TransportLayerData buildGetHistory7DayDataRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(3, 10).toByteArray());

    }

    /**
     * fileType is a plain int; FileType.code() can supply it.
     */
    public static TransportLayerData buildGetFileListRequest(int seq, int fileType) {

        byte[] payload =
                MioBandPB.GetFileListReq_t.newBuilder().setFileType(fileType).build().toByteArray();

        return TransportLayerData.request(seq, new CmdData(8, 1, payload).toByteArray());

    }

    public static TransportLayerData buildGetFileRequest(int seq, String fileName, int fileType) {

        byte[] payload =
                MioBandPB.GetFileRequest_t.newBuilder().setFilename(fileName).setFileType(fileType).build()
                        .toByteArray();

        return TransportLayerData.request(seq, new CmdData(8, 2, payload).toByteArray());

    }

    /**
     * Replies to a device event with category 1, command 144 and no payload, using the seq
     * received from the device.
     */
    public static TransportLayerData buildEventResponse(int seq) {

        return TransportLayerData.response(seq, new CmdData(1, 144).toByteArray());

    }

    /**
     * Acknowledges a file transfer with the task id, the number of bytes received so far and an
     * error code, sent as category 8, command 131.
     */
    public static TransportLayerData buildFileSendResponse(int taskId, int receivedSize, int seq, int errorCode) {

        byte[] payload = MioBandPB.FileSendResponse.newBuilder().setTaskId(taskId).setErrorCode(errorCode)
                .setRecievedSize(receivedSize).build()
                .toByteArray();

        return TransportLayerData.response(seq, new CmdData(8, 131, payload).toByteArray());

    }

    /**
     * Acknowledges a single file chunk for the given task; FileChunkData holds the matching taskId
     * and index on the receiving side.
     */
    public static TransportLayerData buildFileChunkSendResponse(int taskId, int seq, int errorCode) {

        byte[] payload =
                MioBandPB.FileChunkSendResponse.newBuilder().setTaskId(taskId).setErrorCode(errorCode).build()
                        .toByteArray();

        return TransportLayerData.response(seq, new CmdData(8, 132, payload).toByteArray());

    }

    public static TransportLayerData buildFileSendCompleteResponse(int taskId, int seq, int errorCode) {

        byte[] payload =
                MioBandPB.FileSendComplete_t.newBuilder().setTaskId(taskId).setErrorCode(errorCode).build()
                        .toByteArray();

        return TransportLayerData.response(seq, new CmdData(8, 133, payload).toByteArray());

    }

    public static TransportLayerData buildGetBindingStatusRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(0, 3).toByteArray());

    }

    public static TransportLayerData buildBindRequest(int seq, String account, String masterMac) {

        MioBandPB.BindReq_t.Builder builder = MioBandPB.BindReq_t.newBuilder()
                .setAccount(account);

        // The MAC field is set only for a non-empty string, so an empty or null masterMac leaves
        // it unset in the message.
        if (!StringUtils.isEmpty(masterMac)) {
            try {
                // The MAC text itself is sent as UTF-8 bytes, not parsed into binary octets:
                // "AA:BB" becomes five bytes.
                builder.setMasterMac(ByteString.copyFrom(masterMac, CharEncoding.UTF_8));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        byte[] payload =
                builder.build()
                        .toByteArray();

        return TransportLayerData.request(seq, new CmdData(0, 4, payload).toByteArray());

    }

    /**
     * Replies to the device's bind confirmation, category 0, command 133, with no payload.
     */
    public static TransportLayerData buildBindConfirmResponse(int seq) {

        return TransportLayerData.response(seq, new CmdData(0, 133).toByteArray());

    }

    public static TransportLayerData buildBindResultRequest(int seq, boolean bindResult, String errorMsg) {

        MioBandPB.BindResult_t.Builder builder = MioBandPB.BindResult_t.newBuilder()
                .setBindResult(bindResult);

        // errorMsg is left unset when empty, so a successful bind normally sends only the
        // bindResult flag.
        if (!StringUtils.isEmpty(errorMsg)) {
            builder.setErrorMsg(errorMsg);
        }

        byte[] payload = builder.build()
                .toByteArray();

        return TransportLayerData.request(seq, new CmdData(0, 6, payload).toByteArray());

    }

    public static TransportLayerData buildUnBindRequest(int seq, String account) {

        MioBandPB.UnbindReq_t.Builder builder = MioBandPB.UnbindReq_t.newBuilder()
                .setAccount(account);

        byte[] payload = builder.build()
                .toByteArray();

        return TransportLayerData.request(seq, new CmdData(0, 7, payload).toByteArray());

    }

    public static TransportLayerData buildGetUserInfoRequest(int seq) {

        return TransportLayerData.request(seq, new CmdData(2, 7).toByteArray());

    }

    /**
     * Each argument is optional: null or empty values leave the matching protobuf field unset
     * rather than sending a zero.
     */
    public static TransportLayerData buildSetUserInfoRequest(int seq, String nickname, Integer sex, Date birthday,
                                                             Integer height, Integer weight) {

        MioBandPB.UserInfo_t.Builder builder = MioBandPB.UserInfo_t.newBuilder();

        if (!StringUtils.isEmpty(nickname)) {
            builder.setNickName(nickname);
        }

        if (sex != null) {
            builder.setGender(sex);
        }

        if (birthday != null) {
            // Age is computed against the current date by hutool's DateUtil.ageOfNow, so the same
            // birthday sends a different age as time passes.
            builder.setAge(DateUtil.ageOfNow(birthday));

            Calendar calendar = CalendarUtil.calendar(birthday);

            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based; adding 1 makes May equal 5.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);

            StringBuilder birthdayBuilder = new StringBuilder();
            birthdayBuilder.append(StringUtils.leftPad(Integer.toHexString(year), 4, "0"));
            birthdayBuilder.append(StringUtils.leftPad(Integer.toHexString(month), 2, "0"));
            birthdayBuilder.append(StringUtils.leftPad(Integer.toHexString(day), 2, "0"));

            // Packs the date as year in the top 16 bits, month in the next 8 and day in the low 8.
            // Example: 1990-05-17 gives hex "07c6" + "05" + "11" = 0x07C60511 = 130417937.
            builder.setBirthday(Integer.parseInt(birthdayBuilder.toString(), 16));

        }

        if (height != null) {
            builder.setHeight(height);
        }

        if (weight != null) {
            builder.setWeight(weight);
        }

        byte[] payload = builder.build()
                .toByteArray();

        return TransportLayerData.request(seq, new CmdData(2, 8, payload).toByteArray());

    }

    /**
     * Returns the current offset from UTC in minutes, including daylight saving, for the JVM
     * default time zone. Example: UTC+8 without DST gives 480 * 60000 ms / 60000 = 480.
     */
    public static int timezone() {

        Calendar calendar = Calendar.getInstance();

        return (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (60 * 1000);

    }

    /**
     * Advances the buffer until just past two consecutive 0xa5 bytes, adding every skipped byte as
     * two hex digits to sb. If no pair is found the buffer is left empty. The buffer must have at
     * least one readable byte on entry, or the first read throws.
     */
    public static void readDataHeader(ByteBuf buffer, StringBuilder sb) {

        short h1 = buffer.readUnsignedByte();

        // Scans for the first 0xa5. If none is found, every byte including the last is logged and
        // the loop stops with the buffer drained.
        while (h1 != 0xa5) {

            sb.append(StringUtils.leftPad(Integer.toHexString(h1), 2, "0"));

            if (buffer.readableBytes() == 0) {
                break;
            }

            h1 = buffer.readUnsignedByte();

        }

        // Nothing after a lone 0xa5 (or after a scan that found none) means no packet can follow;
        // the caller then sees an empty buffer.
        if (buffer.readableBytes() == 0) {
            return;
        }

        short h2 = buffer.readUnsignedByte();

        // A 0xa5 not followed by another 0xa5 is treated as junk: both bytes are logged and the
        // scan restarts from the next byte. Example: bytes a5 01 a5 a5 log "a501" and stop after
        // the last a5.
        if (h2 != 0xa5) {

            sb.append(StringUtils.leftPad(Integer.toHexString(h1), 2, "0"));
            sb.append(StringUtils.leftPad(Integer.toHexString(h2), 2, "0"));

            if (buffer.readableBytes() == 0) {
                return;
            }

            // Recursion depth grows with each stray 0xa5 in the junk, not with the junk length,
            // because ordinary bytes are handled by the loop.
            readDataHeader(buffer, sb);

        }

    }

    /**
     * Reads one packet: the 0xa5a5 marker, then a 14-byte little-endian header (start time 4, end
     * time 4, type 1, reserved 1, checksum 2, data length 2) and that many data bytes. Returns
     * null when no marker pair is found or nothing follows it.
     */
    public static PBPacket readPBDataPacket(ByteBuf buffer) {

        StringBuilder sb = new StringBuilder();

        readDataHeader(buffer, sb);

        if (sb.length() > 0) {

            // Skipped bytes are only logged; parsing continues with the packet found after them.
            log.warn("\n***************************\n跳过无效数据：" + sb.toString() + "\n***************************");

        }

        // Reaching the end while searching for the marker is how the file loops normally end, so
        // this returns null instead of throwing.
        if (buffer.readableBytes() == 0) {

            return null;

        }

        // 解析PB数据头
        PBPacket pbPacket = new PBPacket();

        // A marker followed by fewer than 14 header bytes makes one of these Netty reads throw
        // IndexOutOfBoundsException, which the file parsers wrap in a RuntimeException.
        pbPacket.setStartTime(buffer.readUnsignedIntLE());

        pbPacket.setEndTime(buffer.readUnsignedIntLE());

        // readByte is signed, so type and reserved values above 127 are stored as negative ints.
        pbPacket.setPackageType(buffer.readByte());

        pbPacket.setPre(buffer.readByte());

        pbPacket.setCheckSum(buffer.readUnsignedShortLE());

        int dataLength = buffer.readUnsignedShortLE();

        pbPacket.setDataLength(dataLength);

        // A declared length longer than what is left means a truncated or corrupt packet. The
        // buffer is cleared so no readable bytes remain, then the failure is thrown.
        if (dataLength > buffer.readableBytes()) {

            buffer.clear();

            throw new RuntimeException("数据包长度异常");

        }

        byte[] dataPacket = new byte[dataLength];

        buffer.readBytes(dataPacket);

        pbPacket.setPbData(dataPacket);

        return pbPacket;

    }

    /**
     * PB数据包
     */
    @Getter
    @Setter
    public static class PBPacket {
        /**
         * Fields are filled by readPBDataPacket in header order. The times are unsigned 32-bit
         * values, hence long; checkSum is stored as read.
         */
        private long startTime;
        private long endTime;
        private int packageType;
        private int pre;
        private int checkSum;
        private int dataLength;
        private byte[] pbData;
    }

    /**
     * 文件头
     */
    @Getter
    @Setter
    public static class FileHeader {

        private String fileType;

        /**
         * 支持包类型掩码
         */
        private int bitmap;

        private int version;

        /**
         * reserve 20byte
         */
        private byte[] pre;

    }

    /**
     * Decodes the fixed 32-byte header at the start of every record file: 8 bytes of type text, a
     * 16-bit little-endian bitmap, a 16-bit little-endian version and 20 reserved bytes.
     */
    public static FileHeader readFileHeader(byte[] header) {

        FileHeader fileHeader = new FileHeader();

        ByteBuf buffer = null;
        try {

            buffer = ByteBufUtils.getDefaultByteBuf();
            // copyOfRange pads with zeros when the array is shorter than 32 bytes, so a short
            // header yields zero fields instead of a read failure.
            buffer.writeBytes(Arrays.copyOfRange(header, 0, 32));

            byte[] fileTypeBytes = new byte[8];
            buffer.readBytes(fileTypeBytes);
            int bitmap = buffer.readUnsignedShortLE();
            int version = buffer.readUnsignedShortLE();
            // The reserved tail of 20 bytes completes the 32.
            byte[] pre = new byte[20];
            buffer.readBytes(pre);

            // The eight type bytes are turned into a string through a hex dump and
            // HexUtils.decodeHexStr; any trailing zero bytes stay in the result.
            fileHeader.setFileType(HexUtils.decodeHexStr(ByteBufUtil.hexDump(fileTypeBytes)));
            fileHeader.setBitmap(bitmap);
            fileHeader.setVersion(version);
            fileHeader.setPre(pre);

        } catch (Exception e) {

            throw new RuntimeException(e);

        } finally {

            ByteBufUtils.release(buffer);

        }

        return fileHeader;

    }

    /**
     * Like every parse*File method below: logs the raw file, decodes the 32-byte header only for
     * logging, then reads PB packets from byte 32 onward and parses each packet's data as one
     * History7DayData_t. Files shorter than 32 bytes fail on the copy below.
     */
    public static List<MioBandPB.History7DayData_t> parseHistory7DayFile(byte[] fileContent) {

        log.debug("【7天活动历史汇总】" + ByteBufUtil.hexDump(fileContent));

        FileHeader fileHeader = readFileHeader(fileContent);

        log.debug("文件头：" + JsonUtils.toJson(fileHeader));

        ByteBuf buffer = null;
        List<MioBandPB.History7DayData_t> result = new ArrayList<>();
        try {

            buffer = ByteBufUtils.getDefaultByteBuf();
            // The header is skipped by offset, not by its contents; the bitmap and version are not
            // used to choose how packets are read.
            buffer.writeBytes(Arrays.copyOfRange(fileContent, 32, fileContent.length));

            int index = 1;

            // Loops while bytes remain; readPBDataPacket consumes any junk before each marker, so
            // the loop always moves forward.
            while (buffer.readableBytes() > 0) {

                log.debug("\n第" + (index++) + "个数据包");

                PBPacket pbDataPacket = readPBDataPacket(buffer);

                // Null means no further marker was found; the packets parsed so far are returned
                // instead of an error.
                if (pbDataPacket == null || pbDataPacket.getPbData() == null) {
                    return result;
                }

                log.debug("PB数据包：" + ByteBufUtil.hexDump(pbDataPacket.getPbData()));

                MioBandPB.History7DayData_t pbData = null;
                try {
                    // A packet that is not a valid History7DayData_t aborts the whole file;
                    // results already collected are discarded along with it.
                    pbData = MioBandPB.History7DayData_t.parseFrom(pbDataPacket.getPbData());
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                }

                // formatUtc treats dayUtc as seconds since the epoch and renders it in the JVM's
                // local zone.
                log.debug("【7天活动历史汇总】时间："
                        + formatUtc(pbData.getDayUtc())
                        + ",卡路里：" + pbData.getDayCalorie()
                        + ",步数：" + pbData.getDayStep());

                result.add(pbData);


            }

            return result;

        } catch (Exception e) {

            throw new RuntimeException(e);

        } finally {

            ByteBufUtils.release(buffer);

        }

    }

    /**
     * Same packet loop as the 7-day file; each packet's data is parsed as one SleepReport_t.
     */
    public static List<MioBandPB.SleepReport_t> parseSleepReportFile(byte[] fileContent) {

        log.debug("【睡眠报告】" + ByteBufUtil.hexDump(fileContent));

        FileHeader fileHeader = readFileHeader(fileContent);

        log.debug("文件头：" + JsonUtils.toJson(fileHeader));

        ByteBuf buffer = null;
        List<MioBandPB.SleepReport_t> result = new ArrayList<>();
        try {

            buffer = ByteBufUtils.getDefaultByteBuf();
            buffer.writeBytes(Arrays.copyOfRange(fileContent, 32, fileContent.length));

            int index = 1;

            while (buffer.readableBytes() > 0) {

                log.debug("\n第" + (index++) + "个数据包");

                PBPacket pbDataPacket = readPBDataPacket(buffer);

                if (pbDataPacket == null || pbDataPacket.getPbData() == null) {
                    return result;
                }

                log.debug("PB数据包：" + ByteBufUtil.hexDump(pbDataPacket.getPbData()));

                MioBandPB.SleepReport_t pbData;
                try {
                    // An unparsable packet ends the parse with an exception rather than being
                    // skipped.
                    pbData = MioBandPB.SleepReport_t.parseFrom(pbDataPacket.getPbData());
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                }

                // Only fall-asleep and wake times go through formatUtc; the deep and light sleep
                // durations are logged as raw numbers.
                log.debug("【睡眠报告】入睡时间："
                        + formatUtc(pbData.getFallSleep())
                        + ",醒来时间："
                        + formatUtc(pbData.getSleepOut())
                        + ",深睡持续时间：" + pbData.getDeepSleep()
                        + ",浅睡持续时间：" + pbData.getLightSleep()
                );

                result.add(pbData);

            }

            return result;

        } catch (Exception e) {

            throw new RuntimeException(e);

        } finally {

            ByteBufUtils.release(buffer);

        }

    }

    /**
     * Same packet loop; each packet becomes one Spo2DataPacket_t holding a start time, an interval
     * and the sampled values.
     */
    public static List<MioBandPB.Spo2DataPacket_t> parseSpo2DataFile(byte[] fileContent) {

        log.debug("【血氧】" + ByteBufUtil.hexDump(fileContent));

        FileHeader fileHeader = readFileHeader(fileContent);

        log.debug("文件头：" + JsonUtils.toJson(fileHeader));

        ByteBuf buffer = null;
        List<MioBandPB.Spo2DataPacket_t> result = new ArrayList<>();
        try {

            buffer = ByteBufUtils.getDefaultByteBuf();
            buffer.writeBytes(Arrays.copyOfRange(fileContent, 32, fileContent.length));

            int index = 1;

            while (buffer.readableBytes() > 0) {

                log.debug("\n第" + (index++) + "个数据包");

                PBPacket pbDataPacket = readPBDataPacket(buffer);

                if (pbDataPacket == null || pbDataPacket.getPbData() == null) {
                    return result;
                }

                log.debug("PB数据包：" + ByteBufUtil.hexDump(pbDataPacket.getPbData()));

                MioBandPB.Spo2DataPacket_t pbData;
                try {
                    pbData = MioBandPB.Spo2DataPacket_t.parseFrom(pbDataPacket.getPbData());
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                }

                log.debug("【血氧】开始时间：" + formatUtc(pbData.getStartTime()));
                log.debug("时间间隔：" + pbData.getTimeInterval());

                if (pbData.getSpo2Data() != null) {

                    // Values are shown through ProtobufUtils.toUnsignedIntegerList, so the bytes
                    // of spo2Value1 are read as unsigned.
                    log.debug("血氧值："
                            + JsonUtils.toJson(ProtobufUtils.toUnsignedIntegerList(
                            pbData.getSpo2Data().getSpo2Value1())));

                }


                result.add(pbData);

            }

            return result;

        } catch (Exception e) {

            throw new RuntimeException(e);

        } finally {

            ByteBufUtils.release(buffer);

        }

    }

    /**
     * Same packet loop; each packet becomes one HrDataPacket_t with a start time, interval and
     * per-sample heart rate, reliability and type arrays.
     */
    public static List<MioBandPB.HrDataPacket_t> parseHrDataPacketFile(byte[] fileContent) {

        log.debug("【心率文件】" + ByteBufUtil.hexDump(fileContent));

        FileHeader fileHeader = readFileHeader(fileContent);

        log.debug("文件头：" + JsonUtils.toJson(fileHeader));

        ByteBuf buffer = null;
        List<MioBandPB.HrDataPacket_t> result = new ArrayList<>();
        try {

            buffer = ByteBufUtils.getDefaultByteBuf();
            buffer.writeBytes(Arrays.copyOfRange(fileContent, 32, fileContent.length));

            int index = 1;

            while (buffer.readableBytes() > 0) {

                log.debug("\n第" + (index++) + "个数据包");

                PBPacket pbDataPacket = readPBDataPacket(buffer);

                if (pbDataPacket == null || pbDataPacket.getPbData() == null) {
                    return result;
                }

                log.debug("PB数据包：" + ByteBufUtil.hexDump(pbDataPacket.getPbData()));

                MioBandPB.HrDataPacket_t pbData;
                try {
                    pbData = MioBandPB.HrDataPacket_t.parseFrom(pbDataPacket.getPbData());
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                }

                log.debug("【心率】开始时间：" + formatUtc(pbData.getStartTime()));
                log.debug("时间间隔：" + pbData.getTimeInterval());
                // Reliability and type go through toIntegerList while heart-rate values below use
                // toUnsignedIntegerList; the two helpers may render the same byte differently.
                log.debug("可信度："
                        + JsonUtils.toJson(ProtobufUtils.toIntegerList(
                        pbData.getHrData().getReliability())));
                log.debug("类型："
                        + JsonUtils.toJson(ProtobufUtils.toIntegerList(
                        pbData.getHrData().getType())));

                // The converted list is only logged; the returned message still holds the raw
                // protobuf field.
                List<Integer> hrList = ProtobufUtils.toUnsignedIntegerList(pbData.getHrData().getHrValue());

                log.debug("心率值：" + JsonUtils.toJson(hrList));

                result.add(pbData);

            }

            return result;

        } catch (Exception e) {

            throw new RuntimeException(e);

        } finally {

            ByteBufUtils.release(buffer);

        }

    }

    /**
     * Same packet loop; each packet is one DayActiveData_t with a day timestamp, calories and
     * steps, read the same way as the 7-day summary.
     */
    public static List<MioBandPB.DayActiveData_t> parseDayActiveDataPacketFile(byte[] fileContent) {

        log.debug("【日常活动】" + ByteBufUtil.hexDump(fileContent));

        FileHeader fileHeader = readFileHeader(fileContent);

        log.debug("文件头：" + JsonUtils.toJson(fileHeader));

        ByteBuf buffer = null;
        List<MioBandPB.DayActiveData_t> result = new ArrayList<>();
        try {

            buffer = ByteBufUtils.getDefaultByteBuf();
            buffer.writeBytes(Arrays.copyOfRange(fileContent, 32, fileContent.length));

            int index = 1;

            while (buffer.readableBytes() > 0) {

                log.debug("\n第" + (index++) + "个数据包");

                PBPacket pbDataPacket = readPBDataPacket(buffer);

                if (pbDataPacket == null || pbDataPacket.getPbData() == null) {
                    return result;
                }

                log.debug("PB数据包：" + ByteBufUtil.hexDump(pbDataPacket.getPbData()));

                MioBandPB.DayActiveData_t pbData;
                try {
                    pbData = MioBandPB.DayActiveData_t.parseFrom(pbDataPacket.getPbData());
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                }

                log.debug("【日常活动】时间："
                        + formatUtc(pbData.getDayUtc())
                        + ",卡路里：" + pbData.getDayCalorie()
                        + ",步数：" + pbData.getDayStep());

                result.add(pbData);


            }

            return result;

        } catch (Exception e) {

            throw new RuntimeException(e);

        } finally {

            ByteBufUtils.release(buffer);

        }

    }

    /**
     * Same packet loop, but unlike the other file parsers it skips a packet whose data is not a
     * valid ActiveDataPacket_t and goes on to the next one.
     */
    public static List<MioBandPB.ActiveDataPacket_t> parseActiveDataPacketFile(byte[] fileContent) {

        log.debug("【日常活动状态】" + ByteBufUtil.hexDump(fileContent));

        FileHeader fileHeader = readFileHeader(fileContent);

        log.debug("文件头：" + JsonUtils.toJson(fileHeader));

        ByteBuf buffer = null;
        List<MioBandPB.ActiveDataPacket_t> result = new ArrayList<>();
        try {

            buffer = ByteBufUtils.getDefaultByteBuf();
            buffer.writeBytes(Arrays.copyOfRange(fileContent, 32, fileContent.length));

            int index = 1;

            while (buffer.readableBytes() > 0) {

                log.debug("\n第" + (index++) + "个数据包");

                PBPacket pbDataPacket = readPBDataPacket(buffer);

                if (pbDataPacket == null || pbDataPacket.getPbData() == null) {
                    return result;
                }

                log.debug("PB数据包：" + ByteBufUtil.hexDump(pbDataPacket.getPbData()));

                MioBandPB.ActiveDataPacket_t pbData = null;
                try {
                    pbData = MioBandPB.ActiveDataPacket_t.parseFrom(pbDataPacket.getPbData());
                } catch (InvalidProtocolBufferException e) {
                    // continue is safe for progress because readPBDataPacket has already consumed
                    // the packet; only that packet is dropped from the result.
                    log.warn(e.getMessage());
                    continue;
                }

                log.debug("【日常活动状态】时间间隔：" + pbData.getInterval());

                // Each entry in the list is a timestamped sample; a packet with an empty list is
                // still added to the result.
                if (!CollectionUtils.isEmpty(pbData.getActiveDataList())) {

                    pbData.getActiveDataList().stream()
                            .forEach(activeData -> log.debug("时间：" + formatUtc(activeData.getUtc())
                                    + ",卡路里：" + activeData.getCalorie()
                                    + ",步数：" + activeData.getStep()));

                }

                result.add(pbData);

            }

            return result;

        } catch (Exception e) {

            throw new RuntimeException(e);

        } finally {

            ByteBufUtils.release(buffer);

        }

    }

    /**
     * Converts seconds since the epoch to "yyyy-MM-dd HH:mm:ss" in the JVM default zone. Example:
     * 0 renders as 1970-01-01 00:00:00 when the zone is UTC and as 08:00:00 at UTC+8.
     */
    public static String formatUtc(int utc) {

        // Widening to long before multiplying by 1000 avoids int overflow, since any timestamp
        // after early 1970 times 1000 exceeds the int range.
        return DateFormatUtils.format(new Date(Long.valueOf(utc) * 1000), "yyyy-MM-dd HH:mm:ss");

    }

}
