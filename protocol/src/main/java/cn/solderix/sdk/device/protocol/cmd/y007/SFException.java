/*
 * Checked exception that carries an integer code alongside its message, and getCode returns the
 * code passed in.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

public class SFException extends Exception {

	private static final long serialVersionUID = 1L;
	private int code;

	public SFException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
