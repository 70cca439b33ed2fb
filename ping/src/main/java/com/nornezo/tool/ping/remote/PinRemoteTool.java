package com.nornezo.tool.ping.remote;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.nornezo.tool.common.util.CmdTool;
import com.nornezo.tool.common.util.PropUtil;
import com.nornezo.tool.common.util.SplitUtil;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinRemoteTool {
	
	private static final Logger log = LoggerFactory.getLogger(PinRemoteTool.class);
	
	public static String CMD_SSH = "ssh"; 
	public static String CMD_HOST = "%s@%s"; 
	public static String CMD_REMOTE = "%s %s"; //cmd+pin_cmd
	public static String CMD_USER = "root"; 
	public static String CMD_PIN = "/data/tool/pin.sh"; //sh脚本
	public static String CMD_SCP = "scp";
	
	public static String SOFT_NAME = "/data/tool/ping.jar"; //软件包名称
	static {
		// Loading must come before the reads below; pin.user and pin.cmd replace the defaults.
		PropUtil.load("ping.properties");
		CMD_USER = PropUtil.getString("pin.user", CMD_USER);
		CMD_PIN = PropUtil.getString("pin.cmd", CMD_PIN);
	}
	
	public static CmdTool.ExecInfo status(String ip) {
		return exec(ip, PinCmd.STATUS);
	}
	
	public static CmdTool.ExecInfo stop(String ip) {
		return exec(ip, PinCmd.STOP);
	}
	
	public static CmdTool.ExecInfo start(String ip) {
		return exec(ip, PinCmd.START);
	}
	
	public static PinResult status(final List<String> ips) {
		return exec(ips, PinCmd.STATUS);
	}
	
	public static PinResult stop(final List<String> ips) {
		return exec(ips, PinCmd.STOP);
	}
	
	public static PinResult start(final List<String> ips) {
		return exec(ips, PinCmd.START);
	}
	
	/**
	 * 批量升级
	 * @param filePath ping.jar
	 */
	public static PinResult upgrade(final List<String> ips, String filePath) {
		Preconditions.checkNotNull(ips);
		PinResult pinResult = PinResult.build(ips.size());
		CountDownLatch latch = new CountDownLatch(ips.size());
		Stopwatch sw = Stopwatch.createStarted();
		List<Future<CmdTool.ExecInfo>> fList = Lists.newArrayList();
		/** 最多10个线程*/
		int nThreads = (ips.size() > 10 ? 10 : Math.max(ips.size(), 1));
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		try {
			for(String ip: ips) {
				String[] cmd = new String[]{ CMD_SCP, "-r", filePath , CMD_USER+"@"+ip+":" + SOFT_NAME};
				Future<CmdTool.ExecInfo> f = executor.submit(new PinTask(ip, cmd, latch));
				fList.add(f);
			}
			// After the minute, a host whose copy has not finished gets an error result.
			boolean finished = latch.await(1, TimeUnit.MINUTES); /** 最长等待1分钟*/
			for(int i = 0; i < fList.size(); i++) {
				pinResult.add(result(fList.get(i), ips.get(i), finished));
			}
		} catch (Exception e) {
			// Only an interrupted wait ends here; the interrupt stays set for the caller.
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			log.error("multi update error,ips:" + ips +",filePath:" + filePath, e);
		} finally {
			// Running commands are not interrupted and finish in the background.
			executor.shutdown();
		}
		log.info("exec cost:"+sw.toString() + ", ips:" + ips +", filePath:" + filePath);
		return pinResult;
	}
	
	private static CmdTool.ExecInfo exec(String ip, PinCmd cmd) {
		Preconditions.checkNotNull(ip);
		Stopwatch sw = Stopwatch.createStarted();
		CmdTool.ExecInfo execInfo = CmdTool.exec(format(ip, cmd)).ip(ip);
		log.info("exec cost:"+sw.toString() + ", ip:" + ip +", cmd:" + cmd.getCmd());
		return execInfo;
	}
	
	private static PinResult exec(final List<String> ips, PinCmd cmd) {
		Preconditions.checkNotNull(ips);
		PinResult pinResult = PinResult.build(ips.size());
		CountDownLatch latch = new CountDownLatch(ips.size());
		Stopwatch sw = Stopwatch.createStarted();
		List<Future<CmdTool.ExecInfo>> fList = Lists.newArrayList();
		/** 最多10个线程*/
		int nThreads = (ips.size() > 10 ? 10 : Math.max(ips.size(), 1));
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		try {
			for(String ip: ips) {
				Future<CmdTool.ExecInfo> f = executor.submit(new PinTask(ip, format(ip, cmd), latch));
				fList.add(f);
			}
			// After the minute, a host whose command has not finished gets an error result.
			boolean finished = latch.await(1, TimeUnit.MINUTES); /** 最长等待1分钟*/
			for(int i = 0; i < fList.size(); i++) {
				pinResult.add(result(fList.get(i), ips.get(i), finished));
			}
		} catch (Exception e) {
			// Only an interrupted wait ends here; the interrupt stays set for the caller.
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			log.error("multi start error,ips:" + ips, e);
		} finally {
			executor.shutdown();
		}
		log.info("exec cost:"+sw.toString() + ", ips:" + ips +", cmd:" + cmd.getCmd());
		return pinResult;
	}
	
	/**
	 * The task's result. When not every task finished within the wait, one still running (or one
	 * that failed) gets an error result for its host.
	 */
	private static CmdTool.ExecInfo result(Future<CmdTool.ExecInfo> f, String ip, boolean finished) {
		try {
			// The latch opens just before a task's result is set, so a finished task is waited for.
			return finished ? f.get() : f.get(0, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			return new CmdTool.ExecInfo().ip(ip).error(e);
		}
	}
	
	private static String[] format(String ip, PinCmd cmd) {
		// Script path and subcommand travel as one ssh argument, e.g. "/data/tool/pin.sh status".
		return new String[]{CMD_SSH, CMD_USER + "@" +ip, CMD_PIN + " " + cmd.getCmd()};
	}
	
	protected static class PinTask implements Callable<CmdTool.ExecInfo> {
		String ip;
		String[] cmd;
		CountDownLatch latch;
		public PinTask(String ip, String[] cmd, CountDownLatch latch) {
			this.ip = ip;
			this.cmd = cmd;
			this.latch = latch;
		}
		
		@Override
		public CmdTool.ExecInfo call() throws Exception {
			try {
				return CmdTool.exec(cmd).ip(ip);
			}finally {
				// The countdown sits in finally so a failing command still releases the latch.
				latch.countDown();
			}
		}
		
	}
	
	public static void main(String[] args) {
		// args[0] must hold the local file to upload; the hosts are pin.hosts, a comma list.
		PinResult info = upgrade(SplitUtil.splitToList(PropUtil.getString("pin.hosts", ""), ","), args[0]);
		System.out.println(info);
		
	}

}
