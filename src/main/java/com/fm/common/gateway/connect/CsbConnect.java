package com.fm.common.gateway.connect;

import com.tellelio.gateway.connector.connect.HttpConnect;

/**
 * CSB服务总线连接：以HTTP方式发送报文体，报文头作为HTTP请求头
 */
public class CsbConnect extends HttpConnect {
}
