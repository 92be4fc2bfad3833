/*
 * Round-trips a long 0x4803 command through LifesenseA6FrameData: the command is split for an MTU,
 * each frame goes to hex and back through fromHex, and the received frames are parsed into a
 * command again.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.cmd.LifesenseA6Cmd.LifesenseA6Cmd0x4803;
import cn.solderix.sdk.device.protocol.cmd.LifesenseA6Cmd.LifesenseA6FrameData;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LifesenseA6FrameDataTest {

    /**
     * Frame count and sequence must survive each hex round trip; the cast assumes the frames hold
     * a 0x4803 command.
     */
    private static LifesenseA6Cmd0x4803 sendAndReceive(byte[] cmdData, int mtu, int expectedFrames) {
        List<LifesenseA6FrameData> received = new ArrayList<>();
        List<LifesenseA6FrameData> frames = LifesenseA6FrameData.fromCmdData(cmdData, mtu);
        assertEquals(expectedFrames, frames.size());
        for (LifesenseA6FrameData frame : frames) {
            LifesenseA6FrameData read = LifesenseA6FrameData.fromHex(frame.toHex());
            assertEquals(frame.getFrameCount(), read.getFrameCount());
            assertEquals(frame.getFrameSeq(), read.getFrameSeq());
            received.add(read);
        }
        return (LifesenseA6Cmd0x4803) LifesenseA6Cmd.parseCmdData(received);
    }

    @Test
    void commandsOfManyFramesOrLongFramesRebuildFromTheirHex() {
        LifesenseA6Cmd0x4803 cmd = new LifesenseA6Cmd0x4803();
        cmd.setFlag(0x17);
        // The 200-character serial number is what brings the command to 216 bytes.
        cmd.setSnNumberLength(200);
        cmd.setDeviceSn(StringUtils.repeat("SN0123456789", 20).substring(0, 200));
        cmd.setDeviceMac("A1B2C3D4E5F6");
        cmd.setBattery(87);
        cmd.setUtc(1700000000L);
        byte[] cmdData = cmd.getData();

        // 216 command bytes + 4 CRC bytes in 18-byte frames
        LifesenseA6Cmd0x4803 split = sendAndReceive(cmdData, 23, 13);
        assertArrayEquals(cmdData, split.getData());
        assertEquals(cmd.getDeviceSn(), split.getDeviceSn());
        assertEquals(1700000000L, split.getUtc());

        // one frame whose content is 216 bytes long
        assertArrayEquals(cmdData, sendAndReceive(cmdData, 247, 1).getData());
    }
}
