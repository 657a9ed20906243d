/*
 * Runs the amount actions through FlowRun: each test fills data fields and lists, names them in
 * the step's configuration, executes it, and reads back the return code, the written fields or the
 * error message. The fee tests share one two-band fee table, and the limit tests show the steps
 * flagging rows even when the configured limit fields are absent.
 */
package com.tellelio.chbank.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tellelio.test.FlowRun;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Amounts, fees and limits, run as flow steps.
 */
public class AmountActionsTest {

	@Test
	public void compareAmountBranches() throws Exception {
		// Values compare as numbers, not text, so 1.0 and 1.00 give code 0; a smaller first value
		// gives 1 and a larger one 2.
		assertEquals(0, compare("1.0", "1.00").code);
		assertEquals(1, compare("1", "2").code);
		assertEquals(2, compare("3", "2").code);
		assertEquals("控件解密必须参数配置为空", new FlowRun("compareAmountAction").conf("columnName", "a").error());
	}

	private FlowRun compare(String a, String b) throws Exception {
		return new FlowRun("compareAmountAction").field("a", a, "b", b).conf("columnName", "a", "fieldName", "b").execute();
	}

	@Test
	public void sumAllAmountTotalsByTypeAndBank() throws Exception {
		FlowRun run = new FlowRun("sumAllAmountAction").list("patchTransList", "amt||netFee||recType||bankFlag||receivableFee")
				.row("patchTransList", "amt", "10.50", "netFee", "1.00", "recType", "1", "bankFlag", "1", "receivableFee", "2.00")
				.row("patchTransList", "amt", "2.5", "netFee", "9", "recType", "0", "bankFlag", "0", "receivableFee", "9")
				.execute();
		// The total is written with two decimals (10.50 + 2.5 = 13.00); the per-type sums, each of
		// one row here, keep that row's text.
		assertEquals("13.00", run.value("totalAmount"));
		// Only the first row's netFee and receivableFee are counted; it differs from the second
		// row in both recType and bankFlag, so this test does not tell which of the two decides.
		assertEquals("1.00", run.value("FEEDISCOUNTED"));
		assertEquals("2.00", run.value("FEEREGION"));
		assertEquals("10.50", run.value("sumBusinessAmt"));
		assertEquals("2.5", run.value("sumPersionAmt"));
		assertEquals("1", run.value("sumComSize"));
		assertEquals("1", run.value("sumPerSize"));
	}

	/**
	 * Two bands: up to 999.99 a fixed fee (type 0) of 2, above it a rate (type 1) of 0.5 held
	 * between 5 and 20; discount 0.8 turns the receivable fee into the net fee.
	 */
	private FlowRun feeConfig(FlowRun run) {
		return run.list("billConfig", "startTransAmt||endTransAmt||billType||billRateOrAmount||billAmtMin||billAmtMax")
				.row("billConfig", "startTransAmt", "0", "endTransAmt", "999.99", "billType", "0", "billRateOrAmount", "2",
						"billAmtMin", "0", "billAmtMax", "0")
				.row("billConfig", "startTransAmt", "999.99", "endTransAmt", "100000", "billType", "1", "billRateOrAmount",
						"0.5", "billAmtMin", "5", "billAmtMax", "20")
				.field("discount", "0.8");
	}

	@Test
	public void getCollFeeByFixedAndRateBands() throws Exception {
		FlowRun run = feeConfig(new FlowRun("getCollFeeAction")).list("coll", "amount||bankFlag")
				.row("coll", "amount", "500", "bankFlag", "1").row("coll", "amount", "2000", "bankFlag", "1")
				.row("coll", "amount", "10000", "bankFlag", "1").row("coll", "amount", "2000", "bankFlag", "0")
				.conf("collName", "coll", "billConfig", "billConfig", "amt", "amount", "discount", "discount").execute();
		// 500 falls in the fixed band: receivable 2.00, net 2 x 0.8 = 1.60.
		assertEquals("1.60", run.value("coll", 0, "netFee"));
		assertEquals("2.00", run.value("coll", 0, "receivableFee"));
		// 2000 x 0.5 / 100 = 10.00 receivable, inside 5 to 20, and 10 x 0.8 = 8.00 net.
		assertEquals("8.00", run.value("coll", 1, "netFee"));
		assertEquals("10.00", run.value("coll", 1, "receivableFee"));
		// 10000 gives 50.00 receivable, not held to the maximum, while the net 50 x 0.8 = 40 is
		// cut to the band maximum 20.00.
		assertEquals("20.00", run.value("coll", 2, "netFee"));
		assertEquals("50.00", run.value("coll", 2, "receivableFee"));
		// A row with bankFlag 0 gets no fee.
		assertNull(run.value("coll", 3, "netFee"));
		assertEquals("数据集合名称为null", new FlowRun("getCollFeeAction").error());
	}

