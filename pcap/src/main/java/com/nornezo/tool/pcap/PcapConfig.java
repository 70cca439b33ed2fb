package com.nornezo.tool.pcap;

import lombok.Data;

/**
 * Defaults stand unless pcap.properties sets the matching pcap.-prefixed key.
 */
@Data
public class PcapConfig {
	// 超时(毫秒)
	int readTimeout = 100;
	// 包捕获长度
	int snaplen = 65536;
	// 内核缓冲区
	int bufferSize = 1024 * 1024;
	// 包捕获数量
	int packetCount = 0;
	// udp程序线程数
	int udpThreads = 1;
	// es程序线程数
	int esThreads = 1;
	// 捕获设备
	int devIndex = -1;
	// 用户名开始索引
	int packetStartIndex = 12;
	// 是否保存到es
	boolean save2es = false;
	// 默认过滤
	String filter = "udp and dst port 1813";
}
