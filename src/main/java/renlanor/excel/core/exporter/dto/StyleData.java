/*
 * One style entry of the custom exporter's sheet JSON, which CellData.styleIndex and the sheet's
 * row style indexes refer to by its position in the list. The generator test traces one entry:
 * fontName Arial, fontSize 12, boldtext and fontColorIndex 10 build the font, and bgColorIndex 13
 * gives a solid foreground fill of colour 13. textalign right and verticalalign top set the
 * alignment, and locked false unlocks the cell.
 */
package renlanor.excel.core.exporter.dto;

/**
 * 单元格样式, 在 SheetData.styles 中的下标就是样式的编号
 *
 */
public class StyleData {

	/**
	 * 与新建的excel单元格一样, 默认锁定
	 */
	private boolean locked = true;
	private boolean boldtext;
	/**
	 * In the test, a row whose row style index points at a style with hidden set is read back with
	 * zero height.
	 */
	private boolean hidden;
	private boolean wraptext;
	private boolean shrinktofit;

	/**
	 * A side with its flag false gets no border. In the test, bottom true with no style gives
	 * THIN, top with style 2 gives MEDIUM, left with style 5 gives THICK and right, left false,
	 * gives NONE.
	 */
	private boolean borderbottom;
	private boolean borderleft;
	private boolean borderright;
	private boolean bordertop;

	/**
	 * 颜色下标, 0或负数时不设置
	 */
	private short bgColorIndex;
	private short fontColorIndex;
	/**
	 * Font size in points: the test sets 12 and reads 12 back from the font.
	 */
	private short fontSize;

	/**
	 * 边框样式下标, 负数时画细线(THIN)
	 */
	private short borderbottomstyle = -1;
	/**
	 * Same default as borderbottomstyle: a side whose flag is set but whose style is unset is
	 * drawn thin.
	 */
	private short borderleftstyle = -1;
	private short borderrightstyle = -1;
	private short bordertopstyle = -1;

	private String fontName;

	/**
	 * left, center, right
	 */
	private String textalign;

	/**
	 * top, center, bottom
	 */
	private String verticalalign;

	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isBoldtext() {
		return boldtext;
	}
	public void setBoldtext(boolean boldtext) {
		this.boldtext = boldtext;
	}
	public boolean isHidden() {
		return hidden;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	public boolean isWraptext() {
		return wraptext;
	}
	public void setWraptext(boolean wraptext) {
		this.wraptext = wraptext;
	}
	public boolean isShrinktofit() {
		return shrinktofit;
	}
	public void setShrinktofit(boolean shrinktofit) {
		this.shrinktofit = shrinktofit;
	}
	public boolean isBorderbottom() {
		return borderbottom;
	}
	public void setBorderbottom(boolean borderbottom) {
		this.borderbottom = borderbottom;
	}
	public boolean isBorderleft() {
		return borderleft;
	}
	public void setBorderleft(boolean borderleft) {
		this.borderleft = borderleft;
	}
	public boolean isBorderright() {
		return borderright;
	}
	public void setBorderright(boolean borderright) {
		this.borderright = borderright;
	}
	public boolean isBordertop() {
		return bordertop;
	}
	public void setBordertop(boolean bordertop) {
		this.bordertop = bordertop;
	}
	public short getBgColorIndex() {
		return bgColorIndex;
	}
	public void setBgColorIndex(short bgColorIndex) {
		this.bgColorIndex = bgColorIndex;
	}
	public short getFontColorIndex() {
		return fontColorIndex;
	}
	public void setFontColorIndex(short fontColorIndex) {
		this.fontColorIndex = fontColorIndex;
	}
	public short getFontSize() {
		return fontSize;
	}
	public void setFontSize(short fontSize) {
		this.fontSize = fontSize;
	}
	public short getBorderbottomstyle() {
		return borderbottomstyle;
	}
	public void setBorderbottomstyle(short borderbottomstyle) {
		this.borderbottomstyle = borderbottomstyle;
	}
	public short getBorderleftstyle() {
		return borderleftstyle;
	}
	public void setBorderleftstyle(short borderleftstyle) {
		this.borderleftstyle = borderleftstyle;
	}
	public short getBorderrightstyle() {
		return borderrightstyle;
	}
	public void setBorderrightstyle(short borderrightstyle) {
		this.borderrightstyle = borderrightstyle;
	}
	public short getBordertopstyle() {
		return bordertopstyle;
	}
	public void setBordertopstyle(short bordertopstyle) {
		this.bordertopstyle = bordertopstyle;
	}
	public String getFontName() {
		return fontName;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public String getTextalign() {
		return textalign;
	}
	public void setTextalign(String textalign) {
		this.textalign = textalign;
	}
	public String getVerticalalign() {
		return verticalalign;
	}
	public void setVerticalalign(String verticalalign) {
		this.verticalalign = verticalalign;
	}

}
