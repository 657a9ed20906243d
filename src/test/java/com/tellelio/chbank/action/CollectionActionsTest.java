/*
 * Runs the list actions through FlowRun on small lists, checking how each one finds its list and
 * columns from the configuration, what it writes into the rows and which rows it keeps. It also
 * checks the code or message each gives when the list or a setting is missing.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;

import com.tellelio.test.FlowRun;

import org.junit.Test;

/**
 * Actions on the lists of the data map, run as flow steps.
 */
public class CollectionActionsTest {

	/**
	 * Builds a list named rows with the given column and status, one row per value, whatever their
	 * number.
	 */
	private FlowRun threeRows(String action, String column, String... values) {
		FlowRun run = new FlowRun(action).list("rows", column + "||status");
		for (String value : values) {
			run.row("rows", column, value);
		}
		return run;
	}

	@Test
	public void addValueToCollectionSetsColumnsOfEveryRow() throws Exception {
		// Names and values pair up by position, and every row gets the same values; remark is not
		// a declared column, yet it is still filled.
		FlowRun run = threeRows("addValueToCollectionAction", "a", "1", "2").field("st", "OK", "rm", "note")
				.conf("collName", "rows", "fieldName", "status||remark", "fieldValue", "st||rm").execute();
		assertEquals("OK", run.value("rows", 1, "status"));
		assertEquals("note", run.value("rows", 0, "remark"));
	}

	@Test
	public void addValueToCollectionRules() throws Exception {
		// operateType 1 empties the list instead of setting values.
		FlowRun reset = threeRows("addValueToCollectionAction", "a", "1", "2").field("st", "OK")
				.conf("collName", "rows", "fieldName", "status", "fieldValue", "st", "operateType", "1").execute();
		assertEquals(0, reset.list("rows").size());
		// Two names against one value is rejected.
		assertEquals("数据匹配有误", threeRows("addValueToCollectionAction", "a", "1")
				.conf("collName", "rows", "fieldName", "status||a", "fieldValue", "st").error());
		// collName must point at a list, not at a plain field.
		assertEquals("非集合类型: st", new FlowRun("addValueToCollectionAction").field("st", "x")
				.conf("collName", "st", "fieldName", "a", "fieldValue", "b").error());
	}

	@Test
	public void channelDataInIcollFiltersByEachRule() throws Exception {
		// fieldType 0 drops rows equal to the value of the field drop, so both 2s go and only 3
		// remains.
		FlowRun equal = threeRows("channelDataInIcollAction", "no", "2", "2", "3").field("drop", "2")
				.conf("collName", "rows", "fileName", "no", "fieldType", "0", "fieldMapping", "drop").execute();
		assertEquals(1, equal.list("rows").size());
		assertEquals("3", equal.value("rows", 0, "no"));
		// fieldType 1 takes literal values joined by ||, keeping rows 1 and 3, whereas the other
		// types name a data field.
		FlowRun in = threeRows("channelDataInIcollAction", "no", "1", "2", "3")
				.conf("collName", "rows", "fileName", "no", "fieldType", "1", "fieldMapping", "1||3").execute();
		assertEquals("3", in.value("rows", 1, "no"));
		assertEquals(2, in.list("rows").size());
		// fieldType 2 keeps rows at most max and fieldType 3 keeps rows at least min, each leaving
		// two of 1, 2, 3.
		FlowRun atMost = threeRows("channelDataInIcollAction", "no", "1", "2", "3").field("max", "2")
				.conf("collName", "rows", "fileName", "no", "fieldType", "2", "fieldMapping", "max").execute();
		assertEquals("2", atMost.value("rows", 1, "no"));
		assertEquals(2, atMost.list("rows").size());
		FlowRun atLeast = threeRows("channelDataInIcollAction", "no", "1", "2", "3").field("min", "2")
				.conf("collName", "rows", "fileName", "no", "fieldType", "3", "fieldMapping", "min").execute();
		assertEquals("2", atLeast.value("rows", 0, "no"));
		assertEquals(2, atLeast.list("rows").size());
	}

	@Test
	public void channelDataInIcollWithoutListOrConf() throws Exception {
		// A missing list ends with code 1 rather than an error, unlike a missing setting.
		assertEquals(1, new FlowRun("channelDataInIcollAction")
				.conf("collName", "none", "fileName", "no", "fieldType", "1", "fieldMapping", "1").execute().code);
		assertEquals("组件参数配置为空", new FlowRun("channelDataInIcollAction").conf("collName", "rows").error());
	}

