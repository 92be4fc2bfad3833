/*
 * Checks two SFFile behaviours: the order and byte total that SFPushInfoMaker gives a list of
 * files, and how a padded file is cut into slices whose concatenation equals the file followed by
 * padding and CRC. The file helper writes real files into the JUnit temporary folder for SFFile to
 * read; the maker answers through a callback, which the test turns into a CompletableFuture so it
 * can wait on it and fail on the error path.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SFWatchfaceFileTest {

    @TempDir
    Path dir;

    private SFFile file(String name, int length) throws Exception {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Bytes follow i*7+1, wrapping past 255, so slices joined out of order or at the wrong
            // offset would not match the file.
            data[i] = (byte) (i * 7 + 1);
        }
        Path path = dir.resolve(name);
        Files.write(path, data);
        return new SFFile(name, path.toString());
    }

    @Test
    void makePushInfosOrdersNonGifFilesFirstEachLargestFirst() throws Exception {
        SFFile gif = file("anim.GIF", 50);
        SFFile small = file("small.bin", 10);
        SFFile large = file("large.bin", 30);
        CompletableFuture<SFPushInfos> result = new CompletableFuture<>();
        new SFPushInfoMaker().makePushInfos(new ArrayList<>(Arrays.asList(small, gif, large)), 1, 244, false,
                new ISFPushInfoMakerCallback() {
                    @Override
                    public void onMakePushInfoSuccess(SFPushInfos pushInfos) {
                        result.complete(pushInfos);
                    }

                    @Override
                    public void onMakePushInfoFail(SFError error) {
                        // Wrapping the error lets result.get throw at once with its text instead
                        // of waiting out the five seconds.
                        result.completeExceptionally(new AssertionError(error.toString()));
                    }
                });
        SFPushInfos infos = result.get(5, TimeUnit.SECONDS);
        // Passed as small, GIF, large, they come back as large (30), small (10), then the GIF last
        // although it is the biggest; the upper-case .GIF extension still counts.
        assertEquals(Arrays.asList(large, small, gif), infos.getFiles());
        assertEquals(90, infos.getTotalBytes());
    }

    @Test
    void paddedFileSlicesGiveFileBytesThenPaddingAndCrc() throws Exception {
        SFFile sfFile = file("face.bin", 21);
        byte[] content = Files.readAllBytes(dir.resolve("face.bin"));
        sfFile.paddingByte((byte) 0x20);
        sfFile.reSliceFile(8);
        // 21 bytes + 3 padding + 4 CRC: the last data slice can't hold all padding, so the CRC follows alone
        assertEquals(4, sfFile.getSliceCount());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < sfFile.getSliceCount(); i++) {
            byte[] slice = sfFile.getSliceData(i);
            assertEquals(sfFile.getSliceLen(i), slice.length);
            out.write(slice);
        }
        assertArrayEquals(ByteUtil.appendCRCWithData(content, (byte) 0x20), out.toByteArray());

        SFException ex = assertThrows(SFException.class, () -> sfFile.getSliceData(5));
        assertEquals(100, ex.getCode());
        assertEquals("watchface file slice index out of band.", ex.getMessage());
    }
}
