/*
 * Runs an embedded Apache FtpServer on port 2121 with one write-enabled user homed in
 * target/ftp-home. The server starts once before the class and stops after it. The tests drive
 * FtpUtils uploads and downloads, and the ftpGetFileAction flow, which fetches today's compressed
 * product file and reloads ds_productinfo through the main JdbcTemplate. Nothing clears the home
 * or local directories, so files written by one test stay there for the others.
 */
package com.tellelio.chbank.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellelio.chbank.action.FtpGetFileAction;
import com.tellelio.test.FlowRun;
import com.tellelio.test.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * FTP transfers against a real FTP server on this machine (port 2121, the tests' setting).
 */
public class FtpTest {

	private static FtpServer server;

	private static File home = new File("target/ftp-home");

	/**
	 * The local directory can be moved with the chbank.ftp.localPath system property and otherwise
	 * defaults to target/ftp-local/.
	 */
	private static File local = new File(System.getProperty("chbank.ftp.localPath", "target/ftp-local/"));

	@BeforeClass
	public static void startServer() throws Exception {
		home.mkdirs();
		local.mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(2121);
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("ftppass");
		user.setHomeDirectory(home.getAbsolutePath());
		// Without WritePermission the server would refuse uploads, and the upload assertions would
		// fail.
		user.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		// Saving the user registers the ftpuser/ftppass login that every transfer below uses.
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void ftpGetFileActionReloadsProducts() throws Exception {
		// The name carries today's date, for example ckcpdhb.20240105.unl.00, and the server copy
		// gets a .Z suffix while its content is gzip.
		String name = "ckcpdhb." + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".unl.00";
		StringBuilder products = new StringBuilder();
		for (int i = 1; i <= 2; i++) {
			// Each product line has 17 pipe-separated fields: code, name, customer type "1", and
			// so on.
			products.append("P00" + i + "|理财" + i + "|1|S|CNY|R|0|3.5|0|100000|1000|100|500000|20260101|20261231|B|x\n");
		}
		// A line with too few fields; the final count of 2 shows it is not loaded.
		products.append("short|line\n");
		GZIPOutputStream compressed = new GZIPOutputStream(new FileOutputStream(new File(home, name + ".Z")));
		// GBK, so the Chinese product names reach the table intact.
		compressed.write(products.toString().getBytes("GBK"));
		compressed.close();
		// Removing any earlier local copy means the action must download the file again.
		new File(local, name).delete();
		JdbcTemplate jdbc = (JdbcTemplate) Host.context().getBean("mainJdbcTemplate");
		// The OLD row is gone afterwards, since only P001 and P002 are counted, so the action
		// replaces the table's contents.
		jdbc.update("insert into ds_productinfo (PII_PRODUCTCODE, PII_PRODUCTCATEGORY) values ('OLD', '001')");

		FlowRun run = new FlowRun("ftpGetFileAction").conf("dataSource", "mainDB", "outputField", "flag").execute();
		assertEquals("0", run.value("flag"));
		Map<String, Object> row = jdbc.queryForMap("select * from ds_productinfo where PII_PRODUCTCODE = 'P002'");
		assertEquals("理财2", row.get("PII_PRODUCTNAME"));
		assertEquals("001", row.get("PII_PRODUCTCATEGORY"));
		assertEquals(2, jdbc.queryForObject("select count(*) from ds_productinfo", Integer.class).intValue());
	}

	@Test
	public void uploadAndDownloadFiles() throws Exception {
		File source = new File(local, "up.txt");
		Files.write(source.toPath(), "hello".getBytes("UTF-8"));
		assertTrue(FtpUtils.uploadFtpFile("localhost", 2121, "ftpuser", "ftppass", "/", "task.txt", source.getPath()));
		// A remote directory that does not exist makes the upload return false.
		assertFalse(FtpUtils.uploadFtpFile("localhost", 2121, "ftpuser", "ftppass", "/no-such-dir", "task.txt",
				source.getPath()));
		assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(new File(home, "task.txt").toPath()));
		assertTrue(FtpUtils.uploadFile("localhost", 2121, "ftpuser", "ftppass", "/", "direct.txt",
				new ByteArrayInputStream("direct".getBytes("UTF-8"))));
		File down = new File(local, "down");
		down.mkdirs();
		assertTrue(FtpUtils.downFile("localhost", 2121, "ftpuser", "ftppass", "/", "direct.txt", down.getPath()));
		assertArrayEquals("direct".getBytes("UTF-8"), Files.readAllBytes(new File(down, "direct.txt").toPath()));
		// A wrong password also returns false instead of throwing.
		assertFalse(FtpUtils.uploadFile("localhost", 2121, "ftpuser", "wrong", "/", "no.txt",
				new ByteArrayInputStream(new byte[1])));
	}

	@Test
	public void ftpGetFileActionReportsFailures() throws Exception {
		String name = "ckcpdhb." + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".unl.00";
		GZIPOutputStream compressed = new GZIPOutputStream(new FileOutputStream(new File(home, name + ".Z")));
		// a customer type longer than its column: the insert fails after the delete
		compressed.write("P001|理财1|PERSONAL01|S|CNY|R|0|3.5|0|100000|1000|100|500000|20260101|20261231|B|x\n".getBytes("GBK"));
		compressed.close();
		JdbcTemplate jdbc = (JdbcTemplate) Host.context().getBean("mainJdbcTemplate");
		jdbc.update("insert into ds_productinfo (PII_PRODUCTCODE, PII_PRODUCTCATEGORY) values ('KEEP', '001')");
		// Flag "1" reports the failure. KEEP is still there afterwards, so the delete that ran
		// before the failing insert did not remain.
		assertEquals("1", new FlowRun("ftpGetFileAction").conf("dataSource", "mainDB", "outputField", "flag").execute().value("flag"));
		assertEquals(1, jdbc.queryForObject("select count(*) from ds_productinfo where PII_PRODUCTCODE = 'KEEP'", Integer.class).intValue());
		FtpGetFileAction action = (FtpGetFileAction) Host.context().getBean("ftpGetFileAction");
		String port = action.getFtpport();
		// Port 1 makes the connection fail. The action is a shared bean, so its real port is put
		// back in finally.
		action.setFtpport("1");
		try {
			assertEquals("1", new FlowRun("ftpGetFileAction").conf("dataSource", "mainDB", "outputField", "flag").execute().value("flag"));
		} finally {
			action.setFtpport(port);
		}
	}

	@Test
	public void downFileReportsFailedTransfer() throws Exception {
		// a directory of the file's name is listed but cannot be retrieved
		new File(home, "folder.txt").mkdirs();
		assertFalse(FtpUtils.downFile("localhost", 2121, "ftpuser", "ftppass", "/", "folder.txt", local.getPath()));
	}

	/**
	 * The timeout stops a hung transfer from blocking the build.
	 */
	@Test(timeout = 30000)
	public void concurrentDownloadsUseTheirOwnClients() throws Exception {
		Files.write(new File(home, "shared.txt").toPath(), "shared".getBytes("UTF-8"));
		// Thread t fills slots t*5 to t*5+4, so 4 threads with 5 downloads each cover all 20
		// slots, and each thread writes into its own directory.
		final boolean[] results = new boolean[20];
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final int first = t * 5;
			final File dir = new File(local, "thread" + t);
			dir.mkdirs();
			threads[t] = new Thread() {
				public void run() {
					for (int i = first; i < first + 5; i++) {
						results[i] = FtpUtils.downFile("localhost", 2121, "ftpuser", "ftppass", "/", "shared.txt", dir.getPath());
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		for (int i = 0; i < results.length; i++) {
			assertTrue("download " + i, results[i]);
		}
		// The last thread's copy is compared byte for byte, as a check that the concurrent
		// transfers kept the content intact.
		assertArrayEquals("shared".getBytes("UTF-8"), Files.readAllBytes(new File(local, "thread3/shared.txt").toPath()));
	}
}
