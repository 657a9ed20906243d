/*
 * Starts a FastdfsServer once for the class and stops it afterwards, then runs the upload and
 * download flows that move files between /home/netbank/hxFile and that server. Uploads read the
 * file named by a field and write group and path into the two fields listed in targetFieldName;
 * downloads take group and path and write the local name into outputField. Each test writes its
 * local file first and deletes what it made at the end.
 */
package com.tellelio.chbank.fastdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.fastdfs.FastdfsServer;

import com.tellelio.chbank.fastdfs.util.RandomTextFile;
import com.tellelio.chbank.fastdfs.util.TestUtils;
import com.tellelio.test.FlowRun;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files to and from the file server (a FastDFS stand-in on this machine, tracker port 22199, the
 * tests' setting), through StorageClientBasic.
 */
public class FileServerTest {

	private static FastdfsServer server;

	private static final File LOCAL = new File("/home/netbank/hxFile/");

	@BeforeClass
	public static void startServer() throws Exception {
		// Stored files are kept under target/fastdfs.
		server = new FastdfsServer(22199, 0, new File("target/fastdfs"));
		server.start();
		// Uploads read from LOCAL and downloads write into it, so it must exist before any test.
		LOCAL.mkdirs();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private FlowRun upload(String action, String file) {
		// fileName names the field that holds the file name; targetFieldName must list two output
		// fields split by "||".
		return new FlowRun(action).field("name", file).conf("fileName", "name", "targetFieldName", "group||path");
	}

	@Test
	public void uploadThenDownloadDailyFile() throws Exception {
		RandomTextFile content = new RandomTextFile();
		File file = new File(LOCAL, "daily-test.txt");
		Files.write(file.toPath(), content.toByte());
		// Checks the write itself before the upload is blamed for any mismatch.
		assertEquals(content.getFileSize(), file.length());
		FlowRun up = upload("fileServerUploadAction", "daily-test.txt").execute();
		assertEquals("group1", up.value("group"));
		assertTrue(up.value("path"), up.value("path").endsWith(".txt"));

		FlowRun down = new FlowRun("fileServerDownloadAction").field("g", up.value("group"), "p", up.value("path"))
				.conf("fileGroup", "g", "filePath", "p", "outputField", "local").execute();
		// The download saves under a fixed daily name built from today's yyyyMMdd, not the remote
		// file's name.
		String name = "WYPLRZ_in_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_72";
		assertEquals(name, down.value("local"));
		assertArrayEquals(content.toByte(), Files.readAllBytes(new File(LOCAL, name).toPath()));
		new File(LOCAL, name).delete();
		file.delete();
	}

	@Test
	public void esbDownloadActionUploadsLocalFile() throws Exception {
		File file = new File(LOCAL, "esb-test.txt");
		// REPLACE_EXISTING keeps a file left by an earlier run from failing the copy.
		Files.copy(TestUtils.getTextInputStream("esb"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		FlowRun up = upload("fileEsbDownloadAction", "esb-test.txt").execute();
		assertEquals("group1", up.value("group"));
		file.delete();
	}

	@Test
	public void fileServerErrors() throws Exception {
		// A name with a parent-directory step is refused by both actions before anything is sent.
		assertEquals("文件名不合法", upload("fileServerUploadAction", "../x.txt").error());
		assertEquals("文件名不合法", upload("fileEsbDownloadAction", "../x.txt").error());
		// A name that passes the check but has no local file fails the upload itself.
		assertEquals("文件服务器上传文件失败", upload("fileServerUploadAction", "none.txt").error());
		assertEquals("文件服务器上传文件失败", upload("fileEsbDownloadAction", "none.txt").error());
		File file = new File(LOCAL, "errors-test.txt");
		Files.write(file.toPath(), "x".getBytes());
		// A targetFieldName with only one field is refused.
		assertEquals("输出字段为两个字段，以||分隔", new FlowRun("fileServerUploadAction").field("name", "errors-test.txt")
				.conf("fileName", "name", "targetFieldName", "group").error());
		file.delete();
		assertEquals("文件服务器下载文件失败", new FlowRun("fileServerDownloadAction").field("g", "group1", "p", "M00/00/00/none.txt")
				.conf("fileGroup", "g", "filePath", "p", "outputField", "local").error());
		// With no g field the group is empty and the download is refused before outputField is
		// needed.
		assertEquals("文件分组不能为空!", new FlowRun("fileServerDownloadAction").field("p", "x")
				.conf("fileGroup", "g", "filePath", "p").error());
	}
}
