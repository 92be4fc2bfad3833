/*
 * Exercises DeviceProtocolUtils.parseBleData on three JSON shapes: a bare array of scan items, an
 * object with timemills and a payload array, and a data.scan action object. It checks the records
 * sorted into the Mio band, mioPOD, HW805, AOJ and rope lists. Test JSON is written with single
 * quotes that j turns into valid JSON, and item builds one scan entry. Expected dates come from
 * local, which parses in the JVM's default zone, so the GMT 01:57 case only equals 09:57 where
 * that zone is eight hours ahead of GMT. The last test covers input that gives null or throws.
 */
package cn.solderix.sdk.device.protocol.broadcast;

import cn.solderix.sdk.device.protocol.broadcast.dto.AOJBroadcastInfo;
import cn.solderix.sdk.device.protocol.broadcast.dto.BleRecordDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.HrRecordDetailDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.RopeRecordDetailDto;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeviceProtocolUtilsTest {

    /**
     * Swaps every single quote for a double quote so JSON can be written inline without escapes;
     * test values therefore must not contain an apostrophe.
     */
    static String j(String s) {
        return s.replace('\'', '"');
    }

    /**
     * Parses with the default time zone and no zone suffix; the pattern needs all three
     * millisecond digits.
     */
    static Date local(String s) throws Exception {
        return DateUtils.parseDate(s, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * A null rssi omits the rssi key and a null hex omits the named hex field; extra is appended
     * raw before the closing brace, so it must start with a comma, e.g.
     * item("X","01:02",null,"adData",null,"") gives {'name':'X','bdaddrs':[{'bdaddr':'01:02'}]}.
     */
    static String item(String name, String mac, Integer rssi, String field, String hex, String extra) {
        return "{'name':'" + name + "','bdaddrs':[{'bdaddr':'" + mac + "'}]" + (rssi == null ? "" : ",'rssi':" + rssi)
                + (hex == null ? "" : ",'" + field + "':'" + hex + "'") + extra + "}";
    }

    /**
     * A bare array carries no gateway data, so the upload time is taken at parse time, gatewayMac
     * stays null and the gateway counts as connectable; entries with no bdaddrs or no name never
     * reach a list.
     */
    @Test
    void bareArrayGivesMioBandRecordsAtServerTime() {
        String json = j("[" + String.join(",",
                // flags, then 0x0F scan layout: FF, company 3412, MAC A1..F6, cal 012C=300, hr 0x78=120, max 0xB4=180, secs 0x2710=10000
                item("Mio ALPHA", "A1:B2:C3:D4:E5:F6", -60, "adData", "0201060FFF3412A1B2C3D4E5F62C0178B41027", ""),
                // 0x0D layout without company: MAC 01..06, cal 10, hr 0x50=80, max 0xA0=160, secs 60
                item("Mio ALPHA", "01:02:03:04:05:06", null, "adData", "0DFF0102030405060A0050A03C00", ""),
                // flags only: no record, but an RSSI, so a sighting under the bdaddr
                item("Mio ALPHA", "0A:0B:0C:0D:0E:0F", -70, "adData", "020106", ""),
                // hr 0 is dropped
                item("Mio ALPHA", "0A:0B:0C:0D:0E:10", -75, "adData", "0DFF0A0B0C0D0E10000000000000", ""),
                // no bdaddrs: skipped
                "{'name':'Mio ALPHA','rssi':-80,'adData':'0DFF0102030405060A0050A03C00'}",
                // no name: skipped
                "{'bdaddrs':[{'bdaddr':'0A:0B:0C:0D:0E:11'}],'rssi':-90,'adData':'0DFF0102030405060A0050A03C00'}") + "]");
        // Brackets the call so the parse-time upload time can be checked as falling between the
        // two instants.
        Date before = new Date();
        BleRecordDto dto = DeviceProtocolUtils.parseBleData(json);
        Date after = new Date();

        assertFalse(dto.getUploadTime().before(before) || dto.getUploadTime().after(after));
        assertNull(dto.getGatewayMac());
        assertTrue(dto.isGatewayConnectable());
        // Lists that nothing matched come back empty, not null.
        assertTrue(dto.getRopeList().isEmpty() && dto.getMiopodHrList().isEmpty() && dto.getHw805HrList().isEmpty() && dto.getAojList().isEmpty());
        List<HrRecordDetailDto> hr = dto.getHrList();
        assertEquals(3, hr.size());
        HrRecordDetailDto a = hr.get(0);
        // No entry carries a timestamp, so each record takes the upload time; the decoded MAC here
        // equals both the record bytes and the bdaddr with colons removed.
        assertEquals(Arrays.asList("A1B2C3D4E5F6", 300, 120, 180, 10000, -60, dto.getUploadTime()),
                Arrays.asList(a.getMac(), a.getCalorie(), a.getHr(), a.getHrMax(), a.getSeconds(), a.getRssi(), a.getTime()));
        HrRecordDetailDto b = hr.get(1);
        // A missing rssi key leaves rssi null rather than zero.
        assertEquals(Arrays.asList("010203040506", 10, 80, 160, 60, null),
                Arrays.asList(b.getMac(), b.getCalorie(), b.getHr(), b.getHrMax(), b.getSeconds(), b.getRssi()));
        HrRecordDetailDto c = hr.get(2);
        // The flags-only sighting keeps hr 0 and leaves calorie null, so no decoded field was set
        // on it.
        assertEquals(Arrays.asList("0A0B0C0D0E0F", 0, -70, null), Arrays.asList(c.getMac(), c.getHr(), c.getRssi(), c.getCalorie()));
    }

    /**
     * With timemills and devicename the upload time and gateway come from the JSON; a per-entry
     * timestamp is kept only inside the five minutes ending at the upload time, 09:55:00.000
     * included, and one before that, after the upload or absent is replaced by the upload time.
     */
    @Test
    void payloadObjectGivesMioPodHw805AndAojRecordsWithinFiveMinutes() throws Exception {
        Date upload = local("2024-01-15 10:00:00.000");
        String pod = "mioPOD 01";
        String json = j("{'timemills':" + upload.getTime() + ",'devicename':'GW-01','payload':[" + String.join(",",
                // scan response: 05 FF, company 3412, valid 01, hr 0x8C=140; at the window's lower end
                item(pod, "00:00:00:00:00:01", -50, "scanData", "05FF3412018C", ",'timestamp':'2024-01-15 09:55:00.000 CST'"),
                // valid flag 0: no hr, RSSI-only record; GMT 01:57 is 09:57 here
                item(pod, "00:00:00:00:00:02", -51, "scanData", "05FF34120050", ",'timestamp':'2024-01-15 01:57:00.000 GMT'"),
                // hr 0x78=120, just before the window: upload time
                item(pod, "00:00:00:00:00:03", null, "scanData", "05FF34120178", ",'timestamp':'2024-01-15 09:54:59.999 CST'"),
                // hr 0x82=130, after the upload: upload time
                item(pod, "00:00:00:00:00:04", -53, "scanData", "05FF34120182", ",'timestamp':'2024-01-15 10:00:01.000 CST'"),
                item(pod, "00:00:00:00:00:05", -54, "scanData", null, ""),
                item(pod, "00:00:00:00:00:06", null, "scanData", "05FF34120050", ""),
                // flags, then 07 FF steps 002710=10000, cadence 0x5A=90, battery 0x64=100, hr 0x48=72
                item("HW805-01", "C1:00:00:00:00:01", -65, "adData", "02010607FF0027105A6448", ""),
                // undecodable and no RSSI: still kept
                item("HW805-01", "C1:00:00:00:00:02", null, "adData", "020106", ""),
                // flags, then 08 FF head AA, type 20, cmd C1, times 3, temperature 0E4C=3660, mode 1
                item("AOJ-20A", "D0:00:00:00:00:01", -55, "scanData", "02010608FFAA20C1030E4C01", ""),
                // another cmd: header only
                item("AOJ-20A", "D0:00:00:00:00:02", -56, "scanData", "04FFAA20C2", ""),
                item("AOJ-20A", "D0:00:00:00:00:03", -57, "scanData", "020106", "")) + "]}");
        BleRecordDto dto = DeviceProtocolUtils.parseBleData(json);

        assertEquals(upload, dto.getUploadTime());
        assertEquals("GW-01", dto.getGatewayMac());
        assertTrue(dto.getHrList().isEmpty() && dto.getRopeList().isEmpty());
        List<HrRecordDetailDto> pods = dto.getMiopodHrList();
        // Four of six pod entries survive: a valid heart rate is kept with or without RSSI, a zero
        // valid flag only with an RSSI, and the entry with no scanData is dropped despite its
        // RSSI.
        assertEquals(4, pods.size());
        Object[][] want = {
                {"000000000001", 140, -50, local("2024-01-15 09:55:00.000")},
                {"000000000002", 0, -51, local("2024-01-15 09:57:00.000")},
                {"000000000003", 120, null, upload},
                {"000000000004", 130, -53, upload}};
        for (int i = 0; i < want.length; i++) {
            HrRecordDetailDto p = pods.get(i);
            assertArrayEquals(want[i], new Object[]{p.getMac(), p.getHr(), p.getRssi(), p.getTime()});
        }

        List<HrRecordDetailDto> hw = dto.getHw805HrList();
        assertEquals(2, hw.size());
        HrRecordDetailDto h = hw.get(0);
        assertEquals(Arrays.asList("C10000000001", 10000, 90, 100, 72, -65, upload),
                Arrays.asList(h.getMac(), h.getSteps(), h.getCadence(), h.getBattery(), h.getHr(), h.getRssi(), h.getTime()));
        // Unlike the pod case, an undecodable HW805 entry without RSSI still yields a record with
        // hr 0.
        assertEquals(Arrays.asList("C10000000002", 0, null), Arrays.asList(hw.get(1).getMac(), hw.get(1).getHr(), hw.get(1).getRssi()));

        List<AOJBroadcastInfo> aoj = dto.getAojList();
        // The flags-only AOJ entry gives nothing, so an AOJ record needs at least the head, type
        // and cmd bytes.
        assertEquals(2, aoj.size());
        AOJBroadcastInfo x = aoj.get(0);
        assertEquals(Arrays.asList("D00000000001", 0xAA, 0x20, 0xC1, 3, 1, -55, upload),
                Arrays.asList(x.getMac(), x.getHead(), x.getDeviceType(), x.getCmd(), x.getTimes(), x.getMode(), x.getRssi(), x.getTime()));
        // 3660 hundredths becomes 36.60; compareTo is used because BigDecimal equals would also
        // compare scale.
        assertEquals(0, new BigDecimal("36.60").compareTo(x.getTemperature()));
        AOJBroadcastInfo y = aoj.get(1);
        // With cmd C2 only the header is read, leaving times and temperature null.
        assertEquals(Arrays.asList(0xC2, null, null), Arrays.asList(y.getCmd(), y.getTimes(), y.getTemperature()));
    }

    /**
     * A data.scan object takes its gateway from the gateway key with colons removed; rope battery
     * arrives in 0xA3 packets, cached per MAC and applied both to later records and, after the
     * batch, to records decoded before it was known.
     */
    @Test
    void dataScanGivesRopeRecordsWithBatteryFromScanData() {
        String rope = "JC-0001";
        // Manufacturer data FF FC <protocol> <MAC reversed> <mode> ..., MACs C0FFEE000001 / C0FFEE000002.
        // 0xA2: begin 6553F100=1700000000, nums 100, status 05, history 5A F0, trip-wire A0 01 FF
        String a2 = "02010616FFFCA2010000EEFFC00200F153656400055AF0A001FF";
        // 0xA1 time mode: setting 300, begin 1700000000, total 300, nums 500, effective 480, status 01, trip-wires 10..60
        String a1 = "1DFFFCA1020000EEFFC0002C0100F153652C01F401E001010A141E28323C";
        // 0xA0 count mode: setting 200, begin 0, total 30, nums 100, effective 90, status 05
        String a0 = "17FFFCA0020000EEFFC001C800000000001E0064005A0005";
        String json = j("{'action':'data.scan','gateway':'AA:BB:CC:DD:EE:FF','data':[" + String.join(",",
                // no battery yet: filled after the batch from the battery cached below
                item(rope, "C0:FF:EE:00:00:01", null, "adData", a2, ""),
                // 0xA3 battery 0x55=85 and no adData: only cached
                item(rope, "C0:FF:EE:00:00:01", null, "scanData", "04FFFCA355", ""),
                // battery 0x46=70 from scanData, record from adData
                item(rope, "C0:FF:EE:00:00:02", -58, "adData", a1, ",'scanData':'04FFFCA346'"),
                // a later adData packet takes the cached 70
                item(rope, "C0:FF:EE:00:00:02", null, "adData", a0, "")) + "]}");
        BleRecordDto dto = DeviceProtocolUtils.parseBleData(json);

        assertEquals("AABBCCDDEEFF", dto.getGatewayMac());
        assertTrue(dto.isGatewayConnectable());
        List<RopeRecordDetailDto> ropes = dto.getRopeList();
        // Four entries give three records because the scanData-only 0xA3 entry only feeds the
        // battery cache.
        assertEquals(3, ropes.size());

        RopeRecordDetailDto r = ropes.get(0);
        // Battery 85 reaches this first record only through the after-batch fill from the next
        // entry for the same MAC.
        assertEquals(Arrays.asList("C0FFEE000001", 2, 1700000000L, 100, true, 85, dto.getUploadTime()),
                Arrays.asList(r.getMac(), r.getMode(), r.getBeginTime(), r.getNums(), r.isEnd(), r.getBattery(), r.getTime()));
        // History bytes 5A and F0 split into nibbles high first: 5, 10, 15, 0.
        assertEquals(Arrays.asList(5, 10, 15, 0), r.getHistoryNums());
        // Trip-wire bytes A0 01 FF expand to 24 bits, most significant bit first: 10100000,
        // 00000001, then eight ones.
        assertEquals(Arrays.asList(1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1), r.getHistoryTripWireNums());

        r = ropes.get(1);
        // The mode byte after the reversed MAC is 00, so 2C01 = 300 fills totalTimeSetting and
        // numsSetting stays null; battery 70 comes from this entry's own scanData.
        assertEquals(Arrays.asList("C0FFEE000002", 0, 300, null, 1700000000L, 300, 500, 480, true, 70, -58),
                Arrays.asList(r.getMac(), r.getMode(), r.getTotalTimeSetting(), r.getNumsSetting(), r.getBeginTime(), r.getTotalTime(),
                        r.getNums(), r.getEffectiveTime(), r.isEnd(), r.getBattery(), r.getRssi()));
        assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60), Arrays.asList(r.getFrontTripWire(), r.getFrontNums(),
                r.getMiddleTripWire(), r.getMiddleNums(), r.getBackTripWire(), r.getBackNums()));

        r = ropes.get(2);
        // Mode byte 01 puts C800 = 200 into numsSetting instead; the 0xA0 layout has no trip-wire
        // bytes, and battery 70 carries over from the cache for this MAC.
        assertEquals(Arrays.asList(1, null, 200, 0L, 30, 100, 90, false, 70, null),
                Arrays.asList(r.getMode(), r.getTotalTimeSetting(), r.getNumsSetting(), r.getBeginTime(), r.getTotalTime(),
                        r.getNums(), r.getEffectiveTime(), r.isEnd(), r.getBattery(), r.getFrontTripWire()));
    }

    @Test
    void emptyInvalidOrUnmatchedInputGivesNull() {
        assertNull(DeviceProtocolUtils.parseBleData(null));
        assertNull(DeviceProtocolUtils.parseBleData(""));
        assertNull(DeviceProtocolUtils.parseBleData("", null, null, null));
        // An empty pattern argument throws IllegalArgumentException when the JSON is non-empty,
        // whereas empty JSON returns null even with all-null patterns.
        assertThrows(IllegalArgumentException.class, () -> DeviceProtocolUtils.parseBleData("[]", "Mio .*", "", "mioPOD .*"));
        // Malformed JSON, an empty array, an object with no known key, a non-array payload,
        // data.scan without data and another action all give null, not an empty dto.
        assertNull(DeviceProtocolUtils.parseBleData("{bad"));
        assertNull(DeviceProtocolUtils.parseBleData("[]"));
        assertNull(DeviceProtocolUtils.parseBleData(j("{'other':[]}")));
        assertNull(DeviceProtocolUtils.parseBleData(j("{'payload':'abc'}")));
        assertNull(DeviceProtocolUtils.parseBleData(j("{'payload':12}")));
        assertNull(DeviceProtocolUtils.parseBleData(j("{'action':'data.scan','gateway':'AA:BB'}")));
        assertNull(DeviceProtocolUtils.parseBleData(j("{'action':'data.other','data':[]}")));
        String hw805 = "02010607FF0027105A6448";
        // AOJ takes only the exact name; names matching no pattern, and entries with nothing decodable, give no record
        assertNull(DeviceProtocolUtils.parseBleData(j("[" + item("AOJ-20AX", "D0:00:00:00:00:09", -5, "scanData", "02010608FFAA20C1030E4C01", "") + ","
                + item("Other", "00:00:00:00:00:09", -5, "adData", hw805, "") + ","
                + item("Mio ALPHA", "00:00:00:00:00:09", null, "adData", "020106", "") + "]")));
    }
}
