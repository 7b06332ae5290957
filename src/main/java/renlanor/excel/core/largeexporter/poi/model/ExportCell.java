/*
 * Holds the value as a String or a boxed Double, which SheetWriter tells apart with instanceof,
 * along with the style index.
 */
package renlanor.excel.core.largeexporter.poi.model;

/**
 * One cell: text, a number or null, and the index of its style in styles.xml (-1: none).
 */
public class ExportCell {
	
	private Object value;
	/**
	 * -1 makes SheetWriter leave out the s attribute.
	 */
	private int cellStyleIndex = -1;
	
	public void setCellValue(String value) {
		this.value = value;
	}
	
	public void setCellValue(double value) {
		this.value = value;
	}
	
	public Object getCellValue() {
		return value;
	}
	
	public void setCellStyleIndex(int cellStyleIndex) {
		this.cellStyleIndex = cellStyleIndex;
	}
	
	public int getCellStyleIndex() {
		return cellStyleIndex;
	}
}
