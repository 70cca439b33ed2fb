/*
 * Drives PinRemoteTool over ssh to the local host, with a temporary shell script in place of the
 * remote command. Start touches a marker file, stop removes it, and status reports by whether it
 * exists. CMD_PIN and SOFT_NAME are static and shared by every test, so the timeout test restores
 * CMD_PIN in finally.
 */
package com.nornezo.tool.ping.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.nornezo.tool.common.util.CmdTool;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the local sshd with key login for pin.user (root) that .ci/run sets up.
 */
public class PinRemoteToolTest {

	static File dir;

	@BeforeClass
	public static void writeProbeScript() throws Exception {
		dir = Files.createTempDirectory("pin").toFile();
		File script = new File(dir, "pin.sh");
		Files.writeString(script.toPath(), "#!/bin/sh\ncase $1 in\n start) touch " + dir + "/on;;\n stop) rm -f " + dir
				+ "/on;;\n status) test -f " + dir + "/on && echo running || echo stopped;;\nesac\n");
		script.setExecutable(true);
		PinRemoteTool.CMD_PIN = script.getPath();
		// Upgrade targets this path inside the temporary folder, so the copy can be read back
		// locally.
		PinRemoteTool.SOFT_NAME = dir + "/ping.jar";
	}

	@Test
	public void startStatusStopOverSsh() {
		assertEquals(0, PinRemoteTool.start("127.0.0.1").getExitCode());
		assertEquals("running\n", PinRemoteTool.status("127.0.0.1").getOutput());
		// The list form returns one result per host, turned into a string here, and localhost
		// reaches the same script as 127.0.0.1.
		String stopped = PinRemoteTool.stop(Lists.newArrayList("127.0.0.1", "localhost")).toString();
		assertTrue(stopped, stopped.contains("[ip:localhost,execInfo:[ip:localhost,exitCode:0"));
		assertEquals("stopped\n", PinRemoteTool.status("127.0.0.1").getOutput());
	}

	@Test
	public void unknownHostGivesNonZeroResult() {
		CmdTool.ExecInfo info = PinRemoteTool.status("no-such-host.invalid");
		// ssh exits with 255 when it cannot reach the host, and the tool passes that code through.
		assertEquals(255, info.getExitCode());
		assertTrue(PinRemoteTool.start(Lists.newArrayList("no-such-host.invalid")).toString().contains("exitCode:255"));
	}

	@Test(timeout = 120000)
	public void aHostStillRunningAfterTheMinuteGivesAnErrorResult() {
		String pin = PinRemoteTool.CMD_PIN;
		// An 80-second sleep makes the host outlast the tool's wait, so the result is expected to
		// be exit code -1 with a TimeoutException. The 120-second test timeout bounds the run.
		PinRemoteTool.CMD_PIN = "sleep 80; echo";
		try {
			String result = PinRemoteTool.status(Lists.newArrayList("127.0.0.1")).toString();
			assertTrue(result, result.contains("[ip:127.0.0.1,exitCode:-1,output:java.util.concurrent.TimeoutException"));
		} finally {
			PinRemoteTool.CMD_PIN = pin;
		}
	}

	@Test
	public void upgradeCopiesTheFile() throws Exception {
		File jar = new File(dir, "new.jar");
		Files.writeString(jar.toPath(), "v2");
		String result = PinRemoteTool.upgrade(Lists.newArrayList("127.0.0.1"), jar.getPath()).toString();
		assertTrue(result, result.contains("exitCode:0"));
		// The copy is checked by reading SOFT_NAME's file back.
		assertEquals("v2", Files.readString(new File(dir, "ping.jar").toPath()));
	}
}
