/*
 * Drives DIClient over HTTP against a GatewayStub started on port 0 before each test and stopped
 * after it, in both modes: local, built from the URL alone, and AC, built with a token supplier.
 * The stub logs each characteristic write as the device MAC, handle and hex, which writes(mac)
 * filters so tests can compare exact byte sequences for notify setup, segmented Mio band frames,
 * rope start commands and two rope OTA protocols. Failure cases check that unknown devices, bad
 * handles, bad tokens and AC-only calls in local mode answer false or null and reach no write.
 */
package cn.solderix.sdk.device.protocol.di.client;

import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.cmd.MioBandCmd;
import cn.solderix.sdk.device.protocol.di.model.ACAccessToken;
import cn.solderix.sdk.device.protocol.di.model.GatewayStatus;
import cn.solderix.sdk.device.protocol.di.model.OpenScanParams;
import cn.solderix.sdk.device.protocol.di.model.PairParams;
import cn.solderix.sdk.device.protocol.di.stub.GatewayStub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DIClient against the gateway stand-in (stubs/gateway.json), in LOCAL mode and in AC mode.
 */
class DIClientTest {

    private static final String GW = "A00000000001";
    private static final String ROPE = "D00000000001";
    private static final String OLD_ROPE = "D00000000002";
    private static final String POD = "E00000000001";
    private static final String BAND = "F00000000001";
    /**
     * The full 128-bit form of the 16-bit UUID FFD1 on the Bluetooth base UUID.
     */
    private static final String FFD1 = "0000ffd1-0000-1000-8000-00805f9b34fb";

    private GatewayStub stub;
    private String url;
    private DIClient local;
    private DIClient ac;
    private String token;

