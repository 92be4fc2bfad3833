/*
 * Progress view of a file push: total bytes, bytes completed, and a way to mark one file as
 * finished.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

public interface ISFPushInfos {
	long getTotalBytes();
	long getCompletedBytes();
	//完成了一个文件
	void completeFile(SFFile file);
}
