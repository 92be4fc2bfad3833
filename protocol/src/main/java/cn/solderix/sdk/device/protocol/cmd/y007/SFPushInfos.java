/*
 * Holds the ordered file list for one push together with the byte totals used to report progress.
 * totalBytes is summed once, at construction, so the files must be padded before this object is
 * built. completedBytes is rebuilt from the files' send flags each time completeFile runs.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

import java.util.ArrayList;

public class SFPushInfos implements ISFPushInfos {
	private int type;
	private ArrayList<SFFile> files;
	private int maxFileSliceLength;
	private long totalBytes;
	private long completedBytes;
	
	
	public  SFPushInfos(int type, ArrayList<SFFile> files, int maxFileSliceLength) {
		this.type = type;
		// The list is kept by reference, and getFiles returns that same list.
		this.files = files;
		this.maxFileSliceLength = maxFileSliceLength;
		this.completedBytes = 0;
		computeTotalBytes();
	}
	
	public String briefDes() {
		StringBuilder sb = new StringBuilder();
		for(SFFile file : files) {
			sb.append(file.briefDes());
		}
		return String.format("SFPushInfo : type=%d,maxFileSliceLength=%d,files=%s", this.type , this.maxFileSliceLength,sb.toString());
	}
	
	private void computeTotalBytes() {
		long count = 0;
		for(SFFile file : this.files) {
			count += file.getTotalBytes();
		}
		this.totalBytes = count;
	}
	
	public long getTotalBytes() {
		return totalBytes;
	}

	public void setMaxFileSliceLength(int maxFileSliceLength) {
		this.maxFileSliceLength = maxFileSliceLength;
	}

	public int getMaxFileSliceLength() {
		return maxFileSliceLength;
	}

	public ArrayList<SFFile> getFiles() {
		return files;
	}
	
	public SFFile getFileAtIndex(int index) {
		// An out-of-range index or a null list gives null rather than an exception.
		if(this.files == null)
			return null;
		if(index >= 0 && index < this.files.size())
			return this.files.get(index);
		return null;
	}
	
	public boolean hasFile() {
		if(this.files == null)
			return false;
		return this.files.size() > 0;
	}

	public long getCompletedBytes() {
		return completedBytes;
	}
	
	public void completeFile(SFFile file) {
		file.setSend(true);
		// The code sums every file marked as sent instead of adding only this one, so a file
		// completed twice is counted once.
		long count = 0;
		for(SFFile f : this.files) {
			if(f.isSend()) {
				count += f.getTotalBytes();
			}
		}
		this.completedBytes = count;
	}

	/**
	 * A value set here lasts only until the next completeFile call, which recomputes it.
	 */
	public void setCompletedBytes(long completedBytes) {
		this.completedBytes = completedBytes;
	}

	public int getType() {
		return type;
	}
}
