package cn.solderix.sdk.device.protocol.dto.rope;

import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RopeCmdData0x01 extends RopeCmdData {

    private int mode;

    private Integer setting;

    private int totalTime;

    private int nums;

    private int tripNums;

    private int seconds;

    private int batteryPercent;

    @Override
    public int getCmd() {
        return 0x01;
    }

    /**
     * Reads mode 1, setting 2, totalTime 2, nums 2, tripNums 1, battery 1 and seconds 2, all LE,
     * 11 bytes in all. Battery comes before seconds. A shorter payload throws; extra bytes are
     * ignored. cmd is not copied, since getCmd is fixed.
     */
    public static RopeCmdData0x01 from(RopeCmdData cmdData) {

        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeBytes(cmdData.getPayload());
            RopeCmdData0x01 data = new RopeCmdData0x01();

            data.setHead(cmdData.getHead());
            data.setProtocolVersion(cmdData.getProtocolVersion());
            data.setLength(cmdData.getLength());
            data.setVerifyCode(cmdData.getVerifyCode());
            data.setMode(buf.readUnsignedByte());
            data.setSetting(buf.readUnsignedShortLE());
            data.setTotalTime(buf.readUnsignedShortLE());
            data.setNums(buf.readUnsignedShortLE());
            data.setTripNums(buf.readUnsignedByte());
            data.setBatteryPercent(buf.readUnsignedByte());
            data.setSeconds(buf.readUnsignedShortLE());
            return data;
        } catch (Exception e) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(buf);
        }

    }
}
