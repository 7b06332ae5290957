/*
 * Fixed-size array of cells indexed by column. createCell replaces any cell already at that index,
 * and an index beyond the size given to the constructor throws ArrayIndexOutOfBoundsException.
 */
package renlanor.excel.core.largeexporter.poi.model;

/**
 * One row of the sheet XML that SheetWriter writes, with a fixed number of cells.
 */
public class ExportRow {
	
	private ExportCell[] cells;
	
	public ExportRow(int cellCount) {
		cells = new ExportCell[cellCount];
	}
	
	public ExportCell createCell(int index) {
		cells[index] = new ExportCell();
		return cells[index];
	}
	
	/**
	 * Cells never created are null.
	 */
	public ExportCell[] getCells() {
		return cells;
	}
}
