/*
 * Totals the rows of the patchTransList list in the data map and writes the sums and counts back
 * as strings. Each row's amt goes into the overall total and into either the recType "1" total or
 * the total for all other types. netFee and receivableFee are summed only for rows whose bankFlag
 * is "1".
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.math.BigDecimal;

public class SumAllAmountAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		DataList dataList = (DataList) dataMap.get("patchTransList");
		// Every total starts at zero, so an empty list writes "0" for each sum and count.
		BigDecimal sumFee = new BigDecimal("0");
		BigDecimal sumReceivableFee = new BigDecimal("0");
		BigDecimal sumAmt = new BigDecimal("0");
		BigDecimal sumPerAmt = new BigDecimal("0");
		BigDecimal sumCompanyAmt = new BigDecimal("0");
		int perSize = 0;
		int comSize = 0;
		for (int i = 0; i < dataList.size(); i++) {
			DataMap dtMap = (DataMap)dataList.get(i);
			String amt = dtMap.getElementValue("amt");
			String netFee = dtMap.getElementValue("netFee");
			String recType = dtMap.getElementValue("recType");
			String bankFlag = dtMap.getElementValue("bankFlag");//是否同行
			String receivableFee = dtMap.getElementValue("receivableFee");
			// amt must parse as a decimal in every row, while netFee and receivableFee are parsed
			// only when bankFlag is "1". Rows with any other bankFlag are never checked for those
			// two fields.
			BigDecimal amtValue = new BigDecimal(amt);
			BigDecimal netFeeValue = new BigDecimal("0");
			BigDecimal receivableFeeValue = new BigDecimal("0");
			sumAmt = sumAmt.add(amtValue);
			if(bankFlag.equals("1")){
			 netFeeValue = new BigDecimal(netFee);
			 receivableFeeValue = new BigDecimal(receivableFee);
				sumFee = sumFee.add(netFeeValue);
				sumReceivableFee = sumReceivableFee.add(receivableFeeValue);
			}
			// Any recType other than "1", including an empty one, is counted on the other side;
			// e.g. three rows with recType 1, 0 and 2 give sumComSize 1 and sumPerSize 2.
			if (recType.equals("1")) {// 对公
				sumCompanyAmt = sumCompanyAmt.add(amtValue);
				comSize++;
			} else {
				perSize++;
				sumPerAmt = sumPerAmt.add(amtValue);
			}
		}
		// FEEDISCOUNTED holds the netFee total and FEEREGION the receivableFee total, both over
		// bankFlag "1" rows only.
		dataMap.put("FEEDISCOUNTED", sumFee + "");
		dataMap.put("totalAmount", sumAmt + "");
		dataMap.put("FEEREGION", sumReceivableFee + "");
		dataMap.put("sumBusinessAmt", sumCompanyAmt+"");
		dataMap.put("sumPersionAmt", sumPerAmt+"");
		dataMap.put("sumPerSize", perSize+"");
		dataMap.put("sumComSize", comSize+"");
		return 0;
	}

}
