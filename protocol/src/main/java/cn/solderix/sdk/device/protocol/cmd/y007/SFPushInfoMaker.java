/*
 * Builds an SFPushInfos on a new thread and hands it to the callback. First, files get a
 * padding-and-CRC tail when the type or the align flag calls for one. Then they are split into
 * non-GIF and GIF groups, each sorted largest first, with the non-GIF files placed ahead of the
 * GIFs.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

import java.util.ArrayList;
import java.util.Collections;

public class SFPushInfoMaker {
	
	private static final String TAG = SFPushInfoMaker.class.getSimpleName();
	
	/**
	 * Returns at once. Each call starts its own thread, and the callback runs on that thread, not
	 * on the caller's.
	 */
	public void makePushInfos(ArrayList<SFFile> files, int type, int maxFileSliceLength, boolean withByteAlign, ISFPushInfoMakerCallback callback) {
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				callMakePushInfos(files, type, maxFileSliceLength, withByteAlign, callback);
			}});
		thread.start();
	}
	
	private void callMakePushInfos(ArrayList<SFFile> files, int type, int maxFileSliceLength, boolean withByteAlign, ISFPushInfoMakerCallback callback) {
		try {
			SFPushInfos pushInfos = innerMakePushInfos(files, type, maxFileSliceLength, withByteAlign);
			callback.onMakePushInfoSuccess(pushInfos);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			String errorMsg = "callMakePushInfos error." + ex.getMessage();
			// Only an exception whose class is exactly SFException keeps its own code. Subclasses
			// and all other exceptions report code 100 with a prefixed message.
			if(ex.getClass() == SFException.class) {
				SFException sfEx= (SFException)ex;
				SFError error = new SFError(sfEx.getCode(), sfEx.getMessage());
			   callback.onMakePushInfoFail(error);
			}
			else {
				SFError error = new SFError(100, errorMsg);
				callback.onMakePushInfoFail(error);
			}
		}
	}
	
	private SFPushInfos innerMakePushInfos(ArrayList<SFFile> files, int type, int maxFileSliceLength, boolean withByteAlign) throws SFException {
		//表盘 需要以次做 4字节align
		if(type == 8) {
			// Type 8 is never padded, whatever withByteAlign says, while type 3 is always padded.
			withByteAlign = false;
		}
		
		if(type == 3 || withByteAlign) {
			byte paddingByte = 0;
			if(type == 5) {
				paddingByte = 0x20;
			}
			
			for(SFFile file : files) {
				// This changes the caller's SFFile objects, so their totalBytes already include
				// the tail before they are sorted and before SFPushInfos adds them up.
				file.paddingByte(paddingByte);
			}
		}
		
		ArrayList<SFFile> gifFiles = new ArrayList<SFFile>();
		ArrayList<SFFile> restFiles = new ArrayList<SFFile>();
		
		ArrayList<SFFile> mergedFiles = new ArrayList<SFFile>();
		for(SFFile file : files) {
			String fileName = file.getFileName();
			// The suffix check ignores case, so "FACE.GIF" counts as a GIF.
			if(fileName.toLowerCase().endsWith(".gif")) {
				gifFiles.add(file);
			}
			else {
				restFiles.add(file);
			}
		}
		
		Collections.sort(gifFiles,new SFFileComparator()); //将文件进行排序
		Collections.sort(restFiles,new SFFileComparator()); //将文件进行排序
		
		mergedFiles.addAll(restFiles);
		mergedFiles.addAll(gifFiles);
		return new SFPushInfos(type, mergedFiles, maxFileSliceLength);
	}
}
