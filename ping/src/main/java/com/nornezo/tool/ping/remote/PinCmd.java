/*
 * Lists the probe script operations; each pairs the argument word given to the remote script with
 * a readable label.
 */
package com.nornezo.tool.ping.remote;

/**
 * 遥测的脚本操作
 * 
 */
public enum PinCmd {
	STATUS("status", "查看探针状态"), 
	STOP("stop","停止探针"),
	START("start", "启动探针"),
	RESTART("restart", "重启探针");
	
	private final String cmd;
	private final String msg;
	
	private PinCmd(String cmd, String msg) {
		this.cmd = cmd;
		this.msg = msg;
	}

	public String getCmd() {
		return cmd;
	}
	public String getMsg() {
		return msg;
	}
	
}
