/*
 * Builds a bank transfer voucher as a PDF. formatData copies fields from the context's "body" map
 * into a flat string map and adds formatted amount text: the Chinese uppercase form and the "￥…元"
 * forms. createFile reads those same keys to lay out a title, a date line and a five-column iText
 * table with the payer, payee, amount, purpose, serial, verification and risk-warning rows, and it
 * writes the result to the given stream. The voucher image is resolved under the web root and
 * rejected if its path leaves it.
 */
package com.tellelio.chbank.util;

import com.tellelio.core.context.IContext;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

/**
 * 交易码PDF 凭证处理<br>
 */
public class TranCodePdfHandle extends AbstractPdfHandle {

    /**
     * The context data map must be a HashMap holding a HashMap under "body"; otherwise the casts
     * fail, and a missing body throws NullPointerException on the first get. Keys absent from body
     * are copied as null.
     */
    @Override
    public HashMap<String, String> formatData(IContext iContext) throws Exception {
        HashMap<String, String> dataMap = new HashMap<String, String>();
        HashMap<String, Object> sourceMap = (HashMap<String, Object>) iContext.getDataMap();
        HashMap<String, String> bodyMap = (HashMap<String, String>) sourceMap.get("body");

        // 交易日期
        dataMap.put("tradeDate", bodyMap.get("tradeDate"));
        // 付款人全称
        dataMap.put("outPersonNameVal", bodyMap.get("outPersonNameVal"));
        // 付款人账号
        dataMap.put("outAccountVal", bodyMap.get("outAccountVal"));
        // 付款人开户行行号
        dataMap.put("outBankNumberVal", bodyMap.get("outBankNumberVal"));
        // 付款人开户行名称
        dataMap.put("outBankNameVal", bodyMap.get("outBankNameVal"));
        // 收款人全称
        dataMap.put("inPersonNameVal", bodyMap.get("inPersonNameVal"));
        // 收款人账号
        dataMap.put("inAccountVal", bodyMap.get("inAccountVal"));
        // 收款人开户行行号
        dataMap.put("inBankNumberVal", bodyMap.get("inBankNumberVal"));
        // 收款人开户行名称
        dataMap.put("inBankNameVal", bodyMap.get("inBankNameVal"));
        //币种及金额(小写)
        //转换中文大写
        NumberToZH numberToZH = (NumberToZH) SpringContextsUtil.getBean("numberToZH");
        // currencyAndAmoutMin must parse as a double: null throws NullPointerException and
        // non-numeric text throws NumberFormatException. For "9000", 9000.0 goes to the numberToZH
        // bean and its text is prefixed with "人民币:".
        dataMap.put("currencyAndAmoutMax", "人民币:" + numberToZH.changeNumberToZH(Double.parseDouble(bodyMap.get("currencyAndAmoutMin"))));
        // The lowercase form reuses the raw string, so "9000" becomes "￥9000元" and keeps any
        // formatting such as "9000.00". A missing value would print as "￥null元", and the same
        // applies to the fee below.
        dataMap.put("currencyAndAmoutMin", "￥" + bodyMap.get("currencyAndAmoutMin") + "元");
        // 用途
        dataMap.put("purposeVal", bodyMap.get("purposeVal"));
        // 附言
        dataMap.put("postscriptVal", bodyMap.get("postscriptVal"));
        // 交易流水号
        dataMap.put("tradeCodeVal", bodyMap.get("tradeCodeVal"));
        // 手续费
        dataMap.put("counterFeeVal", "￥" + bodyMap.get("counterFeeVal") + "元");
        // 验证码
        dataMap.put("verifyCodeVal", bodyMap.get("verifyCodeVal"));
        // 打印次数
        dataMap.put("printNumberVal", bodyMap.get("printNumberVal"));
        // 打印人员
        dataMap.put("printPersonVal", bodyMap.get("printPersonVal"));
        // 图片路径
        dataMap.put("imagePath", bodyMap.get("imagePath"));

        return dataMap;
    }

