package cn.solderix.sdk.device.protocol.dto.rope;

import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RopeCmdData0x80 extends RopeCmdData {

    @Override
    public int getCmd() {
        return 0x80;
    }

    private long time;

    private int timezone;

    public static RopeCmdData0x80 from(RopeCmdData cmdData) {

        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeBytes(cmdData.getPayload());
            RopeCmdData0x80 data = new RopeCmdData0x80();

            data.setHead(cmdData.getHead());
            data.setProtocolVersion(cmdData.getProtocolVersion());
            data.setLength(cmdData.getLength());
            data.setVerifyCode(cmdData.getVerifyCode());
            data.setTime(buf.readUnsignedIntLE());
            // Timezone is read as a signed short, so negative offsets keep their sign.
            data.setTimezone(buf.readShortLE());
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
            // The int cast keeps the low 32 bits, which from() reads back as unsigned.
            buf.writeIntLE((int) this.getTime());
            buf.writeShortLE(this.getTimezone());
            // The payload must be set on this object before super.toHex, which computes the verify
            // code and writes the bytes from it.
            this.setPayload(ByteBufUtil.getBytes(buf));
            return super.toHex();
        } catch (Exception e) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(buf);
        }
    }

    /**
     * Fixed at 6 = time 4 + timezone 2, whatever length was set.
     */
    @Override
    public Integer getLength() {
        return 6;
    }

    @Override
    public int getProtocolVersion() {
        return 0xA0;
    }
}
