/*
 * Tests the HW805 band's framing layers. AppLayerData builds a message from seq, cmd, a
 * version/flags header byte and key-length-value entries. toTransportLayerData cuts that message
 * into checksummed TransportLayerData frames, and AppLayerData.parseFrom rebuilds and decodes it.
 * The file also covers SimpleCmd, a short frame whose payload type depends on the command, and
 * RealTimeHeartRate, whose flags byte decides which fields follow. Checksums here are the byte sum
 * modulo 256 of everything before them, and frame length bytes count the whole frame.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.cmd.HW805BandCmd.AppLayerData;
import cn.solderix.sdk.device.protocol.cmd.HW805BandCmd.AppLayerData.AckType;
import cn.solderix.sdk.device.protocol.cmd.HW805BandCmd.AppLayerData.AppLayerKeyValueData;
import cn.solderix.sdk.device.protocol.cmd.HW805BandCmd.RealTimeHeartRate;
import cn.solderix.sdk.device.protocol.cmd.HW805BandCmd.SimpleCmd;
import cn.solderix.sdk.device.protocol.cmd.HW805BandCmd.TransportLayerData;
import cn.solderix.sdk.device.protocol.cmd.HW805BandCmd.TransportLayerData.TransportLayerIdentifierData;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

class HW805BandCmdTest {

    /**
     * Builds one key-value entry whose length is taken from the value bytes, so callers give only
     * the key, the ack type and the hex value.
     */
    private static AppLayerKeyValueData kv(int key, AckType ackType, String valueHex) {
        AppLayerKeyValueData kv = new AppLayerKeyValueData();
        kv.setKey(key);
        kv.setAckType(ackType);
        kv.setKeyValue(HexUtils.toByteArray(valueHex));
        kv.setKeyLength(kv.getKeyValue().length);
        return kv;
    }

    @Test
    void transportFrameSumsBytesMod256AndParsesFiveBitLength() {
        // A single frame carries the whole message and serialises its identifier as 00.
        TransportLayerIdentifierData single = new TransportLayerIdentifierData();
        single.setSingle(true);
        TransportLayerData frame = new TransportLayerData();
        frame.setIdentifierData(single);
        frame.setPayload(new byte[]{0x01, (byte) 0xf0});
        // ff + 00 + 06 + 01 + f0 = 0x1f6 -> f6
        assertEquals("ff000601f0f6", frame.toHex());

        TransportLayerData parsed = TransportLayerData.parseFromHex("ff000601f0f6");
        assertEquals(0xff, parsed.getHeader());
        assertEquals(6, parsed.getLength());
        assertTrue(parsed.getIdentifierData().isSingle());
        assertArrayEquals(new byte[]{0x01, (byte) 0xf0}, parsed.getPayload());
        assertEquals(0xf6, parsed.getCheckSum());

        // 0xe2 = not single, finish, ack, seq 2; length byte e4 keeps only its low five bits
        TransportLayerData last = TransportLayerData.parseFromHex("ffe2e4c5");
        assertFalse(last.getIdentifierData().isSingle());
        assertTrue(last.getIdentifierData().isFinish());
        assertTrue(last.getIdentifierData().isHasAck());
        assertEquals(2, last.getIdentifierData().getSeq());
        // 0xe4 & 0x1f = 4, which matches the four bytes ff e2 e4 c5.
        assertEquals(4, last.getLength());
        // The four counted bytes are header, identifier, length and checksum, which leaves no room
        // for a payload, so the payload is null rather than empty.
        assertNull(last.getPayload());
        assertEquals(0xc5, last.getCheckSum());
    }

    @Test
    void appDataSplitsIntoTransportFramesAndParsesHistoryKeys() {
        AppLayerData app = new AppLayerData();
        app.setSeq(1);
        app.setCmd(4);
        app.setVersion(1);
        app.setPayload(asList(
                // heart rate: 3 values from utc 1000, 2 s apart
                kv(0x08, AckType.CONFIRM_ACK, "03" + "000003e8" + "3c3d3e"),
                // steps: 4 bytes (2 slots) from utc 0, last slot 10 minutes long
                kv(0x09, AckType.NO_ACK, "04" + "00000000" + "0a" + "0064" + "00c8"),
                // skin temperature: 2 values from utc 2000, 15 minutes apart
                kv(0x0C, AckType.NO_ACK, "02" + "000007d0" + "05" + "2122")));
        // Layout: seq 0001, cmd 04 and header 10 for version 1. Each entry follows as key byte,
        // ack byte and value length, giving 08 01 08, 09 00 0a and 0c 00 08. CONFIRM_ACK writes 01
        // and NO_ACK writes 00.
        String appHex = "0001" + "04" + "10" + "080108" + "03000003e83c3d3e" + "09000a" + "04000000000a006400c8"
                + "0c0008" + "02000007d0052122";
        assertEquals(appHex, app.toHex());

        // 39 bytes in 16-byte pieces; identifiers 80, 81, e2; checksum is the byte sum mod 256
        List<TransportLayerData> frames = app.toTransportLayerData();
        List<TransportLayerData> received = new ArrayList<>();
        List<String> hex = new ArrayList<>();
        for (TransportLayerData frame : frames) {
            hex.add(frame.toHex());
            received.add(TransportLayerData.parseFromHex(frame.toHex()));
        }
        // A full frame is 3 header bytes + 16 payload + 1 checksum = 20 = 0x14. The last frame
        // carries 39 - 32 = 7 bytes, so its length is 11 = 0x0b. Its e2 identifier sets the
        // not-single, finish and ack flags with seq 2, as decoded in the test above.
        assertEquals(asList("ff8014" + appHex.substring(0, 32) + "67", "ff8114" + appHex.substring(32, 64) + "ee",
                "ffe20b" + appHex.substring(64) + "0b"), hex);

        // parseFrom receives frames that were parsed back from hex, so this is a full round trip
        // through the wire form.
        AppLayerData parsed = AppLayerData.parseFrom(received);
        assertEquals(1, parsed.getSeq());
        assertEquals(4, parsed.getCmd());
        assertEquals(1, parsed.getVersion());
        assertFalse(parsed.isCustomized());
        assertEquals(3, parsed.getPayload().size());

        AppLayerKeyValueData hr = parsed.getPayload().get(0);
        assertEquals(AckType.CONFIRM_ACK, hr.getAckType());
        // Heart-rate timestamps are not stored per value: they count from utc 1000 in 2-second
        // steps, giving 1000, 1002 and 1004.
        assertEquals(asList(1000L, 1002L, 1004L), asList(hr.getHrData().get(0).getTimestamp(),
                hr.getHrData().get(1).getTimestamp(), hr.getHrData().get(2).getTimestamp()));
        assertEquals(asList(60, 61, 62), asList(hr.getHrData().get(0).getHr(), hr.getHrData().get(1).getHr(),
                hr.getHrData().get(2).getHr()));

        List<AppLayerData.StepsKeyValue> steps = parsed.getPayload().get(1).getStepsData();
        assertEquals(2, steps.size());
        // Each step slot spans 900 s, except the last, whose length comes from the 0a byte. That
        // is 10 minutes, so the last slot ends at 900 + 600 = 1500.
        assertEquals(0, steps.get(0).getStartTimestamp());
        assertEquals(900, steps.get(0).getEndTimestamp());
        assertEquals(100, steps.get(0).getSteps());
        assertEquals(900, steps.get(1).getStartTimestamp());
        assertEquals(1500, steps.get(1).getEndTimestamp());
        assertEquals(200, steps.get(1).getSteps());

        List<AppLayerData.SkinTemperatureKeyValue> skin = parsed.getPayload().get(2).getSkinTemperatureData();
        assertEquals(2, skin.size());
        // Skin temperature values are 900 s apart, at 2000 and then 2900, and the value bytes 0x21
        // and 0x22 are returned as read.
        assertEquals(2000, skin.get(0).getTimestamp());
        assertEquals(0x21, skin.get(0).getTemperature());
        assertEquals(2900, skin.get(1).getTimestamp());
        assertEquals(0x22, skin.get(1).getTemperature());

        // a short message fits one frame with identifier 00; a bare seq parses without a command
        AppLayerData ping = new AppLayerData();
        ping.setSeq(2);
        ping.setCmd(1);
        ping.setVersion(1);
        List<TransportLayerData> one = ping.toTransportLayerData();
        assertEquals(1, one.size());
        // The frame is ff, identifier 00, length 08, payload 0002 01 10 with no entries, and
        // checksum ff+08+02+01+10 = 0x11a, which keeps 1a.
        assertEquals("ff0008000201101a", one.get(0).toHex());
        // header byte 98: version 9 in the high nibble, customized bit 3
        AppLayerData v9 = AppLayerData.parseFromHex("0005" + "01" + "98");
        // In 0x98, the high nibble 9 is the version and 0x08 is bit 3, the customized flag.
        assertEquals(9, v9.getVersion());
        assertTrue(v9.isCustomized());
        AppLayerData bare = AppLayerData.parseFromHex("0005");
        // Only the two seq bytes are present, so the payload list stays null.
        assertEquals(5, bare.getSeq());
        assertNull(bare.getPayload());
    }

    @Test
    void eachKeyReadsOnlyItsOwnValueAndAckFromTheLowBits() {
        // an unhandled key 05 (ack byte 81: high bit set, confirm ack) ahead of a heart-rate key
        AppLayerData parsed = AppLayerData.parseFromHex("0001" + "04" + "10" + "058102" + "abcd" + "080006" + "01000003e83c");
        // 0x81 gives CONFIRM_ACK just like 0x01, because the ack type comes from the low bits and
        // the set high bit does not change it.
        assertEquals(AckType.CONFIRM_ACK, parsed.getPayload().get(0).getAckType());
        List<AppLayerData.HRKeyValue> hr = parsed.getPayload().get(1).getHrData();
        // Exactly one value, since the count byte is 1 and the entry is read only up to its own
        // length.
        assertEquals(1, hr.size());
        assertEquals(1000L, hr.get(0).getTimestamp());
        assertEquals(60, hr.get(0).getHr());
    }

    @Test
    void simpleCmdWritesRequestPayloadAndParsesItsCommands() {
        SimpleCmd warning = new SimpleCmd();
        warning.setCmd(0x0A);
        SimpleCmd.HrWarningRequest hrWarning = new SimpleCmd.HrWarningRequest();
        hrWarning.setHrWarning(120);
        warning.setPayloadObject(hrWarning);
        // b2 + 05 + 0a + 78 = 0x139 -> 39
        assertEquals("b2050a7839", warning.toHex());

        SimpleCmd oxygen = new SimpleCmd();
        oxygen.setCmd(0x21);
        SimpleCmd.BloodOxygenSettingRequest setting = new SimpleCmd.BloodOxygenSettingRequest();
        setting.setOn(true);
        setting.setSeconds(300);
        oxygen.setPayloadObject(setting);
        // The frame is b2, length 07, cmd 21, on 01, then 300 = 0x012c big-endian. The checksum is
        // b2+07+21+01+01+2c = 0x108, which keeps 08.
        assertEquals("b207210101" + "2c08", oxygen.toHex());

        // A 0x0a reply reads two payload bytes, the on flag 01 and the limit 0xb4 = 180. Its
        // checksum is b2+06+0a+01+b4 = 0x177, which keeps 77.
        SimpleCmd.HrWarning readWarning = (SimpleCmd.HrWarning) SimpleCmd.parseFromHex("b2060a01b477").getPayloadObject();
        assertTrue(readWarning.isOn());
        assertEquals(180, readWarning.getHrWarning());
        // For 0x21 a single on byte is enough to parse, and b2+05+21+01 = 0xd9.
        assertTrue(((SimpleCmd.BloodOxygenSetting) SimpleCmd.parseFromHex("b2052101d9").getPayloadObject()).isOn());
        // 0x22 carries the blood-oxygen value 0x62 = 98, and b2+05+22+62 = 0x13b, which keeps 3b.
        SimpleCmd spo2 = SimpleCmd.parseFromHex("b20522623b");
        assertEquals(0x22, spo2.getCmd());
        assertEquals(98, ((SimpleCmd.BloodOxygen) spo2.getPayloadObject()).getBloodOxygen());
        assertEquals(0x3b, spo2.getCheckSum());

        // Length 04 leaves no payload, so both the raw bytes and the typed object are null.
        SimpleCmd bare = SimpleCmd.parseFromHex("b20422d8");
        assertNull(bare.getPayload());
        assertNull(bare.getPayloadObject());
        // The checksum c2 is correct (b2+05+0a+01), but this 0x0a reply lacks the limit byte after
        // its on byte, so parsing throws.
        assertThrows(RuntimeException.class, () -> SimpleCmd.parseFromHex("b2050a01c2"));
    }

    @Test
    void realTimeHeartRateReadsFlaggedFields() {
        // Flags 00 give an 8-bit hr 0x48 = 72, so getLength is 1, and there are no energy or RR
        // fields.
        RealTimeHeartRate plain = RealTimeHeartRate.parseFromHex("0048");
        assertEquals(1, plain.getLength());
        assertEquals(72, plain.getHr());
        assertFalse(plain.isSupportCal());
        assertNull(plain.getRrInterval());

        // flags 19: 16-bit hr, energy expended, RR intervals, all little-endian
        RealTimeHeartRate full = RealTimeHeartRate.parseFromHex("19" + "5a00" + "3412" + "0004" + "0002");
        // Flags 0x19 set bits 0, 3 and 4. The hr 5a00 is little-endian 90 and two bytes wide, the
        // energy 3412 is 0x1234, and the pairs 0004 and 0002 are RR values 1024 and 512.
        assertEquals(2, full.getLength());
        assertEquals(90, full.getHr());
        assertEquals(0x1234, full.getCal());
        assertEquals(asList(1024, 512), full.getRrInterval());

        // energy flag with one byte left: cal stays 0 and no RR list without its flag
        RealTimeHeartRate shortCal = RealTimeHeartRate.parseFromHex("08" + "48" + "34");
        // The energy flag alone makes isSupportCal true, even though only one byte, 34, is left
        // for the two-byte value.
        assertTrue(shortCal.isSupportCal());
        assertEquals(0, shortCal.getCal());
        assertNull(shortCal.getRrInterval());
    }
}
