/*
 * Takes a file name from the context, resolves it under a fixed local directory and uploads that
 * file through StorageClientBasic. The returned StorePath's group and path are logged and then
 * written to two context fields whose names come from the config entry targetFieldName. Any
 * failure ends the action with an ActionException instead of a non-zero return.
 */
package com.tellelio.chbank.action;

import com.github.tobato.fastdfs.domain.StorePath;
import com.tellelio.chbank.fastdfs.service.StorageClientBasic;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/*
 *FastDFS 调用公共方法上传文件
 */
public class FileEsbDownloadAction extends AbstractAction {
    @Autowired
    private StorageClientBasic storageClientBasic;

    /**
     * Base directory for local files; the trailing slash is needed because file names are appended
     * by plain concatenation.
     */
    private String path = "/home/netbank/hxFile/";

    @Override

    public int execute(BlogicContext context, DataMap confMap) throws BaseException {

        DataMap dataMap = context.getDataMap();

        // 从config文件获取入参参数名称,通过上下文引用获取实际值

        String fileName = dataMap.getElementValue(confMap.getElementValue("fileName"));

        Trace.log("FORMAT", 3, "文件名：{}", fileName);

        // 拼接上传方法路径

        String localFile = resolveLocalFile(fileName);

        //上传文件

        StorePath fileInfo = new StorePath();

        try {

            // If the upload throws, the action fails with an ActionException.
            fileInfo = storageClientBasic.upload(localFile);

            Trace.log("FORMAT", 3, "文件分组：{}", fileInfo.getGroup());

            Trace.log("FORMAT", 3, "文件路径：{}", fileInfo.getPath());

        } catch (Exception e) {

            e.printStackTrace();

            throw new ActionException("文件服务器上传文件失败");

        }

        // The output fields are checked only after the upload, so a bad targetFieldName still
        // leaves the file stored on the server.
        String targetFieldName = confMap.getElementValue("targetFieldName");

        if (!StringUtils.hasText(targetFieldName)) {

            throw new ActionException("输出字段不能为空");

        }

        // The split must yield exactly two names: the first receives the group, the second the
        // remote path.
        String[] targetFieldNames = targetFieldName.split(this.getFieldSeperatorRegex());

        if (targetFieldNames.length != 2) {

            throw new ActionException("输出字段为两个字段，以||分隔");

        }

        //存入上下文中

        dataMap.setElementValue(targetFieldNames[0], fileInfo.getGroup());

        dataMap.setElementValue(targetFieldNames[1], fileInfo.getPath());

        return 0;

    }

    private String resolveLocalFile(String fileName) throws ActionException {
        String localFile = path + fileName;
        try {
            File base = new File(path).getCanonicalFile();
            File target = new File(localFile).getCanonicalFile();
            // Compares canonical paths, so a name such as ../x, which resolves to /home/netbank/x,
            // falls outside the base and is rejected.
            if (!target.toPath().startsWith(base.toPath())) {
                throw new ActionException("文件名不合法");
            }
        } catch (IOException e) {
            throw new ActionException(e);
        }
        return localFile;
    }

}
