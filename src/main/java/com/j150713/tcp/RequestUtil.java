/*
 * Wraps a JSON string in a binary packet, sends it through SendRequest to a host picked from the
 * port, and turns the reply packet back into JSON text. The request header is 13 bytes: a 4-byte
 * total length, a 1-byte version of 1, a 2-byte request type, a 4-byte fixed random field and a
 * 2-byte body length. The reply carries a 2-byte return code at offsets 11–12 and a 2-byte content
 * length at 13–14, followed by content from offset 15. The result is a JSON object string, and its
 * res_code comes from the header when the body has none. Call setPort before send to switch hosts.
 */
package com.j150713.tcp;

import com.j150713.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Des: 获取广告请求的网络工具类
 */

public class RequestUtil {
	/*
	 * 日志Tag
	 */
	private static final String TAG = "FsRequestUtil";

	/*
	 * 访问服务器的端口
	 */
	private int requestPort = 7701;

	/**
	 * Uses the platform default charset, unlike the uncompressed path's UTF-8. The stream is
	 * closed before toByteArray so the gzip trailer is written. On IOException the partial bytes
	 * are returned.
	 */
	private byte[] compress(String str) {
         if (str == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes());
		    gzip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return out.toByteArray();
    } 
	
	/**
	 * Returns null for empty input or bad gzip; new String(null, ...) in send then throws, and the
	 * outer catch leaves strReturn empty.
	 */
	private byte[] decompress(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		GZIPInputStream gzip = null;
		try {
			gzip = new GZIPInputStream(in);
			byte[] buffer = new byte[256];
			int n = 0;
			while ((n = gzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {

		}
		return null;
	}
	
	/**
	 * An unknown port gives an empty host, which SendRequest still tries to connect to.
	 */
	private String getHostByPort(){
		switch(requestPort){
		case 7701:
			return "s1.host.example";
		case 7702:
			return "s2.host.example";
		case 7703:
			return "s3.host.example";
		default:
			return "";
		}
	}

	/**
	 * Send 发送服务器请求
	 */
	public String send(int requestType,String strSendData) {
		// Neither compresses the request nor decompresses the reply.
		return send(requestType,strSendData,false,false);
	}

	/**
	 * Send 发送服务器请求
	 */
	public String send(int requestType,String strSendData,boolean isCompress,boolean isDeCompress) {
		JSONObject jsonReceiveData = new JSONObject();
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		//4字节的请求长度+1-长度+2封包类型+4随即数+2-长度+内容；
		byte[] sendData = null;
		if(isCompress){
			sendData = compress(strSendData);
		}
		else{
			try {
				sendData = strSendData.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		int nConstLen = 13;//4字节的请求长度+1-长度+2封包类型+4随即数+2-长度;
		// The total includes the header itself, so a 100-byte body gives 113.
		int sendlen = nConstLen + sendData.length;//总的发送长度
		try {
			os.write(PubUtil.intToByteArray(sendlen, 4));
			os.write(PubUtil.intToByteArray(1,1));
			os.write(PubUtil.intToByteArray(requestType, 2));
			os.write(PubUtil.intToByteArray(123456, 4));//随机数字段
			os.write(PubUtil.intToByteArray(sendData.length, 2));
			os.write(sendData);
		} catch (IOException e) {
			e.printStackTrace();
			return jsonReceiveData.toString();
		}
		
		String host = getHostByPort();
		LogUtil.i(TAG, "请求地址==>"+host);
		SendRequest sendRequest = new SendRequest(host,requestPort);
		byte[] bContent = {};
		
		int reqCode = 1;//请求结果

		String strReturn = "";
		try{
			// sendData returns null on failure; reading recvData then throws into the catch below,
			// leaving reqCode at 1, so the result is {"res_code":1}.
			byte[] recvData = sendRequest.sendData(os.toByteArray());
			//校验发送的长度和接收到的长度，并返回响应的json结果串
			/**
			 * 整个包体长度	4字节
			 * 版本	1
			 * 服务类型	2
			 * 随机数	4
			 * 返回码	2
			 * 内容数据长度	2
			 * 内容数据	N
			 */
			byte[] bPackLen = new byte[4];
			bPackLen[0]=recvData[0];
			bPackLen[1]=recvData[1];
			bPackLen[2]=recvData[2];
			bPackLen[3]=recvData[3];
			int nPackLenVal= PubUtil.byteArrayToInt(bPackLen);
			//先读取返回值
			byte[] bReturnCode=new byte[2];
			bReturnCode[0]=recvData[11];
			bReturnCode[1]=recvData[12];
			int nReturnCode = PubUtil.byteArrayToInt(bReturnCode);//返回码
			reqCode = nReturnCode;
			if(nPackLenVal > nConstLen){
				byte[] bContentLen=new byte[2];//内容数据长度
				bContentLen[0] = recvData[13];
				bContentLen[1] = recvData[14];
				int contentLen = PubUtil.byteArrayToInt(bContentLen);
				// The content must fit in the bytes after the 15-byte reply header; with 200 bytes
				// received, at most 185 are accepted, and otherwise the content is ignored.
				if(contentLen > 0 && contentLen <= recvData.length - (nConstLen+2)){
					bContent=new byte[contentLen];
					System.arraycopy(recvData, nConstLen+2, bContent, 0, contentLen);
					try {
						if(isDeCompress){
							bContent = decompress(bContent);
						}
						strReturn = new String(bContent, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		// Content that is not valid JSON leaves the empty object in place.
		if(strReturn != null && !strReturn.equals("")){
			try {
				jsonReceiveData = new JSONObject(strReturn);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// A res_code sent by the server wins; the header return code only fills the gap.
			if(jsonReceiveData.isNull("res_code")){
				jsonReceiveData.put("res_code", reqCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonReceiveData.toString();
	}

	public void setPort(int port){
		requestPort = port;
	}
}
