/*
 * Tests the static checks that decide whether a service and characteristic UUID pair belongs to a
 * device's notify or indication channel. The devices covered are MioBand, HW805, AOJ, the pulse
 * oximeter, Lifesense A6, the rope and MioPOD. Most cases pair a match with a near miss on one
 * side, so a changed UUID constant fails here.
 */
package cn.solderix.sdk.device.protocol.cmd;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each check takes a full UUID in any case or its 4-digit short form, and needs both service and characteristic.
 */
class DeviceNotifyCheckTest {

    /**
     * Builds the full 128-bit form of a 16-bit UUID on the Bluetooth base UUID, in lower case.
     */
    private static String full(String shortUuid) {
        return "0000" + shortUuid + "-0000-1000-8000-00805f9b34fb";
    }

    @Test
    void miobandNotifyAndOtaIndication() {
        assertTrue(MioBandCmd.isMioBandNotify(full("ac00"), "ac21"));
        // The upper-cased full UUID still matches, so the comparison ignores case.
        assertTrue(MioBandCmd.isMioBandIndication("ac00", full("A701").toUpperCase()));
        // a701 is the indication characteristic, so it fails the notify check.
        assertFalse(MioBandCmd.isMioBandNotify("ac00", "a701"));
        assertFalse(MioBandCmd.isMioBandIndication("ffe0", "a701"));
    }

    @Test
    void hw805MainSimpleAndHeartRateNotify() {
        assertTrue(HW805BandCmd.isHW805MainNotify("fd00", full("fd19")));
        assertTrue(HW805BandCmd.isHW805SimpleNotify(full("fd00"), HW805BandCmd.SIMPLE_NOTIFY_CHARACTERISTIC_UUID_SHORT));
        assertTrue(HW805BandCmd.isHW805HeartRateNotify(full("180d"), HW805BandCmd.HEART_RATE_NOTIFY_CHARACTERISTIC_UUID_SHORT));
        assertFalse(HW805BandCmd.isHW805MainNotify("fd00", "fd09"));
        assertFalse(HW805BandCmd.isHW805HeartRateNotify("fd00", "2a37"));
    }

    @Test
    void aojAndPulseOximeterNotify() {
        assertTrue(AOJCmd.isAOJNotify("ffe0", full("ffe1")));
        assertTrue(PulseOximeterAOJCmd.isAOJNotify(full("FFE0"), "ffe1"));
        assertFalse(AOJCmd.isAOJNotify("ffe0", "ffe2"));
        // A null service gives false rather than throwing.
        assertFalse(PulseOximeterAOJCmd.isAOJNotify(null, "ffe1"));
    }

    @Test
    void lifesenseNotifyAckNotifyAndIndication() {
        assertTrue(LifesenseA6Cmd.isA6Notify("a610", full("a621")));
        // The A6 notify check accepts both a621 and a625, while a620 belongs to the indication
        // check.
        assertTrue(LifesenseA6Cmd.isA6Notify(full("a610"), "a625"));
        assertFalse(LifesenseA6Cmd.isA6Notify("a610", "a620"));
        assertTrue(LifesenseA6Cmd.isA6Indication("a610", "a620"));
        assertFalse(LifesenseA6Cmd.isA6Indication("a601", "a620"));
    }

    @Test
    void ropeIndicationAndPodNotifies() {
        assertTrue(RopeCmd.isRopeIndication("ffd0", full("ffd2")));
        assertFalse(RopeCmd.isRopeIndication("ffd0", "ffd1"));
        assertTrue(MioPODCmd.isMioPODPushOrGetNotify(full("a601"), "a620"));
        // Push/get accepts a620 and a622, but a621 is the post characteristic, checked separately
        // below.
        assertTrue(MioPODCmd.isMioPODPushOrGetNotify("a601", "a622"));
        assertFalse(MioPODCmd.isMioPODPushOrGetNotify("a601", "a621"));
        assertTrue(MioPODCmd.isMioPODPostNotify("a601", full("a621")));
        // The post check also depends on the service, so a621 under a610 is rejected.
        assertFalse(MioPODCmd.isMioPODPostNotify("a610", "a621"));
    }
}
