/*
 * Models rope command 0x82, whose payload is one reserve byte with protocol version 0xA0. from()
 * copies the header fields of a generic RopeCmdData and reads the byte out of its payload. toHex()
 * encodes the byte back into the payload and then lets the superclass serialize the frame.
 */
package cn.solderix.sdk.device.protocol.dto.rope;

import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import lombok.Getter;
import lombok.Setter;

/**
 * 绳子指令 0x82 数据，负载为一个保留字节
 */

@Setter
@Getter
public class RopeCmdData0x82 extends RopeCmdData {

    /**
     * toHex writes only the low 8 bits, and from stores the byte sign-extended, so a payload byte
     * 0xFF reads back as -1.
     */
    private int reserve;

    @Override
    public int getCmd() {
        return 0x82;
    }

    @Override
    public Integer getLength() {
        return 1;
    }

    public static RopeCmdData0x82 from(RopeCmdData cmdData) {
        ByteBuf byteBuf = null;
        try {
            byteBuf = ByteBufUtils.getDefaultByteBuf();
            byteBuf.writeBytes(cmdData.getPayload());
            RopeCmdData0x82 out = new RopeCmdData0x82();
            out.setHead(cmdData.getHead());
            out.setProtocolVersion(cmdData.getProtocolVersion());
            out.setLength(cmdData.getLength());
            out.setVerifyCode(cmdData.getVerifyCode());
            // An empty payload makes readByte throw, which is reported as "data is invalid". Any
            // bytes after the first are ignored.
            out.setReserve(byteBuf.readByte());
            return out;

        } catch (Exception ex) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(byteBuf);
        }
    }

    @Override
    public String toHex() {
        ByteBuf byteBuf = null;
        try {
            byteBuf = ByteBufUtils.getDefaultByteBuf();
            byteBuf.writeByte(getReserve());
            // The payload is set before super.toHex() so the superclass serializes the freshly
            // encoded reserve byte.
            setPayload(ByteBufUtil.getBytes(byteBuf));
            return super.toHex();

        } catch (Exception ex) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(byteBuf);
        }
    }

    @Override
    public int getProtocolVersion() {
        return 0xA0;
    }
}
