/*
 * Streams rows into a Writer that the caller opens, wraps in the sheetData tags and closes. Each
 * writeRow call emits one complete row element, and rows must come in ascending rowIndex, as
 * SpreadsheetML requires.
 */
package renlanor.excel.core.largeexporter.poi.util;

import java.io.IOException;
import java.io.Writer;

import org.apache.poi.ss.util.CellReference;

import renlanor.excel.core.largeexporter.poi.model.ExportCell;
import renlanor.excel.core.largeexporter.poi.model.ExportRow;

/**
 * Writes rows of a worksheet's sheetData as SpreadsheetML. Text is written as an inline string and
 * a number as its value; a null value gives an empty cell that keeps its style.
 */
public class SheetWriter {
	
	private Writer out;
	
	public SheetWriter(Writer out) {
		this.out = out;
	}
	
	public void writeRow(int rowIndex, ExportRow row) throws IOException {
		// rowIndex is zero-based and r is one-based: index 0 writes r="1", and its cell at
		// position 2 gets the reference C1.
		out.write("<row r=\"" + (rowIndex + 1) + "\">");
		ExportCell[] cells = row.getCells();
		for (int i = 0; i < cells.length; i++) {
			// A null slot writes no c element at all, unlike a cell whose value is null.
			if (cells[i] == null)
				continue;
			Object value = cells[i].getCellValue();
			out.write("<c r=\"" + new CellReference(rowIndex, i).formatAsString() + "\"");
			if (cells[i].getCellStyleIndex() >= 0)
				out.write(" s=\"" + cells[i].getCellStyleIndex() + "\"");
			if (value instanceof Double) {
				// The Double is written through its toString, so 3 appears as 3.0.
				out.write("><v>" + value + "</v></c>");
			} else if (value != null) {
				// xml:space="preserve" keeps leading and trailing spaces of the text.
				out.write(" t=\"inlineStr\"><is><t xml:space=\"preserve\">" + escape(value.toString()) + "</t></is></c>");
			} else {
				out.write("/>");
			}
		}
		out.write("</row>\n");
	}
	
	/**
	 * Escapes the XML markup characters and drops the control characters that XML 1.0 does not allow.
	 */
	private String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		// "a<b" becomes "a&lt;b" and a form feed (0x0C) is dropped, while tab, newline and
		// carriage return are kept.
		for (char c : text.toCharArray()) {
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
				sb.append(c);
		}
		return sb.toString();
	}
}
