/*
 * Base for watchface packets; it stores the command type that each subclass passes in.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

public class SFWatchfacePacketBase {
	private int commandType;
	
	protected SFWatchfacePacketBase(int commandType) {
		this.commandType = commandType;
	}

	public int getCommandType() {
		return commandType;
	}
}
