/*
 * Collects one PinDetailResult per ExecInfo, labelled with the ip the caller set on it. The size
 * only presizes the list, and toString prints the list.
 */
package com.nornezo.tool.ping.remote;

import com.nornezo.tool.common.util.CmdTool;

import java.util.ArrayList;
import java.util.List;

/**
 * The command results of many probe hosts, one PinDetailResult per host.
 */
public class PinResult {

	List<PinDetailResult> details;

	private PinResult(int size) {
		details = new ArrayList<PinDetailResult>(size);
	}

	public static PinResult build(int size) {
		return new PinResult(size);
	}

	public void add(CmdTool.ExecInfo execInfo) {
		// The ip is null if the caller never called ExecInfo.ip.
		details.add(PinDetailResult.build(execInfo.getIp(), execInfo));
	}

	@Override
	public String toString() {
		return details.toString();
	}
}
