/*
 * Builds the command-0 request that opens a push. Its 7-byte payload holds the type (2 bytes), the
 * phone type (1 byte) and the total file length (4 bytes), each low byte first. Example: type 3,
 * phone type 1 and length 1000 give 03 00 01 E8 03 00 00.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

public class SFWatchfaceEntireStartRequest extends SFWatchfaceRequestPacket {

	private int type;
	private int phoneType;
	private int allFilesLen;
	public SFWatchfaceEntireStartRequest(int type, int phoneType, int allFilesLen) {
		super(0);
		this.type = type;
		this.phoneType = phoneType;
		this.allFilesLen = allFilesLen;
		
		byte[] typeBytes = ByteUtil.intTo2Bytes(type);
		byte[] phoneTypeBytes = { (byte)phoneType};
		byte[] allFileLenBytes = ByteUtil.intTo4Bytes(allFilesLen);
		
		byte[] result = ByteUtil.mergeArrays(typeBytes, phoneTypeBytes);
		result = ByteUtil.mergeArrays(result, allFileLenBytes);
		
		this.setReservedData(result);
	}

	public int getType() {
		return type;
	}

	public int getPhoneType() {
		return phoneType;
	}

	public int getAllFilesLen() {
		return allFilesLen;
	}

}
