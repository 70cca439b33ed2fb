package com.nornezo.tool.common.remote;

import com.google.common.collect.Lists;
import com.jcraft.jsch.ChannelShell;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshTool {

    private static final Logger log = LoggerFactory.getLogger(SshTool.class);

    ConnectInfo connectInfo;

    ChannelType channelType = ChannelType.SHELL;

    public SshTool(String host, int port, String userName, String password) {
        connectInfo = new ConnectInfo(host, port, userName, password);
    }

    public SshTool(String host) {
        this(host, 22, "root", "PASSWORD_PLACEHOLDER");
    }

    public List<String> exec(String cmd) {
        List<String> list = Lists.newArrayList();
        InputStream in = null;
        OutputStream out = null;
        try {
            System.out.println(1);
            // The cast assumes channelType yields a shell channel; any other type throws
            // ClassCastException, which the catch below logs.
            ChannelShell channel = (ChannelShell) connectInfo.connect(channelType);
            channel.connect();
            System.out.println(2);
            in = channel.getInputStream();
            out = channel.getOutputStream();
            // The command is encoded with the platform default charset; the newline makes the
            // shell run it and the exit after it closes the shell, which ends the loop below.
            out.write((cmd + "\nexit\n").getBytes());
            out.flush();
            System.out.println(3);
            byte[] tmp = new byte[1024];
            // poll the channel output until it is closed and fully drained
            while (true) {
                // Only already buffered bytes are read, so the loop never blocks waiting on a
                // read.
                while (in.available() > 0) {
                    int i = in.read(tmp, 0, 1024);
                    if (i < 0) {
                        break;
                    }
                    String output = new String(tmp, 0, i);
                    list.add(output);
                    System.out.print(output);
                }
                if (channel.isClosed()) {
                    // Output can still be buffered after the channel closes; keep draining before
                    // reading the exit status.
                    if (in.available() > 0) {
                        continue;
                    }
                    System.out.println("exit-status: " + channel.getExitStatus());
                    break;
                }
            }
            System.out.println(4);
        } catch (Exception e) {
            // A failed connection or read is no empty output: the caller gets the error.
            log.error("exec error, cmd:" + cmd, e);
            throw new IllegalStateException("exec error, cmd:" + cmd, e);
        } finally {
            // Close errors are ignored, and the connection is closed after its streams.
            IOUtils.closeQuietly(in, out);
            connectInfo.close();
        }
        return list;
    }


    public static void main(String[] args) {
        SshTool tool = new SshTool("203.0.113.10");
        List<String> list = tool.exec("ls");
        System.out.println(list.toString());
    }
}
