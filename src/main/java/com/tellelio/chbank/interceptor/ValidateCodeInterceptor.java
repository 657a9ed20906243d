/*
 * Checks a submitted verification code against the one stored for the target transaction before
 * the request goes on. The stored entry is read and then removed, so each stored code can be
 * checked only once, whether the check passes or fails.
 */
package com.tellelio.chbank.interceptor;

import com.tellelio.chbank.bean.ValidateCode;
import com.tellelio.core.context.ClogicContext;
import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.session.IFPSession;
import com.tellelio.core.session.SessionManager;
import com.tellelio.core.util.SpringContextsUtil;

import org.springframework.util.StringUtils;

public class ValidateCodeInterceptor extends ExcludeUrlInterceptor {

	public void preHandle(IContext context) throws BaseException {
		ClogicContext clogicContext = (ClogicContext) context;
		SessionManager sessionManager = (SessionManager) SpringContextsUtil
				.getBean("sessionManager");
		IFPSession session = (IFPSession) sessionManager.getSession(clogicContext.getSessionName(),
				clogicContext.getValue(clogicContext.getSessionName()).toString());
		String code = (String) clogicContext.getValue("valiCode");
		String targetTran = (String)clogicContext.getValue("targetTran");
			// Both the transaction key and the submitted code are required; if either is empty,
			// the request is rejected before the stored code is touched.
			if(StringUtils.isEmpty(targetTran) || StringUtils.isEmpty(code)){
				throw new BaseException("验证码目标交易号(targetTran)为空！");
			}
				ValidateCode codeObj = null;
				String verifyCode = "";
				try {
					codeObj = getValidateCode(clogicContext);
					verifyCode = codeObj.getValue(targetTran);
					// The entry is removed before the comparison, so a wrong guess also uses up
					// the code and a new one has to be issued.
					codeObj.removeValue(targetTran);
				} catch (BaseException e) {
					Trace.log("INTERCEPTOR", 0,
							"load userValidationCode from session fail. {}",
							new Object[] { e.getMessage() });					
				} finally{
					// This runs after the catch as well, so a failed load or a missing or null
					// entry ends with BLEC0003 rather than going on to the comparison.
					if (StringUtils.isEmpty(verifyCode)) {
						throw new BaseException("BLEC0003", "请刷新验证码");
					}
				}
				
				// The match is exact and case-sensitive.
				if (!verifyCode.equals(code)) {
					throw new BaseException("BLEC0004", "验证码输入错误");
				} else {
					Trace.log("INTERCEPTOR", 0,
							"load userValidationCode from session success. {}",
							new Object[] { codeObj});
					Trace.log("INTERCEPTOR", 0, "clear validateCode when been used.");
				}
	}
}
