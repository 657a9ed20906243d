/*
 * Supplies iText building blocks for PDF reports. Static helpers create a font that can show
 * Chinese, and a 12-point normal instance is cached in a shared static field. Two inner subclasses
 * of PdfPCell and Paragraph have constructors that chain into one another, setting spans,
 * alignment, padding and spacing in one call. Paragraphs default to left alignment and the cached
 * base font.
 */
package com.tellelio.chbank.util;

import com.tellelio.core.log.Trace;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;

import java.io.IOException;

/**
 * 生成pdf文件的抽象类
 */
public class AbstractPdfHandle extends AbstractFileHandle{
	
	
	/**
	 * 获取中文基础字体，12号常规
	 * 
	 * @return
	 */
	public static Font getChineseBaseFont() {
		// Created on the first call and reused after that; if creation failed the field stays
		// null, and the next call tries again.
		if (null == chineseBaseFont) {
			chineseBaseFont = getChineseFont(12f,Font.NORMAL);
		}
		return chineseBaseFont;
	}

	public static Font chineseBaseFont = null;
	
	/**
	 * 获取中文字体
	 * 
	 * @param size
	 *            字体大小
	 * @param style
	 *            字体风格，有：Font.NORMAL 默认风格，无效果；Font.BOLD：文字加粗效果；Font.ITALIC：斜体效果；
	 * @return 字体对象
	 */
	public static Font getChineseFont(float size, int style) {
		Font chineseFont = null;
		// Uses the STSongStd-Light CJK font with the UniGB-UCS2-H encoding, not embedded. On a
		// document or font-loading error it logs and returns null, so callers receive a null Font.
		try {
			chineseFont = new Font(BaseFont
					.createFont("STSongStd-Light", "UniGB-UCS2-H", false), size,
					style);
		} catch (DocumentException e) {
			Trace.log("MESSAGE", 3, "文档异常", e);
		} catch (IOException e) {
			Trace.log("MESSAGE", 3, "读取中文字体异常", e);
		}
		
		return chineseFont;
	}
	
	class PDFCell extends PdfPCell{
		
		public PDFCell() {
		}
		
		/**
		 * 标准的元数据
		 * 
		 * @param paragragh
		 * @param rowspan
		 * @param colspan
		 */
		public PDFCell(Paragraph paragragh,int rowspan,int colspan){
			// Row and column spans are set here; the other constructors delegate to this one and
			// then add their own settings.
			addElement(paragragh);
			setRowspan(rowspan);
			setColspan(colspan);
		}
		
		/**
		 * 
		 * @param paragragh
		 * @param rowspan
		 * @param colspan
		 * @param verticalAlign 对齐方式
		 */
		public PDFCell(Paragraph paragragh,int rowspan,int colspan,int verticalAlign){
			this(paragragh,rowspan,colspan);
			setUseAscender(true);
			setVerticalAlignment(verticalAlign);
		}
		

		/**
		 * 
		 * @param paragragh
		 * @param rowspan
		 * @param colspan
		 * @param paddingTop 行上边间距
		 * @param paddingBottom 行下边间距
		 */
		public PDFCell(Paragraph paragragh,int rowspan,int colspan,float paddingTop,float paddingBottom){
			this (paragragh, rowspan, colspan);
			setUseAscender(true);
			setPaddingTop(paddingTop);
			setPaddingBottom(paddingBottom);
		}
		
		/**
		 * 元数据，默认行跨度：1，列跨度：1
		 * 
		 * @param paragragh
		 * @param verticalAlign
		 */
		public PDFCell(Paragraph paragragh,int verticalAlign){
			this(paragragh, 1, 1,verticalAlign);
		}
		
		/**
		 * 元数据，默认行跨度：1，列跨度：1
		 * 
		 * @param paragragh
		 */
		public PDFCell(Paragraph paragragh){
			this(paragragh, 1, 1);
		}
		/**
		 * 元数据，默认行跨度：1，列跨度：1
		 * @param paragragh
		 * @param paddingTop 行上边间距(double型)
		 * @param paddingBottom 行下边间距(double型)
		 */
		public PDFCell(Paragraph paragragh, double paddingTop, double paddingBottom) {
			// Doubles are narrowed to float; for example, (p, 2.0, 3.0) gives a 1x1 cell with top
			// padding 2 and bottom padding 3.
			this(paragragh, 1, 1, (float)paddingTop, (float)paddingBottom);
		}
	}
	
	class PDFParagragh extends Paragraph {
		public PDFParagragh(String content, int alignment, Font font){
			super(content,font);
			setAlignment(alignment);
		}
		
		/**
		 * 
		 * @param content
		 * @param alignment 供选参考的对齐方式：Element.ALIGN_LEFT:左对齐,Element.ALIGN_CENTER:居中对齐
		 */
		public PDFParagragh(String content, int alignment){
			// Uses the cached base font, which is null when font creation failed.
			this(content,alignment,getChineseBaseFont());
		}
		
		public PDFParagragh(String content, int alignment, float spacingBefore, float spacingAfter){
			// Spacing-after is set first through the three-argument constructor, then
			// spacing-before is applied.
			this(content, alignment, spacingAfter);
			setSpacingBefore(spacingBefore);
		}
		
		public PDFParagragh(String content, int alignment, float spacingAfter){
			this(content,alignment);
			setSpacingAfter(spacingAfter);
		}
		
		/**
		 * An int second argument selects the alignment constructor instead, so spacing must be
		 * passed as a float, such as 6f.
		 */
		public PDFParagragh(String content,float spacingAfter){
			this(content);
			setSpacingAfter(spacingAfter);
		}

		public PDFParagragh(String content) {
			this(content, Element.ALIGN_LEFT);
		}

		public PDFParagragh(String content, Font font) {
			this(content, Element.ALIGN_LEFT, font);
		}

	}
}
