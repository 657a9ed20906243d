/*
 * Rejects a request whose body fields contain special punctuation, encoded HTML entities or listed
 * SQL or HTML keywords, throwing InterceptorException ECNPB01031. preHandle walks the keys of the
 * body map, tests string values directly, and tests every entry of list values, which must be
 * lists of string maps. Four injected maps adjust the check: some fields are skipped and some
 * allowed strings are removed before testing.
 */
package com.tellelio.chbank.interceptor;

import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.InterceptorException;
import com.tellelio.core.log.Trace;
import com.tellelio.web.interceptor.IFPInterceptorAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 特殊字符校验
 * 
 */
public class SpecialCharacterCheckInterceptor extends IFPInterceptorAdapter{
	/**
	 * Only its keys matter: a body key found here is skipped entirely; it is read without a null
	 * check, so it must be set before preHandle.
	 */
	private Map<String, String> unCheckCommField;	//不校验的公共字段
	/**
	 * Keyed by transaction code and also read without a null check; a field is skipped when its
	 * name occurs anywhere in the value, e.g. "name" is skipped by "userName|addr".
	 */
	private Map<String, String> unCheckField;	//不校验字段
	/**
	 * Keyed by field name; the value is split on '|' and each piece is used as a replaceAll regex,
	 * so regex metacharacters must be escaped; may be null.
	 */
	private Map<String, String> unCheckStrCommField;	//不校验的公共字段特定字符串
	/**
	 * Keyed by transCode + "." + field, with the same '|' and regex rules as the common map; may
	 * be null.
	 */
	private Map<String, String> unCheckStrField;	//不校验字段特定字符串

	/**
	 * 拦截器具体处理方法
	 * 
	 * @param icontext
	 *            
	 */
	@SuppressWarnings("unchecked")
	public void preHandle(IContext icontext) throws BaseException {
		ClogicContext context = (ClogicContext) icontext;
		Map<String, Object> dataMap = (Map<String, Object>) context.getDataMap();
		Map<String, Object> bodyMap = (Map<String, Object>) dataMap.get("body");
		Set bodyKeySet = bodyMap.keySet();
		Iterator iterator = bodyKeySet.iterator();
		
		// 遍历body准备特殊字符校验
		while (iterator.hasNext()) {
			Object objKey = iterator.next();
			Object objVal = null;
			// 公共字段做特殊处理
			String transCodeUncheckField = unCheckField.get(context.getTransCode());
			if (unCheckCommField.containsKey(objKey)){
				continue;
			}
			objVal = dataMap.get(objKey);
			if (objVal instanceof String) {
				//接口不需要屏蔽的特殊字符串处理 
				if(StringUtils.isNotBlank(transCodeUncheckField) && transCodeUncheckField.indexOf(objKey.toString())>=0){
					continue;
				}
				//交易屏蔽字符串的处理
				String unCheckStrKey = context.getTransCode() + "." + objKey;
				if (null != unCheckStrField && unCheckStrField.containsKey(unCheckStrKey)) {
					// Transaction-specific removals run before the common ones, so a character
					// allowed for one field can pass while the same character elsewhere still
					// fails.
					String[] unCheckStrArray = unCheckStrField.get(unCheckStrKey).split("\\|");
					for(int i=0;i<unCheckStrArray.length;i++){
						objVal = ((String) objVal).replaceAll(unCheckStrArray[i],"");
					}
				}
				//公共信息屏蔽字符串的处理
				if (null != unCheckStrCommField && unCheckStrCommField.containsKey(objKey)) {
					String[] unCheckStrArray = unCheckStrCommField.get(objKey).split("\\|");
					for(int i=0;i<unCheckStrArray.length;i++){
						objVal = ((String) objVal).replaceAll(unCheckStrArray[i],"");
					}
				}
				// 进行校验
				if (isNotPass((String) objVal)) {
					Trace.logError("INTERCEPTOR", "key: {},value: {},has specialCharacter.", new Object[]{objKey, objVal});
					throw new InterceptorException("ECNPB01031", "交易数据不可包含特殊字符:" + objVal);
				}
			}else if (objVal instanceof List) {
				// Each list element must be a Map whose keys and values are Strings; any other
				// type fails the casts with ClassCastException.
				List paramList = (List) objVal;
				for (int i = 0; i < paramList.size(); i++) {
					Map paramMap = (Map) paramList.get(i);
					Set paramKeySet = paramMap.keySet();
					Iterator paramIterator = paramKeySet.iterator();
					while (paramIterator.hasNext()) {
						String paramKey = (String) paramIterator.next();
						String paramVal = (String) paramMap.get(paramKey);
						if(StringUtils.isNotBlank(transCodeUncheckField) && transCodeUncheckField.indexOf(paramKey)>=0){
							continue;
						}
						//交易屏蔽字符串的处理
						String unCheckStrKey = context.getTransCode() + "." + objKey;
						// A null entry value skips the removals and then passes, because isNotPass
						// treats blank input as clean.
						if (null != paramVal && null != unCheckStrField && unCheckStrField.containsKey(unCheckStrKey)) {
							String[] unCheckStrArray = unCheckStrField.get(unCheckStrKey).split("\\|");
							for(int j=0;j<unCheckStrArray.length;j++){
								paramVal = paramVal.replaceAll(unCheckStrArray[j],"");
							}
						}
						//公共信息屏蔽字符串的处理
						if (null != paramVal && null != unCheckStrCommField && unCheckStrCommField.containsKey(objKey)) {
							String[] unCheckStrArray = unCheckStrCommField.get(objKey).split("\\|");
							for(int j=0;j<unCheckStrArray.length;j++){
								paramVal = paramVal.replaceAll(unCheckStrArray[j],"");
							}
						}
						if (isNotPass(paramVal)) {
							Trace.logError("INTERCEPTOR", "listName: {},key: {},value: {},has specialCharacter.", new Object[]{objKey, paramKey, paramVal});
							throw new InterceptorException("ECNPB01031", "交易数据不可包含特殊字符：" + paramVal);
						}
					}
				}
				
			}
		}
	}

