/*
 * Recovers a plain-text password from an encrypted field in three stages. The first is AES
 * decryption keyed by the pwdRandomNum field, the second is RSA decryption with a private key
 * loaded from a PFX file by init, and the third maps the result through the pwdArray list. init
 * must run before execute so that rsaPri is loaded. execute checks that every needed field exists
 * and writes the result into the configured plain-text field.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Iterator;

import ocxkeyboard.AES;
import ocxkeyboard.RSAUtil;
import ocxkeyboard.Util;

import org.springframework.util.StringUtils;

/**
 * 密码解密
 *
 */
public class DeCryptAction extends AbstractAction {
	
	/**
	 * Supplies the web root path that pfxPath is resolved against in init.
	 */
	private SystemConf systemConf;
	
	/**
	 * Relative to the web root, since init simply appends it to getWebRootPath().
	 */
	private String pfxPath = "1.pfx";
	
	private String pfxPassword = "<pfx-password>";
	
	private RSAPrivateCrtKey rsaPri;

	/**
	 * Any failure here, including a null key, is only logged and not rethrown, so rsaPri is left
	 * unassigned when loading fails.
	 */
	public void init() {
		try {
			String path = this.getSystemConf().getWebRootPath() + pfxPath;
			Trace.log("ACTION", 0, "证书路径：{}", path);
			rsaPri = RSAUtil.GetPrivateKey1(path, pfxPassword);// 获取证书利用RSAUtil类
			if (rsaPri == null) {
				throw new ActionException("证书加载失败，请检查证书！");
			}
		} catch (Exception e) {
			Trace.log("ACTION", 3,
					"init DeCryptAction error:", e);
		}
	}
	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {

		DataMap dataMap = context.getDataMap();

		String encryptedPwdName = confMap.getElementValue("encryptedPwd");// 加密字段
		if (!StringUtils.hasText(encryptedPwdName))
			throw new ActionException("加密密码字段名称为null");
		String enablePwdName = confMap.getElementValue("enablePwd");// 明文字段
		if (!StringUtils.hasText(enablePwdName))
			throw new ActionException("明文密码字段名称为null");
		DataField encryptedPwdField;
		try {
			encryptedPwdField = (DataField) dataMap.get(encryptedPwdName);
			DataField enablePwdField = (DataField) dataMap.get(enablePwdName);// 明文字段
			if(encryptedPwdField==null){
				throw new ActionException("参数"+encryptedPwdName+"不在参数列表");
			}
			if(enablePwdField==null){
				throw new ActionException("参数"+enablePwdName+"不在参数列表");
			}
			String encryptedPwd = encryptedPwdField.getValue();
			if(!StringUtils.hasText(encryptedPwd))
				throw new ActionException("加密密码"+encryptedPwdName+"为空！");
			Trace.log("ACTION", 0, "加密密码：{}",
					encryptedPwd);
			DataList pwdArrayList = (DataList) dataMap.get("pwdArray");// 密码数组
			DataField pwdRandomNumField = (DataField) dataMap.get("pwdRandomNum");// 密码随机数
			if(pwdArrayList==null){
				throw new ActionException("参数"+"pwdArray不在参数列表");
			}
			if(pwdRandomNumField==null){
				throw new ActionException("参数"+"pwdRandomNum不在参数列表");
			}
			String pwdRandomNum = pwdRandomNumField.getValue();
			// An empty list or a blank random number stops here, and the message points at the
			// interceptors expected to fill these fields.
			if (pwdArrayList.size() < 1 ||  !StringUtils.hasText(pwdRandomNum)) {
				throw new ActionException("密码数组或密码随机数为空【请检查是否已配置相关拦截器】【入参是否包含pwdArray和pwdRandomNum】");
			}
			Trace.log("ACTION", 0,
					"密码数组:{}项",
					pwdArrayList.size());
			// 调用密码解析接口
			String pwdArray[] = new String[pwdArrayList.size()]; // 以上处理保证了密码数组的长度，此处成立
			for (int i = 0; i < pwdArrayList.size(); i++) {
				DataMap dtMap = (DataMap) pwdArrayList.get(i);
				Iterator iterator = dtMap.keySet().iterator();
				// If an entry map holds several keys, each one overwrites pwdArray[i] in iteration
				// order and the last one wins; an entry {k:"x"} gives pwdArray[i] = "x".
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					// 取对应的值
					String value = dtMap.getElementValue(key);
					pwdArray[i] = value;
				}
			}
			String enablePwd = decrypt(encryptedPwd, pwdArray, pwdRandomNum);
			enablePwdField.setValue(enablePwd);
		} catch (Exception e) {
			// Every exception, including the ActionExceptions thrown above, is wrapped in a new
			// ActionException.
			throw new ActionException(e);
		}
		return 0;
	}

	/**
	 * 密码解析
	 * 
	 * @param passWord
	 *            加密密码
	 * @param pwdArray
	 *            密码数组
	 * @param pwdRandomNum
	 *            密码随机数
	 * @return 明文密码
	 * @throws BaseException
	 */
	private String decrypt(String passWord, String pwdArray[],
			String pwdRandomNum) throws BaseException {
		String enablePwd = "";
		try {
			// Each stage takes the previous stage's output: the AES result is the hex input to
			// RSA, and the RSA result is the mapping string resolved against pwdArray.
			String rsaStr = AES.decrypt(passWord, pwdRandomNum);
			String mapStr = RSAUtil.RSADncryptHex(rsaStr, rsaPri);
			Trace.log("ACTION", 0, "映射层密文解析完成");
			enablePwd = Util.mappingStr(pwdArray, mapStr);
		} catch (Exception e) {
			Trace.log("ACTION", 3, "密码解析出错", e);
			// The cause is only logged, so the thrown ActionException carries no message or cause.
			throw new ActionException();
		}
		return enablePwd;
	}

	public SystemConf getSystemConf() {
		return systemConf;
	}


	public void setSystemConf(SystemConf systemConf) {
		this.systemConf = systemConf;
	}


	public String getPfxPath() {
		return pfxPath;
	}


	public void setPfxPath(String pfxPath) {
		this.pfxPath = pfxPath;
	}


	public String getPfxPassword() {
		return pfxPassword;
	}


	public void setPfxPassword(String pfxPassword) {
		this.pfxPassword = pfxPassword;
	}
	
}
