package com.tellelio.chbank.fastdfs;

import com.github.tobato.fastdfs.conn.FdfsConnectionPool;
import com.github.tobato.fastdfs.conn.TrackerConnectionManager;
import com.github.tobato.fastdfs.service.AppendFileStorageClient;
import com.github.tobato.fastdfs.service.TrackerClient;

/**
 * The FastDFS client beans: connection pool, tracker connections, tracker client and storage
 * client. A subclass registers them with its own settings.
 */
public abstract class Fastdfs {

	public abstract FdfsConnectionPool fdfsConnectionPool();

	/**
	 * Receives the pool built by fdfsConnectionPool(), so tracker connections are drawn from it.
	 */
	public abstract TrackerConnectionManager trackerConnectionManager(FdfsConnectionPool fdfsConnectionPool);

	public abstract TrackerClient trackerClient();

	/**
	 * Receives the tracker client through which the storage client finds storage servers.
	 */
	public abstract AppendFileStorageClient storageClient(TrackerClient trackerClient);
}
