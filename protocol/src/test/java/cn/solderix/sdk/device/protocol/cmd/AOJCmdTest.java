/*
 * Tests AOJCmd and PulseOximeterAOJCmd, which choose a subclass from the notify's command byte and
 * parse its fields. The command bytes are 0x80 for wave, 0x81 for pulse, and 0xC1 inside an 0xAA
 * frame for temperature. Unknown or incomplete frames give null or a null field, while an empty
 * array throws. Both parsers share the WAVE and PULSE fixtures, so their results can be compared
 * field for field. The 0xD1 temperature request is also checked to end with an XOR check byte.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

class AOJCmdTest {

    /**
     * 0x80, then ten wave samples 1 to 10, battery 5 and verify code 0x7f.
     */
    private static final String WAVE = "80" + "0102030405060708090a" + "05" + "7f";
    /**
     * 0x81, then pulse 0x48 = 72, saturation 0x62 = 98 and a PI byte 0x19 = 25, which getPi
     * returns as 2.5.
     */
    private static final String PULSE = "81" + "48" + "62" + "19";

    @Test
    void aojNotifyParsesWavePulseAndTemperature() {
        AOJCmd.AOJCmd0x80 wave = (AOJCmd.AOJCmd0x80) AOJCmd.fromCmdData(HexUtils.toByteArray(WAVE));
        assertEquals(asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), wave.getPlethysmography());
        assertEquals(5, wave.getBattery());
        assertEquals(0x7f, wave.getVerifyCode());

        AOJCmd.AOJCmd0x81 pulse = (AOJCmd.AOJCmd0x81) AOJCmd.fromCmdData(HexUtils.toByteArray(PULSE));
        assertEquals(72, pulse.getPulse());
        assertEquals(98, pulse.getOxygenSaturation());
        // compareTo is used instead of equals because BigDecimal equals also compares scale, so
        // the check holds whatever scale getPi returns.
        assertEquals(0, new BigDecimal("2.5").compareTo(pulse.getPi()));

        // aa, device type 01, c1, then times, temperature 0x0e42 = 3650 -> 36.50, mode
        AOJCmd.AOJCmd0xC1 temp = (AOJCmd.AOJCmd0xC1) AOJCmd.fromCmdData(HexUtils.toByteArray("aa01c1" + "02" + "0e42" + "01"));
        assertEquals(2, temp.getTimes());
        assertEquals(0, new BigDecimal("36.5").compareTo(temp.getTemperature()));
        assertEquals(1, temp.getMode());
        assertEquals(0xC1, temp.getCmd());
    }

    @Test
    void aojShortUnknownAndEmptyNotifies() {
        // Too few wave bytes leave the sample list null rather than partly filled, but the frame
        // itself still parses to an AOJCmd0x80.
        assertNull(((AOJCmd.AOJCmd0x80) AOJCmd.fromCmdData(HexUtils.toByteArray("800102"))).getPlethysmography());
        // Without the PI byte, getPi is null.
        assertNull(((AOJCmd.AOJCmd0x81) AOJCmd.fromCmdData(HexUtils.toByteArray("8148"))).getPi());
        // A temperature frame missing its mode byte gives no object at all, unlike the short 0x80
        // and 0x81 cases.
        assertNull(AOJCmd.fromCmdData(HexUtils.toByteArray("aa01c1020e42")));
        // A frame with 0xD1 in the command position is not parsed as a notify and gives null.
        assertNull(AOJCmd.fromCmdData(HexUtils.toByteArray("aa01d1020e4201")));
        // An unknown first byte gives null.
        assertNull(AOJCmd.fromCmdData(HexUtils.toByteArray("55")));
        // An empty array throws instead of returning null.
        assertThrows(RuntimeException.class, () -> AOJCmd.fromCmdData(new byte[0]));
    }

    @Test
    void temperatureRequestEndsWithXorOfAllButHead() {
        // 01 ^ d1 ^ 00 = d0
        assertEquals("aa01d100d0", new AOJCmd.AOJCmd0xD1().toHex());
    }

    @Test
    void pulseOximeterNotifyParsesWaveAndPulse() {
        PulseOximeterAOJCmd.PulseOximeterAOJCmd0x80 wave =
                (PulseOximeterAOJCmd.PulseOximeterAOJCmd0x80) PulseOximeterAOJCmd.fromCmdData(HexUtils.toByteArray(WAVE));
        assertEquals(0x80, wave.getCmd());
        assertEquals(asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), wave.getPlethysmography());
        assertEquals(5, wave.getBattery());
        assertEquals(0x7f, wave.getVerifyCode());

        PulseOximeterAOJCmd.PulseOximeterAOJCmd0x81 pulse =
                (PulseOximeterAOJCmd.PulseOximeterAOJCmd0x81) PulseOximeterAOJCmd.fromCmdData(HexUtils.toByteArray(PULSE));
        assertEquals(0x81, pulse.getCmd());
        assertEquals(72, pulse.getPulse());
        assertEquals(98, pulse.getOxygenSaturation());
        assertEquals(0, new BigDecimal("2.5").compareTo(pulse.getPi()));

        // The pulse oximeter parser applies the same rule to short wave data.
        assertNull(((PulseOximeterAOJCmd.PulseOximeterAOJCmd0x80) PulseOximeterAOJCmd.fromCmdData(HexUtils.toByteArray("8001")))
                .getPlethysmography());
        // This parser gives null for an AA-framed C1 header.
        assertNull(PulseOximeterAOJCmd.fromCmdData(HexUtils.toByteArray("aa01c1")));
        assertThrows(RuntimeException.class, () -> PulseOximeterAOJCmd.fromCmdData(new byte[0]));
    }
}
