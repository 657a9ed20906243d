/*
 * Static FTP helpers. uploadFile stores an input stream on a server, and uploadFtpFile runs the
 * same steps through FtpTask on a separate thread with a time limit. downFile fetches one named
 * file into a local directory. Each helper creates, logs in and disconnects its own FTPClient, and
 * I/O failures are caught and reported as a false return. The instance test methods and main call
 * these helpers with fixed arguments.
 */
package com.tellelio.chbank.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpUtils {
    public static Logger logger = LoggerFactory.getLogger(FtpUtils.class);

    private static String encoding = System.getProperty("file.encoding");

    /**
    * Description: 向FTP服务器上传文件
    * @param url FTP服务器hostname
    * @param port FTP服务器端口
    * @param username FTP登录账号
    * @param password FTP登录密码
    * @param path FTP服务器保存目录
    * @param filename 上传到FTP服务器上的文件名
    * @param input 输入流
    * @return 成功返回true，否则返回false
    */
    public static boolean uploadFile(String url, int port, String username, String password, String path,
            String filename, InputStream input) {
        boolean result = false;
        // Each call has its own client, so concurrent calls do not share a connection.
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(url, port);// 连接FTP服务器
            ftpClient.setControlEncoding(encoding);
            int reply = ftpClient.getReplyCode();
            // Any reply outside the 2xx range ends the call with false after disconnecting.
            if (!FTPReply.isPositiveCompletion(reply)) {
                logger.error("FTP server refused connection.");
                ftpClient.disconnect();
                return result;
            }

            ftpClient.login(username, password);// 登录
            logger.error("Login success.");
            ftpClient.pasv();
            // pasv sends the PASV command, and enterLocalPassiveMode makes the later data transfer
            // use passive mode.
            ftpClient.enterLocalPassiveMode();
            // If the directory change fails, nothing is stored and the result stays false.
            boolean change = ftpClient.changeWorkingDirectory(path);
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            if (change) {
                result = ftpClient.storeFile(new String(filename.getBytes(encoding), "iso-8859-1"), input);
                if (result) {
                    logger.info("上传成功!");
                }
            }
            // On the normal path this method closes the caller's stream.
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

    /**
     * Returns false when the task returns false, throws, or takes longer than 20 seconds. A new
     * cached pool is made for each call and shut down before returning; on timeout shutdownNow
     * interrupts the worker thread.
     */
    public static boolean uploadFtpFile(String url, int port, String username, String password, String path,
            String filename, String filePathName) {
        boolean result = true;
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<Boolean> future = executor.submit(new FtpTask(url, port, username, password, path, filename,
                filePathName));

        String failReason = null;

        try {
            // ExecutionException wraps whatever call threw, for example FileNotFoundException when
            // filePathName does not exist.
            result = future.get(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            failReason = "主线程在等待计算结果时被中断！";
            result = false;
        } catch (ExecutionException e) {
            failReason = "主线程等待计算结果，但计算抛出异常！";
            result = false;
        } catch (TimeoutException e) {
            result = false;
            failReason = "主线程等待计算结果超时，因此中断任务线程！";
            executor.shutdownNow();
        } finally {
            // After a timeout the pool is already shut down, so this covers the success path and
            // the other failure paths.
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
        }
        logger.info(failReason);
        return result;
    }

    /**
     * Uploads one fixed local file through uploadFile; a missing local file is only printed.
     */
    public void testUpLoadFromDisk() {
        try {
            FileInputStream in = new FileInputStream(new File(
                    "E:/samplelog/20150309/sample20150308.txt"));
            uploadFile("203.0.113.10", 21, "ftpuser", "<password>", "/IOF/datafiles/pay/",
                    "sample20150308.txt", in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
    * Description: 从FTP服务器下载文件
    * @param url FTP服务器hostname
    * @param port FTP服务器端口
    * @param username FTP登录账号
    * @param password FTP登录密码
    * @param remotePath FTP服务器上的相对路径
    * @param fileName 要下载的文件名
    * @param localPath 下载后保存到本地的路径
    * @return
    */
    public static boolean downFile(String url, int port, String username, String password, String remotePath,
            String fileName, String localPath) {
        boolean result = false;
        FTPClient ftpClient = new FTPClient();
        // Holds the outcome of the last retrieveFile. result copies it only after logout, so an
        // IOException leaves the method returning false.
        boolean retrieved = true;
        try {
            ftpClient.setControlEncoding(encoding);
            // Connection attempts give up after 1000 milliseconds.
            ftpClient.setConnectTimeout(1000);
            ftpClient.connect(url, port);

            int reply = ftpClient.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                logger.error("FTP server refused connection.");
                return result;
            }

            ftpClient.login(username, password);// 登录
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            logger.error("Login success.");

            ftpClient.pasv();
            ftpClient.enterLocalPassiveMode();

            // The remote path gets the same byte-per-character re-encoding that upload file names
            // get.
            ftpClient.changeWorkingDirectory(new String(remotePath.getBytes(encoding), "iso-8859-1"));
            FTPFile[] fs = ftpClient.listFiles();
            // Only an exact name match is downloaded. The result is false when its transfer fails,
            // and true even when no file matched.
            for (FTPFile ff : fs) {
                if (ff.getName().equals(fileName)) {
                    // Skips a listed name that would resolve outside localPath, such as one
                    // containing "..".
                    if (!isWithinDirectory(localPath, ff.getName())) {
                        logger.error("Invalid file name: " + ff.getName());
                        continue;
                    }
                    File localFile = new File(localPath + "/" + ff.getName());

                    OutputStream os = new FileOutputStream(localFile);
                    retrieved = ftpClient.retrieveFile(ff.getName(), os);
                    os.close();
                }
            }
            ftpClient.logout();
            result = retrieved;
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

    /**
     * Same canonical-path containment test as in FileManage, except that a child resolving to the
     * base directory itself, such as ".", is rejected. The base with a trailing separator is not a
     * prefix of its own path.
     */
    private static boolean isWithinDirectory(String base, String child) {
        try {
            String dirPath = new File(base + "/").getCanonicalPath();
            String targetPath = new File(base + "/" + child).getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return targetPath.startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads one fixed file into a fixed local directory; main runs this.
     */
    public void testDownFile() {
        try {
            downFile("172.21.11.131", 21, "ftpuser", "<password>", "/", "index.php", "E:/ppsfile/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        FtpUtils fa = new FtpUtils();
        fa.testDownFile();
    }

}
