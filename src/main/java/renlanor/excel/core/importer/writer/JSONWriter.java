/*
 * Writes a workbook as UTF-8 JSON text to the configured stream, assembled from the Writer
 * callbacks into {"workbook":[{"name":...,"rows":[{"0":...},...],"selected":true},...]}. The
 * isFirstSheet and isFirstRow flags decide where separating commas go. For the output to be valid,
 * configuration must come first and the callbacks must arrive in their nesting order.
 */
package renlanor.excel.core.importer.writer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import renlanor.excel.core.importer.model.CellModel;
import renlanor.excel.core.importer.model.RowModel;
import renlanor.excel.core.importer.model.SheetModel;

public class JSONWriter implements Writer {
    
    protected OutputStream out;
    
    /**
     * handleSheetStart resets isFirstRow, and handleWorkBookStart resets isFirstSheet.
     */
    private boolean isFirstRow = true;
    private boolean isFirstSheet = true;
    
    /**
     * Used only to quote and escape string values.
     */
    protected ObjectMapper objmapper = new ObjectMapper();
    
    /**
     * A failed write is thrown as a RuntimeException, so it ends the import.
     */
    private void write(String output) {
        try {
            out.write(output.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void configuration(OutputStream out) {
        this.out = out;
    }
    
    @Override
    public void handleWorkBookStart() {
        write(String.format("{\"%s\":[", "workbook"));
        isFirstSheet = true;
    }
    
    @Override
    public void handleWorkbookEnd() {
        write("]}");
    }
    
    @Override
    public void handleSheetStart(SheetModel sheet) {
        if (isFirstSheet) {
            isFirstSheet = false;
        } else {
            write(",");
        }
        String sheetName = "\"\"";
        
        try {
            // If serialization throws, the name falls back to the empty string literal.
            sheetName = objmapper.writeValueAsString(sheet.getSheetName());
        } catch (Exception e) {
        }
        
        write(String.format("{\"name\":%s, \"%s\":[", sheetName, "rows"));
        isFirstRow = true;
    }
    
    @Override
    public void handleSheetEnd(SheetModel sheet) {
        write("]");
        // The key comes after the rows array and is left out entirely when the sheet is not
        // selected.
        if(sheet.isSelected()){
            write(",\"selected\":true");
        }
        write("}");
    }
    
    @Override
    public void handleRowStart(RowModel row) {
        
        List<CellModel> cells = row.getCells();
        
        if (isFirstRow) {
            isFirstRow = false;
        } else {
            write(",");
        }
        write("{");
        int length = cells.size();
        for (int i = 0; i < length; i++) {
            Object obj = cells.get(i).getValue();
            
            // The value must not be null; readRow sets "" for missing cells.
            String cellValue = obj.toString();
            
            // Number cells are written raw and text is quoted, so cells ["Name", 3] become
            // {"0":"Name","1":3}; the keys are column positions.
            if (!cells.get(i).isNumber()) {
                try {
                    cellValue = objmapper.writeValueAsString(cellValue);
                    
                } catch (Exception e) {
                    cellValue = "\"\"";
                }
            }
            // The object is left open here, so every handleRowStart must be followed by
            // handleRowEnd.
            write(String.format("\"%d\":%s", i, cellValue));
            
            if (i < length - 1) {
                write(",");
            }
            
        }
        
    }
    
    @Override
    public void handleRowEnd(RowModel row) {
        write("}");
    }
    
}
