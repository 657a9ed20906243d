/*
 * Exercises the actions and the YnetDBUtil helpers that work on mainDB, reaching it through the
 * mainJdbcTemplate bean of the host context. Five menus in two trees are inserted once before the
 * tests, and both menu tables are emptied after them, so the menu tests can count rows and
 * children. The sequence tests check only the shape and order of the generated numbers.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellelio.chbank.util.YnetDBUtil;
import com.tellelio.core.util.DateUtil;
import com.tellelio.test.FlowRun;
import com.tellelio.test.Host;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.google.gson.Gson;

/**
 * Actions and helpers on the database mainDB (H2, schema.sql).
 */
public class DatabaseActionsTest {

	private static JdbcTemplate jdbc() {
		return (JdbcTemplate) Host.context().getBean("mainJdbcTemplate");
	}

	@BeforeClass
	public static void menus() {
		String[][] menus = { { "M1", "账户", null, "1" }, { "M11", "查询", "M1", "1" }, { "M111", "明细", "M11", "1" },
				{ "M12", "转账", "M1", "2" }, { "M2", "设置", null, "2" } };
		for (String[] menu : menus) {
			jdbc().update("insert into im_menu (MEU_ID, MEU_NAME, MEU_PARENT_ID, MEU_SERIAL_NO) values (?, ?, ?, ?)",
					(Object[]) menu);
			jdbc().update("insert into im_menu_item_rel (MIR_ITM_ID, MIR_MEU_ID) values (?, ?)", "I" + menu[0], menu[0]);
		}
	}

	@AfterClass
	public static void noMenus() {
		// Deletes every row of both tables, item links before menus.
		jdbc().update("delete from im_menu_item_rel");
		jdbc().update("delete from im_menu");
	}

	@Test
	public void getChannelTransFlowNoFromChannelSequence() throws Exception {
		String first = new FlowRun("getChannelTransFlowNo").field("channel", "ebank")
				.conf("dataSource", "mainDB", "outputField", "flowNo").execute().value("flowNo");
		String second = new FlowRun("getChannelTransFlowNo").field("channel", "ebank")
				.conf("dataSource", "mainDB", "outputField", "flowNo").execute().value("flowNo");
		// Flow numbers start with the channel, 01 and today's date; the rest is a number that
		// grows by one between two calls.
		String prefix = "ebank01" + DateUtil.getStringToday();
		assertTrue(first, first.startsWith(prefix));
		assertEquals(Long.parseLong(first.substring(prefix.length())) + 1, Long.parseLong(second.substring(prefix.length())));
		// A channel of a-b makes the step fail with this message.
		assertEquals("获取交易流水号失败", new FlowRun("getChannelTransFlowNo").field("channel", "a-b")
				.conf("dataSource", "mainDB", "outputField", "flowNo").error());
	}

