/*
 * A zero-based, inclusive cell range that dropdowns and unprotected ranges share. The generator
 * test maps firstrow 2, lastrow 5, firstcol 1, lastcol 1 to B3:B6, and skips a range whose first
 * row or column is above its last or is negative.
 */
package renlanor.excel.core.exporter.dto;

/**
 * 单元格区域, 起始行, 结束行, 起始列, 结束列 (都从0开始)
 *
 */
public abstract class AbstractCellRange {

	private int firstrow;
	private int lastrow;
	private int firstcol;
	private int lastcol;

	public int getFirstrow() {
		return firstrow;
	}
	public void setFirstrow(int firstrow) {
		this.firstrow = firstrow;
	}
	public int getLastrow() {
		return lastrow;
	}
	public void setLastrow(int lastrow) {
		this.lastrow = lastrow;
	}
	public int getFirstcol() {
		return firstcol;
	}
	public void setFirstcol(int firstcol) {
		this.firstcol = firstcol;
	}
	public int getLastcol() {
		return lastcol;
	}
	public void setLastcol(int lastcol) {
		this.lastcol = lastcol;
	}

}
