package com.nornezo.tool.pcap;

public class PcapRunner {

	/**
	 * start blocks until capture ends, then releases its resources.
	 */
	public static void main(String[] args) {
		UdpPcapDumper dumper = new UdpPcapDumper();
		dumper.start();
		// releases the Elasticsearch task manager too, so the program ends with the capture
		dumper.destory();
	}
}
