package com.nornezo.tool.common.remote;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * One SSH session to a host, opened on connect and ended by close.
 */
public class ConnectInfo {

    String host;
    int port;
    String userName;
    String password;
    Session session;

    public ConnectInfo(String host, int port, String userName, String password) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Opens the session and a channel of the given type; the caller connects the channel.
     */
    public Channel connect(ChannelType channelType) throws JSchException {
        session = new JSch().getSession(userName, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        return session.openChannel(channelType.getName());
    }

    public void close() {
        if (session != null) {
            session.disconnect();
        }
    }
}
