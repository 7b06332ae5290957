/*
 * An editable range on a protected sheet. A blank or missing name becomes "Range", repeated names
 * are numbered "Range2", "Range3", and a null password sets none.
 */
package renlanor.excel.core.exporter.dto;

/**
 * sheet保护时, 允许编辑的区域
 *
 */
public class UnProtectedRange extends AbstractCellRange {

	private String name;

	private String password;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

}
