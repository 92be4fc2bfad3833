/*
 * Covers the hub JSON that EWUtils parses: an array whose first object holds the hub id and time,
 * then entries with mac, rssi, adv and rsp hex, plus the object form where DeviceProtocolUtils
 * finds base_info and upload_datas under payload and hands them on. Device type follows the name
 * element inside adv, and MIO is one Mio band entry reused by every test. The checks pin which
 * time a record gets: the hub time, the upload time when the hub time falls outside the five
 * minutes before the upload or cannot be parsed, or null without base_info.
 */
package cn.solderix.sdk.device.protocol.broadcast;

import cn.solderix.sdk.device.protocol.broadcast.dto.BleRecordDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.HrRecordDetailDto;
import cn.solderix.sdk.device.protocol.broadcast.dto.RopeRecordDetailDto;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import static cn.solderix.sdk.device.protocol.broadcast.DeviceProtocolUtilsTest.j;
import static cn.solderix.sdk.device.protocol.broadcast.DeviceProtocolUtilsTest.local;
import static org.junit.jupiter.api.Assertions.*;

class EWUtilsTest {

    // flags; 0A 09 "Mio ALPHA"; 0F FF company 3412, MAC A1..F6, cal 300, hr 120, max 180, secs 10000
    static final String MIO = "{'mac':'112233445566','rssi':-61,'adv':'0201060A094D696F20414C5048410FFF3412A1B2C3D4E5F62C0178B41027'}";

    /**
     * Without timemills the upload time is the parse time; the hub time is set one minute earlier,
     * inside the five minutes before it, so every record keeps the hub time.
     */
    @Test
    void headerArrayGivesRecordsAtHubTime() {
        Date hub = new Date(System.currentTimeMillis() - 60_000);
        // one digit past the milliseconds is cut off
        String time = DateFormatUtils.format(hub, "yyyy/MM/dd HH:mm:ss.SSS") + "9";
        String json = j("[{'id':'GW-9','time':'" + time + "'}," + MIO + ","
                // 08 09 "JC-0001"; 0xA1 count mode, MAC C0FFEE000003: setting 200, begin 1700000000, total 60, nums 200, effective 190, status 05
                + "{'mac':'R','rssi':-62,'adv':'08094A432D3030303117FFFCA1030000EEFFC001C80000F153653C00C800BE0005'},"
                // 0A 09 "mioPOD 01"; the hr comes from rsp: valid 01, hr 140
                + "{'mac':'223344556677','rssi':-63,'adv':'0A096D696F504F44203031','rsp':'05FF3412018C'},"
                // 09 09 "HW805-01"; steps 10000, cadence 90, battery 100, hr 72
                + "{'mac':'334455667788','adv':'090948573830352D303107FF0027105A6448'},"
                // "Other" matches no pattern; an entry without adv is skipped
                + "{'mac':'X','adv':'06094F7468657207FF0027105A6448'},{'mac':'Y','rsp':'05FF3412018C'}]");
        Date before = new Date();
        BleRecordDto dto = EWUtils.parseBleData(json);
        Date after = new Date();

        assertFalse(dto.getUploadTime().before(before) || dto.getUploadTime().after(after));
        assertEquals("GW-9", dto.getGatewayMac());
        // EWUtils marks the gateway not connectable and leaves the AOJ list null rather than
        // empty.
        assertFalse(dto.isGatewayConnectable());
        assertNull(dto.getAojList());
        assertEquals(1, dto.getHrList().size());
        HrRecordDetailDto m = dto.getHrList().get(0);
        // The Mio band MAC is the entry's mac field, not A1B2C3D4E5F6 from the record bytes.
        assertEquals(Arrays.asList("112233445566", 300, 120, 180, 10000, -61, hub),
                Arrays.asList(m.getMac(), m.getCalorie(), m.getHr(), m.getHrMax(), m.getSeconds(), m.getRssi(), m.getTime()));
        assertEquals(1, dto.getRopeList().size());
        RopeRecordDetailDto r = dto.getRopeList().get(0);
        // For the rope the entry's mac 'R' is ignored and the MAC comes from the reversed bytes in
        // the record; no 0xA3 packet arrives, so battery stays null.
        assertEquals(Arrays.asList("C0FFEE000003", 1, 200, null, 1700000000L, 60, 200, 190, true, null, -62, hub),
                Arrays.asList(r.getMac(), r.getMode(), r.getNumsSetting(), r.getTotalTimeSetting(), r.getBeginTime(), r.getTotalTime(),
                        r.getNums(), r.getEffectiveTime(), r.isEnd(), r.getBattery(), r.getRssi(), r.getTime()));
        assertEquals(1, dto.getMiopodHrList().size());
        HrRecordDetailDto p = dto.getMiopodHrList().get(0);
        // The pod is recognised from its name in adv while its heart rate comes from rsp.
        assertEquals(Arrays.asList("223344556677", 140, -63, hub), Arrays.asList(p.getMac(), p.getHr(), p.getRssi(), p.getTime()));
        assertEquals(1, dto.getHw805HrList().size());
        HrRecordDetailDto h = dto.getHw805HrList().get(0);
        assertEquals(Arrays.asList("334455667788", 10000, 90, 100, 72, null, hub),
                Arrays.asList(h.getMac(), h.getSteps(), h.getCadence(), h.getBattery(), h.getHr(), h.getRssi(), h.getTime()));

        // DeviceProtocolUtils hands an array whose first item has an id to EWUtils
        BleRecordDto routed = DeviceProtocolUtils.parseBleData(json);
        assertEquals("GW-9", routed.getGatewayMac());
        assertFalse(routed.isGatewayConnectable());
    }

