package com.nornezo.tool.pcap;

public class PcapContant {

	/**
	 * Platform line separator, read once when the class loads.
	 */
	public static String lineSeparator = System.getProperty("line.separator");
}
