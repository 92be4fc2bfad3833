/*
 * Checks the hex that RopeCmd builds and splits: the start command with its live timestamp and
 * verify sum, the A2 record with packed history, OTA details read from a zip, the OTA info
 * command, splitting into link packets, and the older OTA commands. Expected strings are written
 * out field by field, with multi-byte numbers little-endian, e.g. 300 as 2C01. The OTA tests build
 * a small zip in the JUnit temporary folder with the zip helper and close it after use.
 */
package cn.solderix.sdk.device.protocol.cmd;

import cn.solderix.sdk.device.protocol.base.utils.HexUtils;
import cn.solderix.sdk.device.protocol.dto.RopeRecordA2Dto;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class RopeCmdTest {

    /**
     * 258 is version 0x0102 and 48879 is 0xBEEF; with device 17 they reappear little-endian in the
     * OTA info command as 0201, EFBE and 1100.
     */
    private static final String MANIFEST = "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"init_packet_data\":"
            + "{\"application_version\":258,\"project_number\":34,\"device_type\":17,\"firmware_crc16\":48879}}}}";

    @TempDir
    Path dir;

    private ZipFile zip(String manifest, int binSize) throws Exception {
        // The name includes the manifest length, so the two zips built in one test (the full
        // manifest and the 15-character {"manifest":{}}) land in different files.
        File file = dir.resolve("ota" + manifest.length() + ".zip").toFile();
        // The stream must be closed, which writes the zip's central directory, before ZipFile
        // opens the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(manifest.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("app.bin"));
            byte[] bin = new byte[binSize];
            Arrays.fill(bin, (byte) 0x5A);
            out.write(bin);
        }
        return new ZipFile(file);
    }

    @Test
    void startCmdFramesModeSettingTimeAndDelay() {
        // The command stamps the current Unix time in seconds, so the call is bracketed and any
        // value in between is accepted.
        long before = System.currentTimeMillis() / 1000;
        String hex = RopeCmd.generateRopeStartCmd(1, 300, 3);
        long after = System.currentTimeMillis() / 1000;
        byte[] b = HexUtils.toByteArray(hex);
        // Bytes 10 to 13 hold the time little-endian; the top byte is widened to long before its
        // shift so a byte of 0x80 or more can't make the int negative.
        long t = (b[10] & 0xFF) | (b[11] & 0xFF) << 8 | (b[12] & 0xFF) << 16 | (long) (b[13] & 0xFF) << 24;
        assertTrue(t >= before && t <= after, hex);
        // verify = 81+09+00 + 01+2c+01 + time bytes + 03+00
        int verify = 0x81 + 9 + 1 + 0x2C + 1 + 3 + (b[10] & 0xFF) + (b[11] & 0xFF) + (b[12] & 0xFF) + (b[13] & 0xFF);
        // The verify sum follows FCA0 low byte first; it is at most 187 + 4 × 255 = 1207, so
        // verify >> 8 is the whole high byte, and %02X prints a negative byte as its unsigned two
        // digits.
        assertEquals(String.format("FCA0%02X%02X810900012C01%02X%02X%02X%02X0300",
                verify & 0xFF, verify >> 8, b[10], b[11], b[12], b[13]), hex);
    }

    @Test
    void recordA2PacksReversedMacNibblesAndTripBits() {
        RopeRecordA2Dto record = new RopeRecordA2Dto();
        record.setMac("AABBCCDDEEFF");
        record.setMode(RopeRecordA2Dto.COUNT_DOWN_MODE);
        record.setTime(1700000000L);
        record.setNums(500);
        record.setStatus(1);
        record.setHistoryNums(Arrays.asList(3, 5, 15, 0));
        record.setHistoryTripWireNums(Arrays.asList(1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0));
        // Traced: MAC bytes reversed, mode 01, time 0x6553F100 as 00F15365, nums 500 as F401,
        // status 01, history nums two per byte with the first in the high nibble (3,5 → 35; 15,0 →
        // F0), trip flags eight per byte with the first as the top bit (1,0,0,0,0,0,0,1 → 81).
        assertEquals("1EFFFCA2" + "FFEEDDCCBBAA" + "01" + "00F15365" + "F401" + "01" + "35F0" + "8160",
                RopeCmd.generateRopeRecordA2Cmd(record));

        // With both lists null the command ends after the status byte, while the leading 1EFFFCA2
        // stays the same.
        record.setHistoryNums(null);
        record.setHistoryTripWireNums(null);
        assertEquals("1EFFFCA2FFEEDDCCBBAA0100F15365F40101", RopeCmd.generateRopeRecordA2Cmd(record));
    }

    @Test
    void otaFileInfoReadsManifestAndBinEntry() throws Exception {
        try (ZipFile zip = zip(MANIFEST, 45)) {
            RopeCmd.OtaFileInfo info = RopeCmd.getOtaFileInfo(zip);
            assertEquals(258, info.getApplicationVersion().intValue());
            assertEquals(34, info.getProjectNumber());
            assertEquals(17, info.getDeviceType());
            assertEquals(0xBEEF, info.getFirmwareCrc16());
            assertEquals(45, info.getFileSize());
            assertEquals(45, IOUtils.toByteArray(info.getBinFileInputStream()).length);
            info.getBinFileInputStream().close();
        }
        try (ZipFile noApplication = zip("{\"manifest\":{}}", 1)) {
            // A manifest with no application object makes getOtaFileInfo throw instead of
            // answering partial details.
            assertThrows(RuntimeException.class, () -> RopeCmd.getOtaFileInfo(noApplication));
        }
    }

    @Test
    void otaInfoCmdIsFramedAndSplitForTheControlHandle() throws Exception {
        try (ZipFile zip = zip(MANIFEST, 45)) {
            String cmd = RopeCmd.generateOtaInfoCmd(zip, 1, 10);
            // cmd 02, length 15: type 1, size 45, device 17, 0, version 0x102, crc 0xbeef, prnn 10;
            // verify = sum of those 18 bytes = 0x20a
            assertEquals("55A00A02" + "020F00" + "01" + "2D000000" + "1100" + "0000" + "0201" + "EFBE" + "0A00", cmd);
            // The 22-byte command splits into its first 20 bytes and a packet of index 01 plus the
            // last two bytes; splitCmd answers lower-case hex, the generator upper case.
            assertEquals(Arrays.asList("55a00a02020f00012d000000110000000201efbe", "01" + "0a00"),
                    RopeCmd.splitCmd(HexUtils.toByteArray(cmd)));
        }
    }

    @Test
    void splitCmdKeepsTwentyBytesWholeAndIndexesLaterPackets() {
        byte[] twenty = new byte[20];
        Arrays.fill(twenty, (byte) 0x11);
        assertEquals(Arrays.asList(HexUtils.toHex(twenty).toLowerCase()), RopeCmd.splitCmd(twenty));

        byte[] forty = new byte[40];
        for (int i = 0; i < forty.length; i++) {
            forty[i] = (byte) i;
        }
        List<String> parts = RopeCmd.splitCmd(forty);
        // 40 bytes go 20 + 19 + 1: after the first packet each carries a one-byte index counting
        // from 01 and at most 19 data bytes.
        assertEquals(3, parts.size());
        assertEquals("000102030405060708090a0b0c0d0e0f10111213", parts.get(0));
        assertEquals("01" + "1415161718191a1b1c1d1e1f20212223242526", parts.get(1));
        assertEquals("02" + "27", parts.get(2));
    }

    @Test
    void oldOtaCommands() {
        assertEquals("0104", RopeCmd.OldOta.generate0x01Cmd());
        assertEquals("0200", RopeCmd.OldOta.generate0x02Cmd(0));
        assertEquals("0201", RopeCmd.OldOta.generate0x02Cmd(1));
        assertEquals("03", RopeCmd.OldOta.generate0x03Cmd());
        assertEquals("04", RopeCmd.OldOta.generate0x04Cmd());
        assertEquals("05", RopeCmd.OldOta.generate0x05Cmd());
        assertEquals("06", RopeCmd.OldOta.generate0x06Cmd());
        assertEquals("00000000" + "00000000" + "E8030000", RopeCmd.OldOta.generateOtaFileSizeCmd(1000));
        // Project 34 becomes 2200, version 0x01020304 becomes 04030201 and CRC 0xBEEF becomes
        // EFBE, each little-endian.
        assertEquals("0100" + "2200" + "04030201" + "0100" + "FEFF" + "EFBE",
                RopeCmd.OldOta.generateOtaHeaderInfoCmd(34, 0x01020304, 0xBEEF));
    }
}