	@Test
	public void checkIdInCollectionComparesWithFirstRow() throws Exception {
		// Code 0 when every row matches the first row's value, 1 once any row differs.
		assertEquals(0, threeRows("checkIdInCollectionAction", "d", "1", "1").conf("collName", "rows", "fileName", "d")
				.execute().code);
		assertEquals(1, threeRows("checkIdInCollectionAction", "d", "1", "1", "2").conf("collName", "rows", "fileName", "d")
				.execute().code);
		assertEquals("集合不能为空", new FlowRun("checkIdInCollectionAction").conf("collName", "none").error());
	}

	@Test
	public void deReplicationListKeepsFirstOfEachKey() throws Exception {
		// Keys 1, 2, 1, 3, 2 keep their first rows, leaving 1, 2, 3 in their original order.
		FlowRun run = threeRows("deReplicationListAction", "k", "1", "2", "1", "3", "2")
				.conf("columnName", "rows", "key", "k").execute();
		assertEquals(3, run.list("rows").size());
		assertEquals("3", run.value("rows", 2, "k"));
		assertEquals("数据集合不存在: none", new FlowRun("deReplicationListAction").conf("columnName", "none").error());
	}

	@Test
	public void getIcollIndexWritesEachRowsIndex() throws Exception {
		FlowRun run = threeRows("getIcollIndexAction", "a", "x", "y", "z").conf("collName", "rows", "indexNo", "idx")
				.execute();
		// Indexes are zero-based and written as text.
		assertEquals("0", run.value("rows", 0, "idx"));
		assertEquals("2", run.value("rows", 2, "idx"));
	}

	@Test
	public void getSequenceListNumbersRows() throws Exception {
		FlowRun run = threeRows("getSequenceListAction", "a", "x", "y", "z").field("d", "20170228", "flow", "0001")
				.conf("collName", "rows", "seqNo", "flow", "stringName", "seq", "dateTime", "d").execute();
		// Each row's number is the date, the flow number and 1000 plus the row index: 20170228 +
		// 0001 + 1000 for row 0, ending in 1002 for row 2.
		assertEquals("2017022800011000", run.value("rows", 0, "seq"));
		assertEquals("2017022800011002", run.value("rows", 2, "seq"));
		FlowRun keyed = threeRows("getSequenceListAction", "a", "x").field("d", "20170228", "flow", "0001")
				.conf("collName", "rows", "seqNo", "flow", "stringName", "seq", "dateTime", "d", "scanKey", "2").execute();
		// Setting scanKey adds two characters, giving 18 instead of 16.
		assertEquals(18, keyed.value("rows", 0, "seq").length());
	}

	@Test
	public void screenGroupAccDropsOtherCustomersOfTheGroup() throws Exception {
		// Only rows with flag G that belong to a customer other than C1 are dropped; the row with
		// flag X stays whatever its customer.
		FlowRun run = new FlowRun("screenGroupAccAction").list("accs", "flag||cstNo").field("cstNo", "C1")
				.row("accs", "flag", "G", "cstNo", "C1").row("accs", "flag", "G", "cstNo", "C2")
				.row("accs", "flag", "X", "cstNo", "C3").conf("listName", "accs", "field", "flag", "value", "G").execute();
		assertEquals(2, run.list("accs").size());
		assertEquals("C3", run.value("accs", 1, "cstNo"));
	}

	@Test
	public void handleMenuListMarksMenusOfTheRole() throws Exception {
		FlowRun run = new FlowRun("handleMenuListAction").list("menus", "menuId||status").list("roleMenus", "menuId")
				.row("menus", "menuId", "1", "status", "9").row("menus", "menuId", "2", "status", "9")
				.row("roleMenus", "menuId", "2")
				.conf("allRecordList", "menus", "partRecordList", "roleMenus", "publicId", "menuId", "status", "status")
				.execute();
		// Menus found in roleMenus by menuId get status 1 and the rest get 0, replacing the
		// earlier 9.
		assertEquals("0", run.value("menus", 0, "status"));
		assertEquals("1", run.value("menus", 1, "status"));
		assertEquals("数据域【partRecordList】为null",
				new FlowRun("handleMenuListAction").conf("allRecordList", "menus").error());
	}