	/**
	 * 是否包含特殊字符 不包含返回false，包含返回true
	 * 
	 * @param param
	 * @return 
	 */
	public boolean isNotPass(String param) {
		// Any exception is logged and the value then counts as passing, since flag is still false
		// whenever a matcher can throw.
		boolean flag = false;
		if (StringUtils.isBlank(param)) {
			return flag;
		}
		try {
			flag = isMatchesSpecialString(param);
			if (!flag) {
				flag = isMatchesFilterSqlString(param);
			}
		} catch (Exception e) {
			Trace.logError("INTERCEPTOR", e.getMessage());
		}
		return flag;
	}

	/**
	 * 过滤SQL特殊字符，防止SQL注入
	 * 
	 * @param str
	 *            
	 */
	public boolean isMatchesFilterSqlString(String str) {
		str = str.toUpperCase().replaceAll(invalidChar, "");
		Matcher match = FILTER_SQL_STRING.matcher(str);
		return match.find();
	}

	/**
	 * 过滤非法字符串、实体标签等中特殊字符
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isMatchesSpecialString(String str) {
		// True on the first pattern that finds a match: single punctuation characters first, then
		// escaped or URL-encoded forms of <, >, &, " and '.
		Matcher match = FILTER_SPECIAL_STRING.matcher(str);
		boolean result = match.find();
		if (!result) {
			Matcher match1 = FILTER_SPECIAL_STRING_ENTITY.matcher(str);
			result = match1.find();
		}
		return result;

	}

	// 特殊字符串
	public static final Pattern FILTER_SQL_STRING = Pattern.compile(
			"[\\s\\x00]*SCRIPT|SELECT\\s|INSERT\\s|DELETE\\s|UPDATE\\s|DROP\\s|"
					+ "<!--|-->|<FRAME|<IFRAME|<FRAMESET|<NOFRAME|<PLAINTEXT|<A\\s|" + "<LINK|<MAP|<BGSOUND|<IMG|<FORM|"
					+ "<INPUT|<SELECT|<OPTION|<TEXTAREA|" + "<APPLET|<OBJECT|<EMBED|<NOSCRIPT|<STYLE|" + "ALERT[\\s\\x00]*");

	// 特殊字符串
	public static final Pattern FILTER_SPECIAL_STRING = Pattern
			.compile("[`~!#$^&'｀～！＠＃＄￥％＾……＆＊×－＿＝＋［【｛］】｝＼｜；："
					+ "＇’＂“，＜《．。＞》／、？]");

	// 特殊字符串
	public static final Pattern FILTER_SPECIAL_STRING_ENTITY = Pattern
			.compile("(&lt;|%26lt%3B|&#60;|%26%2360%3B|&gt;|%26gt%3B|&#62;|"
					+ "%26%2362%3B|&amp;|%26amp%3B|&#38;|%26%2338%3B|&quot;|" + "%26quot%3B|&#34;|%26%2334%3B|&apos;|"
					+ "%26apos%3B|&#39;|%26%2339%3B)");

	/**
	 * The NUL character, code 0, stripped before keyword matching.
	 */
	private static final String invalidChar = String.valueOf((char) 0);

	public Map<String, String> getUnCheckCommField() {
		return unCheckCommField;
	}

	public void setUnCheckCommField(Map<String, String> unCheckCommField) {
		this.unCheckCommField = unCheckCommField;
	}

	public Map<String, String> getUnCheckField() {
		return unCheckField;
	}

	public void setUnCheckField(Map<String, String> unCheckField) {
		this.unCheckField = unCheckField;
	}

	public Map<String, String> getUnCheckStrCommField() {
		return unCheckStrCommField;
	}

	public void setUnCheckStrCommField(Map<String, String> unCheckStrCommField) {
		this.unCheckStrCommField = unCheckStrCommField;
	}

	public Map<String, String> getUnCheckStrField() {
		return unCheckStrField;
	}

	public void setUnCheckStrField(Map<String, String> unCheckStrField) {
		this.unCheckStrField = unCheckStrField;
	}


}
