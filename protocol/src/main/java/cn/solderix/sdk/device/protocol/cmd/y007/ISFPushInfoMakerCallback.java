/*
 * Receives the result of an asynchronous push-info build, either the finished infos or an error.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

public interface ISFPushInfoMakerCallback {
	void onMakePushInfoSuccess(SFPushInfos pushInfos);
	void onMakePushInfoFail(SFError error);
}
