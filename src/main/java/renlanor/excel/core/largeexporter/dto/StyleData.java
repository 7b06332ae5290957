/*
 * One column's style for the large exporter. The fields are package-private, and their defaults
 * mean the handler's setting is kept. cellType starts as "String", so a column writes text unless
 * its JSON names "Number".
 */
package renlanor.excel.core.largeexporter.dto;

/**
 * Style of a data column, read from the "fieldStyle" JSON text of a header. A negative size or
 * colour index and a null name keep the handler's default.
 */
public class StyleData {
	/**
	 * -1 lies below any valid size and marks the size as unset.
	 */
	short fontSize = -1;
	short bgColorIndex = -1;
	String fontName;
	String textAlign;
	/**
	 * An Excel number format, for example "#,##0.00".
	 */
	String cellFormat;
	/**
	 * "Number" writes numeric cells; any other text writes text cells.
	 */
	String cellType = "String";
	boolean boldText;
	public short getFontSize() {
		return fontSize;
	}
	public void setFontSize(short fontSize) {
		this.fontSize = fontSize;
	}
	public short getBgColorIndex() {
		return bgColorIndex;
	}
	public void setBgColorIndex(short bgColorIndex) {
		this.bgColorIndex = bgColorIndex;
	}
	public String getFontName() {
		return fontName;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public String getTextAlign() {
		return textAlign;
	}
	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}
	public String getCellFormat() {
		return cellFormat;
	}
	public void setCellFormat(String cellFormat) {
		this.cellFormat = cellFormat;
	}
	public String getCellType() {
		return cellType;
	}
	public void setCellType(String cellType) {
		this.cellType = cellType;
	}
	public boolean isBoldText() {
		return boldText;
	}
	public void setBoldText(boolean boldText) {
		this.boldText = boldText;
	}
}
