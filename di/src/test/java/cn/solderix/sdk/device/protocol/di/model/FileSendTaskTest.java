/*
 * Round-trips a MioBandPB.FileSendRequest_t through its protobuf bytes. It then checks that
 * FileSendTask.fromFileSendRequest copies the filename, task id, file size and file type, and
 * writes the md5 bytes as upper-case hex.
 */
package cn.solderix.sdk.device.protocol.di.model;

import cn.solderix.sdk.device.protocol.protobuf.mioband.MioBandPB;

import com.google.protobuf.ByteString;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FileSendTaskTest {

    @Test
    void fromFileSendRequestCopiesTheBandsRequest() throws Exception {
        // The request arrives as protobuf bytes from the band.
        byte[] received = MioBandPB.FileSendRequest_t.newBuilder().setFilename("dial_01.bin").setTaskId(7)
                .setFileSize(40960).setFileType(2)
                .setMd5(ByteString.copyFrom(new byte[]{0x01, (byte) 0xab, 0x7f, (byte) 0x80})).build().toByteArray();

        FileSendTask task = FileSendTask.fromFileSendRequest(MioBandPB.FileSendRequest_t.parseFrom(received));

        assertEquals("dial_01.bin", task.getFilename());
        assertEquals(7L, task.getTaskId());
        assertEquals(40960L, task.getFileSize());
        assertEquals(2, task.getFileType());
        // Bytes 0xab and 0x80 are negative as Java bytes, so this also checks that each still
        // prints as exactly two hex digits: 01, AB, 7F, 80.
        assertEquals("01AB7F80", task.getMd5());
    }

}
