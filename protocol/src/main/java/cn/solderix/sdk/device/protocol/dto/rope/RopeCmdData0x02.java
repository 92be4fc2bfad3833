package cn.solderix.sdk.device.protocol.dto.rope;

import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;
import cn.solderix.sdk.device.protocol.cmd.RopeCmd;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RopeCmdData0x02 extends RopeCmdData {

    private long time;

    private int mode;

    private Integer setting;

    private int totalTime;
    /**
     * 跳绳个数
     */
    private int nums;
    /**
     * 平均频率
     */
    private int avgFrequency;
    /**
     * 最快频率
     */
    private int fastestFrequency;

    /**
     * 最快数量
     */
    private int mostNums;

    private int tripNums;

    private List<TimeNumsDto> timeNums;

    private int seconds;

    private Integer index;

    @Override
    public int getCmd() {
        return 0x02;
    }

    /**
     * The fixed part is 18 bytes: time 4, mode 1, setting 2, totalTime 2, nums 2, avgFrequency 2,
     * fastestFrequency 2, mostNums 2, tripNums 1. Then come 4-byte time/nums pairs, 2-byte seconds
     * and an optional 1-byte index.
     */
    public static RopeCmdData0x02 from(RopeCmdData cmdData) {

        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeBytes(cmdData.getPayload());
            RopeCmdData0x02 data = new RopeCmdData0x02();

            data.setHead(cmdData.getHead());
            data.setProtocolVersion(cmdData.getProtocolVersion());
            data.setLength(cmdData.getLength());
            data.setVerifyCode(cmdData.getVerifyCode());
            data.setTime(buf.readUnsignedIntLE());
            data.setMode(buf.readUnsignedByte());
            data.setSetting(buf.readUnsignedShortLE());
            data.setTotalTime(buf.readUnsignedShortLE());
            data.setNums(buf.readUnsignedShortLE());
            data.setAvgFrequency(buf.readUnsignedShortLE());
            data.setFastestFrequency(buf.readUnsignedShortLE());
            data.setMostNums(buf.readUnsignedShortLE());
            data.setTripNums(buf.readUnsignedByte());

            List<TimeNumsDto> timeNumsList = new ArrayList<>();
            data.setTimeNums(timeNumsList);
            // Pairs are consumed only while more than 3 bytes remain, leaving seconds plus the
            // optional index. For example, 7 bytes left gives one pair, seconds and index, and 3
            // left gives no pairs.
            while (buf.readableBytes() > 3) {
                TimeNumsDto timeNums = new TimeNumsDto();
                timeNums.setTime(buf.readUnsignedShortLE());
                timeNums.setNums(buf.readUnsignedShortLE());
                timeNumsList.add(timeNums);
            }
            data.setSeconds(buf.readUnsignedShortLE());
            if (buf.readableBytes() > 0) {
                data.setIndex((int) buf.readUnsignedByte());
            }
            return data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ByteBufUtils.release(buf);
        }

    }

    /**
     * Builds the acknowledgement frame for this command: payload 0x00, plus the index when one was
     * received. An index of 5 gives payload 00 05 with length 2.
     */
    @Override
    public String success() {
        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeByte(this.getHead());
            buf.writeByte(this.getProtocolVersion());
            // 形成payload
            byte[] payload;
            if (this.getIndex() == null) {
                payload = new byte[]{(byte) 0};
            } else {
                // The index came from one unsigned byte, so 0 to 255 fits back into one byte.
                payload = new byte[]{(byte) 0, (byte) (int) this.getIndex()};
            }
            buf.writeShortLE(RopeCmd.getVerifyCode(this.getCmd(), payload));
            buf.writeByte(this.getCmd());
            buf.writeShortLE(payload.length);
            buf.writeBytes(payload);
            return ByteBufUtil.hexDump(buf);
        } catch (Exception e) {
            throw new RuntimeException("data is invalid");
        } finally {
            ByteBufUtils.release(buf);
        }
    }

    @Getter
    @Setter
    public static class TimeNumsDto {

        private int time;
        private int nums;
    }

}
