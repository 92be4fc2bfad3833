/*
 * Tests MioPODCmd's two frame kinds. RequestOrAckData is an oid byte, then a byte with sid in bits
 * 3–2 and status in bits 1–0, followed by a blob for START, a seq byte for ING or a code byte for
 * ERROR. BlobData starts with a header byte of first, more and cache bits and a two-bit sid, then
 * an oid on first packets or a seq on later ones. splitBlobData cuts a blob plus its CRC-16 into
 * such packets.
 */
package cn.solderix.sdk.device.protocol.cmd;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MioPODCmdTest {

    @Test
    void requestOrAckDataEncodesEachStatusAndParsesBack() {
        MioPODCmd.RequestOrAckData start = new MioPODCmd.RequestOrAckData();
        start.setOid(0x50);
        start.setSid(1);
        start.setStatus(MioPODCmd.RequestOrAckData.START_STATUS);
        start.setBlob(new byte[]{0x08, 0x01});
        // second byte 0000 01 01
        assertEquals("5005" + "0801", start.toHex());
        MioPODCmd.RequestOrAckData parsed = MioPODCmd.RequestOrAckData.parseFromHex("50050801");
        assertEquals(0x50, parsed.getOid());
        assertEquals(1, parsed.getSid());
        assertEquals(1, parsed.getStatus());
        assertArrayEquals(new byte[]{0x08, 0x01}, parsed.getBlob());

        MioPODCmd.RequestOrAckData ing = new MioPODCmd.RequestOrAckData();
        ing.setOid(0x51);
        ing.setSid(2);
        ing.setStatus(MioPODCmd.RequestOrAckData.ING_STATUS);
        ing.setSeq(7);
        // 0000 10 10
        assertEquals("510a07", ing.toHex());
        assertEquals(7, MioPODCmd.RequestOrAckData.parseFromHex("510a07").getSeq());

        MioPODCmd.RequestOrAckData error = new MioPODCmd.RequestOrAckData();
        error.setOid(0x58);
        error.setSid(3);
        error.setStatus(MioPODCmd.RequestOrAckData.ERROR_STATUS);
        error.setCode(0x12);
        // 0000 11 11
        assertEquals("580f12", error.toHex());
        parsed = MioPODCmd.RequestOrAckData.parseFromHex("580f12");
        assertEquals(3, parsed.getSid());
        assertEquals(0x12, parsed.getCode());

        // Status 0 matches none of START, ING or ERROR, so encoding throws.
        error.setStatus(0);
        assertThrows(RuntimeException.class, error::toHex);
        // A START frame with no blob bytes after the header is rejected.
        assertThrows(RuntimeException.class, () -> MioPODCmd.RequestOrAckData.parseFromHex("5005"));
    }

    @Test
    void deviceInfoIsAHeaderOnlyStartAndSidMustFitTwoBits() {
        // oid 5a, 0000 10 01
        assertEquals("5a09", MioPODCmd.getDeviceInfo(2));
        // Sids of 4 and -1 do not fit in two bits, so both throw.
        assertThrows(RuntimeException.class, () -> MioPODCmd.getDeviceInfo(4));
        assertThrows(RuntimeException.class, () -> MioPODCmd.getDeviceInfo(-1));
    }

    @Test
    void blobDataHeaderBitsBothWays() {
        MioPODCmd.BlobData first = new MioPODCmd.BlobData();
        first.setFirst(true);
        first.setFinish(false);
        first.setSid(2);
        first.setOid(0x58);
        first.setBlob(new byte[]{1, 2, 3});
        // first 1, more 1, cache 0, sid 10, 000
        assertEquals("d0" + "58" + "010203", first.toHex());

        // first 0, more 0, cache 1, sid 10, 000; then seq 1
        MioPODCmd.BlobData last = MioPODCmd.BlobData.parseFromHex("3001aa");
        assertFalse(last.isFirst());
        assertTrue(last.isFinish());
        // getType reports the cache bit.
        assertEquals(1, last.getType());
        assertEquals(2, last.getSid());
        // Later packets carry a seq byte where the first packet carries the oid.
        assertEquals(1, last.getSeq());
        assertArrayEquals(new byte[]{(byte) 0xAA}, last.getBlob());

        MioPODCmd.BlobData parsedFirst = MioPODCmd.BlobData.parseFromHex("d058010203");
        assertTrue(parsedFirst.isFirst());
        assertFalse(parsedFirst.isFinish());
        assertEquals(0x58, parsedFirst.getOid());

        // A first packet with an oid but no blob bytes is rejected.
        assertThrows(RuntimeException.class, () -> MioPODCmd.BlobData.parseFromHex("d058"));
    }

    @Test
    void splitBlobDataCutsEighteenByteChunksEndingInCrc16LowByteFirst() {
        // CRC-16/XMODEM of "123456789" is 0x31c3
        List<MioPODCmd.BlobData> one = MioPODCmd.splitBlobData("123456789".getBytes(StandardCharsets.US_ASCII), 1, 0x58);
        // 9 data bytes + 2 CRC bytes = 11, which fits in one 18-byte chunk.
        assertEquals(1, one.size());
        // first 1, more 0, sid 01
        assertEquals("88" + "58" + "313233343536373839" + "c331", one.get(0).toHex());

        // bytes 01..1e: CRC-16/XMODEM 0x0121; 32 bytes go out as 18 + 14
        byte[] blob = new byte[30];
        for (int i = 0; i < blob.length; i++) {
            blob[i] = (byte) (i + 1);
        }
        List<MioPODCmd.BlobData> two = MioPODCmd.splitBlobData(blob, 1, 0x59);
        assertEquals(2, two.size());
        // The first chunk holds 18 blob bytes after the header and oid; the second holds the
        // remaining 12 plus the CRC, with 0x0121 written as 21 01.
        assertEquals("c8" + "59" + "0102030405060708090a0b0c0d0e0f101112", two.get(0).toHex());
        assertEquals("08" + "01" + "131415161718191a1b1c1d1e" + "2101", two.get(1).toHex());
    }
}
