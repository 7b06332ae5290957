/*
 * Builds ExportRow objects from string arrays and passes each one to the wrapped SheetWriter at a
 * given row index. Cell i always takes array element i, so columns follow array order. WriteHeader
 * is simply row 0. The overloads add per-cell style indexes and, when StyleData is given, numeric
 * cells.
 */
package renlanor.excel.core.largeexporter.poi.util;

import java.io.IOException;

import renlanor.excel.core.largeexporter.dto.StyleData;
import renlanor.excel.core.largeexporter.poi.model.ExportCell;
import renlanor.excel.core.largeexporter.poi.model.ExportRow;

public class SheetUtil {
	
	private SheetWriter writer;
	
	public SheetUtil(SheetWriter writer) {
		super();
		this.writer = writer;
	}
	
	public void WriteHeader(String[] rowValues){
		WriteRow(0, rowValues);
	}
	
	/**
	 * IOException from the writer is rethrown unchecked here, while the other overloads declare
	 * it.
	 */
	public void WriteRow(int rowIndex, String[] rowValues){
		ExportRow row = new ExportRow(rowValues.length);
		for(int i=0; i<rowValues.length;i++)
			row.createCell(i).setCellValue(rowValues[i]);
		
		try {
			writer.writeRow(rowIndex, row);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * styleIndexes must be at least as long as rowValues, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void WriteRow(int rowIndex, String[] rowValues, int[] styleIndexes) throws IOException{
		ExportRow row = new ExportRow(rowValues.length);
		for(int i=0; i< rowValues.length ; i++){
			ExportCell cell = row.createCell(i);
			cell.setCellValue(rowValues[i]);
			cell.setCellStyleIndex(styleIndexes[i]);
		}
		
		writer.writeRow(rowIndex, row);
	}
	
	public void WriteRow(int rowIndex, String[] rowValues, int[] styleIndexes, StyleData[] styleDatas) throws IOException{
		ExportRow row = new ExportRow(rowValues.length);
		for(int i=0; i< rowValues.length ; i++){
			StyleData styleData = styleDatas[i];
			ExportCell cell = row.createCell(i);
			cell.setCellStyleIndex(styleIndexes[i]);
			
			// The match on "Number" is exact and case-sensitive. Such a cell tries a numeric value
			// first, so "12.5" is stored as 12.5, while "N/A" fails to parse and is stored as
			// text.
			if(styleData.getCellType().compareTo("Number") ==0){
				try{
					cell.setCellValue(Double.parseDouble(rowValues[i]));
				}catch(Exception e){
					cell.setCellValue(rowValues[i]);
				}
			}else {
				cell.setCellValue(rowValues[i]);
			}
		}
		
		writer.writeRow(rowIndex, row);
	}
}
