/*
 * Checks how RopeCmdData parses device frames: FC A0, a two-byte little-endian verify sum, the
 * command byte, a two-byte length, then the payload. parseFromHex and parseFromLinkLayerData pick
 * a subclass from the command byte (0x01, 0x02, 0x03) or keep a plain RopeCmdData, and success()
 * gives the ack frame to send back, or null when the command takes none.
 */
package cn.solderix.sdk.device.protocol.dto.rope;

import cn.solderix.sdk.device.protocol.cmd.RopeCmd;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RopeCmdDataTest {

    @Test
    void record0x01IsParsedAndHasNoAck() {
        // cmd 01, length 11: mode 1, setting 300, totalTime 60, nums 0x123, trip 2, battery 0x55, seconds 58;
        // verify = 01+0b+00 + payload bytes = 0x12b
        RopeCmdData data = RopeCmdData.parseFromHex("fca02b01010b00" + "012c013c002301" + "02553a00");
        // assertInstanceOf both checks the dispatch and returns the typed record.
        RopeCmdData0x01 r = assertInstanceOf(RopeCmdData0x01.class, data);
        assertEquals(0x12B, r.getVerifyCode());
        assertEquals(11, r.getLength());
        assertEquals(1, r.getMode());
        assertEquals(300, r.getSetting());
        assertEquals(60, r.getTotalTime());
        assertEquals(0x123, r.getNums());
        assertEquals(2, r.getTripNums());
        assertEquals(0x55, r.getBatteryPercent());
        assertEquals(58, r.getSeconds());
        assertNull(r.success());
    }

    @Test
    void record0x02SentInLinkPacketsIsJoinedParsedAndAcked() {
        // 33-byte payload: time 1700000000, mode 2, setting 600, totalTime 120, nums 500, avg 250,
        // fastest 280, most 100, trip 3, pairs (60,250) (120,500) (180,750), seconds 178, index 5.
        // verify = 02+21+00 + payload bytes = 0x0a0d. At mtu 23 the device sends the 7-byte header with
        // 13 payload bytes, then seq 00 with 19 bytes, then seq 01 with the last byte.
        String[] packets = {
                "fca00d0a022100" + "00f1536502580278" + "00f401fa00",
                "00" + "1801640003" + "3c00fa007800f401b400ee02" + "b200",
                "01" + "05"};
        // Each packet is parsed alone first: only the first carries a head with cmd, length and
        // verify, the others are read as seq plus data.
        List<RopeCmd.RopeLinkLayerData> received = new ArrayList<>();
        for (String packet : packets) {
            received.add(RopeCmd.RopeLinkLayerData.parseFromHex(packet));
        }
        assertEquals(0x02, received.get(0).getCmd());
        assertEquals(33, received.get(0).getLength());
        assertEquals(0x0A0D, received.get(0).getVerifyCode());
        assertNull(received.get(1).getHead());
        assertEquals(1, received.get(2).getSeq());

        // Joining puts the 13 + 19 + 1 payload bytes back in order before the 33-byte payload is
        // parsed.
        RopeCmdData0x02 r = assertInstanceOf(RopeCmdData0x02.class, RopeCmdData.parseFromLinkLayerData(received));
        assertEquals(1700000000L, r.getTime());
        assertEquals(2, r.getMode());
        assertEquals(600, r.getSetting());
        assertEquals(120, r.getTotalTime());
        assertEquals(500, r.getNums());
        assertEquals(250, r.getAvgFrequency());
        assertEquals(280, r.getFastestFrequency());
        assertEquals(100, r.getMostNums());
        assertEquals(3, r.getTripNums());
        assertEquals(3, r.getTimeNums().size());
        assertEquals(180, r.getTimeNums().get(2).getTime());
        assertEquals(750, r.getTimeNums().get(2).getNums());
        assertEquals(178, r.getSeconds());
        // This index, 5, is what the ack below echoes as its last byte.
        assertEquals(5, r.getIndex());
        // ack payload 00 05: verify = 02+02+00+00+05
        assertEquals("fca009000202000005", r.success());
    }

    @Test
    void record0x03WithoutPairsOrIndexIsAckedWithItsOwnCmd() {
        // 20-byte payload: the 18 fixed bytes then seconds 60; verify = 03+14+00 + payload bytes = 0x468
        RopeCmdData0x03 r = assertInstanceOf(RopeCmdData0x03.class,
                RopeCmdData.parseFromHex("fca06804031400" + "00f15365003c003c0096009600a0002800" + "00" + "3c00"));
        assertEquals(0x03, r.getCmd());
        assertEquals(150, r.getNums());
        assertEquals(160, r.getFastestFrequency());
        assertEquals(40, r.getMostNums());
        assertTrue(r.getTimeNums().isEmpty());
        assertEquals(60, r.getSeconds());
        // With no index the ack payload is the single 00 byte, against 00 05 for the 0x02 record.
        assertNull(r.getIndex());
        // ack payload 00: verify = 03+01+00+00
        assertEquals("fca00400030100" + "00", r.success());
    }

    @Test
    void otherCommandsStayPlainAndShortInputThrows() {
        // Command 0x05 has no subclass, so the payload is kept raw and no ack is made; verify
        // 0x0008 = 05 + 01 + 00 + 02.
        RopeCmdData other = RopeCmdData.parseFromHex("fca00800050100" + "02");
        assertEquals(RopeCmdData.class, other.getClass());
        assertEquals(0x05, other.getCmd());
        assertArrayEquals(new byte[]{2}, other.getPayload());
        assertNull(other.success());

        // Four bytes are shorter than the seven-byte header.
        assertThrows(RuntimeException.class, () -> RopeCmdData.parseFromHex("fca00800"));
        // a 0x01 payload one byte short of its 11
        assertThrows(RuntimeException.class, () -> RopeCmdData.parseFromHex("fca00000010a00" + "012c013c00230102553a"));
    }
}
