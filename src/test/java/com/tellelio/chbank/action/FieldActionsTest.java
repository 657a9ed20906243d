/*
 * Runs field-level actions through FlowRun: decoding, clearing, comparing, converting the data map
 * to and from JSON and XML, generating codes, reading configuration and raising errors. Each test
 * sets input fields, maps configuration keys to field names, and then reads back output fields,
 * the result code or the error text. The compare and route helpers fix the configuration so that
 * only the inputs vary between cases.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tellelio.test.FlowRun;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Actions on the fields of the data map, run as flow steps.
 */
public class FieldActionsTest {

	@Test
	public void changeFontUTFDecodesFields() throws Exception {
		// Decodes URLs as UTF-8: %E4%B8%AD is a single three-byte character, and both + and %20
		// become a space.
		FlowRun run = new FlowRun("changeFontUTFAction").field("a", "%E4%B8%AD+a", "b", "x%20y").conf("fildName", "a||b")
				.execute();
		assertEquals("中 a", run.value("a"));
		assertEquals("x y", run.value("b"));
		assertEquals("参数值为空", new FlowRun("changeFontUTFAction").error());
	}

	@Test
	public void clearFieldValueNullsFields() throws Exception {
		// Only the fields named in fieldName become null; c is not named, so it keeps its value.
		FlowRun run = new FlowRun("clearFieldValueAction").field("a", "1", "b", "2", "c", "3").conf("fieldName", "a||b")
				.execute();
		assertNull(run.value("a"));
		assertNull(run.value("b"));
		assertEquals("3", run.value("c"));
		assertEquals("数据域列表为null", new FlowRun("clearFieldValueAction").error());
	}

	@Test
	public void compareStringBranches() throws Exception {
		// Code 0 means equal. x against X differs by case, while a single space against an empty
		// string counts as equal, so blank values compare equal.
		assertEquals(0, compare("x", "x"));
		assertEquals(1, compare("x", "X"));
		assertEquals(0, compare(" ", ""));
		assertEquals(1, compare("x", ""));
		// Without columnName the action fails on its settings.
		assertEquals("控件解密必须参数配置为空", new FlowRun("compareStringAction").conf("fieldName", "b").error());
	}

	private int compare(String a, String b) throws Exception {
		return new FlowRun("compareStringAction").field("a", a, "b", b).conf("columnName", "a", "fieldName", "b").execute().code;
	}

	@Test
	public void dataMapToJsonStrWritesFieldsAndLists() throws Exception {
		// The empty field b does not appear in the JSON, and the list appears as an array of row
		// objects keyed by column name.
		FlowRun run = new FlowRun("dataMapToJsonStr").list("l", "x").row("l", "x", "1").field("a", "1", "b", "")
				.conf("fieldName", "a||b", "listName", "l", "jsonStr", "json").execute();
		assertEquals("{\"a\":\"1\",\"l\":[{\"x\":\"1\"}]}", run.value("json"));
	}

	@Test
	public void jsonStrToDataMapReadsFieldsAndRows() throws Exception {
		// This reader expects each list cell as an object with a value member, whereas the two
		// readers in the loop below take plain string cells.
		FlowRun chbank = new FlowRun("jsonStrToDataMap").list("l", "x")
				.field("json", "{\"a\":\"1\",\"l\":[{\"x\":{\"value\":\"9\"}}]}")
				.conf("jsonStr", "json", "fieldName", "a", "listName", "l").execute();
		assertEquals("1", chbank.value("a"));
		assertEquals("9", chbank.value("l", 0, "x"));
		for (String action : new String[] { "commonlibJsonStrToDataMap", "hdyhJsonStrToDataMap" }) {
			FlowRun run = new FlowRun(action).list("l", "x").field("json", "{\"a\":\"1\",\"l\":[{\"x\":\"9\"},{\"x\":\"8\"}]}")
					.conf("jsonStr", "json", "fieldName", "a", "listName", "l").execute();
			assertEquals("1", run.value("a"));
			assertEquals("8", run.value("l", 1, "x"));
			assertEquals("jsonStr不能为null", new FlowRun(action).error());
		}
	}

	@Test
	public void xmlStrToDataMapReadsBody() throws Exception {
		// Only the Body element is read into the map: name and the records rows, with &amp;
		// unescaped to &. A document without that structure, such as <T/>, fails to parse.
		String xml = "<BEDC><Message><commHead><tranCode>T1</tranCode></commHead><Body><name>A&amp;B</name>"
				+ "<records><r><a>1</a></r><r><a>2</a></r></records></Body></Message></BEDC>";
		FlowRun run = new FlowRun("xmlStrToDataMap").list("records", "a").field("xml", xml)
				.conf("xmlStr", "xml", "fieldName", "name", "listName", "records").execute();
		assertEquals("A&B", run.value("name"));
		assertEquals(2, run.list("records").size());
		assertEquals("2", run.value("records", 1, "a"));
		assertEquals("报文解析异常", new FlowRun("xmlStrToDataMap").field("xml", "<T/>").conf("xmlStr", "xml").error());
	}

