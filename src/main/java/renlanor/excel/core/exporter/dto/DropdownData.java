/*
 * A list validation over an inclusive range: values become the explicit list, so ['a','b'] on rows
 * 2 to 5 of column 1 gives a list on B3:B6. An empty values list is skipped, as the test shows.
 */
package renlanor.excel.core.exporter.dto;

import java.util.List;

/**
 * 下拉选项信息
 *
 */
public class DropdownData extends AbstractCellRange {

	private List<String> values;

	private boolean showDropDownArrow;

	/**
	 * 验证失败时, 就不允许输入
	 */
	private boolean forced = true;

	public List<String> getValues() {
		return values;
	}
	public void setValues(List<String> values) {
		this.values = values;
	}
	public boolean isShowDropDownArrow() {
		return showDropDownArrow;
	}
	public void setShowDropDownArrow(boolean showDropDownArrow) {
		this.showDropDownArrow = showDropDownArrow;
	}
	public boolean isForced() {
		return forced;
	}
	public void setForced(boolean forced) {
		this.forced = forced;
	}

}
