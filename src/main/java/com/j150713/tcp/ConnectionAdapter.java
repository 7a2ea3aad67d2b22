/*
 * A plain Socket that connects to the given host and port when it is constructed. It throws if the
 * host cannot be resolved or the connection fails.
 */
package com.j150713.tcp;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 与广告服务器的 TCP 连接
 */
public class ConnectionAdapter extends Socket {

	public ConnectionAdapter(String ip, int port) throws UnknownHostException, IOException {
		super(ip, port);
	}
}
