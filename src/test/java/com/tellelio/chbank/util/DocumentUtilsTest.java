/*
 * Exercises the document helpers: TranCodePdfHandle formats voucher fields and writes a PDF with a
 * stamp image, NumberToZH spells out amounts, ExcelUtil builds .xls sheets, and
 * SignXmlToContextUtils reads key/value pairs from signed XML. The PDF test points the shared
 * systemConf bean's web root at a temporary directory holding a generated PNG, then puts the old
 * path back.
 */
package com.tellelio.chbank.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.test.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * The document helpers: voucher PDF with the amount in Chinese, .xls workbook, signed XML.
 */
public class DocumentUtilsTest {

	@SuppressWarnings("unchecked")
	@Test
	public void tranCodePdfHandleWritesVoucher() throws Exception {
		File webRoot = Files.createTempDirectory("webroot").toFile();
		// A blank 10x10 PNG is enough for the stamp; the voucher names it as stamp.png through
		// imagePath.
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", new File(webRoot, "stamp.png"));
		SystemConf systemConf = (SystemConf) Host.context().getBean("systemConf");
		String before = systemConf.getWebRootPath();
		systemConf.setWebRootPath(webRoot.getPath() + "/");
		try {
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("tradeDate", "2024-01-05");
			body.put("currencyAndAmoutMin", "10005.3");
			body.put("imagePath", "stamp.png");
			body.put("outPersonNameVal", "张三");
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("body", body);
			TranCodePdfHandle handle = new TranCodePdfHandle();
			HashMap<String, String> voucher = handle.formatData(new ClogicContext("voucher", "ebank", data));
			// 10005.3 is spelled out as ten thousand, zero, five yuan, three jiao, zero fen; the
			// short form keeps the digits as given, wrapped in ￥ and 元.
			assertEquals("人民币:壹万零伍元叁角零分", voucher.get("currencyAndAmoutMax"));
			assertEquals("￥10005.3元", voucher.get("currencyAndAmoutMin"));
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			handle.createFile(voucher, pdf);
			// ISO-8859-1 maps every byte to one char, so the binary PDF can be searched for its
			// %PDF header and its image object marker.
			String text = new String(pdf.toByteArray(), "ISO-8859-1");
			assertTrue(text.startsWith("%PDF"));
			assertTrue(text.contains("/Subtype/Image"));
		} finally {
			systemConf.setWebRootPath(before);
		}
	}

	@Test
	public void numberToZHRules() throws Exception {
		NumberToZH numberToZH = (NumberToZH) Host.context().getBean("numberToZH");
		// Whole amounts end in 整, and zero becomes 零元整.
		assertEquals("零元整", numberToZH.changeNumberToZH(0));
		assertEquals("壹佰元整", numberToZH.changeNumberToZH(100));
		try {
			// 1e17 is out of range, so the conversion must throw with this message rather than
			// return text.
			numberToZH.changeNumberToZH(1e17);
			throw new AssertionError("a too large amount was converted");
		} catch (Exception e) {
			assertEquals("金额过大，请核对金额", e.getMessage());
		}
	}

	@Test
	public void excelUtilBuildsSheetsOfRows() {
		HashMap<String, String> template = new HashMap<String, String>();
		template.put("name", "姓名");
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put("template", template);
		conf.put("title", "客户");
		// maxRowNum 2 spreads three rows over two sheets. Each sheet has the title in row 0, the
		// header in row 1 and data from row 2, so 王五 lands in row 2 of the second sheet.
		conf.put("maxRowNum", "2");
		conf.put("columnWidth", "5000");
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String name : new String[] { "张三", "null", "王五" }) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", name);
			rows.add(row);
		}
		HSSFWorkbook workbook = ExcelUtil.createExcel(rows, conf);
		assertEquals(2, workbook.getNumberOfSheets());
		HSSFSheet first = workbook.getSheetAt(0);
		assertEquals("客户", first.getRow(0).getCell(0).getStringCellValue());
		assertEquals("姓名", first.getRow(1).getCell(0).getStringCellValue());
		assertEquals(5000, first.getColumnWidth(0));
		// Only the template's column gets the configured width of 5000; columns 1 and 2 share a
		// common width.
		assertEquals(first.getColumnWidth(2), first.getColumnWidth(1));
		// A cell whose value is the string "null" is written as "--".
		assertEquals("--", first.getRow(3).getCell(0).getStringCellValue());
		assertEquals("王五", workbook.getSheetAt(1).getRow(2).getCell(0).getStringCellValue());
	}

	@Test
	public void signXmlToContextReadsKeyValues() throws Exception {
		SignXmlToContextUtils utils = new SignXmlToContextUtils();
		// Only the pairs under E reach the result; the D pair 付款账号 does not. The escaped &amp;
		// comes back as a plain &.
		Map<String, String> result = utils.getResult(
				"<T><D><M><k>付款账号</k><v>622</v></M></D><E><M><k>account</k><v>622</v></M><M><k>amount</k><v>9&amp;0</v></M></E></T>");
		assertEquals("622", result.get("account"));
		assertEquals("9&0", result.get("amount"));
		try {
			// A root element other than T is rejected with a BaseException coded SAFU0001.
			utils.getResult("<BEDC/>");
			throw new AssertionError("a wrong root was read");
		} catch (com.tellelio.core.exception.BaseException e) {
			assertEquals("SAFU0001", e.getErrorCode());
		}
	}

	@Test
	public void signXmlToContextReadsMessageWithoutPairs() throws Exception {
		// A message with a D section but no E section gives an empty map, not an error.
		assertTrue(new SignXmlToContextUtils().getResult("<T><D><M><k>a</k><v>1</v></M></D></T>").isEmpty());
	}

	@Test
	public void tranCodePdfHandleFailureReturnsNull() {
		HashMap<String, String> voucher = new HashMap<String, String>();
		voucher.put("imagePath", "no-such-stamp.png");
		// A stamp file that is missing makes createFile return null instead of throwing.
		assertNull(new TranCodePdfHandle().createFile(voucher, new ByteArrayOutputStream()));
	}
}
