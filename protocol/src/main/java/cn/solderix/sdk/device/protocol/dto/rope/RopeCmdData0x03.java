package cn.solderix.sdk.device.protocol.dto.rope;

import cn.solderix.sdk.device.protocol.base.utils.ByteBufUtils;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RopeCmdData0x03 extends RopeCmdData0x02 {

    @Override
    public int getCmd() {
        return 0x03;
    }

    /**
     * Parses the same layout as RopeCmdData0x02.from, field by field, so a layout change must be
     * made in both places. Because the result is this class, getCmd and the inherited success()
     * both use 0x03.
     */
    public static RopeCmdData0x03 from(RopeCmdData cmdData) {

        ByteBuf buf = null;
        try {
            buf = ByteBufUtils.getDefaultByteBuf();
            buf.writeBytes(cmdData.getPayload());
            RopeCmdData0x03 data = new RopeCmdData0x03();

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
            // Same tail rule as 0x02: the 2-byte seconds and the optional index must remain after
            // the pairs.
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
}
