/*
 * A file to push, served in fixed-size slices made of the file bytes on disk followed by an
 * optional padding-and-CRC tail. Call order matters: paddingByte grows totalBytes, reSliceFile
 * then derives the slice count from it, and getSliceData and getSliceLen read that count. Slices
 * must be fetched in order, because a tail that spills over one slice is held in lastBytes for the
 * next index.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

public class SFFile {
	
	private static final String TAG = SFFile.class.getSimpleName();
	private String filePath;
	private String fileName;
	private int sliceLength;
	private int sliceCount;
	//文件内容长度
	private long fileLength;
	/**
	 * This stays empty until paddingByte runs, so an unpadded file's totalBytes equals fileLength.
	 */
	private byte[] paddingAndCrcBytes;
	private long totalBytes;
	private boolean isSend;
	/**
	 * Tail bytes left over from the slice that crossed the end of the file content. The next
	 * getSliceData call returns them and clears this field.
	 */
	private byte[] lastBytes;
	
	
	public SFFile(String fileName, String filePath) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.fileLength = FileUtil.getFileDataLength(filePath);
		this.totalBytes = this.fileLength;
		this.paddingAndCrcBytes = new byte[0];
	}
	
	public void reSliceFile(int maxDataLen) {
		this.sliceLength = maxDataLen;
		this.sliceCount = DataTool.computeSliceCount(this.totalBytes, this.sliceLength);
	}
	
	public void paddingByte(byte paddingByte) throws SFException {
		this.paddingAndCrcBytes = FileUtil.appendCRCWithFile(this.filePath, paddingByte);
		// The total is recomputed from the file length rather than added to the old total, so
		// calling this again does not count the tail twice.
		this.totalBytes = FileUtil.getFileDataLength(this.filePath) + paddingAndCrcBytes.length;
	}
	
	public String briefDes() {
		return String.format("<fileName=%s,length=%d>", this.fileName, this.totalBytes);
	}
	
	public String getFileName() {
		return fileName;
	}

	public byte[] getSliceData(int sliceIndex) throws SFException {
		
		if(sliceIndex < 0 || sliceIndex > this.sliceCount) {
			throw new SFException(100, "watchface file slice index out of band.");
		}
		// Example: fileLength 10, sliceLength 4 and a 6-byte tail give 16 bytes in 4 slices.
		// Indexes 0 and 1 hold file bytes. Index 2 gets the last 2 file bytes plus 2 tail bytes
		// and keeps the other 4 tail bytes in lastBytes. Index 3, at offset 12, returns those 4.
		int offset = sliceIndex * this.sliceLength;
		if(offset < this.fileLength) {
			byte[] fileSlice = FileUtil.getFileSliceData(this.filePath, offset, this.sliceLength);
			if(fileSlice.length == this.sliceLength)
				return fileSlice; 
			else {
				if(fileSlice.length + this.paddingAndCrcBytes.length <= this.sliceLength) {
					return ByteUtil.mergeArrays(fileSlice, this.paddingAndCrcBytes);
				}
				else {
					// 补齐数据放不下时，剩余部分留到下一片发送
					int padLen = this.sliceLength - fileSlice.length;
					byte[] padBytes = ByteUtil.copyFrom(this.paddingAndCrcBytes, 0, padLen);
					this.lastBytes = ByteUtil.copyFrom(this.paddingAndCrcBytes, padLen,this.paddingAndCrcBytes.length - padLen);
					return ByteUtil.mergeArrays(fileSlice, padBytes);
				}
			}
		}
		else if(offset == this.fileLength) {
			// This branch is reached when the file content ends exactly on a slice boundary, so
			// the whole tail is returned as this slice.
			if (this.paddingAndCrcBytes != null && this.paddingAndCrcBytes.length != 0) {
				return this.paddingAndCrcBytes;
			}
			else
			{
				throw new SFException(210, "getSliceData paddingAndCrcBytes is null or len = 0");
			}
		}
		else {
			if(this.lastBytes == null) {
				throw new SFException(210, "getSliceData lastBytes is null");
			}
			byte[] lastPacket = this.lastBytes;
			this.lastBytes = null;
			return lastPacket;
		}
	}

	public int getSliceLen(int index)
	{
		 if (index >= 0 && index < this.sliceCount)
         {
             if (index < this.sliceCount - 1)
             {
                 return this.sliceLength;
             }
             else if (index == this.sliceCount - 1)
             {
                 // The last slice holds whatever remains of totalBytes: with a total of 10 and a
                 // slice length of 4, index 2 gets 10 - 8 = 2.
                 return (int) (this.totalBytes - this.sliceLength * index);
             }
             return 0;
         }
         else
         {
             return 0;
         }
	}
	
	public int getSliceCount() {
		return sliceCount;
	}
	
	
	public long getTotalBytes() {
		return totalBytes;
	}

	public boolean hasSlice() {	
		return this.sliceCount > 0;
	}
	
	public boolean isSend() {
		return isSend;
	}

	public void setSend(boolean send) {
		isSend = send;
	}

}
