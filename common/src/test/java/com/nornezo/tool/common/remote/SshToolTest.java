package com.nornezo.tool.common.remote;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Needs the local sshd with user sshtest (password sshtest-pw) that .ci/run sets up.
 */
public class SshToolTest {

    @Test(timeout = 60000)
    public void execReturnsTheCommandOutput() {
        String output = String.join("", new SshTool("127.0.0.1", 22, "sshtest", "sshtest-pw").exec("echo hi; exit"));
        assertTrue(output, output.contains("\rhi\r\n"));
        // without an exit of its own the shell still ends
        output = String.join("", new SshTool("127.0.0.1", 22, "sshtest", "sshtest-pw").exec("echo there"));
        assertTrue(output, output.contains("\rthere\r\n"));
    }
}
