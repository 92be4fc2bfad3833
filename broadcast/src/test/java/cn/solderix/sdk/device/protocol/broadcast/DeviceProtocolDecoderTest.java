package cn.solderix.sdk.device.protocol.broadcast;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeviceProtocolDecoderTest {

    @Test
    void undecodableDataGivesNull() {
        assertNull(DeviceProtocolDecoder.decodeRopeData("04FF"));          // under three bytes
        assertNull(DeviceProtocolDecoder.decodeRopeData("00FFFC"));        // zero length
        assertNull(DeviceProtocolDecoder.decodeRopeData("09FFFCA0"));      // length past the end
        assertNull(DeviceProtocolDecoder.decodeRopeData("020106"));        // no FF element
        assertNull(DeviceProtocolDecoder.decodeRopeData("04FFFBA355"));    // head not FC
        assertNull(DeviceProtocolDecoder.decodeRopeData("04FFFCA455"));    // protocol not A0..A3
        assertNull(DeviceProtocolDecoder.decodeMioBandRecord("0FFF3412")); // length past the end
        assertNull(DeviceProtocolDecoder.decodeHW805Record("07FF0027"));   // length past the end
        assertNull(DeviceProtocolDecoder.decodeMioPodHr("05FF3412018C00")); // not 12 hex characters
        assertNull(DeviceProtocolDecoder.decodeAOJScanData("03FFAA20"));   // no cmd byte
        assertNull(DeviceProtocolDecoder.getName("020106"));               // no 0x09 element
    }

    @Test
    void zeroPaddedScanRecordGivesNull() {
        String flagsOnly = StringUtils.rightPad("020106", 62, '0'); // 31 bytes, zero padding after the flags
        assertNull(DeviceProtocolDecoder.decodeMioBandRecord(flagsOnly));
        assertNull(DeviceProtocolDecoder.decodeHW805Record(flagsOnly));
        assertNull(DeviceProtocolDecoder.decodeYanHeRecord(flagsOnly));
        assertNull(DeviceProtocolDecoder.decodeLifesenseA6Record(flagsOnly));
        assertNull(DeviceProtocolDecoder.decodeAOJADData(flagsOnly));
        assertNull(DeviceProtocolDecoder.decodeAOJScanData(flagsOnly));
        assertNull(DeviceProtocolDecoder.getName(flagsOnly));
        assertNull(DeviceProtocolDecoder.getName("0201060A094D696F")); // name length past the end
    }

    @Test
    void yanHeUuidDropsAllZeroPadding() {
        // 14 FF, company 0x08D1, UUID "AB12" padded with 12 zeros, one trailing byte
        assertEquals("AB12", DeviceProtocolDecoder.decodeYanHeRecord("14FFD10841423132" + StringUtils.repeat("00", 13)).getUuid());
    }
}
