package com.j150713.tcp;

/**
 * 请求返回码监听
 */
public interface ResponseCodeListener {
    /**
     * 服务器返回码
     * @param initAppId 当前请求广告id
     * @param resCode 返回码
     */
    void responseCode(int initAppId, int resCode);
}
