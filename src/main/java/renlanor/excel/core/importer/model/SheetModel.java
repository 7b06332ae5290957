/*
 * Holds one sheet's index, name and selected flag; selected starts false, and
 * JSONWriter.handleSheetEnd writes a "selected":true entry only when it is set.
 */
package renlanor.excel.core.importer.model;

public class SheetModel {
    
    private boolean selected = false;
    private int seetIndex;
    private String sheetName;
    
    public boolean isSelected() {
        return selected;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public int getSeetIndex() {
        return seetIndex;
    }
    
    public void setSeetIndex(int seetIndex) {
        this.seetIndex = seetIndex;
    }
    
    public String getSheetName() {
        return sheetName;
    }
    
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }
}