    /**
     * The writer is bound to the document before open, and iText rejects content added before
     * open. The table has five columns and cells fill left to right, wrapping every five columns
     * of span, so changing one span shifts every cell after it.
     */
    @Override
    public Object createFile(HashMap<String, String> dataMap, OutputStream outputStream) {
        Document pdfDocument = null;

        try {
            //生成并指定是PDF文件
            pdfDocument = new Document();
            //创建PDF文件条件
            PdfWriter.getInstance(pdfDocument, outputStream);
            //打开文件
            pdfDocument.open();

            //创建段
            pdfDocument.add(new PDFParagragh("示例银行股份有限公司网上银行业务专用凭证", Paragraph.ALIGN_CENTER));
            //创建段
            pdfDocument.add(new PDFParagragh("交易日期：" + dataMap.get("tradeDate") + "                            ", Paragraph.ALIGN_RIGHT, 10f));

            //创建表格布局
            PdfPTable pdfPTable = new PdfPTable(5);

            //付款人开始
            //添加"付款人"单元格，跨3行
            pdfPTable.addCell(new PDFCell(new PDFParagragh("付款人", Paragraph.ALIGN_CENTER), 3, 1, Paragraph.ALIGN_MIDDLE));
            //添加"全称"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("全称", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加付款人全称
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("outPersonNameVal")), 1, 3, Paragraph.ALIGN_MIDDLE));
            //添加"账号"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("账号", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加付款人账号
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("outAccountVal")), Paragraph.ALIGN_MIDDLE));
            //添加开户行行号
            pdfPTable.addCell(new PDFCell(new PDFParagragh("开户行行号", Paragraph.ALIGN_CENTER), Paragraph.ALIGN_MIDDLE));
            //添加付款人开户行行号
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("outBankNumberVal")), Paragraph.ALIGN_MIDDLE));
            //添加开户行名称
            pdfPTable.addCell(new PDFCell(new PDFParagragh("开户行名称", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加付款人开户行名称
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("outBankNameVal")), 1, 3, Paragraph.ALIGN_MIDDLE));
            //付款人结束


            //收款人开始
            //添加"收款人"单元格，跨3行
            pdfPTable.addCell(new PDFCell(new PDFParagragh("收款人", Paragraph.ALIGN_CENTER), 3, 1, Paragraph.ALIGN_MIDDLE));
            //添加"全称"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("全称", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加收款人全称
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("inPersonNameVal")), 1, 3, Paragraph.ALIGN_MIDDLE));
            //添加"账号"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("账号", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加收款人账号
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("inAccountVal")), Paragraph.ALIGN_MIDDLE));
            //添加开户行行号
            pdfPTable.addCell(new PDFCell(new PDFParagragh("开户行行号", Paragraph.ALIGN_CENTER), Paragraph.ALIGN_MIDDLE));
            //添加收款人开户行行号
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("inBankNumberVal")), Paragraph.ALIGN_MIDDLE));
            //添加开户行名称
            pdfPTable.addCell(new PDFCell(new PDFParagragh("开户行名称", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加收款人开户行名称
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("inBankNameVal")), 1, 3, Paragraph.ALIGN_MIDDLE));
            //收款人结束


            //币种及金额开始
            //创建币种金额大写部分
            PDFParagragh ppCurrencyAndAmoutMax =
                    new PDFParagragh("币种及金额(大写):" + dataMap.get("currencyAndAmoutMax"));
            //创建币种金额小写部分
            PDFParagragh ppCurrencyAndAmoutMin =
                    new PDFParagragh("                        (小写): " + dataMap.get("currencyAndAmoutMin"), Paragraph.ALIGN_LEFT, 5);
            //创建币种金额单元格
            PDFCell pcCurrencyAndAmout = new PDFCell();
            // Both amount paragraphs share one cell so that the uppercase and lowercase amounts
            // stack inside it.
            pcCurrencyAndAmout.addElement(ppCurrencyAndAmoutMax);
            pcCurrencyAndAmout.addElement(ppCurrencyAndAmoutMin);
            // A span of 5 makes this cell a full row on its own.
            pcCurrencyAndAmout.setColspan(5);
            pdfPTable.addCell(pcCurrencyAndAmout);
            //币种及金额结束


            //用途开始
            //添加"用途"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("用途", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加用途
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("purposeVal")), 1, 4, Paragraph.ALIGN_MIDDLE));
            //用途结束

            //附言开始
            //添加"附言"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("附言", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加附言
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("postscriptVal")), 1, 4, Paragraph.ALIGN_MIDDLE));
            //附言结束

            //交易流水号开始
            //添加"交易流水号"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("交易流水号", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加交易流水号
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("tradeCodeVal")), 1, 2, Paragraph.ALIGN_MIDDLE));
            //添加"手续费"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("手续费", Paragraph.ALIGN_CENTER), Paragraph.ALIGN_MIDDLE));
            //添加手续费
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("counterFeeVal")), Paragraph.ALIGN_MIDDLE));
            //交易流水号结束

            //验证码开始
            //添加"验证码"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("验证码", Paragraph.ALIGN_CENTER), 5.0, 5.0));
            //添加验证码
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("verifyCodeVal")), 1, 2, Paragraph.ALIGN_MIDDLE));
            //添加"打印次数"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("打印次数", Paragraph.ALIGN_CENTER), Paragraph.ALIGN_MIDDLE));
            //添加打印次数
            pdfPTable.addCell(new PDFCell(new PDFParagragh(dataMap.get("printNumberVal")), Paragraph.ALIGN_MIDDLE));
            //验证码结束

            //风险提示开始
            //添加"风险提示"单元格
            pdfPTable.addCell(new PDFCell(new PDFParagragh("风险提示", Paragraph.ALIGN_CENTER)));
            //创建新的单元格
            PDFCell pcWarningVal = new PDFCell();
            //创建并添加三部分风险提示信息
            Paragraph ppWarning1 = new PDFParagragh("1、电子银行业务专用凭证交易流水相同表示同一笔业务凭证，请勿重复记账使用；");
            Paragraph ppWarning2 = new PDFParagragh("2、已在银行柜台领用业务凭证的客户，请注意核对，勿重复记账使用；");
            Paragraph ppWarning3 = new PDFParagragh("3、收款人请登录本行网站验证该业务凭证的真伪性。");
            // The three warning lines, the image and the print-person line all go into one cell,
            // in this order.
            pcWarningVal.addElement(ppWarning1);
            pcWarningVal.addElement(ppWarning2);
            pcWarningVal.addElement(ppWarning3);
            //创建图片
            Image image = Image.getInstance(resolveImagePath(getWebRootPath(), dataMap.get("imagePath")));
            //设置大小
            image.scaleAbsolute(100, 100);
            //设置位置
            image.setAlignment(Image.ALIGN_RIGHT);
            // The image is scaled to an absolute 100 by 100 and sits right-aligned under the
            // warnings.
            pcWarningVal.addElement(image);
            //设置打印人员
            Paragraph ppPrintPersonVal = new PDFParagragh("                                                                              打印人员:" + dataMap.get("printPersonVal"));
            //设置空格
            ppPrintPersonVal.setSpacingBefore(20);
            ppPrintPersonVal.setSpacingAfter(5);
            pcWarningVal.addElement(ppPrintPersonVal);
            // The one-column "风险提示" label plus this four-column cell complete the five-column row.
            pcWarningVal.setColspan(4);
            pdfPTable.addCell(pcWarningVal);
            //风险提示结束

            //将所有单元格添加到表格布局
            pdfDocument.add(pdfPTable);

            //关闭PDF文档
            pdfDocument.close();
            // Reached only after close, which finishes the content written to outputStream.
            return pdfDocument;

        } catch (DocumentException e) {
            Trace.log("MESSAGE", 3, "PDF文档创建异常:", e);
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch has to come before
            // the IOException one or Java rejects it as unreachable.
            Trace.log("MESSAGE", 3, "文档输出地址异常", e);
        } catch (IOException e) {
            // A rejected image path from resolveImagePath also ends up here as an IOException.
            Trace.log("MESSAGE", 3, "PDF文档写入数据异常", e);
        } catch (Exception e) {
            // Any other exception, such as a runtime error while building cells, is logged here
            // and the method falls through to return null.
            Trace.log("MESSAGE", 3, "未知异常", e);
        }

        // The document is returned only when close was reached; a failure returns null.
        return null;
    }

    /**
     * Both paths are canonicalized, which resolves ".." and symbolic links before the check. With
     * base /web, "../etc/x" becomes /etc/x and is rejected. Path.startsWith compares whole name
     * elements, so /web2/x does not count as inside /web.
     */
    private static String resolveImagePath(String basePath, String imagePath) throws IOException {
        File baseDir = new File(basePath + "/").getCanonicalFile();
        // String.valueOf turns a null imagePath into the file name "null" instead of throwing
        // here.
        File imageFile = new File(baseDir, String.valueOf(imagePath)).getCanonicalFile();
        if (!imageFile.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("图片路径超出目录范围: " + imagePath);
        }
        return imageFile.getPath();
    }
}
