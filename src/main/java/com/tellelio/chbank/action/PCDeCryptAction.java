/*
 * Decrypts an encrypted password field into a plaintext field, passing the value of the
 * pwdRandomNum data field and the ciphertext to AESWithJCE.getResult. The configuration names the
 * source field (encryptedPwd) and the receiving field (enablePwd). Both fields and pwdRandomNum
 * must exist in the data map as DataFields, and the encrypted value and random number must be
 * non-empty. A system setting can turn the whole action into a no-op.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import ocx.AESWithJCE;

import org.springframework.util.StringUtils;

/**
 * 
 * 功能描述: 对已加密的密码字段进行解密<br>
 * 类名称:PCDeCryptAction<br>
 * <pre> 变量配置:</pre>
 * <pre>encryptedPwd (require):应用名称域已加密的密码字段</pre>
 * <pre>enablePwd (require):解密后数据接收字段</pre>
 * 功能描述: pc密码解密<br>
 */
public class PCDeCryptAction extends AbstractAction {

	/**
	 * The field initializer runs before the constructor body, so systemConf is already fetched
	 * from the Spring context when disabled is read.
	 */
	private SystemConf systemConf = (SystemConf) SpringContextsUtil
            .getBean("systemConf");

	private boolean disabled = false;

	public PCDeCryptAction() {
		// The setting is read once per instance. Only "true", in any case, disables decryption.
		// Any other text, or the default "false", keeps it on, and later changes do not affect an
		// existing instance.
		disabled = Boolean.parseBoolean(systemConf.getStringConfByKey("PCDeCryptAction_Disabled","false"));
	}

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		if (!disabled) {

			DataMap dataMap = context.getDataMap();
			//加密密码字段名称
			String encryptedPwdName = confMap.getElementValue("encryptedPwd");
			if(!StringUtils.hasText(encryptedPwdName)){
				throw new ActionException("加密密码字段名称为null");
			}
			//解密后密码字段名称
			String enablePwdName = confMap.getElementValue("enablePwd");
			if(!StringUtils.hasText(enablePwdName)){
				throw new ActionException("明文密码字段名称为null");
			}
			try {
				// The casts assume both names point to DataField entries; any other element type
				// fails the cast and is wrapped below.
				DataField encryptedPwdField = (DataField) dataMap.get(encryptedPwdName);
				DataField enablePwdField = (DataField) dataMap.get(enablePwdName);

				if(encryptedPwdField==null){
					throw new ActionException("参数"+encryptedPwdName+"不在参数列表");
				}
				if(enablePwdField==null){
					throw new ActionException("参数"+enablePwdName+"不在参数列表");
				}
				String encryptedPwd = encryptedPwdField.getValue();
				if(!StringUtils.hasText(encryptedPwd)){
					throw new ActionException("加密密码"+encryptedPwdName+"为空！");
				}

				// The random-number field name is fixed, not taken from the configuration.
				DataField pwdRandomNumField = (DataField) dataMap.get("pwdRandomNum");
				if(pwdRandomNumField==null){
					throw new ActionException("参数pwdRandomNum不在参数列表");
				}
				String pwdRandomNum = pwdRandomNumField.getValue();
				if(!StringUtils.hasText(pwdRandomNum)){
					throw new ActionException("密码随机数为空【请检查是否已配置相关拦截器】【入参是否包含pwdRandomNum】");
				}


				String enablePwd= decrypt(encryptedPwd, pwdRandomNum);
		
				// The result is written into the existing enablePwd DataField object rather than
				// set by name.
				enablePwdField.setValue(enablePwd);
			} catch (Exception e) {
				// The specific ActionExceptions thrown above are also wrapped here, so callers see
				// their message only through the cause.
				throw new ActionException(e);
			}
		}
		return 0;
	}
/**
 * 功能描述: 密码解析<br>
 * <pre></pre>
 * @param passWord
 * @param pwdRandomNum
 * @return
 * @throws BaseException
 */
private String decrypt(String passWord,String pwdRandomNum) throws BaseException {
	String enablePwd = "";
	try {
		// Argument order is the random number first, then the encrypted text.
		enablePwd = AESWithJCE.getResult(pwdRandomNum, passWord);
	} catch (Exception e) {
        Trace.log("ACTION", 3, "密码解析出错",e);
		// The underlying error goes only to the log at level 3; the thrown ActionException carries
		// no message or cause.
		throw new ActionException();
	}
	return enablePwd;

	}
}
