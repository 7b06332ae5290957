/*
 * Describes an integer data-validation rule over a cell range inherited from AbstractCellRange:
 * two integer bounds, an integer operator code and whether a failed check blocks the input.
 */
package renlanor.excel.core.exporter.dto;

/**
 * excel整数验证规则值对象
 *
 */                                                          
public class IntegerDataValidation extends AbstractCellRange {
	

	/**
	 * First bound; how it and formula2 are read depends on operatorType, which is 0 unless set.
	 */
	private int formula1;
	private int formula2;
	/**
	 * 操作符
	 */
	private int operatorType = 0;
	
	/**
	 * 验证失败时, 就不允许输入
	 */
	private boolean forced = true;
	
	
	
	public int getFormula1() {
		return formula1;
	}
	public void setFormula1(int formula1) {
		this.formula1 = formula1;
	}
	public int getFormula2() {
		return formula2;
	}
	public void setFormula2(int formula2) {
		this.formula2 = formula2;
	}
	public int getOperatorType() {
		return operatorType;
	}
	public void setOperatorType(int operatorType) {
		this.operatorType = operatorType;
	}
	public boolean isForced() {
		return forced;
	}
	public void setForced(boolean forced) {
		this.forced = forced;
	}

}
