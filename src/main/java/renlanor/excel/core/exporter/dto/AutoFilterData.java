/*
 * Holds the first and last row and column of a sheet's auto-filter, set through setters inherited
 * from AbstractCellRange.
 */
package renlanor.excel.core.exporter.dto;

/**
 * 自动过滤信息
 *
 */                                                       
public class AutoFilterData extends AbstractCellRange {
	
	/**
	 * The no-argument constructor lets Jackson build the object before filling in its bounds.
	 */
	public AutoFilterData() {
		
	}
	
	
	//设置起始行, 结束行, 起始列, 结束列坐标
	//依次对应上面的4个参数
	public AutoFilterData(int firstrow, int lastrow, int firstcol, int lastcol) {
		this.setFirstrow(firstrow);
		this.setLastrow(lastrow);
		this.setFirstcol(firstcol);
		this.setLastcol(lastcol);
	}
	
	

}