	@Test
	public void fmGetSequenceNumberFromSequence() throws Exception {
		String value = new FlowRun("fmGetSequenceNumberAction")
				.conf("dataSource", "mainDB", "sequence", "VLG_FLOW_NO", "outputField", "seq").execute().value("seq");
		// Only the shape of the value is checked: digits only.
		assertTrue(value, value.matches("[0-9]+"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void selectMenuListAsJsonTree() throws Exception {
		String json = new FlowRun("selectMenuListAction").conf("dataSource", "mainDB", "queryFields",
				"MEU_ID||MEU_NAME", "queryTables", "im_menu", "parentIdField", "MEU_PARENT_ID", "idName", "MEU_ID",
				"outputType", "0", "listName", "menus", "outputFields", "MEU_ID||MEU_NAME").execute().value("menus");
		// outputType 0 writes the roots (menus with no parent) as a JSON array, with children
		// under child; the test finds M1 by id rather than relying on root order.
		List<Map<String, Object>> roots = new Gson().fromJson(json, List.class);
		assertEquals(2, roots.size());
		Map<String, Object> account = roots.get(0).get("MEU_ID").equals("M1") ? roots.get(0) : roots.get(1);
		List<Map<String, Object>> children = (List<Map<String, Object>>) account.get("child");
		assertEquals(2, children.size());
	}

	@Test
	public void selectMenuListIntoList() throws Exception {
		FlowRun run = new FlowRun("selectMenuListAction").list("menus", "MEU_ID||MEU_NAME").field("parent", "M1")
				.conf("dataSource", "mainDB", "queryFields", "MEU_ID||MEU_NAME", "queryTables", "im_menu", "parentIdField",
						"MEU_PARENT_ID", "idName", "MEU_ID", "idValueField", "parent", "outputType", "1", "listName",
						"menus", "outputFields", "MEU_ID||MEU_NAME")
				.execute();
		// With outputType 1 and parent M1, three rows come back, though M1 has only two direct
		// children.
		assertEquals(3, run.list("menus").size());
		String error = new FlowRun("selectMenuListAction").conf("dataSource", "mainDB", "queryFields", "A", "queryTables",
				"none", "parentIdField", "P", "outputType", "0", "listName", "l", "outputFields", "A").error();
		// An unknown table surfaces H2's own message as the error.
		assertTrue(error, error.contains("Table \"NONE\" not found"));
	}

	@Test
	public void sortQueryMenuInfoOrdersByLevel() throws Exception {
		FlowRun run = new FlowRun("sortQueryMenuInfo").list("menus", "MEU_ID").conf("listName", "menus").execute();
		String[] order = new String[run.list("menus").size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = run.value("menus", i, "MEU_ID");
		}
		// The list is filled from im_menu in depth-first order, each menu followed by its
		// descendants.
		assertEquals(Arrays.asList("M1", "M11", "M111", "M12", "M2"), Arrays.asList(order));
		run = new FlowRun("sortQueryMenuInfo").list("menus", "MEU_ID").conf("listName", "menus").execute();
		// A second run on a fresh list gives the same five rows.
		assertEquals(5, run.list("menus").size());
	}

	@Test
	public void ynetDBUtilWritesInTransactionAndQueries() {
		// executeSQLByTx takes parameters either as varargs or as a list and returns the number of
		// changed rows.
		assertEquals(1, YnetDBUtil.executeSQLByTx("mainDB",
				"insert into im_menu_item_rel (MIR_ITM_ID, MIR_MEU_ID) values (?, ?)", "X1", "Y1"));
		assertEquals(1, YnetDBUtil.executeSQLByTx("mainDB", "update im_menu_item_rel set MIR_MEU_ID = ? where MIR_ITM_ID = ?",
				Arrays.asList("Y2", "X1")));
		// querySQL returns each row as a String array, with or without parameters.
		List<String[]> rows = YnetDBUtil.querySQL("mainDB", "select MIR_MEU_ID from im_menu_item_rel where MIR_ITM_ID = ?",
				Arrays.asList("X1"));
		assertEquals("Y2", rows.get(0)[0]);
		assertEquals(1, YnetDBUtil.executeSQLByTx("mainDB", "delete from im_menu_item_rel where MIR_ITM_ID = ?", "X1"));
		assertEquals(0, YnetDBUtil.querySQL("mainDB", "select * from im_menu_item_rel where MIR_ITM_ID = 'X1'").size());
	}

	@Test
	public void selectMenuListIntoListOfNumbers() throws Exception {
		FlowRun run = new FlowRun("selectMenuListAction").list("menus", "MEU_ID||n").field("parent", "M11")
				.conf("dataSource", "mainDB", "queryFields", "MEU_ID||LENGTH(MEU_NAME)", "queryTables", "im_menu",
						"parentIdField", "MEU_PARENT_ID", "idName", "MEU_ID", "idValueField", "parent", "outputType", "1",
						"listName", "menus", "outputFields", "MEU_ID||n")
				.execute();
		// LENGTH(MEU_NAME) fills the output column n by position; M11's only child, M111, has a
		// two-character name, written as 2.
		assertEquals("2", run.value("menus", 0, "n"));
	}
}
