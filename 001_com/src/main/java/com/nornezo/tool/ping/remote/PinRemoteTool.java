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
		int nThreads = (ips.size() > 10 ? 10 : ips.size());
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		try {
			for(String ip: ips) {
				String[] cmd = new String[]{ CMD_SCP, "-r", filePath , CMD_USER+"@"+ip+":" + SOFT_NAME};
				Future<CmdTool.ExecInfo> f = executor.submit(new PinTask(ip, cmd, latch));
				fList.add(f);
			}
			// The boolean result is ignored, so after one minute the get() calls below still wait
			// without limit for unfinished tasks.
			latch.await(1, TimeUnit.MINUTES); /** 最长等待1分钟*/
			for(Future<CmdTool.ExecInfo> f : fList) {
				pinResult.add(f.get());
			}
		} catch (Exception e) {
			// The first failing get() stops collection, so pinResult holds only the results added
			// before it.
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
		int nThreads = (ips.size() > 10 ? 10 : ips.size());
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		try {
			for(String ip: ips) {
				Future<CmdTool.ExecInfo> f = executor.submit(new PinTask(ip, format(ip, cmd), latch));
				fList.add(f);
			}
			latch.await(1, TimeUnit.MINUTES); /** 最长等待1分钟*/
			for(Future<CmdTool.ExecInfo> f : fList) {
				pinResult.add(f.get());
			}
		} catch (Exception e) {
			log.error("multi start error,ips:" + ips, e);
		} finally {
			executor.shutdown();
		}
		log.info("exec cost:"+sw.toString() + ", ips:" + ips +", cmd:" + cmd.getCmd());
		return pinResult;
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
