/*
 * Hands out CsbConnect HTTP connections for a URL, either one per request or from a bounded pool,
 * and sends messages over them. Each send takes a connection through getIdleConnect and returns it
 * through releaseConnect in a finally block. Both methods synchronize on the connector, so the
 * pool list, the in-use flags and currSize change only under that lock, and a release wakes
 * threads waiting for a free pooled connection. A non-negative maxSize enables the pool, and
 * waitIdleTimeOut bounds how long a caller waits once every pooled connection is busy.
 */
package com.fm.common.gateway.connector;

import com.fm.common.gateway.connect.CsbConnect;
import com.tellelio.core.log.Trace;
import com.tellelio.gateway.connector.HttpConnector;
import com.tellelio.gateway.connector.connect.IConnect;
import com.tellelio.gateway.exception.GatewayConnectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsbConnector<T extends Map> extends HttpConnector<T> {
	/**
	 * Connections handed out and not yet released; it is counted in both modes.
	 */
	private int currSize = 0;
	/**
	 * 最大连接数控制，默认不开启连接池 <br>
	 * 当小于0时，每次申请连接时都创建；<br>
	 * 否则启用连接池机制，连接池最多保存maxSize个连接
	 */
	private int maxSize = -1;
	/**
	 * 没有可用连接时的等待最长时间，默认60s<br>
	 * 单位：毫秒<br>
	 * 当小于0时，不等待，直接抛出异常；
	 * 当为其他数值时，代表最大等待时间
	 */
	private int waitIdleTimeOut = 60000;
	/**
	 * 连接池列表
	 */
	private List<IConnect> poolList = new ArrayList<IConnect>();

	public void init() throws Exception {
	}

	public Object sendAndReceive(Object message) throws Exception {
		// 建立连接
		IConnect conn = getIdleConnect();
		try {
			return conn.sendAndReceive(message);
		} catch (Exception e) {
			throw e;
		} finally {
			releaseConnect(conn);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object sendAndReceive(Object message, T headMap) throws Exception {
		// 建立连接
		CsbConnect conn = (CsbConnect) getIdleConnect();
		try {
			// The message must be a Map whose header entry supplies the connection's request
			// headers and whose body entry is what gets sent.
			Map<String, Object> map = (Map<String, Object>) message;
			conn.setHeadMap((Map<String, String>) map.get("header"));
			return conn.sendAndReceive(map.get("body"));
		} catch (Exception e) {
			throw e;
		} finally {
			releaseConnect(conn);
		}
	}

	@Override
	protected synchronized IConnect getIdleConnect() throws Exception {
		if (maxSize < 0) {
			/* 不启用连接池机制，每次请求时，新建一个连接 */
			CsbConnect connect = new CsbConnect();
			connect.setUrl(url);
			currSize++;
			return connect;
		} else {
			long beginTime = System.currentTimeMillis();
			while (true) {
				/* 返回空闲的连接 */
				for (int i = 0; i < poolList.size(); i++) {
					IConnect conn = poolList.get(i);
					if (!conn.isInUse()) {
						conn.setInUse(true);
						currSize++;
						return conn;
					}
				}

				/* 连接池未满，创建连接并放入连接池 */
				if (poolList.size() < maxSize) {
					CsbConnect connect = new CsbConnect();
					connect.setUrl(url);
					connect.setInUse(true);
					poolList.add(connect);
					currSize++;
					return connect;
				}

				/* 如果连接池已满，且没有未使用的连接，等待有空闲的连接 */
				if (waitIdleTimeOut < 0) {
					throw new GatewayConnectException("All connections are unavailable for [" + url + "]!");
				}
				/* 等待空闲的连接，超时时间为 waitIdleTimeOut(默认:60s) */
				long currTime = System.currentTimeMillis();
				long waitTime = currTime - beginTime;
				// A timeout of 0 fails here at once. The check also keeps the wait argument below
				// positive, which matters because wait(0) would block with no limit; with the
				// default 60000 and 25000 ms already spent, the next wait is at most 35000 ms.
				if (waitTime >= waitIdleTimeOut) {
					throw new GatewayConnectException("TimeOut to get connect! The waitTime=" + waitTime + "ms!");
				}
				Trace.logDebug("CONNECT", "wait time:{}/{}", waitTime, waitIdleTimeOut);
				/* 继续等待连接，最多等到超时 */
				wait(waitIdleTimeOut - waitTime);
			}
		}
	}

	@Override
	protected synchronized void releaseConnect(IConnect conn) {
		conn.setInUse(false);
		currSize--;
		// Wakes every waiter; each one re-scans the pool and, if nothing is free, waits for what
		// remains of its timeout.
		notifyAll();
	}

	public int getCurrSize() {
		return currSize;
	}

	public void setCurrSize(int currSize) {
		this.currSize = currSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getWaitIdleTimeOut() {
		return waitIdleTimeOut;
	}

	public void setWaitIdleTimeOut(int waitIdleTimeOut) {
		this.waitIdleTimeOut = waitIdleTimeOut;
	}
}
