/*
 * One exported cell. value is written as text: the test reads "1" back as a string. rows and cols
 * span a merge that starts at this cell, so 2 and 2 at A1 give A1:B2.
 */
package renlanor.excel.core.exporter.dto;

/**
 * 一个单元格的数据
 *
 */
public class CellData {

	private String value;

	/**
	 * 合并的行数与列数, 默认各占1行1列, 大于1时从本单元格开始合并
	 */
	private int rows = 1;
	private int cols = 1;

	/**
	 * SheetData.styles 中的样式下标, 负数时保留默认样式
	 */
	private int styleIndex = -1;

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public int getRows() {
		return rows;
	}
	public void setRows(int rows) {
		this.rows = rows;
	}
	public int getCols() {
		return cols;
	}
	public void setCols(int cols) {
		this.cols = cols;
	}
	public int getStyleIndex() {
		return styleIndex;
	}
	public void setStyleIndex(int styleIndex) {
		this.styleIndex = styleIndex;
	}

}
