/*
 * Sends one request packet over a ConnectionAdapter opened in the constructor and reads back one
 * reply whose first 4 bytes give its length. Each instance serves a single call, because sendData
 * closes the connection in its finally block. If connecting fails in the constructor, the error is
 * swallowed and sendData returns null.
 */
package com.j150713.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Des: 请求发送
 */

public class SendRequest {
	/**
	 * 响应包最大长度：4字节包体长度+1版本+2服务类型+4随机数+2返回码+2内容数据长度+内容数据(最多0xFFFF)
	 */
	private static final int MAX_PACKET_LENGTH = 4 + 1 + 2 + 4 + 2 + 2 + 0xFFFF;

	/**
	 * Stays null when the constructor could not connect.
	 */
	private ConnectionAdapter connection = null;
	
	public SendRequest(String ip,int port){
		try {
			connection = new ConnectionAdapter(ip,port);
		} catch (UnknownHostException e1) {
		} catch (IOException e1) {
		}
	}
	
	/**
	 * sendData 发送数据，并返回服务器的响应
	 * @param reqPacket 请求包
	 * @return byte[] 返回的数据
	 */
	public byte[] sendData(byte[] reqPacket) {
		if (connection == null) {
			return null;
		}
		try {
			BufferedOutputStream reqWriter = new BufferedOutputStream(
					connection.getOutputStream(), 4096);
			// 向服务器写入请求
			reqWriter.write(reqPacket);
			reqWriter.flush();
			// 获取响应
			InputStream inputStream = new BufferedInputStream(
					connection.getInputStream(), 4096);

			byte[] buff = new byte[2048];
			int rc = 0;
			//先读取4个字节判断服务器返回值的长度
			byte[] headData = new byte[4];
			// The read may deliver fewer than 4 bytes; at end of stream rc is -1 and the loop
			// below is skipped.
			rc = inputStream.read(headData);
			int byteDataLength = PubUtil.byteArrayToInt(headData);
			// The cap is 15 header bytes plus 0xFFFF content bytes, 65550 in all.
			if (byteDataLength > MAX_PACKET_LENGTH) {
				throw new IOException("response length out of range: " + byteDataLength);
			}

			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			byteOutStream.write(headData);
			//读取到包体长度为止
			while (rc > 0 && byteDataLength > byteOutStream.size()) {
				rc = inputStream.read(buff);
				if (rc > 0) {
					byteOutStream.write(buff, 0, rc);
				}
			}
			byteOutStream.flush();
			return byteOutStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// The finally block still runs afterwards and repeats the shutdown; the exceptions
			// this raises are caught and printed.
			if (null != connection) {
				try {
					connection.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} finally {
			// Runs after a successful return as well, so the connection is always shut down once
			// sendData has run.
			try {
				if (connection != null) {
					connection.shutdownInput();
					connection.shutdownOutput();
					connection.close();
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached only after an IOException.
		return null;
	}
}
