/*
 * Runs a local command from an argument array with stderr merged into stdout, reads all output as
 * UTF-8 and then waits for the exit code. Any exception, whether starting, reading or waiting, is
 * logged and turned into an ExecInfo with exit code -1. ExecInfo also carries an ip that the
 * caller sets, so that results from many hosts can be told apart, as PinResult does.
 */
package com.nornezo.tool.common.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a local command and keeps its exit code and output (stderr merged into stdout).
 */
public class CmdTool {

    private static final Logger log = LoggerFactory.getLogger(CmdTool.class);

    public static ExecInfo exec(String... cmd) {
        ExecInfo execInfo = new ExecInfo();
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Closing stdin makes a command that reads input see end of stream instead of waiting.
            process.getOutputStream().close();
            // Output is read before waitFor, because a process that fills the pipe buffer would
            // otherwise block and waitFor would never return.
            execInfo.output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            execInfo.exitCode = process.waitFor();
        } catch (Exception e) {
            log.error("exec error, cmd:" + String.join(" ", cmd), e);
            // error replaces any output already read with the exception text.
            execInfo.error(e);
        }
        return execInfo;
    }

    public static class ExecInfo {
        /**
         * exec never sets this, so it stays null unless the caller calls ip().
         */
        String ip;
        int exitCode;
        String output;

        public ExecInfo ip(String ip) {
            this.ip = ip;
            return this;
        }

        /** A command that failed to run or finish: exit code -1 and the error as output. */
        public ExecInfo error(Exception e) {
            this.exitCode = -1;
            this.output = e.toString();
            return this;
        }

        public String getIp() {
            return ip;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }

        @Override
        public String toString() {
            return "[ip:" + ip + ",exitCode:" + exitCode + ",output:" + output + "]";
        }
    }
}
