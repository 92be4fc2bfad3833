package cn.solderix.sdk.device.protocol.dto.rope;

import cn.hutool.core.util.ArrayUtil;
import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.cmd.RopeCmd;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * A frame is a 7-byte header (head 1, version 1, verify code 2 LE, cmd 1, length 2 LE) followed by
 * the payload.
 */
@Getter
@Setter
@Slf4j
public class RopeCmdData {
    /**
     * 帧头（1byte）
     * <p>
     * 默认为0xFC
     */
    private int head = 0xFC;

    /**
     * 协议版本（1 byte）
     * <p>
     * 默认为0xA0
     */
    private int protocolVersion = 0xA0;

    /**
     * 校验码 （2 bytes）
     * <p>
     * 由 Cmd 和 PAYLOAD 通过 RopeCmd.getVerifyCode 计算，按小端序写入
     */
    private int verifyCode;

    /**
     * 命令  （1byte）
     */
    private int cmd;

    /**
     * 数据长度（2 bytes）
     * 即 Payload 的总字节数
     */
    private Integer length;

    /**
     * 数据包
     */
    private byte[] payload;


    public String toHex() {
        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeByte(this.getHead());
            buf.writeByte(this.getProtocolVersion());
            // The verify code is always recomputed from cmd and payload here; the stored
            // verifyCode field is not written.
            buf.writeShortLE(RopeCmd.getVerifyCode(this.getCmd(), this.getPayload()));
            buf.writeByte(this.getCmd());
            // Length is not derived from the payload, so callers must keep it equal to
            // payload.length. A null length fails on unboxing and surfaces as "data is invalid".
            buf.writeShortLE(this.getLength());
            if (this.getPayload() != null) {
                buf.writeBytes(this.getPayload());
            }
            return ByteBufUtil.hexDump(buf);
        } catch (Exception e) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(buf);
        }
    }

    public byte[] toByteArray() {
        return HexUtils.toByteArray(this.toHex());
    }

    /**
     * Input shorter than the 7-byte header throws. Everything after the header becomes the
     * payload, whatever the length field says.
     */
    public static RopeCmdData parseFromHex(String hex) {

        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeBytes(HexUtils.toByteArray(hex));
            RopeCmdData data = new RopeCmdData();
            data.setHead(buf.readUnsignedByte());
            data.setProtocolVersion(buf.readUnsignedByte());
            data.setVerifyCode(buf.readUnsignedShortLE());
            data.setCmd(buf.readUnsignedByte());
            data.setLength(buf.readUnsignedShortLE());

            // With no bytes after the header, payload stays null.
            if (buf.readableBytes() > 0) {
                byte[] payload = new byte[buf.readableBytes()];
                buf.readBytes(payload);
                data.setPayload(payload);
            }
            // Only commands 1 to 3 get a subclass here; other commands, including 0x80 and 0x81,
            // come back as plain RopeCmdData.
            if (data.getCmd() == 1) {
                return RopeCmdData0x01.from(data);
            } else if (data.getCmd() == 2) {
                return RopeCmdData0x02.from(data);
            } else if (data.getCmd() == 3) {
                return RopeCmdData0x03.from(data);
            }
            return data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ByteBufUtils.release(buf);
        }

    }

    /**
     * Header fields come only from the first fragment, and later fragments add only payload bytes,
     * so the list must be in send order. An empty list yields empty hex and throws.
     */
    public static RopeCmdData parseFromLinkLayerData(List<RopeCmd.RopeLinkLayerData> linkLayerDataList) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < linkLayerDataList.size(); i++) {
            RopeCmd.RopeLinkLayerData linkLayerData = linkLayerDataList.get(i);
            if (i == 0) {
                ByteBuf buf = null;
                try {
                    buf = ByteBufUtils.getDefaultByteBuf();
                    buf.writeByte(linkLayerData.getHead());
                    buf.writeByte(linkLayerData.getProtocolVersion());
                    buf.writeShortLE(linkLayerData.getVerifyCode());
                    buf.writeByte(linkLayerData.getCmd());
                    buf.writeShortLE(linkLayerData.getLength());
                    out.write(ByteBufUtil.getBytes(buf));
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException("data is invalid");
                } finally {
                    ByteBufUtils.release(buf);
                }
            }
            if (linkLayerData.getPayload() != null) {
                try {
                    out.write(linkLayerData.getPayload());
                    out.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return RopeCmdData.parseFromHex(HexUtils.toHex(out.toByteArray()));
    }

    /**
     * Each packet may carry mtu - 3 bytes. The first packet spends 7 on its header, and later
     * ones spend 1 on seq. With mtu 23, a 40-byte frame (33 payload bytes) splits into packets
     * carrying 13, 19 and 1 payload bytes.
     */
    public List<RopeCmd.RopeLinkLayerData> toLinkLayerData(int mtu) {
        List<RopeCmd.RopeLinkLayerData> result = new ArrayList<>();
        byte[] byteArray = this.toByteArray();
        RopeCmd.RopeLinkLayerData linkLayerData = new RopeCmd.RopeLinkLayerData();
        linkLayerData.setHead(this.getHead());
        linkLayerData.setCmd(this.getCmd());
        linkLayerData.setLength(this.getLength());
        linkLayerData.setProtocolVersion(this.getProtocolVersion());
        linkLayerData.setVerifyCode(RopeCmd.getVerifyCode(this.getCmd(), this.getPayload()));
        result.add(linkLayerData);
        // 不需要拆包
        if (byteArray.length <= (mtu - 3)) {
            linkLayerData.setPayload(this.getPayload());
        } else {
            int seq = 0;
            // The first packet carries the first mtu - 10 payload bytes after its header.
            linkLayerData.setPayload(Arrays.copyOfRange(byteArray, 7, (mtu - 3)));
            byte[] toSplit = Arrays.copyOfRange(byteArray, (mtu - 3), byteArray.length);
            byte[][] splitArr = ArrayUtil.split(toSplit, mtu - 3 - 1);
            for (int i = 0; i < splitArr.length; i++) {
                byte[] payload = splitArr[i];
                linkLayerData = new RopeCmd.RopeLinkLayerData();
                linkLayerData.setPayload(payload);
                // Seq starts at 0 on the first continuation packet; the first packet has no seq
                // set.
                linkLayerData.setSeq(seq++);
                result.add(linkLayerData);
            }
        }
        return result;
    }

    /**
     * The base frame builds no acknowledgement and returns null.
     */
    public String success() {
        return null;
    }
}