	@Test
	public void getCardValidateCodePicksFourDigits() throws Exception {
		String account = "6222000011112299";
		// The action picks positions in the account, writes them comma separated to pos, and
		// writes the digits at those positions to digits in ascending position order, which the
		// test rebuilds by sorting.
		FlowRun run = new FlowRun("getCardValidateCodeAction").field("acc", account)
				.conf("acNo", "acc", "code", "pos", "viCode", "digits").execute();
		String[] positions = run.value("pos").split(",");
		// A set size of 4 shows that the four positions are all different.
		assertEquals(4, new HashSet<String>(Arrays.asList(positions)).size());
		int[] sorted = new int[4];
		for (int i = 0; i < 4; i++) {
			sorted[i] = Integer.parseInt(positions[i]);
		}
		Arrays.sort(sorted);
		StringBuilder digits = new StringBuilder();
		for (int index : sorted) {
			digits.append(account.charAt(index));
		}
		assertEquals(digits.toString(), run.value("digits"));
		assertEquals("账户不能为空", new FlowRun("getCardValidateCodeAction").conf("acNo", "acc").error());
	}

	@Test
	public void getStringLengthCountsCharacters() throws Exception {
		// Length counts characters, not bytes: one CJK character plus two letters gives 3.
		assertEquals("3", new FlowRun("getStringLengthAction").field("s", "中ab").conf("propParam", "s", "sizeName", "n")
				.execute().value("n"));
		assertEquals("配置参数不能为空", new FlowRun("getStringLengthAction").error());
	}

	@Test
	public void replaceSmsTempletFillsCode() throws Exception {
		// The [verity] placeholder in the template field is replaced by the value field, and the
		// result is written back into t.
		assertEquals("code 1234 ok", new FlowRun("replaceSmsTempletAction").field("t", "code [verity] ok", "v", "1234")
				.conf("templetName", "t", "templetValue", "v").execute().value("t"));
		assertEquals("配置参数不能为空", new FlowRun("replaceSmsTempletAction").error());
	}

	@Test
	public void latLonUtilGivesRangeAroundCentre() throws Exception {
		// A radius of 1000 moves the latitude by about 0.008983 degrees each way. The longitude
		// moves further, by about 0.010373 degrees, since 0.008983 / cos 30° ≈ 0.010373.
		FlowRun run = new FlowRun("latLonUtilAction").field("lng", "120", "lat", "30", "r", "1000")
				.conf("longitudeField", "lng", "latitudeField", "lat", "raidusMileField", "r", "minLngField", "minLng",
						"maxLngField", "maxLng", "minLatField", "minLat", "maxLatField", "maxLat")
				.execute();
		assertEquals(29.991017, Double.parseDouble(run.value("minLat")), 1e-6);
		assertEquals(30.008983, Double.parseDouble(run.value("maxLat")), 1e-6);
		assertEquals(119.989627, Double.parseDouble(run.value("minLng")), 1e-6);
		assertEquals(120.010373, Double.parseDouble(run.value("maxLng")), 1e-6);
		// When only longitudeField is configured, the error names latitudeField.
		assertEquals("数据域【latitudeField】为null", new FlowRun("latLonUtilAction").conf("longitudeField", "lng").error());
	}

	@Test
	public void validateCodeOfTypeAndLength() throws Exception {
		// With no length configured, the length comes from the default of 6 set by confDefault,
		// giving six digits. Type 7 with length 4 gives four capital letters.
		String digits = new FlowRun("validateCodeAction").conf("field", "code", "type", "5").confDefault("field", "6")
				.execute().value("code");
		assertTrue(digits, digits.matches("[0-9]{6}"));
		String upper = new FlowRun("validateCodeAction").conf("field", "code", "type", "7", "length", "4")
				.confDefault("field", "6").execute().value("code");
		assertTrue(upper, upper.matches("[A-Z]{4}"));
	}

	@Test
	public void getSystemConfCopiesEntry() throws Exception {
		// Copies the system configuration entry named by StringName into the field named by
		// resName.
		assertEquals("ebank", new FlowRun("getSystemConfAction").conf("StringName", "channel", "resName", "ch").execute()
				.value("ch"));
		assertEquals("参数配置为空", new FlowRun("getSystemConfAction").error());
	}

