/*
 * Tests the three MioBand layers. CmdData holds a category byte, a command byte and an optional
 * payload. TransportLayerData wraps it with ctrl, port, a little-endian seq and length, an
 * optional debug word and a little-endian CRC-32; toLinkLayerData cuts that frame into MTU-sized
 * link packets, and parseFromLinkLayerData joins them back. OtaCmdData has its own framing, with
 * the total length only on the first frame.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.cmd.MioBandCmd.CmdData;
import cn.solderix.sdk.device.protocol.cmd.MioBandCmd.LinkLayerData;
import cn.solderix.sdk.device.protocol.cmd.MioBandCmd.OtaCmdData;
import cn.solderix.sdk.device.protocol.cmd.MioBandCmd.OtaCmdData.OtaCmdFrameData;
import cn.solderix.sdk.device.protocol.cmd.MioBandCmd.TransportLayerData;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

class MioBandCmdTest {

    /**
     * Builds bytes counting up from from, wrapped at 256 by the cast, so every offset in an
     * expected hex string is easy to spot.
     */
    private static byte[] seqBytes(int from, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (from + i);
        }
        return bytes;
    }

    /**
     * Maps link packets or OTA frames to hex so that lists compare as strings; any other element
     * type fails the cast.
     */
    private static List<String> hexOf(List<?> frames) {
        return frames.stream().map(f -> f instanceof LinkLayerData ? ((LinkLayerData) f).toHex()
                : ((OtaCmdFrameData) f).toHex()).collect(Collectors.toList());
    }

    @Test
    void cmdDataWritesCategoryCmdPayloadAndParsesUnsigned() {
        assertEquals("0203aabb", new CmdData(2, 3, new byte[]{(byte) 0xaa, (byte) 0xbb}).toHex());

        // With only category and command present, the payload is null rather than an empty array.
        CmdData bare = CmdData.parseFromHex("0203");
        assertEquals(2, bare.getCategory());
        assertEquals(3, bare.getCmd());
        assertNull(bare.getPayload());

        // The bytes ff and 80 come back as 255 and 128, so both are read unsigned.
        CmdData high = CmdData.parseFromHex("ff8001");
        assertEquals(255, high.getCategory());
        assertEquals(128, high.getCmd());
        assertArrayEquals(new byte[]{1}, high.getPayload());

        assertThrows(RuntimeException.class, () -> CmdData.parseFromHex("02"));
    }

    @Test
    void transportFrameCarriesLittleEndianHeaderAndCrc32AndParsesBack() {
        // ctrl 01 (request), port 01, seq 0x1234 LE, length 2 LE, payload 0101, CRC-32 LE of the 8 bytes before it
        TransportLayerData request = TransportLayerData.request(0x1234, new CmdData(1, 1).toByteArray());
        assertEquals("0101341202000101469c214e", request.toHex());
        assertEquals(0x4e219c46L, request.getCrc32());
        // The response differs in its ctrl byte 02 and, because the CRC covers the header, in its
        // last four bytes.
        assertEquals("0201341202000101a59baec0", TransportLayerData.response(0x1234, new byte[]{1, 1}).toHex());

        TransportLayerData parsed = TransportLayerData.parseFromHex("0101341202000101469c214e");
        assertEquals(1, parsed.getCtrl());
        assertTrue(parsed.getCtrlData().isRequest());
        assertFalse(parsed.getCtrlData().isResponse());
        assertEquals(1, parsed.getPort());
        assertEquals(0x1234, parsed.getSeq());
        assertEquals(2, parsed.getLength());
        // Without the debug bit in ctrl no debug word is read, so getDebug is null.
        assertNull(parsed.getDebug());
        assertArrayEquals(new byte[]{1, 1}, parsed.getPayload());
        assertEquals(0x4e219c46L, parsed.getCrc32());
    }

    @Test
    void transportParseReadsDebugWordOnlyWithDebugBitAndNeedsTenBytes() {
        // ctrl 09 = request + debug: the debug word aaaa sits between length and payload
        TransportLayerData debug = TransportLayerData.parseFromHex("09010100010aaaaa4211223344");
        assertTrue(debug.getCtrlData().isDebug());
        assertEquals(0xaaaa, debug.getDebug());
        assertArrayEquals(new byte[]{0x42}, debug.getPayload());
        assertEquals(0x44332211L, debug.getCrc32());

        // With length 0 the frame is six header bytes plus four CRC bytes, ten in all, and the
        // payload is null.
        TransportLayerData empty = TransportLayerData.parseFromHex("02010500000011223344");
        assertTrue(empty.getCtrlData().isResponse());
        assertEquals(5, empty.getSeq());
        assertNull(empty.getPayload());

        // Nine bytes cannot hold both the header and the CRC, so parsing throws.
        assertThrows(RuntimeException.class, () -> TransportLayerData.parseFromHex("020105000000112233"));
    }

    @Test
    void transportFrameSplitsIntoLinkPacketsForMtuAndJoinsBack() {
        // 2 + 28 payload bytes give a 40-byte frame; mtu 23 leaves 20 bytes a packet: 14 + 16 + 10
        byte[] payload = new byte[30];
        payload[0] = 2;
        payload[1] = 3;
        System.arraycopy(seqBytes(0x10, 28), 0, payload, 2, 28);
        TransportLayerData frame = TransportLayerData.request(7, payload);
        String frameHex = frame.toHex();
        assertEquals("010107001e000203101112131415161718191a1b1c1d1e1f202122232425262728292a2bbafd2dbc", frameHex);

        // The first packet has a six-byte header: ctrl 05, seq 00, length 0x0e = 14 and higher
        // length 0x28 = 40. Later packets have a four-byte header with seq 01 and 02, and ctrl 02
        // marks the last one.
        List<LinkLayerData> packets = frame.toLinkLayerData(23);
        assertEquals(asList(
                "05000e002800" + frameHex.substring(0, 28),
                "00011000" + frameHex.substring(28, 60),
                "02020a00" + frameHex.substring(60)), hexOf(packets));

        List<LinkLayerData> received = new ArrayList<>();
        for (String hex : hexOf(packets)) {
            received.add(LinkLayerData.parseFromHex(hex));
        }
        // Only the first packet carries the full frame length.
        assertEquals(40, received.get(0).getHigherLength());
        assertTrue(received.get(2).getCtrlData().isFinish());
        TransportLayerData joined = TransportLayerData.parseFromLinkLayerData(received);
        assertEquals(7, joined.getSeq());
        assertArrayEquals(payload, joined.getPayload());
        assertEquals(frame.getCrc32(), joined.getCrc32());
    }

    @Test
    void fourteenByteFrameStaysInOnePacketAndFifteenSplits() {
        // 6 header + 4 payload + 4 CRC = 14 bytes, exactly the 20 - 6 left in one packet; its ctrl
        // 07 combines the first packet's 05 with the last packet's 02.
        TransportLayerData fourteen = TransportLayerData.request(7, new byte[]{2, 3, (byte) 0xaa, (byte) 0xbb});
        assertEquals(singletonList("07000e000e00" + "0101070004000203aabbb114732a"),
                hexOf(fourteen.toLinkLayerData(23)));

        // One byte more pushes the last CRC byte into a second packet of length 1.
        TransportLayerData fifteen = TransportLayerData.request(7, new byte[]{2, 3, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc});
        assertEquals(asList("05000e000f00" + "0101070005000203aabbccac9aeb", "020101005a"),
                hexOf(fifteen.toLinkLayerData(23)));
    }

    @Test
    void otaCommandSplitsIntoFramesWithTotalLengthOnFrameOne() {
        // mtu 23: frame 1 holds cmd, id, total length and 17 bytes; later frames cmd, id and 18 bytes
        String body = HexUtils.toHex(seqBytes(0, 40)).toLowerCase();
        // The 40 bytes split as 17 in frame one, after cmd 02, id 01 and length 0x28 = 40, then 18
        // in frame two and the remaining 5 in frame three.
        assertEquals(asList("020128" + body.substring(0, 34), "0202" + body.substring(34, 70),
                "0203" + body.substring(70)), hexOf(new OtaCmdData(2, seqBytes(0, 40)).toOtaCmdFrameData(23)));

        // Exactly 17 bytes fill frame one, so no second frame follows.
        assertEquals(singletonList("020111" + body.substring(0, 34)),
                hexOf(new OtaCmdData(2, seqBytes(0, 17)).toOtaCmdFrameData(23)));
        // Null data still yields one frame, with total length 00.
        assertEquals(singletonList("020100"), hexOf(new OtaCmdData(2, null).toOtaCmdFrameData(23)));

        // 0x03 request: size, CRC and current offset as big-endian 32-bit values, 12 bytes in one frame
        OtaCmdData.OtaCmdRequest0x03 request = new OtaCmdData.OtaCmdRequest0x03();
        request.setCmd(9);
        request.setSizeTxedData(0x1000);
        request.setCrcTxedData(0xdeadbeefL);
        request.setOffsetCurrent(0x200);
        // Frame id 01 and length 0x0c = 12 come before the three four-byte values.
        assertEquals(singletonList("03010c" + "00001000" + "deadbeef" + "00000200"),
                hexOf(request.toOtaCmdFrameData(23)));
    }
}
