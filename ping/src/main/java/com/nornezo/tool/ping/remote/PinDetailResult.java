/*
 * Pairs a host address with the outcome of the command run on it, for printing as one bracketed
 * line.
 */
package com.nornezo.tool.ping.remote;

import com.nornezo.tool.common.util.CmdTool;

public class PinDetailResult {

	String ip;
	CmdTool.ExecInfo execInfo;
	
	public PinDetailResult(String ip, CmdTool.ExecInfo execInfo) {
		this.ip = ip;
		this.execInfo = execInfo;
	}
	
	public static PinDetailResult build(String ip, CmdTool.ExecInfo execInfo) {
		return new PinDetailResult(ip, execInfo);
	}
	
	@Override
	public String toString() {
		// execInfo must not be null, since its toString is called directly.
		return new StringBuffer().append("[ip:").append(ip).append(",execInfo:").append(execInfo.toString()).append("]").toString();
	}
}