	@Test
	public void modifyCollectionValueSetsOneRow() throws Exception {
		// The row comes from the index field, and a value starting with # is read from that field,
		// so b gets S while a takes the literal X; row 0 is left as it was.
		FlowRun run = new FlowRun("modifyCollectionValueAction").list("rows", "a||b").row("rows", "a", "1")
				.row("rows", "a", "2").field("idx", "1", "src", "S")
				.conf("collName", "rows", "index", "idx", "fieldName", "a||b", "collValue", "X||#src").execute();
		assertEquals("X", run.value("rows", 1, "a"));
		assertEquals("S", run.value("rows", 1, "b"));
		assertEquals("1", run.value("rows", 0, "a"));
		// A column that is not in the list is rejected.
		assertEquals("数据集合列匹配错误。", new FlowRun("modifyCollectionValueAction").list("rows", "a").row("rows", "a", "1")
				.field("idx", "0").conf("collName", "rows", "index", "idx", "fieldName", "c", "collValue", "X").error());
	}

	@Test
	public void operationCollectionValueAddsAndClearsRows() throws Exception {
		// Without operateType one row is appended, built from the named fields; operateType 1
		// instead clears the list.
		FlowRun add = new FlowRun("operationCollectionValueAction").list("rows", "a||b").row("rows", "a", "1")
				.field("fa", "A", "fb", "B").conf("collName", "rows", "fieldName", "a||b", "fieldValue", "fa||fb").execute();
		assertEquals(2, add.list("rows").size());
		assertEquals("B", add.value("rows", 1, "b"));
		FlowRun clear = new FlowRun("operationCollectionValueAction").list("rows", "a").row("rows", "a", "1")
				.conf("collName", "rows", "operateType", "1").execute();
		assertEquals(0, clear.list("rows").size());
		assertEquals("数据集合列匹配错误。", new FlowRun("operationCollectionValueAction").list("rows", "a")
				.conf("collName", "rows", "fieldName", "c", "fieldValue", "fa").error());
	}

	@Test
	public void operationCollectionValueAppendsJsonToLastRow() throws Exception {
		// A dotted name reaches a column of another list: orders has no rows, yet after the run
		// its first row's items holds the new row as a JSON array.
		FlowRun run = new FlowRun("operationCollectionValueAction").list("orders", "no||items").field("va", "1")
				.conf("collName", "orders.items", "fieldName", "a", "fieldValue", "va").execute();
		assertEquals("[{\"a\":\"1\"}]", run.value("orders", 0, "items"));
	}

	@Test
	public void addDataListAppendsFieldsAsRow() throws Exception {
		// Each source field becomes the column of the same name in the new row.
		FlowRun run = new FlowRun("addDataList").list("rows", "a||b").field("a", "1", "b", "2")
				.conf("sourceName", "a||b", "dataListName", "rows").execute();
		assertEquals("2", run.value("rows", 0, "b"));
	}

	@Test
	public void compareIcollSizeWithCount() throws Exception {
		// Code 0 when the row count equals n; 1 when it differs or when the list is missing.
		assertEquals(0, threeRows("compareIcollSizeAction", "a", "1", "2").field("n", "2")
				.conf("collName", "rows", "tollSize", "n").execute().code);
		assertEquals(1, threeRows("compareIcollSizeAction", "a", "1", "2").field("n", "3")
				.conf("collName", "rows", "tollSize", "n").execute().code);
		assertEquals(1, new FlowRun("compareIcollSizeAction").field("n", "3").conf("collName", "none", "tollSize", "n")
				.execute().code);
	}

	@Test
	public void getAccountTypeByLengthAndContent() throws Exception {
		// The cases fit this rule: code 1 for an account of six characters or one containing a
		// listed value (23 in 12345), and 0 for 12345 against 9.
		assertEquals(1, threeRows("getAccountTypeAction", "no", "9").field("acc", "123456")
				.conf("collName", "rows", "StringName", "acc", "fileName", "no").execute().code);
		assertEquals(1, threeRows("getAccountTypeAction", "no", "9", "23").field("acc", "12345")
				.conf("collName", "rows", "StringName", "acc", "fileName", "no").execute().code);
		assertEquals(0, threeRows("getAccountTypeAction", "no", "9").field("acc", "12345")
				.conf("collName", "rows", "StringName", "acc", "fileName", "no").execute().code);
		// Missing StringName or fileName fails with this message.
		assertEquals("控件解密必须参数配置为空", new FlowRun("getAccountTypeAction").conf("collName", "rows").error());
	}
}
