/*
 * Uploads, downloads and deletes files on a FastDFS storage cluster, and defines the beans that
 * wire the client together. The connection pool feeds the tracker connection manager, which is
 * given its tracker address before it is initialised. The tracker client is handed to the
 * append-capable storage client, and the autowired copy of that client serves every file
 * operation.
 */
package com.tellelio.chbank.fastdfs.service;

import com.github.tobato.fastdfs.conn.FdfsConnectionPool;
import com.github.tobato.fastdfs.conn.PooledConnectionFactory;
import com.github.tobato.fastdfs.conn.TrackerConnectionManager;
import com.github.tobato.fastdfs.domain.StorePath;
import com.github.tobato.fastdfs.proto.storage.DownloadByteArray;
import com.github.tobato.fastdfs.service.AppendFileStorageClient;
import com.github.tobato.fastdfs.service.DefaultAppendFileStorageClient;
import com.github.tobato.fastdfs.service.DefaultTrackerClient;
import com.github.tobato.fastdfs.service.TrackerClient;
import com.tellelio.chbank.fastdfs.Fastdfs;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.log.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class StorageClientBasic extends Fastdfs {

	/**
	 * Shared by all instances; only download and delete log through it, while upload reports
	 * failures through Trace.
	 */
	private static Logger LOGGER=LoggerFactory.getLogger(StorageClientBasic.class);

	/**
	 * Filled by Spring, so upload, download and delete work only on a container-managed instance.
	 */
	@Autowired
    protected AppendFileStorageClient storageClient;

	/**
	 * 连接池配置
	 */
	@Override
	@Bean
	public FdfsConnectionPool fdfsConnectionPool() {
		// Both timeouts are fixed at 500 and apply to every pooled connection.
		PooledConnectionFactory factory = new PooledConnectionFactory();
		factory.setConnectTimeout(500);
		factory.setSoTimeout(500);
		return new FdfsConnectionPool(factory);
	}

	/**
	 * 跟踪服务器配置
	 */
	@Override
	@Bean
	public TrackerConnectionManager trackerConnectionManager(FdfsConnectionPool fdfsConnectionPool) {
		TrackerConnectionManager trackerConnectionManager = new TrackerConnectionManager(fdfsConnectionPool);
		List<String> trackerList = new ArrayList<>();
		// Exactly one tracker is configured, taken from the system property chbank.fastdfs.tracker
		// or from the built-in default when the property is unset.
		trackerList.add(System.getProperty("chbank.fastdfs.tracker", "172.21.11.133:22122"));
		trackerConnectionManager.setTrackerList(trackerList);
		// Runs after setTrackerList so that initialisation sees the configured address.
		trackerConnectionManager.initTracker();
		return trackerConnectionManager;
	}

	@Override
	@Bean
	public TrackerClient trackerClient() {
		return new DefaultTrackerClient();
	}

	@Override
	@Bean
	public AppendFileStorageClient storageClient(TrackerClient trackerClient) {
		DefaultAppendFileStorageClient storageClient = new DefaultAppendFileStorageClient();
		// Without the tracker client the storage client has no tracker to ask for a storage
		// server.
		storageClient.setTrackerClientService(trackerClient);
		return storageClient;
	}

	/**
	 * Sends a local file to group1 and returns the store path the server assigns.
	 */
	public StorePath upload(String filePath) throws Exception {
		File file = new File(filePath);
		InputStream is = new FileInputStream(file); 
        // Takes the text after the last dot, so "a.tar.gz" gives "gz"; a name with no dot gives
        // lastIndexOf -1 and so the whole name.
        String extendName = file.getName().substring(file.getName().lastIndexOf(".")+1, file.getName().length());  

        StorePath path =null; 
        try {
        	path = storageClient.uploadFile("group1", is, file.length(), extendName);
		} catch (Exception e) {
			Trace.log("FORMAT", 3, "文件服务器上传失败：{}", new Object[]{e.getMessage()});
			// The stream is closed here as well as after the try, so both the failure and the
			// success path release it.
			is.close();
			throw new ActionException("上传失败");
		}
 
        is.close();   
        // JUnit's assertNotNull throws AssertionError on a null path.
        Assert.assertNotNull(path); 
        
        if(path==null){
        	throw new ActionException("文件服务器上传失败");
        }
        return path;
	}

	/**
	 * Pulls the whole remote file into memory through DownloadByteArray, then writes it to the
	 * local path fileName, replacing any existing file.
	 */
	public void download(String group, String path, String fileName) throws Exception{
		LOGGER.info("##下载文件..##");
		DownloadByteArray callback = new DownloadByteArray();
		byte[] content = storageClient.downloadFile(group, path, callback);
		File dFile = new File(fileName); // 输出文件名称
		LOGGER.info("下载文件={}", dFile.getPath());
		OutputStream os = new FileOutputStream(dFile);
		try {
			os.write(content);
			os.flush();
		} finally {
			// Closed in finally so a failed write still releases the file handle.
			os.close();
		}
	}

	/**
	 * Uploads pig.jpg from the working directory with a null group, then deletes that same file
	 * using the group and path the upload returned.
	 */
	public void delete() throws Exception {
		LOGGER.info("##上传文件..##");
		File file = new File("pig.jpg");
		InputStream is = new FileInputStream(file);
		String extendName = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
		StorePath path = null;
		try {
			path = storageClient.uploadFile(null, is, file.length(), extendName);
		} finally {
			is.close();
		}
		Assert.assertNotNull(path);
		LOGGER.info("上传文件 result={}", path);

		LOGGER.info("##删除主文件..##");
		storageClient.deleteFile(path.getGroup(), path.getPath());
		LOGGER.info("##删除从文件..##");
	}


}
