/*
 * Reads every sheet of an .xls file under the configured save directory and appends one row map
 * per spreadsheet row to a list in the flow's data map. execute checks the action settings, builds
 * the file path from the save directory plus the date folder and file name held in the data map,
 * and rejects any path that resolves outside that directory. readXls turns the workbook into lists
 * of cell texts, with getStringVal formatting each cell. execute then copies those texts into the
 * list's defined fields by column position. The save directory comes from the injected SystemConf,
 * so setSystemConf must run before execute.
 */
package com.tellelio.commonlib.action;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.springframework.util.StringUtils;

/**
 * 文件跑批时具体的业务处理类
 *定义解析excel action
 */
public class AnalyExcelAction extends AbstractAction {

    /**
     * Injected through setSystemConf; its conf map supplies the fileSavePath base directory.
     */
    private SystemConf systemConf;

    public int execute(BlogicContext context, DataMap confMap) throws BaseException {

        DataMap dataMap = context.getDataMap();

        // Name of the target list in the data map; rows are appended to it, not replacing its
        // existing rows.
        String collName = confMap.getElementValue("collName");
        if(!StringUtils.hasText(collName)){
            throw new ActionException("数据集合名称为null");
        }

        // Separated list of field names; the k-th name takes the text of column k of each row.
        String fieldName = confMap.getElementValue("fieldName");
        if(!StringUtils.hasText(fieldName)){
            throw new ActionException("字段名称为null");
        }

        DataElement dataElement = dataMap.get(collName);
        // A missing entry also fails here, because instanceof is false for null.
        if(!(dataElement instanceof DataList)){
            throw new ActionException("非集合类型: " + collName);
        }


        String newFileName = dataMap.getElementValue("newFileName");
        String datePath = dataMap.getElementValue("datePath");
        // The trailing slash lets the date folder and file name be joined directly.
        String basePath = systemConf.getConfMap().get("fileSavePath")+"/";
        String path = basePath + datePath+"/"+newFileName;


        try {
            // The canonical-path check rejects names such as "../x" that would escape the base
            // directory.
            if (!isInside(new File(basePath), new File(path))) {
                throw new ActionException("文件路径非法: " + newFileName);
            }
            DataList dataList = (DataList) dataElement;
            String[] fNames = fieldName.split(getFieldSeperatorRegex());
            List<List<String>> result =	readXls(path);
            // Rows from all sheets arrive as one flat list, in sheet order.
            for (int i = 0; i < result.size(); i++) {
                List<String> rowList = result.get(i);
                DataMap dMap = dataList.createSubDataMap();
                if(rowList!=null){
                    // Only keys of the row's define map are filled; a configured name with no
                    // matching key is ignored.
                    DataMap defineMap = dMap.getDefineMap();
                    // 已配置的字段取对应列的值，其余字段置空
                    keyLoop:
                    for (String key : (Set<String>) defineMap.keySet()) {
                        for (int k = 0; k < fNames.length; k++) {
                            String fName = fNames[k];
                            if (key.equalsIgnoreCase(fName)) {
                                // Example: names ["NAME","AGE"], row ["Tom","30.00"], define keys
                                // name, age and addr give NAME=Tom, AGE=30.00 and addr="". The
                                // value is stored under the configured spelling, and a row shorter
                                // than the name list yields "".
                                dMap.put(fName, new DataField(fName, k < rowList.size() ? rowList.get(k) : ""));
                                continue keyLoop;
                            }
                        }
                        // Defined keys not named in the settings get an empty value, so every
                        // field of the row exists.
                        dMap.put(key, new DataField(key, ""));
                    }
                }
                dataList.add(dMap);
            }

            return 0;
        } catch (Exception e) {
            // Every failure is wrapped, including the ActionException for an illegal path and any
            // I/O or POI error.
            throw new ActionException(e);
        }
    }



    /**
     * 判断文件是否位于指定目录之下
     */
    private static boolean isInside(File base, File file) throws IOException {
        String baseDir = base.getCanonicalPath();
        // The added separator stops a base of /data/files from matching /data/files2/a.xls. The
        // base path itself also fails the check.
        if (!baseDir.endsWith(File.separator)) {
            baseDir = baseDir + File.separator;
        }
        return file.getCanonicalPath().startsWith(baseDir);
    }

