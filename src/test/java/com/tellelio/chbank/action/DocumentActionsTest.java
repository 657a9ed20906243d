/*
 * Exercises the flow actions that read spreadsheets and text files into lists in the data map, and
 * those that write lists back out to text and .xls files. The xls helper builds .xls fixtures with
 * Apache POI and writes them under the download directory or under a dated files directory, and
 * each test deletes its files afterwards. The batch-file tests share YNET_HEADER and transfer to
 * build twelve-column rows, which are followed by a count row and a total row. Error cases either
 * compare the text the action fails with or catch the thrown exception and check its code.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellelio.chbank.util.DateUtilFormate;
import com.tellelio.test.FlowRun;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * Uploaded .xls files and text files into lists, lists into text files and .xls exports.
 */
public class DocumentActionsTest {

	/**
	 * The Excel reader named by xlsFileName looks up bare file names in this directory, so
	 * fixtures written here are found by name alone.
	 */
	private static final File DOWNLOAD = new File("/tmp/chbank/download");

	/** An .xls file of string cells: rows of cells, with a row of headers first; a null cell is left out. */
	public static File xls(File file, String[]... rows) throws Exception {
		// The parent directories are created first so the stream below can open a file in a new
		// location. A cell is created only for a non-null string, so a null leaves a cell that was
		// never created, which is not the same as an empty-string cell.
		file.getParentFile().mkdirs();
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet();
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				if (rows[r][c] != null) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
		}
		// Writing to an existing file replaces it, and ynetAnalyExcelReadsNeverEditedCells relies
		// on this to rewrite its fixture.
		FileOutputStream out = new FileOutputStream(file);
		workbook.write(out);
		out.close();
		return file;
	}

	@Test
	public void analyExcelReadsRowsFromDownloadDirectory() throws Exception {
		// The sheet has a header row and two data rows; the header is skipped, which leaves two
		// list rows.
		File file = xls(new File(DOWNLOAD, "batch-test.xls"), new String[] { "账号", "金额" },
				new String[] { "6222", "10.00" }, new String[] { "6223", "20.00" });
		// The list declares a memo column that fieldName does not fill, and the action leaves that
		// column as an empty string rather than null.
		FlowRun run = new FlowRun("analyExcelAction").list("rows", "acc||amt||memo").field("xls", "batch-test.xls")
				.conf("collName", "rows", "fieldName", "acc||amt", "xlsFileName", "xls").execute();
		assertEquals(2, run.list("rows").size());
		assertEquals("20.00", run.value("rows", 1, "amt"));
		assertEquals("", run.value("rows", 1, "memo"));
		file.delete();
		// A name that climbs out of the download directory with .. is rejected, and the message
		// quotes the path.
		assertEquals("文件路径非法: ../x.xls", new FlowRun("analyExcelAction").list("rows", "acc").field("xls", "../x.xls")
				.conf("collName", "rows", "fieldName", "acc", "xlsFileName", "xls").error());
		// A file with an .xls name but plain text content is refused, and the action deletes it,
		// which assertFalse checks below.
		File text = new File(DOWNLOAD, "not-xls.xls");
		Files.write(text.toPath(), "plain text".getBytes("UTF-8"));
		assertEquals("请选择xls格式文件上传！", new FlowRun("analyExcelAction").list("rows", "acc").field("xls", "not-xls.xls")
				.conf("collName", "rows", "fieldName", "acc", "xlsFileName", "xls").error());
		assertFalse(text.exists());
	}

	@Test
	public void commonlibAndHdyhAnalyExcelReadUploadedFile() throws Exception {
		// The two readers find the upload from the datePath and newFileName fields, so the fixture
		// is written under files/20240105 with the same name.
		File file = xls(new File("/tmp/chbank/files/20240105/_upload-test.xls"), new String[] { "账号" },
				new String[] { "6222" }, new String[] { "6223" });
		for (String action : new String[] { "commonlibAnalyExcelAction", "hdyhAnalyExcelAction" }) {
			FlowRun run = new FlowRun(action).list("rows", "acc||memo")
					.field("datePath", "20240105", "newFileName", "_upload-test.xls")
					.conf("collName", "rows", "fieldName", "acc").execute();
			// The action name is used as the assertion message, so a failure shows which of the
			// two readers broke.
			assertEquals(action, "6223", run.value("rows", 1, "acc"));
			assertEquals(action, "", run.value("rows", 1, "memo"));
		}
		file.delete();
	}

	/**
	 * Fixes the column order of a batch sheet; transfer fills these twelve columns in the same
	 * order.
	 */
	public static final String[] YNET_HEADER = { "付款账号", "付款户名", "收款账号", "收款户名", "行号", "行名", "转账类型", "账户类型", "金额", "备注",
			"用途", "附言" };

	/**
	 * Builds one batch row that pays from payAcc to a fixed receiving account, with the amount at
	 * index 8. Passing that receiving account as payAcc makes the two accounts equal.
	 */
	public static String[] transfer(String payAcc, String amount) {
		return new String[] { payAcc, "张三", "6222000099998888", "李四", "", "", "0", "0", amount, "房租", "工资", "附言" };
	}

	@Test
	public void ynetAnalyExcelValidatesBatchFile() throws Exception {
		// Two transfers are followed by a count of 2 and a total of 100.25 + 200.25 = 300.50.
		// These match the rows, so the error list stays empty.
		File good = xls(new File(DOWNLOAD, "ynet-good.xls"), YNET_HEADER, transfer("6222000011112222", "100.25"),
				transfer("6222000011113333", "200.25"), new String[] { "总笔数:", "2" }, new String[] { "总金额:", "300.50" });
		FlowRun run = new FlowRun("ynetAnalyExcelAction").list("rows", "payAcc||recAcc||amt").list("errors", "msg")
				.field("xls", good.getPath()).conf("collName", "rows", "errorCollName", "errors", "collFieldName",
						"payAcc||payName||recAcc||recName||bankNo||bankName||type||accType||amt", "errorCollFieldName", "msg",
						"xlsName", "xls")
				.execute();
		assertEquals(2, run.list("rows").size());
		assertEquals("200.25", run.value("rows", 1, "amt"));
		assertEquals(0, run.list("errors").size());
		good.delete();

		// A single row that pays to its own account with an amount of -1 produces two errors and
		// no accepted row; the account error is listed before the amount error.
		File bad = xls(new File(DOWNLOAD, "ynet-bad.xls"), YNET_HEADER, transfer("6222000099998888", "-1"),
				new String[] { "总笔数:", "1" }, new String[] { "总金额:", "-1" });
		run = new FlowRun("ynetAnalyExcelAction").list("rows", "payAcc").list("errors", "msg").field("xls", bad.getPath())
				.conf("collName", "rows", "errorCollName", "errors", "collFieldName", "payAcc", "errorCollFieldName", "msg",
						"xlsName", "xls")
				.execute();
		assertEquals(0, run.list("rows").size());
		assertEquals("第1行,付款账号和收款账号相同。", run.value("errors", 0, "msg"));
		assertEquals("第1行-》转出金额不能能为空,或小于零", run.value("errors", 1, "msg"));
		// With no errors list declared in the data map, errorCollName names nothing that is a
		// list, and the action fails.
		assertEquals("非集合类型: errors", new FlowRun("ynetAnalyExcelAction").list("rows", "payAcc").field("xls", bad.getPath())
				.conf("collName", "rows", "errorCollName", "errors", "collFieldName", "payAcc", "errorCollFieldName", "msg",
						"xlsName", "xls")
				.error());
		bad.delete();
	}

	@Test
	public void collectionToTxtWritesRows() throws Exception {
		// System.nanoTime makes the name unique for each run, because the action will not write
		// over an existing file, as the second run checks.
		String name = "txt-test-" + System.nanoTime();
		// The second row has no b value, and the action writes it as the text null.
		FlowRun run = new FlowRun("collectionToTXTAction").list("rows", "a||b").row("rows", "a", "1", "b", "x")
				.row("rows", "a", "2").field("name", name, "count", "2")
				.conf("collName", "rows", "contextNames", "a||b", "fileName", "name", "savePath", "path", "saveFileName",
						"file", "dataMapNames", "count")
				.execute();
		File file = new File(run.value("path"));
		// The file is written to a subdirectory of /tmp/chbank/txt named by
		// DateUtilFormate.getDate(), under the name field plus .txt. The fields named by savePath
		// and saveFileName receive the full path and the bare name.
		assertEquals(new File("/tmp/chbank/txt/" + DateUtilFormate.getDate(), name + ".txt"), file);
		assertEquals(name + ".txt", run.value("file"));
		List<String> lines = Files.readAllLines(file.toPath());
		// The first line holds the dataMapNames field's value followed by a separator. Each row
		// then follows with every value ended by |.
		assertEquals("2|", lines.get(0));
		assertEquals("1|x|", lines.get(1));
		assertEquals("2|null|", lines.get(2));
		// Reusing the name in the same directory makes the action throw a BaseException with code
		// SAUT00010 instead of returning an error text, so the test catches it directly.
		FlowRun again = new FlowRun("collectionToTXTAction").list("rows", "a").row("rows", "a", "1").field("name", name)
				.conf("collName", "rows", "contextNames", "a", "fileName", "name", "savePath", "path", "saveFileName", "file");
		try {
			again.execute();
			throw new AssertionError("an existing file was written again");
		} catch (com.tellelio.core.exception.BaseException e) {
			assertEquals("SAUT00010", e.getErrorCode());
		}
		file.delete();
	}

	@Test
	public void parserTxtListSkipsHeaderLine() throws Exception {
		// With this configuration the first line, head, is skipped, which leaves two rows.
		File file = File.createTempFile("parser", ".txt");
		Files.write(file.toPath(), "head\n1|a|\n2|b|\n".getBytes());
		FlowRun run = new FlowRun("parserTxtListAction").list("rows", "no||name").field("file", file.getPath())
				.conf("fileName", "file", "columnName", "rows", "fieldName", "no||name", "type", "1").execute();
		assertEquals(2, run.list("rows").size());
		assertEquals("b", run.value("rows", 1, "name"));
		// columnName must name a list that already exists in the data map, and none is declared
		// here.
		assertEquals("数据集合不存在: none", new FlowRun("parserTxtListAction").field("file", file.getPath())
				.conf("fileName", "file", "columnName", "none", "fieldName", "no").error());
		file.delete();
	}

	@Test
	public void readerBigTxtReadsFromStartIndex() throws Exception {
		File file = File.createTempFile("big", ".txt");
		StringBuilder lines = new StringBuilder();
		// Writes seven lines, 0|v0 through 6|v6, then an eighth line whose middle value is empty,
		// for eight lines in all.
		for (int i = 0; i < 7; i++) {
			lines.append(i).append("|v").append(i).append("\n");
		}
		// an empty last column, as CollectionToTXTAction writes it
		lines.append("7||\n");
		Files.write(file.toPath(), lines.toString().getBytes());
		FlowRun run = new FlowRun("readerBigTxtToListAction").list("rows", "no||v").field("file", file.getPath(), "start", "3")
				.conf("fileName", "file", "columnName", "rows", "fieldName", "no||v", "startIndex", "start", "newSizeName",
						"next")
				.execute();
		assertEquals(5, run.list("rows").size());
		assertEquals("3", run.value("rows", 0, "no"));
		// The empty middle column of 7|| comes back as an empty string, not null.
		assertEquals("", run.value("rows", 4, "v"));
		assertEquals("5003", run.value("next"));
		file.delete();
	}

	@Test
	public void downloadPaperExportsXls() throws Exception {
		// The list columns are the user fields that the export writes; only the file type,
		// encoding and listName are configured.
		FlowRun run = new FlowRun("downloadPaper").list("users", "userId||userName||branchName||userType||userPhone||userMobile")
				.row("users", "userId", "u1", "userName", "张三", "branchName", "b", "userType", "1", "userPhone", "p",
						"userMobile", "m")
				.conf("fileType", "xls", "encoding", "UTF-8", "listName", "users").execute();
		File file = new File(run.value("downloadFile"));
		// The export goes to the download directory under an .xls name, and its path comes back in
		// the downloadFile field.
		assertTrue(file.getPath(), file.getPath().startsWith("/tmp/chbank/download/") && file.getName().endsWith(".xls"));
		FileInputStream in = new FileInputStream(file);
		HSSFWorkbook workbook = new HSSFWorkbook(in);
		in.close();
		// getLastRowNum counts from zero, so 2 means three rows: a first row, the headings in row
		// 1 and the single user in row 2, with the name in column 1.
		assertEquals(2, workbook.getSheetAt(0).getLastRowNum());
		assertEquals("姓名", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
		assertEquals("张三", workbook.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
		file.delete();
		try {
			// An unsupported fileType throws an InterceptorException whose message is the code
			// EBIM0701.
			new FlowRun("downloadPaper").conf("fileType", "pdf", "encoding", "UTF-8").execute();
			throw new AssertionError("an unknown type was exported");
		} catch (com.tellelio.core.exception.InterceptorException e) {
			assertEquals("EBIM0701", e.getErrorMessage());
		}
	}

	@Test
	public void analyExcelReadsShortRowsByColumn() throws Exception {
		// The second row holds only an account, and the third has no account cell at all. Every
		// reader keeps one row, the short one, whose absent amount becomes an empty string.
		String[][] rows = { { "账号", "金额" }, { "6222" }, { null, "20.00" } };
		// The same rows are written to both places, the files directory for the two upload readers
		// and the download directory for analyExcelAction, and all fields are set so each action
		// finds its own file.
		File saved = xls(new File("/tmp/chbank/files/20240105/_short-test.xls"), rows);
		File downloaded = xls(new File(DOWNLOAD, "short-test.xls"), rows);
		for (String action : new String[] { "commonlibAnalyExcelAction", "hdyhAnalyExcelAction", "analyExcelAction" }) {
			FlowRun run = new FlowRun(action).list("rows", "acc||amt")
					.field("datePath", "20240105", "newFileName", "_short-test.xls", "xls", "short-test.xls")
					.conf("collName", "rows", "fieldName", "acc||amt", "xlsFileName", "xls").execute();
			assertEquals(action, 1, run.list("rows").size());
			assertEquals(action, "", run.value("rows", 0, "amt"));
		}
		saved.delete();
		downloaded.delete();
	}

	/**
	 * Runs the batch reader on the file with the nine-column mapping and an errors list.
	 */
	private FlowRun ynet(File file) throws Exception {
		return new FlowRun("ynetAnalyExcelAction").list("rows", "payAcc||amt").list("errors", "msg").field("xls", file.getPath())
				.conf("collName", "rows", "errorCollName", "errors", "collFieldName",
						"payAcc||payName||recAcc||recName||bankNo||bankName||type||accType||amt", "errorCollFieldName", "msg",
						"xlsName", "xls")
				.execute();
	}

	@Test
	public void ynetAnalyExcelReadsNeverEditedCells() throws Exception {
		String[] first = transfer("6222000011112222", "100.25");
		// Index 9 becomes a cell that was never created, and the second row is cut to eleven
		// columns; neither change produces an error.
		first[9] = null;
		File file = xls(new File(DOWNLOAD, "ynet-cells.xls"), YNET_HEADER, first,
				Arrays.copyOf(transfer("6222000011113333", "200.25"), 11), new String[] { "总笔数:", "2" },
				new String[] { "总金额:", "300.50" });
		FlowRun run = ynet(file);
		assertEquals(0, run.list("errors").size());
		assertEquals("200.25", run.value("rows", 1, "amt"));
		// Blanking the first row's pay account and rewriting the file gives a one-row batch whose
		// only error is the empty pay account.
		first[0] = null;
		xls(file, YNET_HEADER, first, new String[] { "总笔数:", "1" }, new String[] { "总金额:", "100.25" });
		assertEquals("第1行,付款账号不能为空", ynet(file).value("errors", 0, "msg"));
		file.delete();
	}

	@Test
	public void txtListActionsFailOnMissingFile() throws Exception {
		// Both text readers give the same message for a path that does not exist.
		assertEquals("找不到指定的文件", new FlowRun("parserTxtListAction").list("rows", "no").field("file", "/tmp/chbank/none.txt")
				.conf("fileName", "file", "columnName", "rows", "fieldName", "no").error());
		assertEquals("找不到指定的文件", new FlowRun("readerBigTxtToListAction").list("rows", "no").field("file", "/tmp/chbank/none.txt",
				"start", "0").conf("fileName", "file", "columnName", "rows", "fieldName", "no", "startIndex", "start", "newSizeName",
						"next").error());
	}
}
