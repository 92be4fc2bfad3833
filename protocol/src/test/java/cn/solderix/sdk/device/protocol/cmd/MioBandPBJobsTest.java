/*
 * Checks that each MioBandCmd builder produces a transport frame whose CmdData has the expected
 * category and command, and whose payload parses into the expected protobuf message. It also
 * checks that the band data-file parsers turn a file of framed protobuf packets back into message
 * lists. Frames are read back through hex, as the band would read them, and data files are built
 * byte by byte with a Netty buffer in the layout the parsers expect.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.cmd.MioBandCmd.CmdData;
import cn.solderix.sdk.device.protocol.cmd.MioBandCmd.TransportLayerData;
import cn.solderix.sdk.device.protocol.protobuf.mioband.MioBandPB.*;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MioBandPBJobsTest {

    /**
     * Decodes a frame as the band reads it and checks its ctrl bits, seq and command; returns the
     * protobuf bytes after category and command.
     */
    private static byte[] payloadOf(TransportLayerData frame, boolean response, int category, int cmd) {
        // Going through hex and parseFromHex checks the encoded bytes rather than the object that
        // built them.
        TransportLayerData decoded = TransportLayerData.parseFromHex(frame.toHex());
        assertEquals(response, decoded.getCtrlData().isResponse());
        assertEquals(!response, decoded.getCtrlData().isRequest());
        // Every builder in these tests is given 9 as the sequence number.
        assertEquals(9, decoded.getSeq());
        CmdData cmdData = CmdData.parseFromByteArray(decoded.getPayload());
        assertEquals(category, cmdData.getCategory());
        assertEquals(cmd, cmdData.getCmd());
        // This is null when the frame carries only category and command.
        return cmdData.getPayload();
    }

    @Test
    void bandFramesDecodeBackToTheirMessages() throws Exception {
        // MTU negotiation travels as category 0, command 1, with the request bit set.
        assertEquals(247, ConnectNegotiationParm_t.parseFrom(
                payloadOf(MioBandCmd.buildMtuRequest(9, 247), false, 0, 1)).getMaxTransimissionUnit());
        // Whole-message equality checks every field, so a field the builder left unset would also
        // fail.
        assertEquals(Time_t.newBuilder().setTimestamp(1700000000).setTimezone(-300)
                        .setTimezoneCity("America/New_York").setTimeFormat(1).setDateFormat(2).build(),
                Time_t.parseFrom(payloadOf(MioBandCmd.buildSetDeviceTimeRequest(
                        9, 1700000000, -300, "America/New_York", 1, 2), false, 1, 2)));
        assertEquals(RecordData_t.newBuilder().setDataType(3).setRecordType(4).build(),
                RecordData_t.parseFrom(payloadOf(MioBandCmd.buildGetRecordDataRequest(9, 3, 4), false, 2, 11)));
        assertEquals(1, PressureStatusReq_t.parseFrom(
                payloadOf(MioBandCmd.buildGetPressureStatusRequest(9, 1), false, 2, 18)).getStatus());
        // The start and end times are 1700003600 - 1700000000 = 3600 seconds apart.
        assertEquals(SportDescription_t.newBuilder().setStartTime(1700000000).setEndTime(1700003600).build(),
                SportDescription_t.parseFrom(payloadOf(
                        MioBandCmd.buildGetSportIdRequest(9, 1700000000, 1700003600), false, 3, 8)));
        assertEquals("s1,s2", SportDetail_t.parseFrom(
                payloadOf(MioBandCmd.buildGetSportDetailFileRequest(9, "s1,s2"), false, 3, 9)).getSportIds());
        assertEquals(3, GetFileListReq_t.parseFrom(
                payloadOf(MioBandCmd.buildGetFileListRequest(9, 3), false, 8, 1)).getFileType());
        assertEquals(GetFileRequest_t.newBuilder().setFilename("hr.bin").setFileType(3).build(),
                GetFileRequest_t.parseFrom(payloadOf(MioBandCmd.buildGetFileRequest(9, "hr.bin", 3), false, 8, 2)));

        // Answers to commands the band starts carry the response bit alone.
        assertEquals(FileSendResponse.newBuilder().setTaskId(7).setErrorCode(2).setRecievedSize(1024).build(),
                FileSendResponse.parseFrom(payloadOf(MioBandCmd.buildFileSendResponse(7, 1024, 9, 2), true, 8, 131)));
        assertEquals(FileChunkSendResponse.newBuilder().setTaskId(7).setErrorCode(1).build(),
                FileChunkSendResponse.parseFrom(payloadOf(MioBandCmd.buildFileChunkSendResponse(7, 9, 1), true, 8, 132)));
        assertEquals(FileSendComplete_t.newBuilder().setTaskId(7).setErrorCode(3).build(),
                FileSendComplete_t.parseFrom(payloadOf(MioBandCmd.buildFileSendCompleteResponse(7, 9, 3), true, 8, 133)));
        // Bind confirm sends no protobuf, so the CmdData payload is null.
        assertNull(payloadOf(MioBandCmd.buildBindConfirmResponse(9), true, 0, 133));

        // The MAC goes out as the UTF-8 bytes of its text.
        assertEquals(BindReq_t.newBuilder().setAccount("user1")
                        .setMasterMac(ByteString.copyFromUtf8("AA:BB:CC:DD:EE:FF")).build(),
                BindReq_t.parseFrom(payloadOf(MioBandCmd.buildBindRequest(9, "user1", "AA:BB:CC:DD:EE:FF"), false, 0, 4)));
        assertEquals(BindResult_t.newBuilder().setBindResult(false).setErrorMsg("timeout").build(),
                BindResult_t.parseFrom(payloadOf(MioBandCmd.buildBindResultRequest(9, false, "timeout"), false, 0, 6)));
        assertEquals("user1", UnbindReq_t.parseFrom(
                payloadOf(MioBandCmd.buildUnBindRequest(9, "user1"), false, 0, 7)).getAccount());

        // 1990-05-17 packs as 0x07c6 << 16 | 0x05 << 8 | 0x11.
        LocalDate birthday = LocalDate.of(1990, 5, 17);
        // Taking the start of the day in the system zone keeps the Date on 1990-05-17 in the local
        // calendar, whatever the machine's zone.
        Date birthdayDate = Date.from(birthday.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Age is computed from today's date, so the expected value follows the test's clock.
        assertEquals(UserInfo_t.newBuilder().setNickName("Tom").setGender(1)
                        .setAge(Period.between(birthday, LocalDate.now()).getYears())
                        .setBirthday(0x07c60511).setHeight(175).setWeight(70).build(),
                UserInfo_t.parseFrom(payloadOf(
                        MioBandCmd.buildSetUserInfoRequest(9, "Tom", 1, birthdayDate, 175, 70), false, 2, 8)));
    }

    /**
     * A band data file: 32-byte header (8-byte type, bitmap and version u16 LE, 20 reserved), then
     * per packet a5 a5, start and end u32 LE, type, pre, checksum and length u16 LE, protobuf bytes.
     */
    private static byte[] bandFile(Message... packets) {
        // The buffer grows as it is written, and every multi-byte field goes little-endian.
        ByteBuf buf = Unpooled.buffer();
        // The header is 8 + 2 + 2 + 20 = 32 bytes: the type text, bitmap 1, version 2 and zero
        // padding.
        buf.writeBytes("HRDATA01".getBytes(StandardCharsets.US_ASCII)).writeShortLE(1).writeShortLE(2).writeZero(20);
        for (Message packet : packets) {
            byte[] pb = packet.toByteArray();
            // Each packet head is 2 + 4 + 4 + 1 + 1 + 2 + 2 = 16 bytes: marker a5 a5, fixed start
            // and end times, type 1, pre 0 and checksum 0, then the protobuf length that tells the
            // parser how many bytes follow.
            buf.writeByte(0xa5).writeByte(0xa5).writeIntLE(1700000000).writeIntLE(1700086400)
                    .writeByte(1).writeByte(0).writeShortLE(0).writeShortLE(pb.length).writeBytes(pb);
        }
        // Copies the readable bytes, from reader index to writer index, into a new array.
        return ByteBufUtil.getBytes(buf);
    }

    @Test
    void bandDataFilesParseBackToTheirPackets() {
        History7DayData_t day1 = History7DayData_t.newBuilder().setDayUtc(1700000000).setDayCalorie(320).setDayStep(8000).build();
        History7DayData_t day2 = History7DayData_t.newBuilder().setDayUtc(1700086400).setDayCalorie(150).setDayStep(4200).build();
        // Two packets come back as two messages in file order.
        assertEquals(Arrays.asList(day1, day2), MioBandCmd.parseHistory7DayFile(bandFile(day1, day2)));
        // one stray byte after the last packet ends the file
        byte[] trailing = Arrays.copyOf(bandFile(day1), bandFile(day1).length + 1);
        assertEquals(Arrays.asList(day1), MioBandCmd.parseHistory7DayFile(trailing));

        DayActiveData_t active = DayActiveData_t.newBuilder().setDayUtc(1700000000).setDayCalorie(210).setDayStep(6500).build();
        // Each parser gets the same file layout with its own message type.
        assertEquals(Arrays.asList(active), MioBandCmd.parseDayActiveDataPacketFile(bandFile(active)));

        SleepReport_t sleep = SleepReport_t.newBuilder().setFallSleep(1700000000).setSleepOut(1700028800)
                .setDeepSleep(120).setLightSleep(300).build();
        assertEquals(Arrays.asList(sleep), MioBandCmd.parseSleepReportFile(bandFile(sleep)));

        // The readings go in as a bytes field and must round-trip unchanged.
        Spo2DataPacket_t spo2 = Spo2DataPacket_t.newBuilder().setStartTime(1700000000).setTimeInterval(60)
                .setSpo2Data(Spo2Data_t.newBuilder().setSpo2Value1(ByteString.copyFrom(new byte[]{97, 98, 99}))).build();
        assertEquals(Arrays.asList(spo2), MioBandCmd.parseSpo2DataFile(bandFile(spo2)));

        HrDataPacket_t hr = HrDataPacket_t.newBuilder().setStartTime(1700000000).setTimeInterval(5)
                .setHrData(HrData_t.newBuilder().setReliability(ByteString.copyFrom(new byte[]{1, 2}))
                        .setType(ByteString.copyFrom(new byte[]{0, 1}))
                        .setHrValue(ByteString.copyFrom(new byte[]{72, (byte) 180}))).build();
        assertEquals(Arrays.asList(hr), MioBandCmd.parseHrDataPacketFile(bandFile(hr)));

        // A packet whose repeated field holds two entries must come back with both, in order.
        ActiveDataPacket_t steps = ActiveDataPacket_t.newBuilder().setInterval(60)
                .addActiveData(ActiveData_t.newBuilder().setUtc(1700000000).setCalorie(3).setStep(40))
                .addActiveData(ActiveData_t.newBuilder().setUtc(1700000060).setCalorie(5).setStep(75)).build();
        assertEquals(Arrays.asList(steps), MioBandCmd.parseActiveDataPacketFile(bandFile(steps)));
    }

}