    @Test
    void objectPayloadWithUploadDatasGoesToEWUtils() throws Exception {
        Date upload = local("2024-01-15 10:00:00.000");
        String head = "{'timemills':" + upload.getTime() + ",'payload':{";
        String datas = "'upload_datas':[" + MIO + "]}}";

        // the short form, within five minutes before the upload time, is kept
        BleRecordDto dto = DeviceProtocolUtils.parseBleData(j(head + "'base_info':{'id':'GW-7','time':'2024/01/15 09:56:00'}," + datas));
        assertEquals(upload, dto.getUploadTime());
        assertEquals("GW-7", dto.getGatewayMac());
        assertFalse(dto.isGatewayConnectable());
        // A time without milliseconds is accepted; 09:56 is four minutes before the upload, so it
        // is kept.
        assertEquals(local("2024-01-15 09:56:00.000"), dto.getHrList().get(0).getTime());
        assertEquals(120, dto.getHrList().get(0).getHr());

        // a hub time after the upload is replaced by the upload time
        dto = DeviceProtocolUtils.parseBleData(j(head + "'base_info':{'id':'GW-7','time':'2024/01/15 10:00:01.000'}," + datas));
        assertEquals(upload, dto.getHrList().get(0).getTime());

        // no base_info: no gateway and no time
        dto = DeviceProtocolUtils.parseBleData(j(head + datas));
        assertNull(dto.getGatewayMac());
        assertNull(dto.getHrList().get(0).getTime());

        // A payload object without upload_datas gives null.
        assertNull(DeviceProtocolUtils.parseBleData(j(head + "'other':1}}")));
    }

    @Test
    void hubTimeWithShortMillisecondsFallsBackToUploadTime() throws Exception {
        Date upload = local("2024-01-15 10:00:00.000");
        BleRecordDto dto = DeviceProtocolUtils.parseBleData(j("{'timemills':" + upload.getTime()
                + ",'payload':{'base_info':{'id':'GW-7','time':'2024/01/15 09:56:00.5'},'upload_datas':[" + MIO + "]}}"));
        // A one-digit millisecond part matches neither accepted hub format, and the record falls
        // back to the upload time instead of failing.
        assertEquals(upload, dto.getHrList().get(0).getTime());
    }
}