	@Test
	public void calculateFeePrintsFeeOfFixedAmount() throws Exception {
		// Standard output is swapped for a buffer so the printed results can be compared; the
		// finally block restores it even when a step throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			feeConfig(new FlowRun("calculateFee")).execute();
			feeConfig(new FlowRun("testCalculateFee")).execute();
		} finally {
			System.setOut(out);
		}
		// 0.5 x 1000.00 = 500, clamped to 20, times 0.8
		assertEquals("手续费计算结果：16.00\n手续费计算结果：16.00\n", printed.toString("UTF-8"));
	}

	/**
	 * Builds rows from flag and amount pairs, with the limit field set to 100 and the result
	 * written to over.
	 */
	private FlowRun capauth(String... flagAndAmt) {
		FlowRun run = new FlowRun("ckeckCollCapauthCodeAction").list("rows", "flag||amt").field("limit", "100")
				.conf("collName", "rows", "isouterFlag", "flag", "capauthCodeType", "over", "amt", "limit");
		for (int i = 0; i < flagAndAmt.length; i += 2) {
			run.row("rows", "flag", flagAndAmt[i], "amt", flagAndAmt[i + 1]);
		}
		return run;
	}

	@Test
	public void ckeckCollCapauthCodeFlagsSingleOrSumOverLimit() throws Exception {
		// A single outer row of 150 exceeds 100 on its own.
		assertEquals("1", capauth("1", "150").execute().value("over"));
		// Outer rows 60 + 50 = 110 exceed 100 together; the flag-0 row of 500 is not counted,
		// which is why the next case stays unflagged.
		assertEquals("1", capauth("1", "60", "1", "50", "0", "500").execute().value("over"));
		assertNull(capauth("1", "60", "0", "500").execute().value("over"));
		assertEquals("参数值为空", new FlowRun("ckeckCollCapauthCodeAction")
				.conf("collName", "rows", "isouterFlag", "flag", "amt", "limit").error());
	}

	@Test
	public void ckeckIcollCompanyFlagTagsPayees() throws Exception {
		FlowRun run = new FlowRun("ckeckIcollCompanyFlagAction").list("pays", "rcvFirmName||recType").list("names", "writeName")
				.row("pays", "rcvFirmName", "张三").row("pays", "rcvFirmName", "某某有限公司").row("pays", "rcvFirmName", "李四公司")
				.row("names", "writeName", "公司").conf("icollName", "pays", "writeIcoll", "names").execute();
		// A payee name containing none of the listed words gets recType 1; names containing 公司 get
		// 0.
		assertEquals("1", run.value("pays", 0, "recType"));
		assertEquals("0", run.value("pays", 1, "recType"));
		assertEquals("0", run.value("pays", 2, "recType"));
	}

	/**
	 * Neither per nor com is set here, yet rows still get flagged, so the step has limits of its
	 * own when these fields are absent.
	 */
	private FlowRun landIm(String recType, String bankFlag, String amt) {
		return new FlowRun("getCollectionLandImAction").list("rows", "amt||recType||bankFlag")
				.row("rows", "amt", amt, "recType", recType, "bankFlag", bankFlag)
				.conf("collName", "rows", "pearAmt", "per", "compareAmt", "com", "landImFlag", "flag", "recType", "recType",
						"bankFlag", "bankFlag");
	}

	@Test
	public void getCollectionLandImFlagsLimitBreaches() throws Exception {
		// With recType 1, 60000 is flagged whatever bankFlag is.
		assertEquals("1", landIm("1", "1", "60000").execute().value("flag"));
		assertEquals("1", landIm("1", "0", "60000").execute().value("flag"));
		// With recType 0, 60000 is under the limit but 1000001 is over it, and a com field of 900
		// lowers the limit so that 1000 is flagged.
		assertNull(landIm("0", "1", "60000").execute().value("flag"));
		assertEquals("1", landIm("0", "1", "1000001").execute().value("flag"));
		assertEquals("1", landIm("0", "1", "1000").field("com", "900").execute().value("flag"));
		assertEquals("组件参数配置为空", new FlowRun("getCollectionLandImAction").conf("collName", "rows").error());
	}

	@Test
	public void getLandTypleUsesPersonOrCompanyLimit() throws Exception {
		// With flag 1, 60000 is over the limit and 50000 is not; with flag 0, 60000 is not over.
		assertEquals("1", landTyple("1", "60000").value("type"));
		assertNull(landTyple("0", "60000").value("type"));
		assertNull(landTyple("1", "50000").value("type"));
		assertEquals("参数值不能为空", new FlowRun("getLandTypleAction").conf("amount", "amt", "companyFlag", "flag").error());
	}

	private FlowRun landTyple(String flag, String amount) throws Exception {
		return new FlowRun("getLandTypleAction").field("amt", amount, "flag", flag)
				.conf("amount", "amt", "companyFlag", "flag", "pearAmt", "per", "compareAmt", "com", "type", "type").execute();
	}

	@Test
	public void getPageValueNextPageOrDone() throws Exception {
		// 25 rows at 10 per page make 3 pages: page 2 yields the next page number 3, and page 3 is
		// the last and yields Y.
		assertEquals("3", page("2").value("pageNo"));
		assertEquals("Y", page("3").value("pageNo"));
		assertEquals("组件配置错误", new FlowRun("getPageValueAction").conf("totSize", "t").error());
	}

	private FlowRun page(String pageNo) throws Exception {
		return new FlowRun("getPageValueAction").field("tot", "25", "size", "10", "pageNo", pageNo)
				.conf("totSize", "tot", "pageSize", "size", "pageNo", "pageNo").execute();
	}

	@Test
	public void getSumAmtCountsBlankAmountAsZero() throws Exception {
		FlowRun run = new FlowRun("getSumAmtAction").list("rows", "amt").row("rows", "amt", "1.10").row("rows", "amt", "")
				.row("rows", "amt", "2.05").conf("collName", "rows", "amtName", "amt", "totalAmt", "sum", "totalRows", "n")
				.execute();
		// The blank amount counts as zero (1.10 + 0 + 2.05 = 3.15) but still counts as a row,
		// giving 3.
		assertEquals("3.15", run.value("sum"));
		assertEquals("3", run.value("n"));
		assertTrue(run.code == 0);
	}
}
