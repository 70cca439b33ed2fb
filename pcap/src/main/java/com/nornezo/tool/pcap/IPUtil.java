package com.nornezo.tool.pcap;

import java.util.List;

import com.nornezo.tool.common.util.SplitUtil;

public class IPUtil {

	/**
	 * Dotted IPv4 to its value as an unsigned 32-bit number: "10.0.0.1" gives 167772161.
	 */
	public static long getIpFromString(String ip) {
		List<Long> parts = SplitUtil.ofLong(SplitUtil.splitToList(ip, "."));
		long value = 0;
		for (Long part : parts) {
			value = (value << 8) | part;
		}
		return value;
	}
}
