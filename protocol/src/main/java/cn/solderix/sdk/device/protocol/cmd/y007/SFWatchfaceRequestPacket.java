/*
 * Request packet laid out as a 2-byte command type, a 2-byte payload length and then the payload,
 * with integers written low byte first.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

public class SFWatchfaceRequestPacket extends SFWatchfacePacketBase {
	
	private int length;
	private byte[] reservedData;
	
	public SFWatchfaceRequestPacket(int commandType) {
		super(commandType);
	}
	
	public void setReservedData(byte[] reservedData) {
		if(reservedData == null)
			this.reservedData = new byte[0];
		else
			this.reservedData = reservedData;
		// length always matches the stored payload; a null payload is stored as an empty array.
		this.length = this.reservedData.length;
	}
	
	public byte[] marshal() {
		// setReservedData must run first, because reservedData starts as null and the copy loop
		// reads its length. Example: a 7-byte payload gives an 11-byte packet.
		int packetLen = 2+2 + this.length;
		byte[] result = new byte[packetLen];
		
		byte[] cmdTypeBytes = ByteUtil.intTo2Bytes(this.getCommandType());
		byte[] lenBytes = ByteUtil.intTo2Bytes(this.length);
		
		result[0] = cmdTypeBytes[0];
		result[1] = cmdTypeBytes[1];
		
		result[2] = lenBytes[0];
		result[3] = lenBytes[1];
		
		for(int i = 0; i < this.reservedData.length; i++) {
			result[4+ i] = this.reservedData[i];
		}
		return result;
	}

}
