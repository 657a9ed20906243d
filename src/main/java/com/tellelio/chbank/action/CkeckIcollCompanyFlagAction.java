/*
 * Marks each payee row of a collection with recType 0 or 1, based on the length of its rcvFirmName
 * and whether it contains any name from a second collection. Rows are only updated when that
 * second list is non-empty, and the action always returns 0.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

/**
 * 判断是否是对公账户
 */
public class CkeckIcollCompanyFlagAction extends AbstractAction {

    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        DataMap dataMap = context.getDataMap();

        // 我司的原文件记录
        String icoll = confMap.getElementValue("icollName");

        // 存放文件中的收款方的个人或企业的标识
        String writeIcoll = confMap.getElementValue("writeIcoll");

        DataList dataList = (DataList) dataMap.get(icoll);
        // 获取待插入数据中企业名称表
        DataList writeIcollList = (DataList) dataMap.get(writeIcoll);

        String writeName = "";

        for (int j = 0; j < dataList.size(); j++) {
            DataMap dtMap = (DataMap) dataList.get(j);
            // 收款方名称
            String payName = dtMap.getElementValue("rcvFirmName");
            if (writeIcollList.size() > 0) {
                // Names longer than five characters get 0 at the first entry. A shorter name gets
                // 0 as soon as it contains some writeName; otherwise each entry rewrites 1, so it
                // ends as 1 only when no entry matches. With entries X and B, the name ABC is set
                // to 1, then 0.
                for (int i = 0; i < writeIcollList.size(); i++) {
                    DataMap writeMap = (DataMap) writeIcollList.get(i);

                    String wName = writeMap.getElementValue("writeName");

                    // 判断收款方的值是否含有企业名称
                    if (payName.contains(wName) && payName.length() <= 5) {
                        dtMap.put("recType", "0");// 个人
                        break;
                    } else if (payName.length() > 5) {
                        dtMap.put("recType", "0");// 个人
                        break;
                    } else {
                        dtMap.put("recType", "1");// 对公
                    }
                }
            }
        }
        return 0;
    }
}
