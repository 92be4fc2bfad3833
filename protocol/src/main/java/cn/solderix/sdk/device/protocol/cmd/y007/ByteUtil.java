/*
 * Static helpers that convert ints to little-endian byte arrays and back, join and slice arrays,
 * pad data to a 4-byte boundary before a CRC, and turn bytes into hex for logs. The packet and
 * file classes in this package build their bytes through these helpers.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

import cn.hutool.core.util.HexUtil;
import cn.solderix.sdk.device.protocol.cmd.Y007BandCmd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtil {
	
	/**
	 * The low byte is written first, so 0x12345678 becomes 78 56 34 12. The cast keeps only the
	 * low 8 bits, so sign extension from shifting the top byte has no effect.
	 */
	public static byte[] intTo4Bytes(int data)
    {
        byte[] bytes = {
            (byte)(data & 0xFF),
            (byte)((data & 0xFF00) >> 8),
            (byte)((data & 0xFF0000) >> 16),
            (byte)((data & 0xFF000000) >> 24)
        };
        
        return bytes;
    }
	
	/**
	 * Only the low 16 bits are kept, low byte first: 70000 (0x11170) becomes 70 11 and loses the
	 * 0x10000 part.
	 */
	public static byte[] intTo2Bytes(int data)
    {
        byte[] bytes = {
            (byte)(data & 0xFF),
            (byte)((data & 0xFF00) >> 8),
        };
        
        return bytes;
    }
	
	public static byte[] intTo1Bytes(int data)
    {
        byte[] bytes = {
            (byte)(data & 0xFF),
        };
        
        return bytes;
    }
	
	
	    /// 读1个字节，解析为无符号int8
		public static int parseBytesToInt8(byte[] data)
        {
            // Any other length, including an empty array, returns 0, which a caller cannot tell
            // apart from a real zero byte.
            if (data.length != 1)
            {
                return 0;
            }
            
            return Byte.toUnsignedInt(data[0]);
        }
        
        /// 从头序列读2个字节（小端），解析为无符号int16
		public static int parseBytesToInt16(byte[] data)
        {
            if (data.length != 2)
            {
                return 0;
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The mask undoes sign extension: bytes 34 12 give 4660, and FF FF give 65535 rather
            // than -1.
            return buffer.getShort() & 0xFFFF;
        }
		
		/// 从头序列读4个字节（小端），解析为无符号int32
		public static long parseBytesToInt32(byte[] data)
        {
            if (data.length != 4)
            {
                return 0;
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The result is a long, so FF FF FF FF reads as 4294967295 instead of -1.
            return buffer.getInt() & 0xFFFFFFFFL;
        }

		public static  byte[] mergeArrays(byte[] array1 , byte[] array2)
		{
			byte[] mergedArray = new byte[array1.length + array2.length];
			System.arraycopy(array1, 0, mergedArray, 0, array1.length);
			System.arraycopy(array2, 0, mergedArray, array1.length, array2.length);
			return mergedArray;	
		}
		
		
		 public static byte[] copyFrom(byte[] src, int start ,int len)
	    {
	        // Nothing checks the bounds: if start + len runs past src this throws
	        // ArrayIndexOutOfBoundsException, and a negative len throws
	        // NegativeArraySizeException.
	        byte[] result = new byte[len];
	        for(int i = 0 ; i < len ; i++)
	        {
	            result[i] = src[start+i];
	        }
	        return result;
	    }
		
		// 用 padding 补齐到 4 字节对齐（已对齐时补 4 个），再追加 CRC32/MPEG-2
		public static byte[] appendCRCWithData(byte[] data, byte padding)
		{
			// Example: 6 data bytes get 2 padding bytes, giving 8, then 12 after the CRC. Empty
			// data gets 4 padding bytes.
			int modCount = 4 - data.length % 4;
			byte[] alignBytes = new byte[modCount];
			for(int index = 0 ; index < modCount; index++) {
				alignBytes[index] = padding;
			}
			byte[] result = ByteUtil.mergeArrays(data, alignBytes);
			int crcMpeg = Y007BandCmd.CRC32MPEG2.CRC32MPEG2GetValue(result);
			byte[] crcMpegBytes = ByteUtil.intTo4Bytes(crcMpeg);
			result = ByteUtil.mergeArrays(result, crcMpegBytes);
			return result;
		}
		
		public static String hexSummary(byte[] data) {
			int maxLen = 100;
			// Input of up to 100 bytes is shown in full. Longer input shows its first 100 bytes
			// (200 hex characters) followed by "...".
			if(data.length <= maxLen) {
				return HexUtil.encodeHexStr(data);
			}
			byte[] summaryBytes = ByteUtil.copyFrom(data, 0, maxLen);
			return HexUtil.encodeHexStr(summaryBytes) + "...";
		}

}
