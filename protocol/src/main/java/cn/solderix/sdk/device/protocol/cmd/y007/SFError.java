/*
 * Serializable error value that carries a code, a message, optional inner error text and, for
 * device replies, the device's own error code.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

import java.io.Serializable;

public class SFError implements Serializable{

	private static final long serialVersionUID = 465212237963099397L;
	private int code; 
	/**
	 * Stays 0 unless the error was built by makeDevError.
	 */
	private int deviceErrorCode;
	private String msg;
	private String innerError;
	
	public  SFError(int code, String msg)
	{
		this.code = code;
		this.msg = msg;
	}
	
	public  SFError(int code, String msg, String innerError)
	{
		this.code = code;
		this.msg = msg;
		this.innerError = innerError;
	}
	
	/**
	 * Wraps a code reported by the device under the fixed code 16, keeping the raw code in
	 * deviceErrorCode and in the message text.
	 */
	public static  SFError makeDevError(int devCode)
	{
		
		String msg = String.format("Device Reponse Error Code:%d",  devCode);
	    SFError error = new SFError(16, msg);
	    error.deviceErrorCode = devCode;
	    return error;
	}
	
	public int getCode(){
		return code;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public String getInnerError() {
		return innerError;
	}

	@Override
	public String toString() {
		// The innerError part is added only when it is non-null.
		return this.innerError == null ? "SFError code=" + this.code + ",msg=" +this.msg :
									"SFError code=" + this.code + ",msg=" +this.msg + ",innerError=" + this.innerError;
	}

	public int getDeviceErrorCode() {
		return deviceErrorCode;
	}
}