    /**
     * 读取xls文件，每个工作表从第二行起逐行取各单元格的文本
     */
    private List<List<String>> readXls(String path) throws Exception{
        // The whole workbook is loaded into memory by HSSFWorkbook, which handles only the binary
        // .xls format.
        InputStream is = new FileInputStream(path);
        HSSFWorkbook hssworkbook=new HSSFWorkbook(is);
        List<List<String>> result = new ArrayList<List<String>>();
        // 循环工作表Sheet  获取每个工作表的最大行数
        for(int numSheet=0;numSheet<hssworkbook.getNumberOfSheets();numSheet++){
            HSSFSheet hssfsheet=hssworkbook.getSheetAt(numSheet);
            if(hssfsheet==null){
                continue;
            }
            //循环 Row  默认从第二行开始读
            rowLoop:
            for(int rowNum=1;rowNum<=hssfsheet.getLastRowNum();rowNum++){
                HSSFRow hssfrow =hssfsheet.getRow(rowNum);
                 // A missing row ends reading of the current sheet; later rows are not scanned.
                 if(hssfrow==null){break;}    // 这里要break而不continue
                int minCol = 0;    // 获取每行的起止列
                // getLastCellNum is one past the last cell index, or -1 for a row with no cells. A
                // row with no cells skips the column loop and adds an empty list, which leaves all
                // defined fields blank.
                int maxCol = hssfrow.getLastCellNum();
                List<String> rowList = new ArrayList<String>();
                for (int col = minCol; col < maxCol; col++) { // 从第一列开始读取数据  获取每行的每一个分页单元格的数据
                    HSSFCell hssfcell =hssfrow.getCell(col);
                    // 遇到空单元格即结束当前工作表的读取
                    if(hssfcell==null){break rowLoop;}
                    // A null or blank cell ends the sheet, and the row in progress is dropped
                    // rather than added.
                    if(hssfcell.getCellType()==HSSFCell.CELL_TYPE_BLANK){break rowLoop;}
                    rowList.add(getStringVal(hssfcell));
                }
                result.add(rowList);
            }
        }
        return result;
    }


    /**
     * 取得cell中的内容转化成字符串输出
     *
     * @param cell 单元格
     */
    @SuppressWarnings("deprecation")
    public static String getStringVal(HSSFCell cell) {
        // A new formatter is built on each call because DecimalFormat is not thread-safe.
        DecimalFormat df = new java.text.DecimalFormat("#0.00");//保留两位小数
        switch (cell.getCellType()) {
            case HSSFCell.CELL_TYPE_BLANK:
                return "";

            case HSSFCell.CELL_TYPE_BOOLEAN:
                return cell.getBooleanCellValue() ? "TRUE" : "FALSE";

            case HSSFCell.CELL_TYPE_ERROR:
                return ErrorEval.getText(cell.getErrorCellValue());

            // The formula text itself is returned, not its computed value.
            case HSSFCell.CELL_TYPE_FORMULA:
                // 得到计算公式： formula
                return cell.getCellFormula();

            case HSSFCell.CELL_TYPE_NUMERIC:
                // Date-formatted numerics become yyyy-MM-dd text, with no time part.
                if (HSSFDateUtil.isCellDateFormatted(cell)) { // 如果是date类型则 ，获取该cell的date值
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    return sdf.format(cell.getDateCellValue());
                }
                // Plain numbers always show two decimals: 3 becomes "3.00" and 1234.5 becomes
                // "1234.50", never in scientific notation.
                return df.format(cell.getNumericCellValue()) ;// 纯数字 ,带小数点不用科学计数法显示 如果是纯数字则强制转化成String类型

            case HSSFCell.CELL_TYPE_STRING:
                return cell.getStringCellValue();

            default:
                // Cell types not listed above produce a marker string instead of throwing.
                return "Unknown Cell Type: " + cell.getCellType();
        }
    }



    public SystemConf getSystemConf() {
        return systemConf;
    }

    public void setSystemConf(SystemConf systemConf) {
        this.systemConf = systemConf;
    }

}
