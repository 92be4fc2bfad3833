/*
 * Rounding-up helpers that cut a byte array into slices of a maximum size, or count how many
 * slices a length needs.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

import java.util.ArrayList;

public class DataTool {

	 public static  ArrayList<byte[]> splitData(byte[] data, int upperlimit)
	 {
		 ArrayList<byte[]> result = new ArrayList<byte[]>();
		 if(upperlimit <= 0) {
			 result.add(data);
		 }
		 else {
			 // Example: 10 bytes with a limit of 4 give a count of 3 and slices of 4, 4 and 2
			 // bytes. Empty data gives an empty list. A non-positive limit returns the input array
			 // itself as the only element.
			 int mod = data.length % upperlimit == 0 ? 0 : 1;
			 int count = data.length / upperlimit + mod;
			 for(int i = 0 ; i < count; i++) {
				 int location = i * upperlimit;
				 int length = i == count - 1 ? (data.length - location) : upperlimit;
				 byte[] slice = ByteUtil.copyFrom(data, location, length) ;
				 result.add(slice);
			 }
		 }
		 return result;
     }
	 
	 /**
	  * A sliceLength of zero throws ArithmeticException.
	  */
	 public static int computeSliceCount(long totalBytes, int sliceLength) {
		  int mod = totalBytes % sliceLength == 0 ? 0 : 1;
		  return (int)(totalBytes/sliceLength + mod);
	 }
	 
	 public static int calculateFileBlock(int blockLength, int fileLength)
     {
         int extra = fileLength % blockLength > 0 ? 1 : 0;
         return fileLength / blockLength + extra;
     }
}
