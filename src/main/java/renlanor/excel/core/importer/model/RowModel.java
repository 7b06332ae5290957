/*
 * A row entry passed to a Writer: rowIndex, its list of CellModel entries and an emptyRow flag.
 * stopped starts false, so every row is delivered until a writer sets it.
 */
package renlanor.excel.core.importer.model;

import java.util.List;

/**
 * Row entry passed to a Writer. A writer that calls setStopped(true) ends the rows of the current
 * sheet.
 */
public class RowModel {
    
    private int rowIndex;
    private List<CellModel> cells;
    private boolean emptyRow;
    private boolean stopped = false;
    
    public int getRowIndex() {
        return rowIndex;
    }
    
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
    
    public List<CellModel> getCells() {
        return cells;
    }
    
    public void setCells(List<CellModel> cells) {
        this.cells = cells;
    }
    
    public boolean isEmptyRow() {
        return emptyRow;
    }
    
    public void setEmptyRow(boolean emptyRow) {
        this.emptyRow = emptyRow;
    }
    
    public boolean isStopped() {
        return stopped;
    }
    
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
