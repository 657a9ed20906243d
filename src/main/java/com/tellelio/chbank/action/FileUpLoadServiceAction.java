/*
 * Builds a service path from an ESB base path and a file name, both taken through config-named
 * context entries, and only logs it; execute writes nothing back to the context and returns 0.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.CommonPropsUtil;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import org.apache.commons.lang.StringUtils;

/**
 *    接受文件上传服务
 *
 */
public class FileUpLoadServiceAction extends AbstractAction {


    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        DataMap dataMap = context.getDataMap();
        // 文件上传 本地路径（绝对路径）
        String uploadpath = confMap.getElementValue("localFilePath");
        //接受的文件存放路径
        String saveFilePath = confMap.getElementValue("saveFilePath");
        //接受的文件名 (源名称)
        String fileName = confMap.getElementValue("fileName");
        //esb 服务路径配置
        String esbPathType = confMap.getElementValue("esbPathType");
        String localFilePath = dataMap.getElementValue(uploadpath);
        Trace.log("INTERCEPTOR", 3, "路径>>>：" + localFilePath);
        String fileNameValue = dataMap.getElementValue(fileName);
        String esbPathName = dataMap.getElementValue(esbPathType);
        // Checks the config key for the local path, its context value and the config key for the
        // file name; an empty one raises BaseException.
        if (StringUtils.isEmpty(uploadpath) || StringUtils.isEmpty(localFilePath) || StringUtils.isEmpty(fileName)) {
            throw new BaseException("输入参数不能为空");
        }

        String esbPath = "";
        // Falls back to the esbPath property when either the config key or its context value is
        // blank; otherwise the context value names the property, so a value of esbPathB reads
        // property esbPathB.
        if ( StringUtils.isBlank(esbPathType) || StringUtils.isBlank(esbPathName)) {
            esbPath = CommonPropsUtil.getProperty("esbPath");
        } else {
            esbPath = CommonPropsUtil.getProperty(esbPathName);
        }

		String  servicePath = esbPath + fileNameValue;
        Trace.log("INTERCEPTOR", 3, "路径serviceParh>>>：" + servicePath);
        return 0;
    }
}
