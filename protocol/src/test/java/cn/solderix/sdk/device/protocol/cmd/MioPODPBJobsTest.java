/*
 * Checks the MioPOD protobuf helpers by decoding their output as the pod would. Pairing requests
 * are single RequestOrAckData START frames under oid 0x50 that carry a MasterReq. Sync info (oid
 * 0x58) and shake settings (oid 0x59) are BlobData packet lists that are joined, CRC-checked and
 * then parsed, both for default values and for values the caller sets.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.cmd.MioPODCmd.BlobData;
import cn.solderix.sdk.device.protocol.cmd.MioPODCmd.RequestOrAckData;
import cn.solderix.sdk.device.protocol.protobuf.miopod.MioPODPB.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MioPODPBJobsTest {

    /** Decodes a START frame under PAIR_CMD as the pod reads it and returns its MasterReq. */
    private static MasterReq masterReqOf(String hex, int sid) throws Exception {
        // Parsing from hex checks the encoded string rather than the builder's object.
        RequestOrAckData data = RequestOrAckData.parseFromHex(hex);
        assertEquals(0x50, data.getOid());
        assertEquals(sid, data.getSid());
        assertEquals(RequestOrAckData.START_STATUS, data.getStatus());
        return MasterReq.parseFrom(data.getBlob());
    }

    @Test
    void pairingFramesCarryTheirRequest() throws Exception {
        // Identification and disconnect send the fixed rand 123456, while pair sends the caller's
        // value.
        assertEquals(MasterReq.newBuilder().setRequest(Request.IDENTIFICATION).setRandM("123456").build(),
                masterReqOf(MioPODCmd.identification(1), 1));
        assertEquals(MasterReq.newBuilder().setRequest(Request.PAIR).setRandM("654321").build(),
                masterReqOf(MioPODCmd.pair(2, "654321"), 2));
        assertEquals(MasterReq.newBuilder().setRequest(Request.DISCONNECT).setRandM("123456").build(),
                masterReqOf(MioPODCmd.disconnect(3), 3));
    }

    /**
     * Joins the packets as the pod reads them (oid on the first, seq on the rest, finish on the
     * last) and checks the CRC-16/XMODEM, low byte first, that ends the last one.
     */
    private static byte[] joinBlob(List<BlobData> packets, int sid, int oid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            // Each packet is read back from its own hex before its flags and numbers are checked.
            BlobData packet = BlobData.parseFromHex(packets.get(i).toHex());
            assertEquals(i == 0, packet.isFirst());
            assertEquals(i == packets.size() - 1, packet.isFinish());
            assertEquals(sid, packet.getSid());
            // The first packet carries the oid and packet i after it carries seq i, so the seqs
            // run 1, 2 and onward.
            assertEquals(i == 0 ? oid : i, i == 0 ? packet.getOid() : packet.getSeq());
            out.write(packet.getBlob(), 0, packet.getBlob().length);
        }
        byte[] data = out.toByteArray();
        // The last two bytes are the CRC, and everything before them is the protobuf.
        byte[] blob = Arrays.copyOf(data, data.length - 2);
        // The CRC is rebuilt low byte first, so the bytes c3 31 give 0x31c3.
        assertEquals(MioPODCmd.crc16(blob), (data[data.length - 1] & 0xff) << 8 | (data[data.length - 2] & 0xff));
        return blob;
    }

    @Test
    void syncInfoSendsTheDefaultsOrTheCallersValues() throws Exception {
        // Taking the time in seconds before and after the call brackets the utc the builder filled
        // in.
        long before = System.currentTimeMillis() / 1000;
        List<BlobData> packets = MioPODCmd.syncInfo(1);
        SynInfo sent = SynInfo.parseFrom(joinBlob(packets, 1, 0x58));
        // Protobuf plus 2 CRC bytes go out in chunks of 18, over 40 bytes in any time zone.
        assertEquals((sent.getSerializedSize() + 2 + 17) / 18, packets.size());
        assertTrue(sent.getUtc() >= before && sent.getUtc() <= System.currentTimeMillis() / 1000);
        // The expected time zone comes from the same MioPODCmd.timezone(), so the check holds
        // whatever the machine's zone.
        assertEquals(SynInfo.newBuilder().setUtc(sent.getUtc()).setTimeZone(MioPODCmd.timezone())
                .setImMethod(IMMethod.IM_METHOD_HR_RESERVE).setWarningHr(190).setRestingHr(55).setWorkoutThreshold(1)
                .addAllZoneValue(Arrays.asList(135, 168, 183, 190))
                .setUser(UserInfo.newBuilder().setAge(30).setGender(Gender.MALE).setHeight(170f).setWeight(65f))
                .setTarget(TargetInfo.newBuilder().setWorkoutCalorie(5).setDayCalorie(10).setIntensityMinutes(1))
                .build(), sent);

        MioPODCmd.SyncInfo syncInfo = new MioPODCmd.SyncInfo();
        syncInfo.setUtc(1700000000);
        syncInfo.setTimeZone(-300);
        syncInfo.setWarningHr(180);
        syncInfo.setRestingHr(60);
        syncInfo.setWorkoutThreshold(2);
        syncInfo.setZoneValueList(Arrays.asList(120, 150));
        // User and target info are set through the objects the getters return, so a new SyncInfo
        // already holds both.
        syncInfo.getUserInfo().setAge(41);
        syncInfo.getUserInfo().setGender(Gender.MALE);
        syncInfo.getUserInfo().setHeight(182.5f);
        syncInfo.getUserInfo().setWeight(80.2f);
        syncInfo.getTargetInfo().setWorkoutCalorie(300);
        syncInfo.getTargetInfo().setDayCalorie(600);
        syncInfo.getTargetInfo().setIntensityMinutes(30);
        // ImMethod is never set on syncInfo, yet the message is expected to carry
        // IM_METHOD_HR_RESERVE.
        assertEquals(SynInfo.newBuilder().setUtc(1700000000).setTimeZone(-300)
                        .setImMethod(IMMethod.IM_METHOD_HR_RESERVE).setWarningHr(180).setRestingHr(60)
                        .setWorkoutThreshold(2).addAllZoneValue(Arrays.asList(120, 150))
                        .setUser(UserInfo.newBuilder().setAge(41).setGender(Gender.MALE).setHeight(182.5f).setWeight(80.2f))
                        .setTarget(TargetInfo.newBuilder().setWorkoutCalorie(300).setDayCalorie(600).setIntensityMinutes(30))
                        .build(),
                SynInfo.parseFrom(joinBlob(MioPODCmd.syncInfo(2, syncInfo), 2, 0x58)));
    }

    @Test
    void shakeSettingTurnsAllFourSwitchesTogether() throws Exception {
        // A single true argument turns on all four switches.
        assertEquals(ShakeSetting.newBuilder().setBDayCalorie(true).setBIntensityMinutes(true)
                        .setBWorkoutCalorie(true).setBZone3(true).build(),
                ShakeSetting.parseFrom(joinBlob(MioPODCmd.shakeSetting(0, true), 0, 0x59)));
        // All false leaves an empty protobuf: one packet, header 10000000 (first, no more, sid 0), oid
        // 0x59, then only the CRC of nothing, 0000.
        List<BlobData> off = MioPODCmd.shakeSetting(0, false);
        assertEquals("80590000", off.get(0).toHex());
        // An empty blob parses to the default instance.
        assertEquals(ShakeSetting.getDefaultInstance(), ShakeSetting.parseFrom(joinBlob(off, 0, 0x59)));
    }

}
