/*
 * Round-trips rope command frames through link-layer packets: each frame is cut at an MTU, every
 * packet is turned into hex and parsed back, and the packets are joined into a frame whose hex
 * must equal the original.
 */
package cn.solderix.sdk.device.protocol.dto.rope;

import cn.solderix.sdk.device.protocol.cmd.RopeCmd;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RopeCmdDataLinkLayerTest {

    private static List<RopeCmd.RopeLinkLayerData> sendAndReceive(RopeCmdData frame, int mtu) {
        List<RopeCmd.RopeLinkLayerData> received = new ArrayList<>();
        for (RopeCmd.RopeLinkLayerData packet : frame.toLinkLayerData(mtu)) {
            String hex = packet.toHex();
            // Each packet may use at most mtu − 3 bytes, 20 at mtu 23.
            assertTrue(hex.length() / 2 <= mtu - 3, hex);
            received.add(RopeCmd.RopeLinkLayerData.parseFromHex(hex));
        }
        return received;
    }

    @Test
    void framesCutIntoLinkPacketsJoinBackToTheSameFrame() {
        RopeCmdData0x81 start = new RopeCmdData0x81();
        start.setMode(1);
        start.setSetting(300);
        start.setTime(1700000000L);
        start.setDelay(3);
        List<RopeCmd.RopeLinkLayerData> packets = sendAndReceive(start, 23);
        assertEquals(1, packets.size());
        RopeCmdData joined = RopeCmdData.parseFromLinkLayerData(packets);
        assertEquals(start.toHex(), joined.toHex());
        assertEquals(0x81, joined.getCmd());

        RopeCmdData0x82 stop = new RopeCmdData0x82();
        // A negative reserve is set and must come back with the same hex.
        stop.setReserve(-1);
        assertEquals(stop.toHex(), RopeCmdData.parseFromLinkLayerData(sendAndReceive(stop, 23)).toHex());

        RopeCmdData longFrame = new RopeCmdData();
        longFrame.setCmd(0x05);
        byte[] payload = new byte[50];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (0xF0 + i);
        }
        longFrame.setPayload(payload);
        longFrame.setLength(payload.length);
        packets = sendAndReceive(longFrame, 23);
        // 13 payload bytes after the 7-byte header, then 19 a packet after the seq byte
        assertEquals(3, packets.size());
        // 50 payload bytes go 13 + 19 + 18, and continuation packets count seq from 0, so the
        // third packet has seq 1.
        assertEquals(1, packets.get(2).getSeq());
        assertEquals(longFrame.toHex(), RopeCmdData.parseFromLinkLayerData(packets).toHex());
    }
}
