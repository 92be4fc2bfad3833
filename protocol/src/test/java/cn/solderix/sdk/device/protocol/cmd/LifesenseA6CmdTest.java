/*
 * Checks LifesenseA6Cmd decoding by passing hex-built command bytes through the frame splitter and
 * then parseCmdData, which picks a command subclass from the leading two-byte code. It covers
 * single-frame commands, a two-frame blood-pressure record with its CRC check and encoder round
 * trip, and the ack and nack frames.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.cmd.LifesenseA6Cmd.LifesenseA6FrameData;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

class LifesenseA6CmdTest {

    /**
     * Every test goes through framing as well as decoding: hex to bytes, split with fromCmdData
     * for an MTU of 23, then rebuilt by parseCmdData.
     */
    private static LifesenseA6Cmd.LifesenseA6CmdData parse(String cmdHex) {
        return LifesenseA6Cmd.parseCmdData(LifesenseA6FrameData.fromCmdData(HexUtils.toByteArray(cmdHex), 23));
    }

    @Test
    void singleFrameCommandsDecodeByCode() {
        // Code 0001, then six device-id bytes that come back as upper-case hex, then one status
        // byte.
        LifesenseA6Cmd.LifesenseA6Cmd0x0001 login = (LifesenseA6Cmd.LifesenseA6Cmd0x0001) parse("0001" + "a1b2c3d4e5f6" + "01");
        assertEquals("A1B2C3D4E5F6", login.getDeviceId());
        assertEquals(1, login.getStatus());

        // flag 0x18: utc (4 bytes) then time zone (1 byte), no mtu/latency/timeout
        LifesenseA6Cmd.LifesenseA6Cmd0x000A sync = (LifesenseA6Cmd.LifesenseA6Cmd0x000A) parse("000a" + "18" + "5f5e1000" + "08");
        // The four UTC bytes are read big-endian: 0x5f5e1000 = 1600000000.
        assertEquals(1600000000L, sync.getUtc());
        assertEquals(8, sync.getTimeZone());
        // Fields whose flag bit is clear stay null instead of taking zero.
        assertNull(sync.getMtu());
        assertNull(sync.getTimestamp());

        // 0x2100 decodes with the 0x1000 layout: setting command, result
        LifesenseA6Cmd.LifesenseA6CmdData setting = parse("2100" + "1101" + "00");
        assertEquals(0x2100, setting.getCmd());
        assertEquals(0x1101, ((LifesenseA6Cmd.LifesenseA6Cmd0x1000) setting).getSettingCmd());

        // 0x1104 carries the unit byte alone, as its encoder writes it
        LifesenseA6Cmd.LifesenseA6Cmd0x1104 unit = new LifesenseA6Cmd.LifesenseA6Cmd0x1104();
        unit.setUnit(1);
        assertEquals(1, ((LifesenseA6Cmd.LifesenseA6Cmd0x1104) parse(HexUtils.toHex(unit.getData()))).getUnit());

        // An unknown code gives null, while an empty frame list throws.
        assertNull(parse("7777" + "01"));
        assertThrows(RuntimeException.class, () -> LifesenseA6Cmd.parseCmdData(Collections.emptyList()));
    }

    @Test
    void multiFrameMeasurementChecksCrcAndReadsFlaggedFields() {
        // flag 0x11f: unit bit, pulse (2), user (1), utc (4), body movement (no bytes), time zone (1)
        String cmdHex = "4902" + "0003" + "0000011f" + "0078" + "0050" + "005d" + "0000"
                + "0048" + "01" + "5f5e1000" + "20";
        List<LifesenseA6FrameData> frames = LifesenseA6FrameData.fromCmdData(HexUtils.toByteArray(cmdHex), 23);
        assertEquals(2, frames.size());

        LifesenseA6Cmd.LifesenseA6Cmd0x4902 bp = (LifesenseA6Cmd.LifesenseA6Cmd0x4902) LifesenseA6Cmd.parseCmdData(frames);
        assertEquals(3, bp.getUnUploadDataCount());
        assertEquals(1, bp.getUnit());
        assertEquals(120, bp.getSystolic());
        assertEquals(80, bp.getDiastolic());
        assertEquals(93, bp.getMeanPressure());
        assertEquals(72, bp.getPulseRate());
        assertEquals(1, bp.getUserNumber());
        assertEquals(1600000000L, bp.getUtc());
        assertTrue(bp.isBodyMovementDetection());
        assertEquals(0x20, bp.getTimeZone());

        // the encoder writes the same fixed head and flagged fields back
        assertEquals(cmdHex, HexUtils.toHex(bp.getData()).toLowerCase());

        // Changing one content byte of the first frame after splitting makes the CRC no longer
        // match, so parsing throws.
        frames.get(0).getContent()[9] = 0x79;
        assertThrows(RuntimeException.class, () -> LifesenseA6Cmd.parseCmdData(frames));
    }

    @Test
    void ackAndNackFrames() {
        assertEquals("000101", LifesenseA6FrameData.ack().toHex());
        // With null the nack carries no frame numbers and comes out shorter than the one that
        // lists frames 1 and 3.
        assertEquals("000402000103", LifesenseA6FrameData.nack(asList(1, 3)).toHex());
        assertEquals("00020200", LifesenseA6FrameData.nack(null).toHex());
    }
}
