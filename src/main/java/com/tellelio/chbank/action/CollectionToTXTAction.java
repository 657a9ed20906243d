/*
 * Writes chosen fields of every row in a context collection to a new pipe-delimited text file
 * under a dated folder, then stores the file's full path and name back in the context. execute
 * builds the path from the configured base directory, today's date and a name taken from the
 * context, and checks that it stays inside the dated folder. It then creates the file through
 * creatFile and writes an optional header line followed by one line per row. Any failure while
 * creating or writing the file surfaces as BaseException SAUT00010.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.CommonPropsUtil;
import com.tellelio.chbank.util.DateUtilFormate;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 将集合中的字段输出到txt文件中
 */
public class CollectionToTXTAction extends AbstractAction {
    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {

        DataMap dataMap = context.getDataMap();
        String collName = confMap.getElementValue("collName");
        String contextNames = confMap.getElementValue("contextNames");
        // 待输出的文本名所在字段
        String fName = confMap.getElementValue("fileName");
        String savePath = confMap.getElementValue("savePath");
        String saveFileName = confMap.getElementValue("saveFileName");
        String dataMapNames = confMap.getElementValue("dataMapNames");

        if (StringUtils.isEmpty(collName) || StringUtils.isEmpty(collName) || StringUtils.isEmpty(contextNames)
                || StringUtils.isEmpty(fName)) {
            throw new BaseException("组件参数配置为空");
        }

        DataList dataList = (DataList) dataMap.get(collName);

        // 输出txt的名字特定如：11111111（不带后缀）
        String txtName = dataMap.getElementValue(fName);

        // Both the collection and the file name must be present before any path is built.
        if (null == dataList || StringUtils.isEmpty(txtName)) {
            throw new BaseException("参数值为空");
        }
        // 公用配置文件中的保存路径
        String dirName = CommonPropsUtil.getProperty("txtSavePath");

        // 输出文件的完整路径：保存路径/日期/文件名.txt
        String dateDir = dirName + File.separator + DateUtilFormate.getDate();
        // The path has the form base/date/name.txt, where the date folder name comes from
        // DateUtilFormate.getDate.
        String fileName = dateDir + File.separator + txtName + ".txt";

        // A name that resolves elsewhere, for example one containing ../, is rejected here before
        // anything is created.
        if (!isWithinDirectory(new File(dateDir), new File(fileName))) {
            throw new BaseException("文件名不合法");
        }

        // 输出的文件名字如：11111111.txt
        String txtFileName = txtName + ".txt";

        // 输出到文档
        BufferedWriter bw = null;
        try {
            // 创建txt文档
            creatFile(fileName);

            // 写入文档
            bw = new BufferedWriter(new FileWriter(fileName));

            // 待输出的元素集合名称
            String[] fieldNames = contextNames.split(getFieldSeperatorRegex());
            // An empty dataMapNames yields no header line; otherwise each listed context value is
            // followed by |, so values H1 and H2 give the line H1|H2|.
            String[] dMapNames = StringUtils.isEmpty(dataMapNames) ? new String[0]
                    : dataMapNames.split(getFieldSeperatorRegex());
            String outString = "";

            if (!StringUtils.isEmpty(dataMapNames)) {
                for (int k = 0; k < dMapNames.length; k++) {
                    String headerValue = dataMap.getElementValue(dMapNames[k]);
                    outString = outString + headerValue + "|";
                }
                bw.write(outString);
                bw.newLine();
            }
            outString = "";
            // 所有文件集合
            for (int i = 0; i < dataList.size(); i++) {
                DataMap dtMap = (DataMap) dataList.get(i);
                outString = "";

                // 获取需要输出的字段
                for (int j = 0; j < fieldNames.length; j++) {
                    String fieldValue = dtMap.getElementValue(fieldNames[j]);
                    outString = outString + fieldValue + "|";
                }
                bw.write(outString);
                bw.newLine();
                bw.flush();
            }
            // The writer is closed here on success, and in the catch below on a failure.
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception inside the try, including a BaseException thrown by creatFile, is
            // replaced by the coded error once the writer has been closed.
            IOUtils.closeQuietly(bw);
            throw new BaseException("SAUT00010", "创建txt失败");
        }
        // 公用路径
        dataMap.put(savePath, fileName);
        // 文件名
        dataMap.put(saveFileName, txtFileName);
        return 0;
    }

    private static boolean isWithinDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator keeps a sibling folder such as base2 from matching base, and
            // a path that cannot be resolved counts as outside.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * creatFile demands a fresh file. Missing parent folders are created first, and createNewFile
     * returns false when the file already exists, so a second export with the same name on the
     * same date fails after logging that the file exists.
     */
    private void creatFile(String descFileName) throws Exception {
        File file = new File(descFileName);
        if (file.exists()) {
            Trace.log("INTERCEPTOR", 3, "文件已存在！");
        }
        if (descFileName.endsWith(File.separator)) {
            throw new BaseException("创建目标不能为目录");
        }
        if (!file.getParentFile().exists()) {
            Trace.log("INTERCEPTOR", 3, "目标文件所在目录不存在，准备创建它！");
            if (!file.getParentFile().mkdirs()) {
                throw new BaseException("创建失败");
            }
        }
        if (file.createNewFile()) {
            Trace.log("INTERCEPTOR", 3, "创建文件成功");
        } else {
            throw new BaseException("创建失败");
        }
    }
}
