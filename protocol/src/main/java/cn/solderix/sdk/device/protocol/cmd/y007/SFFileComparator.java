/*
 * Used to sort each file group by size, largest first. Collections.sort is stable, so equal-size
 * files keep their input order.
 */
package cn.solderix.sdk.device.protocol.cmd.y007;

import java.util.Comparator;

public class SFFileComparator implements Comparator<SFFile>{

	// 按总字节数从大到小排序
	@Override
	public int compare(SFFile o1, SFFile o2) {
		return Long.compare(o2.getTotalBytes(), o1.getTotalBytes());
	}
}
