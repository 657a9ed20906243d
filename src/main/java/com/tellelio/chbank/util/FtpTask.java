/*
 * Uploads one local file to an FTP server as a Callable, so it can run on an executor thread;
 * FtpUtils.uploadFtpFile submits it and waits on the result. call connects, checks the reply code,
 * logs in, switches to passive mode and binary type, changes to the remote directory and stores
 * the file under the given name. It returns true only when both the directory change and the store
 * succeed.
 */
package com.tellelio.chbank.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 在独立线程中执行的FTP文件上传任务，返回是否上传成功
 */
public class FtpTask implements Callable<Boolean> {

    private String url;
    private int port;
    private String username;
    private String password;
    private String remoteFilePath;
    private String fileName;
    private String filePathName;

    public Logger logger = LoggerFactory.getLogger(FtpTask.class);

    /**
     * Read once per task and used both as the control encoding and to re-encode the remote file
     * name.
     */
    private String encoding = System.getProperty("file.encoding");

    public FtpTask(String url, int port, String username, String password, String remoteFilePath, String fileName,
            String filePathName) {
        this.url = url;
        this.port = port;
        this.username = username;
        this.password = password;
        this.remoteFilePath = remoteFilePath;
        this.fileName = fileName;
        this.filePathName = filePathName;
    }

    @Override
    public Boolean call() throws Exception {
        boolean result = false;
        // Opened before the try, so a missing local file throws FileNotFoundException out of call
        // instead of returning false.
        InputStream input = new FileInputStream(new File(filePathName));
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(url, port);
            ftpClient.setControlEncoding(encoding);
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                logger.error("FTP server refused connection.");
                ftpClient.disconnect();
                return result;
            }

            ftpClient.login(username, password);// 登录
            logger.error("Login success.");
            ftpClient.pasv();
            ftpClient.enterLocalPassiveMode();
            boolean change = ftpClient.changeWorkingDirectory(remoteFilePath);
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            if (change) {
                // The name's bytes in the platform encoding are turned into an ISO-8859-1 string,
                // one character per byte, before being sent.
                result = ftpClient.storeFile(new String(fileName.getBytes(encoding), "iso-8859-1"), input);

                if (result) {
                    logger.info("上传成功!");
                }
            }
            input.close();
            ftpClient.logout();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ioe) {
                }
            }
        }
        return result;
    }

}
