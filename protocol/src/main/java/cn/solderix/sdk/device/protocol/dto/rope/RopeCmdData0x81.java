package cn.solderix.sdk.device.protocol.dto.rope;

import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RopeCmdData0x81 extends RopeCmdData {

    @Override
    public int getCmd() {
        return 0x81;
    }

    private int mode;

    private Integer setting;

    private long time;

    private int delay;

    public static RopeCmdData0x81 from(RopeCmdData cmdData) {

        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeBytes(cmdData.getPayload());
            RopeCmdData0x81 data = new RopeCmdData0x81();

            data.setHead(cmdData.getHead());
            data.setProtocolVersion(cmdData.getProtocolVersion());
            data.setLength(cmdData.getLength());
            data.setVerifyCode(cmdData.getVerifyCode());
            data.setMode(buf.readUnsignedByte());
            // Setting is read signed here, unlike the unsigned reads in 0x01 and 0x02.
            data.setSetting((int) buf.readShortLE());
            data.setTime(buf.readUnsignedIntLE());
            // Delay is read as a signed short.
            data.setDelay(buf.readShortLE());
            return data;
        } catch (Exception e) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(buf);
        }

    }

    @Override
    public String toHex() {
        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeByte(this.getMode());
            // Setting is an Integer; a null value fails on unboxing and surfaces as "data is
            // invalid".
            buf.writeShortLE(this.getSetting());
            buf.writeIntLE((int) this.getTime());
            buf.writeShortLE(this.getDelay());
            // toHex overwrites the payload field as a side effect, so the payload always matches
            // the current mode, setting, time and delay.
            this.setPayload(ByteBufUtil.getBytes(buf));
            return super.toHex();
        } catch (Exception e) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(buf);
        }
    }

    /**
     * Fixed at 9 = mode 1 + setting 2 + time 4 + delay 2.
     */
    @Override
    public Integer getLength() {
        return 9;
    }

    @Override
    public int getProtocolVersion() {
        return 0xA0;
    }
}
