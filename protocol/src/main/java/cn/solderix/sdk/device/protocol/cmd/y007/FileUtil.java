package cn.solderix.sdk.device.protocol.cmd.y007;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	/**
	 * 0 for a file that doesn't exist.
	 */
	public static long getFileDataLength(String path) {
		return new File(path).length();
	}

	/**
	 * Only the bytes that follow the file: the padding and CRC that ByteUtil.appendCRCWithData adds to its content.
	 */
	public static byte[] appendCRCWithFile(String path, byte padding) throws SFException {
		try {
			byte[] data = Files.readAllBytes(Paths.get(path));
			byte[] result = ByteUtil.appendCRCWithData(data, padding);
			return ByteUtil.copyFrom(result, data.length, result.length - data.length);
		} catch (IOException e) {
			throw new SFException(200, "read file error." + e.getMessage());
		}
	}

	/**
	 * Fewer than len bytes at the file's end.
	 */
	public static byte[] getFileSliceData(String path, int offset, int len) throws SFException {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			int readLen = (int) Math.max(0, Math.min(len, file.length() - offset));
			byte[] data = new byte[readLen];
			file.seek(offset);
			file.readFully(data);
			return data;
		} catch (IOException e) {
			throw new SFException(200, "read file error." + e.getMessage());
		}
	}
}
