/*
 * Posts multipart uploads to /uploadImg through a DispatcherServlet context built from
 * mvc-context.xml, then parses the reply and checks the saved file. A success answers state 0 with
 * an HTML-escaped original name, a generated new name and a datePath under /tmp/chbank/files; an
 * empty file or a failed read answers the literal failure text instead.
 */
package com.tellelio.chbank.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.google.gson.Gson;
import com.tellelio.test.Host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * POST /uploadImg through the DispatcherServlet of mvc-context.xml.
 */
public class FileControllerTest {

	/**
	 * A fresh web context per call; the host context as parent lets the controller reach host
	 * beans, and the MockServletContext is needed before refresh() can load a web context.
	 */
	private MockMvc mvc() {
		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setParent(Host.context());
		context.setConfigLocation("classpath:mvc-context.xml");
		context.setServletContext(new MockServletContext());
		context.refresh();
		return MockMvcBuilders.webAppContextSetup(context).build();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void uploadImgSavesFileUnderDateDirectory() throws Exception {
		byte[] content = "picture".getBytes("UTF-8");
		// The part name "img" matches the fileId parameter; the original name holds angle brackets
		// to show the escaping in the reply.
		String reply = mvc().perform(multipart("/uploadImg").file(new MockMultipartFile("img", "a<b>.png", "image/png", content))
				.param("fileId", "img")).andReturn().getResponse().getContentAsString();
		Map<String, String> result = new Gson().fromJson(reply, Map.class);
		assertEquals("0", result.get("state"));
		assertEquals("a&lt;b&gt;.png", result.get("originalFileName"));
		String newFileName = result.get("newFileName");
		// The new name is an underscore, 14 to 17 digits, then the original suffix, for example
		// _20240105123045123.png.
		assertTrue(newFileName, newFileName.matches("_[0-9]{14,17}\\.png"));
		// datePath from the reply places the saved file; its bytes must equal what was sent.
		File saved = new File("/tmp/chbank/files/" + result.get("datePath"), newFileName);
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
		saved.delete();
	}

	@Test
	public void emptyFileAnswersFailure() throws Exception {
		String reply = mvc().perform(multipart("/uploadImg").file(new MockMultipartFile("img", "a.png", "image/png", new byte[0]))
				.param("fileId", "img")).andReturn().getResponse().getContentAsString();
		// The failure reply is single-quoted text, not JSON Gson could parse, so it is compared as
		// a plain string.
		assertEquals("{'state':'1'}", reply);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void uploadImgNameWithoutSuffix() throws Exception {
		String reply = mvc().perform(multipart("/uploadImg").file(new MockMultipartFile("img", "readme", "text/plain", "x".getBytes()))
				.param("fileId", "img")).andReturn().getResponse().getContentAsString();
		Map<String, String> result = new Gson().fromJson(reply, Map.class);
		assertEquals("0", result.get("state"));
		// An original name without a dot gets a new name of digits only, with no suffix.
		assertTrue(result.get("newFileName"), result.get("newFileName").matches("_[0-9]{14,17}"));
		// Wrapping delete() in assertTrue both cleans up and proves the file was written.
		assertTrue(new File("/tmp/chbank/files/" + result.get("datePath"), result.get("newFileName")).delete());
	}

	@Test
	public void uploadImgReadFailureAnswersFailure() throws Exception {
		// The override makes every read of the part's stream throw an IOException, so the upload
		// fails while copying.
		MockMultipartFile broken = new MockMultipartFile("img", "a.png", "image/png", "picture".getBytes()) {
			@Override
			public InputStream getInputStream() {
				return new InputStream() {
					public int read() throws IOException {
						throw new IOException("connection reset");
					}
				};
			}
		};
		String reply = mvc().perform(multipart("/uploadImg").file(broken).param("fileId", "img")).andReturn().getResponse()
				.getContentAsString();
		// A read failure answers the same state 1 as an empty file.
		assertEquals("{'state':'1'}", reply);
	}
}
