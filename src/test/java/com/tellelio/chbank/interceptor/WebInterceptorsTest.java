/*
 * Runs *.do requests through Host to the chain's interceptors: a special-character check on body
 * values, multipart uploads of pictures and spreadsheets, picture download, a drawn validation
 * image and a one-time code check. Upload tests send the file part twice with MARK added to the
 * first copy; after checking the saved file, copies() counts and deletes the marked files left in
 * the same directory.
 */
package com.tellelio.chbank.interceptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.tellelio.chbank.action.DocumentActionsTest;
import com.tellelio.chbank.bean.ValidateCode;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.session.Session;
import com.tellelio.core.session.SessionManager;
import com.tellelio.test.Host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Interceptors in the chain of a *.do request.
 */
public class WebInterceptorsTest {

	/**
	 * Bytes sent as the uploaded picture, and compared with what is saved or streamed back.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0 };

	private static final byte[] XLS = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A,
			(byte) 0xE1, 0, 0 };

	@SuppressWarnings("unchecked")
	private static Map<String, Object> reply(MockHttpServletResponse response) throws Exception {
		return new Gson().fromJson(response.getContentAsString(), Map.class);
	}

	/**
	 * Unique per run, so marked copies from this run can be told apart from any other file.
	 */
	private static final String MARK = Long.toString(System.nanoTime());

