/*
 * Carries all the data for one sheet. The ObjectMapper in CustomDataExportUtil fills one instance
 * from each element of the JSON array and hands the list to CustomXLSXGenerator. Jackson matches
 * JSON keys to the getter and setter names, so renaming an accessor also renames its JSON key. Any
 * key left out of the JSON leaves its field null.
 */
package renlanor.excel.core.exporter.dto;

import java.util.List;
import java.util.Map;

/**
 * 代表excel中的一个sheet
 * 包含了创建sheet所需要的数据
 * 当rows内容较大时, 会占用大量的内存
 *
 */
public class SheetData {
	/**
	 * 表格名称
	 */
	private String name;
	
	/**
	 * 数据行, 行, 单元格的内容
	 * 第一层是row, 第二层是cell
	 * 最底层是cell数据
	 */
	private List<List<CellData>> rows;
	
	
	/**
	 * 所有允许下拉选项的单元格信息
	 */
	private List<DropdownData> dropdowns;
	
	
	/**
	 * Like every list and map here, this stays null rather than empty when the JSON omits it, so
	 * readers must check for null.
	 */
	private List<UnProtectedRange> unProtectedRanges;
	

	
	/**
	 * 设置哪一列的宽度, 是多少
	 * 键是列号, 值是宽度
	 */
	private Map<Integer, Integer> colWidth;
	
	/**
	 * 行高字段
	 */
	private Map<Integer, Integer> rowHeight;
	
	/**
	 * 所有的样式
	 */
	private List<StyleData> styles;
	
	/**
	 * 整数验证规则
	 */
	
	private List<IntegerDataValidation> integerDataValidations;
	
	/**
	 * 创建好sheet之后, 是否需要开启保护, 需要的话, 设置密码即可
	 */
	private String protectionPassword = null;
	
	/**
	 * 用来隐藏某些列
	 */
	private Map<Integer, Boolean> colHidden;

	/**
	 * 自动过滤
	 */
	private AutoFilterData autofilter;

	/**
	 * 用于指定行样式
	 */
	private Map<Integer, Integer> rowStyleIndexes;


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the stored list itself, so changes the caller makes to it show up in this sheet.
	 */
	public List<List<CellData>> getRows() {
		return rows;
	}

	public void setRows(List<List<CellData>> rows) {
		this.rows = rows;
	}

	public List<DropdownData> getDropdowns() {
		return dropdowns;
	}

	public void setDropdowns(List<DropdownData> dropdowns) {
		this.dropdowns = dropdowns;
	}

	public List<UnProtectedRange> getUnProtectedRanges() {
		return unProtectedRanges;
	}

	public void setUnProtectedRanges(List<UnProtectedRange> unProtectedRanges) {
		this.unProtectedRanges = unProtectedRanges;
	}

	/**
	 * JSON object keys are strings, so Jackson turns {"0": 5000} into key 0 with width 5000.
	 */
	public Map<Integer, Integer> getColWidth() {
		return colWidth;
	}

	public void setColWidth(Map<Integer, Integer> colWidth) {
		this.colWidth = colWidth;
	}

	public List<StyleData> getStyles() {
		return styles;
	}

	public void setStyles(List<StyleData> styles) {
		this.styles = styles;
	}

	public List<IntegerDataValidation> getIntegerDataValidations() {
		return integerDataValidations;
	}

	public void setIntegerDataValidations(List<IntegerDataValidation> integerDataValidations) {
		this.integerDataValidations = integerDataValidations;
	}

	public String getProtectionPassword() {
		return protectionPassword;
	}

	public void setProtectionPassword(String protectionPassword) {
		this.protectionPassword = protectionPassword;
	}

	public AutoFilterData getAutofilter() {
		return autofilter;
	}

	public void setAutofilter(AutoFilterData autofilter) {
		this.autofilter = autofilter;
	}

	public Map<Integer, Integer> getRowStyleIndexes() {
		return rowStyleIndexes;
	}

	public void setRowStyleIndexes(Map<Integer, Integer> rowStyleIndexes) {
		this.rowStyleIndexes = rowStyleIndexes;
	}

	/**
	 * Keys are column numbers converted from JSON strings as in colWidth; a false value stays in
	 * the map as an entry and is not dropped.
	 */
	public Map<Integer, Boolean> getColHidden() {
		return colHidden;
	}

	public void setColHidden(Map<Integer, Boolean> colHidden) {
		this.colHidden = colHidden;
	}

	public Map<Integer, Integer> getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(Map<Integer, Integer> rowHeight) {
		this.rowHeight = rowHeight;
	}

}