    @BeforeEach
    void start() throws IOException {
        stub = new GatewayStub(0, "../stubs/gateway.json");
        url = "http://127.0.0.1:" + stub.port();
        local = new DIClient(url);
        // The AC client's supplier ignores its argument and always hands back the token got from
        // this setup login.
        token = new DIClient(url, code -> null).login("sdk-demo", "sdk-demo-secret").getAccess_token();
        ac = new DIClient(url, code -> token);
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    /**
     * Colons are stripped only for matching, but substring(18) cuts the original string, so the
     * stub must log MACs in the 17-character colon form followed by a space.
     */
    private List<String> writes(String mac) {
        return stub.writes.stream().filter(w -> w.replace(":", "").startsWith(mac + " "))
                .map(w -> w.substring(18)).collect(Collectors.toList());
    }

    @Test
    void loginAndGatewayCalls() {
        ACAccessToken login = ac.login("sdk-demo", "sdk-demo-secret");
        assertEquals("bearer", login.getToken_type());
        assertEquals(3600, login.getExpires_in());
        // The stub's access token is 32 characters long.
        assertEquals(32, login.getAccess_token().length());

        GatewayStatus status = ac.getGatewayStatus("A00000000003");
        assertEquals(Arrays.asList("A0:00:00:00:00:03", "GW-2", "offline", "2.1.1"),
                Arrays.asList(status.getMac(), status.getModel(), status.getStatus(), status.getVersion()));
        assertEquals(Arrays.asList("A0:00:00:00:00:01", "A0:00:00:00:00:02"),
                ac.getOnlineGateway().stream().map(GatewayStatus::getMac).collect(Collectors.toList()));

        OpenScanParams scan = new OpenScanParams();
        // The list mixes a colon-free MAC and a colon form.
        scan.setAps(Arrays.asList(GW, "A0:00:00:00:00:02"));
        assertTrue(ac.openScan(scan));
        assertTrue(ac.closeScan(Collections.singletonList(GW)));

        // a reboot drops the gateway's connections
        assertTrue(ac.connectMioRope(GW, ROPE));
        ac.rebootGateway(GW);
        assertTrue(ac.getConnectedDeviceList(GW).getNodes().isEmpty());
    }

    @Test
    void connectBatchConnectListAndDisconnect() {
        // Both clients share one stub within the test, so the local pass must disconnect
        // everything for the AC pass to start from no connections.
        for (DIClient client : Arrays.asList(local, ac)) {
            assertTrue(client.connectMioRope(GW, ROPE));
            assertTrue(client.connectMioPODBatch(GW, Arrays.asList(POD, BAND)));
            // a rope has a public address, so connecting it as a band (random) fails
            assertFalse(client.connectMioBand(GW, OLD_ROPE));
            // The connected list follows connect order here, and the rope connected as a band does
            // not appear.
            assertEquals(Arrays.asList(ROPE, POD, BAND), client.getConnectedDeviceList(GW).getConnectedMacList());

            assertTrue(client.disconnectBleDevice(GW, ROPE));
            assertEquals(Arrays.asList(POD, BAND), client.getConnectedDeviceList(GW).getConnectedMacList());
            assertTrue(client.disconnectBleDevice(GW, POD));
            assertTrue(client.disconnectBleDevice(GW, BAND));
            // With no nodes left the MAC list is null, not empty.
            assertNull(client.getConnectedDeviceList(GW).getConnectedMacList());
        }
    }

    @Test
    void handlesWritesReadsNotifyAndPairing() {
        for (DIClient client : Arrays.asList(local, ac)) {
            // FFD1 on the rope resolves to handle 21, and each write is read back through the
            // other form, UUID or handle.
            assertEquals(21, client.getHandle(GW, ROPE, FFD1));
            assertTrue(client.writeHex(GW, ROPE, FFD1, "A1B2"));
            assertEquals("A1B2", client.readValue(GW, ROPE, 21));
            assertTrue(client.writeHex(GW, ROPE, 21, "C3D4", true));
            assertEquals("C3D4", client.readValue(GW, ROPE, FFD1));
        }

        assertTrue(local.openNotify(GW, POD, 52));
        assertTrue(local.openIndication(GW, POD, 52));
        assertTrue(local.closeNotify(GW, POD, 52));
        // the UUID forms write to the descriptor after the handle the UUID resolves to
        assertTrue(ac.openNotify(GW, POD, "0000a621-0000-1000-8000-00805f9b34fb"));
        assertTrue(ac.openIndication(GW, POD, "0000a620-0000-1000-8000-00805f9b34fb"));
        assertTrue(ac.closeNotify(GW, POD, "0000a622-0000-1000-8000-00805f9b34fb"));
        // 0100, 0200 and 0000 are the standard client characteristic configuration values for
        // notify, indicate and off, low byte first.
        assertEquals(Arrays.asList("52 0100", "52 0200", "52 0000", "57 0100", "52 0200", "62 0000"), writes(POD));

        assertTrue(local.connectMioPOD(GW, POD));
        assertTrue(local.pairBleDevice(GW, POD, new PairParams()));
        // The pairing made through the local client is visible to the AC client, since both talk
        // to the same stub.
        assertEquals("paired", local.getConnectedDeviceList(GW).getNodes().get(0).getPairStatus());
        assertTrue(ac.unpairBleDevice(GW, POD));
        assertEquals("unpaired", ac.getConnectedDeviceList(GW).getNodes().get(0).getPairStatus());
    }

    /**
     * FC A0, sum of the bytes after it (LE), 81, length 9 (LE), mode 0, 60 s (LE), time (LE), delay 0.
     */
    private static void assertRopeStart(String hex) {
        byte[] bytes = HexUtils.toByteArray(hex);
        // The checksum covers every byte from index 4, after FC A0 and the two checksum bytes, and
        // is written low byte first.
        int sum = 0;
        for (int i = 4; i < bytes.length; i++) {
            sum += bytes[i] & 0xFF;
        }
        // Bytes 10 to 13 hold the start time in seconds, low byte first; the long cast stops a top
        // byte of 0x80 or more from going negative.
        long time = (bytes[10] & 0xFF) | (bytes[11] & 0xFF) << 8 | (bytes[12] & 0xFF) << 16 | (long) (bytes[13] & 0xFF) << 24;
        // sum >> 8 is written as two hex digits, so this holds only while the sum stays below
        // 0x10000.
        assertEquals(String.format("FCA0%02X%02X810900003C00", sum & 0xFF, sum >> 8), hex.substring(0, 20));
        // Characters from 28 on follow the four time bytes, leaving only the delay 0000.
        assertEquals("0000", hex.substring(28));
        // Allows under five seconds between the command's timestamp and the test clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 5);
    }

    @Test
    void startRopeBothForms() {
        // The two-argument form resolves the write handle per device and reports each MAC in the
        // map; the AC call below passes handle 21 directly.
        Map<String, Boolean> started = local.startRope(GW, Arrays.asList(ROPE, POD));
        assertEquals(2, started.size());
        assertTrue(started.get(ROPE));
        // a pod has no rope write characteristic
        assertFalse(started.get(POD));
        assertRopeStart(local.readValue(GW, ROPE, 21));

        assertEquals(Collections.singletonMap(OLD_ROPE, true), ac.startRope(GW, Collections.singletonList(OLD_ROPE), 21));
        assertRopeStart(ac.readValue(GW, OLD_ROPE, 21));
        // An empty device list returns an empty map.
        assertTrue(local.startRope(GW, Collections.emptyList()).isEmpty());
    }

    /**
     * The timeout runs the body on its own thread so a hung worker fails the test instead of
     * blocking; a throwing token supplier must still let both forms of startRope return an empty
     * map.
     */
    @Test
    @Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void startRopeReturnsWhenAWorkerThrows() {
        DIClient noToken = new DIClient(url, code -> {
            throw new IllegalStateException("no token");
        });
        assertTrue(noToken.startRope(GW, Collections.singletonList(ROPE)).isEmpty());
        assertTrue(noToken.startRope(GW, Collections.singletonList(ROPE), 21).isEmpty());
    }

    @Test
    void mioRopeFirmwareVersion() {
        assertEquals("1.0.3", local.getMioRopeFirmwareVersion(GW, ROPE));
        assertEquals("1.0.0", ac.getMioRopeFirmwareVersion(GW, OLD_ROPE));
        // A pod has no rope firmware version, so the call gives null.
        assertNull(local.getMioRopeFirmwareVersion(GW, POD));
    }

    @Test
    void writesToMioBandAndMioPOD() {
        byte[] payload = new byte[30];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        // request(1, payload) yields a 40-byte frame, 80 hex characters, as the next assertion
        // checks.
        MioBandCmd.TransportLayerData frame = MioBandCmd.TransportLayerData.request(1, payload);
        String hex = HexUtils.toHex(frame.toByteArray());
        assertEquals(80, hex.length());
        // MTU 23 leaves 20 bytes a packet: 6-byte header + 14, then 4-byte headers + 16 and + 10
        assertTrue(local.writeToMioBand(GW, BAND, frame, 23));
        // The length fields 0E00, 1000 and 0A00 give 14, 16 and 10 bytes low byte first, and 2800
        // in the first header is the frame's 40 bytes.
        assertEquals(Arrays.asList("127 05000E002800" + hex.substring(0, 28), "127 00011000" + hex.substring(28, 60),
                "127 02020A00" + hex.substring(60)), writes(BAND));

        assertTrue(local.getWriteToMioPod(GW, POD, "01"));
        assertTrue(local.postWriteToMioPod(GW, POD, "02"));
        assertTrue(ac.pushWriteToMioPod(GW, POD, "03"));
        // Get, post and push land on handles 49, 54 and 59 of the pod.
        assertEquals(Arrays.asList("49 01", "54 02", "59 03"), writes(POD));
    }

    @Test
    void notifyUrls() {
        // Local notify URLs point at gateway paths, while AC uses one events URL with the token in
        // the query string for both.
        assertEquals(url + "/gatt/nodes?event=1", local.getNotifyUrl());
        assertEquals(url + "/management/nodes/connection-state", local.getConnectionStatusNotifyUrl());
        assertEquals(url + "/api/aps/events?access_token=" + token, ac.getNotifyUrl());
        assertEquals(url + "/api/aps/events?access_token=" + token, ac.getConnectionStatusNotifyUrl());
    }

    @Test
    void failureAnswers() {
        String unknown = "AA0000000000";
        assertFalse(local.connectMioRope(GW, unknown));
        // One unknown MAC makes the whole batch report false.
        assertFalse(local.connectRopeBatch(GW, Arrays.asList(ROPE, unknown)));
        assertFalse(local.disconnectBleDevice(GW, ROPE));
        assertNull(local.getConnectedDeviceList(GW).getConnectedMacList());
        assertNull(local.getHandle(GW, unknown, FFD1));
        assertNull(local.getHandle(GW, POD, FFD1));
        assertFalse(local.writeHex(GW, POD, FFD1, "00"));
        assertFalse(local.writeHex(GW, ROPE, 99, "00"));
        assertFalse(local.writeHex(GW, ROPE, 99, "00", true));
        assertNull(local.readValue(GW, ROPE, 99));
        assertNull(local.readValue(GW, unknown, FFD1));
        assertFalse(local.pairBleDevice(GW, unknown, new PairParams()));
        assertFalse(local.unpairBleDevice(GW, unknown));
        // None of the failures above reached the stub as a write.
        assertTrue(stub.writes.isEmpty());

        // A wrong password still returns a token object, with a null access token.
        assertNull(ac.login("sdk-demo", "wrong").getAccess_token());
        assertNull(ac.getGatewayStatus("A0000000FFFF"));
        assertFalse(ac.closeScan(Collections.singletonList("A0000000FFFF")));
        DIClient badToken = new DIClient(url, code -> "bad");
        assertNull(badToken.getGatewayStatus(GW));
        assertNull(badToken.getOnlineGateway());
        assertNull(badToken.getConnectedDeviceList(GW));
        assertFalse(badToken.connectMioRope(GW, ROPE));
        assertNull(badToken.getHandle(GW, ROPE, FFD1));

        // LOCAL mode has no AC calls
        assertNull(local.login("sdk-demo", "sdk-demo-secret"));
        assertNull(local.getGatewayStatus(GW));
        assertNull(local.getOnlineGateway());
    }

    /**
     * An OTA zip: manifest.json with version 0x00010003, project 0x1234, device type 0x0102 and
     * CRC 0xABCD, and the firmware (by default 45 bytes 00 01 .. 2C).
     */
    private static String otaZip(Path dir) throws IOException {
        byte[] firmware = new byte[45];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        return otaZip(dir, firmware);
    }

    private static String otaZip(Path dir, byte[] firmware) throws IOException {
        Path zip = dir.resolve("rope-ota.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            // JSON has no hex literals, so 65539, 4660, 258 and 43981 are 0x00010003, 0x1234,
            // 0x0102 and 0xABCD in decimal.
            out.write(("{\"manifest\":{\"application\":{\"bin_file\":\"rope.bin\",\"init_packet_data\":{\"application_version\":65539,"
                    + "\"project_number\":4660,\"device_type\":258,\"firmware_crc16\":43981}}}}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("rope.bin"));
            out.write(firmware);
        }
        return zip.toString();
    }

    @Test
    void ropeOtaOldProtocol(@TempDir Path dir) throws IOException {
        assertTrue(local.ropeOta(GW, OLD_ROPE, "1.0.1", otaZip(dir)));
        // Firmware goes out on handle 43 in 20-byte chunks, 45 = 20 + 20 + 5, between control
        // writes on 40; 2D000000 is the size 45 and CDAB the CRC 0xABCD, both low byte first.
        assertEquals(Arrays.asList("41 0100", "40 0104", "43 00000000000000002D000000", "40 0200",
                "43 0100341203000100" + "0100FEFFCDAB", "40 0201", "40 03",
                "43 000102030405060708090A0B0C0D0E0F10111213", "43 1415161718191A1B1C1D1E1F2021222324252627",
                "43 28292A2B2C", "40 04", "40 05"), writes(OLD_ROPE));

        // a deflated firmware whose entry stream returns short reads still goes out byte for byte
        byte[] firmware = new byte[12000];
        // A fixed seed gives the same firmware every run.
        new Random(7).nextBytes(firmware);
        stub.writes.clear();
        assertTrue(local.ropeOta(GW, OLD_ROPE, "1.0.1", otaZip(dir, firmware)));
        // skip(7) drops the seven writes before the first firmware chunk, and the 43 filter drops
        // control writes, so the joined chunks must equal the whole firmware.
        String sent = writes(OLD_ROPE).stream().skip(7).filter(w -> w.startsWith("43 ")).map(w -> w.substring(3)).collect(Collectors.joining());
        assertEquals(HexUtils.toHex(firmware), sent);
    }

    @Test
    void ropeOtaNewProtocol(@TempDir Path dir) throws IOException {
        // info: 55 A0, sum 0x01BC, 02, length 15, file type 0, size 45, device type, 0, version, CRC, prnn 0;
        // the firmware on the file-write handle; finish: 55 A0, sum 0x0011, 10, length 1, file type 0
        assertTrue(ac.ropeOta(GW, ROPE, "1.0.4", otaZip(dir)));
        // Here 31 is enabled first, control goes to 28 and firmware to 33; checksum 0x01BC is
        // stored BC01 and the finish checksum 0x0011 as 1100.
        assertEquals(Arrays.asList("31 0100", "28 55A0BC01020F00002D000000020100000300CDAB", "28 010000",
                "33 000102030405060708090A0B0C0D0E0F10111213", "33 1415161718191A1B1C1D1E1F2021222324252627",
                "33 28292A2B2C", "28 55A0110010010000"), writes(ROPE));
    }

    @Test
    void ropeOtaSkipsOrFails(@TempDir Path dir) throws IOException {
        String zip = otaZip(dir);
        // Target 1.0.3 equals the rope's current firmware, so ropeOta returns true without
        // writing.
        assertTrue(local.ropeOta(GW, ROPE, "1.0.3", zip));
        assertFalse(local.ropeOta(GW, ROPE, "1.0.4", dir.resolve("missing.zip").toString()));
        assertFalse(local.ropeOta(GW, POD, "1.0.4", zip));
        // A missing zip or a pod, whose rope firmware version reads as null, makes ropeOta return
        // false, and none of the three calls wrote anything.
        assertTrue(stub.writes.isEmpty());
    }
}