	@Test
	public void readPropertiesConfByKeyOrByValue() throws Exception {
		// With keyValue 1 the action reads the property named by propParam and stores it under
		// that name. With keyValue 0 it reads the property named by the value of field f, here
		// esbPath, and overwrites f with the result.
		assertEquals("/tmp/chbank/download/", new FlowRun("readPropertiesConfAction")
				.conf("propParam", "downLoadPath", "keyValue", "1").execute().value("downLoadPath"));
		assertEquals("/tmp/chbank/esb/", new FlowRun("readPropertiesConfAction").field("f", "esbPath")
				.conf("propParam", "f", "keyValue", "0").execute().value("f"));
		assertEquals("配置参数不能为空", new FlowRun("readPropertiesConfAction").error());
	}

	private FlowRun route(String route, String level) throws Exception {
		// Fixes the configuration so each case gives only the route string and the user level.
		return new FlowRun("authRouteAction").field("route", route, "level", level).conf("sourceName", "route",
				"userLevel", "level", "outputName", "newRoute", "currentLevel", "current", "nextLevel", "next").execute();
	}

	@Test
	public void authRouteDecrementsUserLevel() throws Exception {
		// The digit at position level - 1 counts the approvals still needed at that level; it is
		// decremented, and current receives the new count. When that count reaches zero, next
		// receives the following level's digit, which is 2 for 1200; otherwise next stays 0, as
		// 0210 at level 2 shows.
		FlowRun first = route("1000", "1");
		assertEquals("0000", first.value("newRoute"));
		assertEquals("0", first.value("current"));
		assertEquals("0", first.value("next"));
		FlowRun handOn = route("1200", "1");
		assertEquals("0200", handOn.value("newRoute"));
		assertEquals("2", handOn.value("next"));
		FlowRun stay = route("0210", "2");
		assertEquals("0110", stay.value("newRoute"));
		assertEquals("1", stay.value("current"));
		assertEquals("0", stay.value("next"));
	}

	@Test
	public void authRouteErrors() throws Exception {
		try {
			// Level 1 on 0100 finds its digit already at 0, so the action throws an
			// ActionException.
			route("0100", "1");
			throw new AssertionError("a spent level was authorised again");
		} catch (com.tellelio.core.exception.ActionException e) {
			assertEquals("当前级别用户不需要再授权！", e.getErrorMessage());
		}
		// Without a userLevel setting, the action fails before reading the route.
		assertEquals("用户级别字段名称不能为空！", new FlowRun("authRouteAction").conf("sourceName", "r").error());
	}

	@Test
	public void throwExceptionEndsWithConfiguredError() throws Exception {
		try {
			// The # prefix reads errorCode from field code, and $a#$b substitutes fields a and b,
			// which appear in the message joined by ||.
			new FlowRun("throwExceptionAction").field("code", "E1", "a", "x", "b", "y")
					.conf("errorCode", "#code", "errorMsg", "$a#$b").execute();
			throw new AssertionError("no error");
		} catch (com.tellelio.core.exception.ActionException e) {
			assertEquals("E1", e.getErrorCode());
			assertEquals("x||y", e.getErrorMessage());
		}
		assertEquals("错误码为null", new FlowRun("throwExceptionAction").error());
	}

	@Test
	public void stringSplitDropsExtraValues() throws Exception {
		// There are three values but only two names: a and b go to x and y, c is stored nowhere,
		// and no field named c appears.
		FlowRun run = new FlowRun("stringSplitAction").field("s", "a||b||c").conf("keyValue", "s", "keyName", "x||y")
				.execute();
		assertEquals("b", run.value("y"));
		assertNull(run.value("c"));
	}

	@Test
	public void changeFontUTFSkipsAbsentField() throws Exception {
		assertEquals("x y", new FlowRun("changeFontUTFAction").field("a", "x%20y").conf("fildName", "a||b").execute()
				.value("a"));
	}

	/**
	 * The account has only three digits, and all three come back in order. The timeout makes the
	 * test fail instead of waiting if the action does not finish.
	 */
	@Test(timeout = 10000)
	public void getCardValidateCodeOfShortAccount() throws Exception {
		assertEquals("123", new FlowRun("getCardValidateCodeAction").field("acc", "123")
				.conf("acNo", "acc", "code", "pos", "viCode", "digits").execute().value("digits"));
	}

	@Test
	public void readPropertiesConfFailsWithoutKeyValue() throws Exception {
		// Without keyValue the action fails; only the presence of an error text is checked.
		assertNotNull(new FlowRun("readPropertiesConfAction").conf("propParam", "downLoadPath").error());
	}
}
