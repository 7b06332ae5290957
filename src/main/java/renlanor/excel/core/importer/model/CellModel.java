/*
 * A cell entry passed on to a Writer. It holds the formatted text, the flag that lets JSON output
 * leave the value unquoted, and the formula text when the cell had one.
 */
package renlanor.excel.core.importer.model;

/**
 * Cell entry passed to a Writer. value is the formatted text; number marks a value that
 * JSONWriter writes unquoted; formula is the formula text of a formula cell, otherwise null.
 */
public class CellModel {
    
    private String value;
    private boolean number;
    private String formula;
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public boolean isNumber() {
        return number;
    }
    
    public void setNumber(boolean number) {
        this.number = number;
    }
    
    public String getFormula() {
        return formula;
    }
    
    public void setFormula(String formula) {
        this.formula = formula;
    }
}