	/**
	 * The request's file part twice (the first copy's content ends in MARK), then form fields.
	 */
	private static MockHttpServletRequest twice(MockHttpServletRequest request, String... fields) throws Exception {
		// ISO-8859-1 maps each byte to one char and back, so binary content survives the trip
		// through String.
		String body = new String(request.getContentAsByteArray(), "ISO-8859-1");
		String boundary = "------chbankBoundary";
		// end is where the closing boundary line starts.
		int end = body.lastIndexOf("\r\n" + boundary + "--");
		// MARK is added to the end of the first copy's content, then the last part is repeated
		// from its boundary line to end, giving an unmarked second copy.
		body = body.substring(0, end) + MARK + "\r\n" + body.substring(body.lastIndexOf(boundary + "\r\n"), end);
		// fields come in name/value pairs.
		for (int i = 0; i < fields.length; i += 2) {
			body += "\r\n" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1];
		}
		// The body is closed again with the final boundary.
		request.setContent((body + "\r\n" + boundary + "--\r\n").getBytes("ISO-8859-1"));
		return request;
	}

	/** Deletes the files in dir that hold content and counts them. */
	private static int copies(File dir, byte[] content) throws Exception {
		int count = 0;
		for (File file : dir.listFiles()) {
			// A file counts only when its bytes match and it is actually deleted.
			if (file.isFile() && Arrays.equals(content, Files.readAllBytes(file.toPath())) && file.delete()) {
				count++;
			}
		}
		return count;
	}

	private static byte[] marked(byte[] content) throws Exception {
		// Appends MARK the same way twice() does, so the result matches the first copy's bytes.
		return (new String(content, "ISO-8859-1") + MARK).getBytes("ISO-8859-1");
	}

	@Test
	public void specialCharacterCheckRejectsBodyValues() throws Exception {
		// Plain values in the body and in a list row pass with no errorCode.
		assertNull(Host.post("specialCheck", "{\"body\":{\"name\":\"Zhang San\",\"rows\":[{\"memo\":\"rent\"}]}}")
				.get("errorCode"));
		// An HTML-escaped tag is refused with ECNPB01031 and the value named in the message.
		Map<String, Object> tag = Host.post("specialCheck", "{\"body\":{\"name\":\"a&lt;b\"}}");
		assertEquals("ECNPB01031", tag.get("errorCode"));
		assertEquals("交易数据不可包含特殊字符:a&lt;b", tag.get("errorMsg"));
		// An SQL keyword inside a list row is caught too; its message uses a different colon.
		Map<String, Object> sql = Host.post("specialCheck", "{\"body\":{\"rows\":[{\"memo\":\"select name\"}]}}");
		assertEquals("交易数据不可包含特殊字符：select name", sql.get("errorMsg"));
	}

	@Test
	public void fileUpLoadSavesPngUnderDateDirectory() throws Exception {
		Map<String, Object> data = reply(Host.send(Host.multipart("uploadPic", "ad.png", PNG)));
		// the part's field name "file" is not the JSON the interceptor expects
		assertEquals("999999", data.get("errorCode"));
		MockHttpServletRequest request = Host.multipart("uploadPic", "ad.png", PNG);
		// The part's field name is replaced by JSON holding the flow number and user name the
		// interceptor reads.
		String body = new String(request.getContentAsByteArray(), "ISO-8859-1").replace("name=\"file\"",
				"name=\"{\\\"advPictureFlowno\\\":\\\"F1\\\",\\\"loginUserName\\\":\\\"u1\\\"}\"");
		request.setContent(body.getBytes("ISO-8859-1"));
		data = reply(Host.send(twice(request)));
		assertNull(data.get("errorMsg"));
		assertEquals("F1", data.get("advPictureFlowno"));
		assertEquals("u1", data.get("advPictureUsername"));
		// The saved path is the reply's upload way and upload name plus .png.
		File saved = new File((String) data.get("advPictureUploadway"), data.get("advPictureUploadname") + ".png");
		assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
		saved.delete();
		assertEquals("the first file of the request is kept", 1, copies(saved.getParentFile(), marked(PNG)));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void execlFileUpLoadKeepsFieldsAndChecksType() throws Exception {
		// A real sheet is built with the document test's header, one transfer row and the two
		// total rows.
		byte[] xls = Files.readAllBytes(DocumentActionsTest.xls(new File("target/upload-test.xls"),
				DocumentActionsTest.YNET_HEADER, DocumentActionsTest.transfer("6222000011112222", "100.25"),
				new String[] { "总笔数:", "1" }, new String[] { "总金额:", "100.25" }).toPath());
		Map<String, Object> data = reply(Host.send(twice(Host.multipart("uploadXls", "batch.xls", xls, "remark", "五月"),
				"filePath", "batch.xls")));
		assertEquals("五月", data.get("remark"));
		Map<String, Object> row = ((List<Map<String, Object>>) data.get("rows")).get(0);
		assertEquals("6222000099998888", row.get("recAcc"));
		// The reply's filePath holds the saved file's location.
		File saved = new File((String) data.get("filePath"));
		assertArrayEquals(xls, Files.readAllBytes(saved.toPath()));
		saved.delete();
		assertEquals("the first file of the request is kept", 1, copies(saved.getParentFile(), marked(xls)));
		// Picture bytes named .xls are refused with TBP900001, though a file is still saved at the
		// returned path.
		Map<String, Object> wrong = reply(Host.send(Host.multipart("uploadXls", "batch.xls", PNG)));
		assertEquals("TBP900001", wrong.get("errorCode"));
		new File((String) wrong.get("filePath")).delete();
	}

	@Test
	public void execlFileUpLoadCallBackPathSavesUnderUniqueName() throws Exception {
		Map<String, Object> data = reply(Host.send(twice(Host.multipart("uploadBack", "back.xls", XLS, "remark", "五月"),
				"path", "back.xls")));
		assertEquals("五月", data.get("remark"));
		File saved = new File((String) data.get("path"));
		assertTrue(saved.getName(), saved.getName().endsWith(".xls"));
		assertArrayEquals(XLS, Files.readAllBytes(saved.toPath()));
		saved.delete();
		// Only cleanup; the count is not checked here.
		copies(saved.getParentFile(), marked(XLS));
	}

	@Test
	public void picDownloadInPageStreamsPicture() throws Exception {
		File dir = new File("/tmp/chbank/download");
		dir.mkdirs();
		File pic = new File(dir, "logo-test.png");
		Files.write(pic.toPath(), PNG);
		MockHttpServletRequest request = Host.request("showPic");
		request.addParameter("picName", "logo-test.png");
		MockHttpServletResponse response = Host.send(request);
		// The body is already captured in the response, so the picture can go before the asserts.
		pic.delete();
		assertEquals("image/*", response.getContentType());
		assertArrayEquals(PNG, response.getContentAsByteArray());
		MockHttpServletRequest wrongType = Host.request("showPic");
		wrongType.addParameter("picName", "notes.txt");
		// A name that is not png, jpg or jif is refused with a JSON message.
		assertEquals("图片类型必须是png/jpg/jif其中一种！", reply(Host.send(wrongType)).get("errorMsg"));
	}

	private String newSession() {
		SessionManager sessionManager = (SessionManager) Host.context().getBean("sessionManager");
		// A fresh session, so codes and images from other tests cannot interfere.
		Session session = sessionManager.createSession(new MockHttpServletResponse(), new MockHttpServletRequest(), "ebank");
		return session.getId();
	}

	@Test
	public void transValidateCodeImgDrawsJpeg() throws Exception {
		MockHttpServletRequest request = Host.request("transImg");
		request.setCookies(new Cookie("ebank", newSession()));
		request.setContentType("application/json");
		request.setContent(("{\"payAcc\":\"6222020011112222333\",\"payeeName\":\"张三丰\",\"transAmount\":\"1,234.56\","
				+ "\"code\":\"0369\"}").getBytes("UTF-8"));
		MockHttpServletResponse response = Host.send(request);
		assertEquals("image/jpeg", response.getContentType());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
		// The drawn image is 295 by 77 pixels.
		assertEquals(295, image.getWidth());
		assertEquals(77, image.getHeight());
		int redDigits = 0;
		boolean lastRed = false;
		// A column counts as red when any of its top 25 pixels is strongly red; each run of red
		// columns starts one character, so redDigits counts red characters.
		for (int x = 0; x < image.getWidth(); x++) {
			boolean red = false;
			for (int y = 0; y < 25; y++) {
				Color color = new Color(image.getRGB(x, y));
				red |= color.getRed() > 180 && color.getGreen() < 80 && color.getBlue() < 80;
			}
			redDigits += red && !lastRed ? 1 : 0;
			lastRed = red;
		}
		assertEquals("positions 0, 3, 6 and 9 are drawn in red", 4, redDigits);

		MockHttpServletRequest noAccount = Host.request("transImg");
		noAccount.setCookies(new Cookie("ebank", newSession()));
		// Without a body the reply is JSON with an errorCode instead of an image.
		MockHttpServletResponse error = Host.send(noAccount);
		assertEquals("application/json;charset=UTF-8", error.getContentType());
		assertNotNull(reply(error).get("errorCode"));
	}

	private Map<String, Object> checkCode(String sessionId, String json) throws Exception {
		MockHttpServletRequest request = Host.request("checkCode");
		request.setCookies(new Cookie("ebank", sessionId));
		request.setContentType("application/json");
		request.setContent(json.getBytes("UTF-8"));
		return reply(Host.send(request));
	}

	@Test
	public void validateCodeIsCheckedOnce() throws Exception {
		String sessionId = newSession();
		SessionManager sessionManager = (SessionManager) Host.context().getBean("sessionManager");
		// getSessionInfo returns the session's ValidateCode, with the new one as default; putValue
		// stores a code per target transaction.
		ValidateCode codes = (ValidateCode) sessionManager.getSessionInfo("ebank", "ValidateCode", sessionId, new ValidateCode());
		codes.putValue("T001", "1234");
		assertNull(checkCode(sessionId, "{\"valiCode\":\"1234\",\"targetTran\":\"T001\"}").get("errorCode"));
		// The same right code a second time is refused with BLEC0003, so a code works only once.
		assertEquals("BLEC0003", checkCode(sessionId, "{\"valiCode\":\"1234\",\"targetTran\":\"T001\"}").get("errorCode"));
		codes.putValue("T001", "5678");
		// After a new code is stored, the old one is refused with BLEC0004.
		assertEquals("BLEC0004", checkCode(sessionId, "{\"valiCode\":\"1234\",\"targetTran\":\"T001\"}").get("errorCode"));
		assertEquals("验证码目标交易号(targetTran)为空！", checkCode(sessionId, "{\"valiCode\":\"1234\"}").get("errorMsg"));
		// freeCode needs no code and passes.
		assertNull(reply(Host.send(Host.request("freeCode"))).get("errorCode"));
		MockHttpServletRequest rewritten = Host.request("freeCode");
		// A URI with a ;jsessionid suffix still passes when preHandle is called straight on the
		// interceptor.
		rewritten.setRequestURI("/freeCode.do;jsessionid=" + sessionId);
		assertTrue(((ValidateCodeInterceptor) Host.context().getBean("codeCheck")).preHandle(rewritten,
				new MockHttpServletResponse(), new ClogicContext("freeCode", "ebank", new HashMap<String, Object>())));
	}
}
