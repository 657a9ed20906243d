/*
 * Advances an authorization route, a string with one digit per level, for a user of a given level.
 * The digit at the user's level, counting from 1, is reduced by one and written to currentLevel.
 * When that digit reaches 0, the following digit becomes nextLevel; otherwise nextLevel stays "0".
 * The updated route goes to outputName.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.util.StringUtils;

public class AuthRouteAction extends AbstractAction {

	@Override
	public int execute(BlogicContext context, DataMap  confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		// 授权路径
		String sourceName = confMap.getElementValue("sourceName");
		if (!StringUtils.hasText(sourceName)) {
			throw new ActionException("授权路径字段名称不能为空！");
		}
		// 用户级别
		String userLevel = confMap.getElementValue("userLevel");
		if (!StringUtils.hasText(userLevel)) {
			throw new ActionException("用户级别字段名称不能为空！");
		}
		// 输出字段
		String outputName = confMap.getElementValue("outputName");
		if (!StringUtils.hasText(outputName)) {
			throw new ActionException("输出字段名称不能为空！");
		}

		// 取当前级别名称
		String currentLevelName = confMap.getElementValue("currentLevel");
		if (!StringUtils.hasText(currentLevelName)) {
			throw new ActionException("当前级别字段名称不能为空！");
		}
		// 下一级别
		String nextLevelName = confMap.getElementValue("nextLevel");
		if (!StringUtils.hasText(nextLevelName)) {
			throw new ActionException("下一级别字段名称不能为空！");
		}
		
		// 获取路径
		String authRoute = dataMap.getElementValue(sourceName);
		String level = dataMap.getElementValue(userLevel);
		
		//授权路径按字符拆分
		String[] authRouteList = authRoute.split("");
		String newAuthRoute = "";
		String nextLevel = "0";
		// For route "231" and level "2", the digit 3 becomes 2, currentLevel is "2", nextLevel
		// stays "0" and the route becomes "221". With route "131" and level "1", the digit becomes
		// 0, nextLevel is "3" and the route is "031". A level matching no position leaves the
		// route unchanged and currentLevel unset.
		for (int i=0; i<authRouteList.length; i++) {
			//级别相同，将对应值减一，等于0则成为最后一级
			if (level.equals(String.valueOf(i+1))) {
				// A non-digit character makes parseInt throw NumberFormatException, which is not
				// caught here.
				int currentLevel = Integer.parseInt(authRouteList[i]);
				currentLevel = currentLevel - 1;
				if (currentLevel < 0) {
					throw new ActionException("当前级别用户不需要再授权！");
				}
				//填入当前流程审批的层级值
				authRouteList[i] = String.valueOf(currentLevel);
				dataMap.setElementValue(currentLevelName, String.valueOf(currentLevel));
				
				//如果当前级别为0，则下一级别取授权路径中的下一位
				if (currentLevel == 0 && i < authRouteList.length-1) {
					//最后一位不能再寻找下一位
					nextLevel = authRouteList[i+1];
				} 
				
			}
			newAuthRoute += authRouteList[i];
		}
		
		dataMap.setElementValue(nextLevelName, nextLevel);
		dataMap.setElementValue(outputName, newAuthRoute);

		return 0;
	}

}
