/*
 * Builds an .xlsx workbook from a list of sheet descriptions and writes it to an output stream.
 * generateWorkbook adds one sheet per SheetData, in list order, through addSheetDatas.
 * addSheetDatas names the sheet, sets column widths and hidden columns, and applies protection. It
 * then calls the helpers for unprotected ranges, styled cells, dropdowns, integer validations and
 * the auto filter. Styles are built per sheet into a list whose positions match the StyleData
 * list, and row and cell style indexes point into that list. The default font, sheet name and
 * range name fields are read during generation, so their setters must run before generateWorkbook.
 */
package renlanor.excel.core.exporter.poi;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.poifs.crypt.CryptoFunctions;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTProtectedRange;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTProtectedRanges;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;

import renlanor.excel.core.exporter.dto.AbstractCellRange;
import renlanor.excel.core.exporter.dto.AutoFilterData;
import renlanor.excel.core.exporter.dto.CellData;
import renlanor.excel.core.exporter.dto.DropdownData;
import renlanor.excel.core.exporter.dto.IntegerDataValidation;
import renlanor.excel.core.exporter.dto.SheetData;
import renlanor.excel.core.exporter.dto.StyleData;
import renlanor.excel.core.exporter.dto.UnProtectedRange;

public class CustomXLSXGenerator {

	public void setDefaultFontName(String defaultFontName) {
		this.defaultFontName = defaultFontName;
	}
	public void setDefaultFontSize(short defaultFontSize) {
		this.defaultFontSize = defaultFontSize;
	}
	public void setDefaultSheetName(String defaultSheetName) {
		this.defaultSheetName = defaultSheetName;
	}
	public void setDefaultUnProtectedRangeName(String defaultUnProtectedRangeName) {
		this.defaultUnProtectedRangeName = defaultUnProtectedRangeName;
	}

	/**
	 * Font name used for any style whose StyleData gives a null or empty font name.
	 */
	private String defaultFontName = "굴림";
	/**
	 * Font height in points, used when a StyleData font size is zero or negative.
	 */
	private short defaultFontSize = 9;
	/**
	 * Name given to a sheet whose SheetData name is null; a clash with an existing sheet still
	 * gets a numbered suffix.
	 */
	private String defaultSheetName = "unnamed";
	/**
	 * Base name for unprotected ranges whose name is null or blank; repeats become "Range2",
	 * "Range3" and so on.
	 */
	private String defaultUnProtectedRangeName = "Range";

	public void generateWorkbook(List<SheetData> sheetDatas, OutputStream out) {
		XSSFWorkbook workbook = new XSSFWorkbook();

		// Sheets are created in list order, so a later sheet whose name matches an earlier one is
		// the one that gets renamed.
		for (int i = 0; i < sheetDatas.size(); i++) {
			addSheetDatas(workbook, sheetDatas.get(i));
		}

		try {
			// Write failures reach the caller, since the stream may be incomplete.
			workbook.write(out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hashes the password with the XOR verifier used by sheet protection and returns it as
	 * uppercase hex. Integer.toHexString drops leading zeros. A protected range stores the
	 * verifier itself, as two bytes.
	 */
	protected String encryptWord(String word) {
		return Integer.toHexString(CryptoFunctions.createXorVerifier1(word)).toUpperCase();
	}

	/**
	 * Converts the caller's width value into POI size units, used for both column widths and row
	 * heights. Values up to 256 are multiplied by 28, so 10 gives 280. Larger values are divided
	 * by 9 and then multiplied by 256, so 900 gives 25600.
	 */
	protected int poiWidthToPixels(double widthUnits) {
		int pixels;
		if (widthUnits <= 256)
			pixels = (int) Math.round(widthUnits * 28);
		else
			pixels = (int) Math.round(((widthUnits / 9) * 256));
		return pixels;
	}

	/**
	 * A range is accepted only when it is non-null, all four bounds are non-negative, first row is
	 * not after last row and first column is not after last column. A single cell, where first
	 * equals last, passes.
	 */
	private boolean isValidCellRange(AbstractCellRange rangeInfo) {
		if (rangeInfo == null)
			return false;
		if (rangeInfo.getFirstrow() < 0 || rangeInfo.getLastrow() < 0)
			return false;
		if (rangeInfo.getFirstrow() > rangeInfo.getLastrow())
			return false;
		if (rangeInfo.getFirstcol() < 0 || rangeInfo.getLastcol() < 0)
			return false;
		if (rangeInfo.getFirstcol() > rangeInfo.getLastcol())
			return false;
		return true;
	}
	

    /**
     * Prints the border style that index 12 gives.
     */
    public static void main(String[] args){
    	System.out.println(BorderStyle.MEDIUM_DASH_DOT_DOT);
    }

	/**
	 * Maps indexes 0 to 13 onto the BorderStyle constants in the order listed. Any other value,
	 * such as 14, falls through to NONE.
	 */
	protected BorderStyle convertShortToBorderStyle(short borderIndex) {
		BorderStyle result = BorderStyle.NONE;
		switch (borderIndex) {
		case 0:
			break;
		case 1:
			result = BorderStyle.THIN;
			break;
		case 2:
			result = BorderStyle.MEDIUM;
			break;
		case 3:
			result = BorderStyle.DASHED;
			break;
		case 4:
			result = BorderStyle.DOTTED;
			break;
		case 5:
			result = BorderStyle.THICK;
			break;
		case 6:
			result = BorderStyle.DOUBLE;
			break;
		case 7:
			result = BorderStyle.HAIR;
			break;
		case 8:
			result = BorderStyle.MEDIUM_DASHED;
			break;
		case 9:
			result = BorderStyle.DASH_DOT;
			break;
		case 10:
			result = BorderStyle.MEDIUM_DASH_DOT;
			break;
		case 11:
			result = BorderStyle.DASH_DOT_DOT;
			break;
		case 12:
			result = BorderStyle.MEDIUM_DASH_DOT_DOT;
			break;
		case 13:
			result = BorderStyle.SLANTED_DASH_DOT;
			break;
		}

		return result;
	}
	
	/**
	 * Builds one cell style per StyleData, then writes rows and cells that refer to those styles
	 * by index. A style index past the end of the list fails in List.get.
	 */
	protected void addCellWithStyle(XSSFWorkbook workbook, XSSFSheet sheet, List<StyleData> styledatas, Map<Integer, Integer> rowStyleIndexes, List<List<CellData>> rowdatas, Map<Integer, Integer> rowHeight) {

		// 스타일 데이타 만들기[S]
		List<XSSFCellStyle> styles = new ArrayList<XSSFCellStyle>();
		if (styledatas != null) {
			for (int i = 0; i < styledatas.size(); i++) {
				StyleData styledata = styledatas.get(i);

				XSSFCellStyle style = workbook.createCellStyle();
				// The style is added before the null check, so a null StyleData still occupies its
				// position and later indexes keep matching the caller's list.
				styles.add(style);

				if (styledata == null)
					continue;
				
				// Locked and hidden flags only take effect in Excel when the sheet is protected,
				// which addSheetDatas sets up before this method runs.
				style.setLocked(styledata.isLocked());
				
				short bgcolorindex = styledata.getBgColorIndex();
				// A positive color index gets a solid fill; zero or negative leaves the cell
				// unfilled.
				if (bgcolorindex > 0) {
					style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					style.setFillForegroundColor(bgcolorindex);
				}

				XSSFFont font = workbook.createFont();
				if (styledata.isBoldtext()) {
					font.setBold(true);
				}

				// Each style gets its own new font, so fonts are never shared between styles.
				font.setFontHeightInPoints(styledata.getFontSize() > 0 ? styledata.getFontSize() : defaultFontSize);
				
				font.setFontName(styledata.getFontName() != null && !styledata.getFontName().isEmpty() ? styledata.getFontName() : defaultFontName);

				short fontColorIndex = styledata.getFontColorIndex();
				if (fontColorIndex > 0) {
					font.setColor(fontColorIndex);
				}

				style.setFont(font);

				if (styledata.isBorderbottom()) {
					short bstyle = styledata.getBorderbottomstyle();
					// A negative border style index falls back to THIN; zero and other values go
					// through convertShortToBorderStyle, so 0 gives NONE.
					style.setBorderBottom(bstyle >= 0 ? convertShortToBorderStyle(bstyle) : BorderStyle.THIN);
				}
				if (styledata.isBorderleft()) {
					short lstyle = styledata.getBorderleftstyle();
					style.setBorderLeft(lstyle >= 0 ? convertShortToBorderStyle(lstyle) : BorderStyle.THIN);
				}
				if (styledata.isBorderright()) {
					short rstyle = styledata.getBorderrightstyle();
					style.setBorderRight(rstyle >= 0 ? convertShortToBorderStyle(rstyle) : BorderStyle.THIN);
				}
				if (styledata.isBordertop()) {
					short tstyle = styledata.getBordertopstyle();
					style.setBorderTop(tstyle >= 0 ? convertShortToBorderStyle(tstyle) : BorderStyle.THIN);
				}

				if (styledata.getTextalign() != null) {
					String textAlign = styledata.getTextalign();
					// Matching is exact and case-sensitive. A value such as "Center" or "justify"
					// leaves the default alignment in place.
					if (textAlign.compareTo("center") == 0) {
						style.setAlignment(HorizontalAlignment.CENTER);
					} else if (textAlign.compareTo("right") == 0) {
						style.setAlignment(HorizontalAlignment.RIGHT);
					} else if (textAlign.compareTo("left") == 0) {
						style.setAlignment(HorizontalAlignment.LEFT);
					}
				}

				if (styledata.getVerticalalign() != null) {
					String verticalAlign = styledata.getVerticalalign();
					if (verticalAlign.compareTo("center") == 0) {
						style.setVerticalAlignment(VerticalAlignment.CENTER);
					} else if (verticalAlign.compareTo("bottom") == 0) {
						style.setVerticalAlignment(VerticalAlignment.BOTTOM);
					} else if (verticalAlign.compareTo("top") == 0) {
						style.setVerticalAlignment(VerticalAlignment.TOP);
					}
				}

				// The hidden flag also drives row hiding below: a row whose row style is hidden
				// gets zero height.
				style.setHidden(styledata.isHidden());
				style.setWrapText(styledata.isWraptext());
				style.setShrinkToFit(styledata.isShrinktofit());
			}
		}
		// 스타일 데이타 만들기[E]

		if(rowStyleIndexes == null)
			rowStyleIndexes = new HashMap<>();
		
		if(rowHeight == null)
			rowHeight = new HashMap<>();
		
		// Styles are still created when there are no rows, though nothing then refers to them.
		if (rowdatas == null || rowdatas.size() <= 0)
			return;
		
		for (int rowIndex = 0; rowIndex < rowdatas.size(); rowIndex++) {
			List<CellData> rowdata = rowdatas.get(rowIndex);
			// A null row is created only when it has a row style. A hidden style sets zero height,
			// which takes precedence over any rowHeight entry; a row with cells takes its rowHeight
			// entry with or without a row style.
			if (rowdata == null) {
				// A row with no cell list is created only if it has a row style. Without one, any
				// rowHeight entry for it is ignored.
				if(rowStyleIndexes.get(rowIndex) != null) {
					XSSFCellStyle rowStyle = styles.get(rowStyleIndexes.get(rowIndex));
					XSSFRow row = sheet.createRow(rowIndex);
					row.setRowStyle(rowStyle);
					if(rowStyle.getHidden()) {
						row.setZeroHeight(true);
					}
					else if(rowHeight.get(rowIndex) != null) {
						// The height goes through the same conversion as column widths, so an
						// entry of 20 gives 560.
						row.setHeight((short)poiWidthToPixels(rowHeight.get(rowIndex)));
					}
					
				}
				continue;
			}
			
			XSSFRow row = sheet.createRow(rowIndex);

			if(rowStyleIndexes.get(rowIndex) != null) {
				XSSFCellStyle rowStyle = styles.get(rowStyleIndexes.get(rowIndex));
				row.setRowStyle(rowStyle);
				if(rowStyle.getHidden()) {
					row.setZeroHeight(true);
				}
				else if(rowHeight.get(rowIndex) != null) {
					row.setHeight((short)poiWidthToPixels(rowHeight.get(rowIndex)));
				}
			} else if(rowHeight.get(rowIndex) != null) {
				row.setHeight((short)poiWidthToPixels(rowHeight.get(rowIndex)));
			}
			
			for (int colIndex = 0; colIndex < rowdata.size(); colIndex++) {
				CellData celldata = rowdata.get(colIndex);
				if (celldata == null)
					continue;

				String cellValue = celldata.getValue();
				// The cell is created even when its value is null, so the style and any merge
				// still apply to it.
				Cell cell = row.createCell(colIndex);
				if (cellValue != null) {
					cell.setCellValue(cellValue);
				}

				int cellColspan = celldata.getCols();
				int cellRowspan = celldata.getRows();

				if (cellColspan > 1 || cellRowspan > 1) {
					// A cell at row 1, column 0 with rows 3 and cols 2 merges rows 1 to 3 and
					// columns 0 to 1. A span of 1 or less in both directions adds no merge.
					sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex + (cellRowspan - 1), colIndex, colIndex + (cellColspan - 1)));
				}
				
				// A negative style index leaves the cell without its own style.
				if(celldata.getStyleIndex() >= 0)
					cell.setCellStyle(styles.get(celldata.getStyleIndex()));
				
			}
		}
	}

	protected void addDropDownDatas(XSSFSheet sheet, List<DropdownData> dropdowndatas) {

		if (dropdowndatas == null || dropdowndatas.size() <= 0)
			return;

		XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);

		for (int i = 0; i < dropdowndatas.size(); i++) {
			DropdownData dropdowndata = dropdowndatas.get(i);
			// Entries with an invalid range, or with a null or empty value list, are skipped
			// without creating a validation.
			if (isValidCellRange(dropdowndata) == false || dropdowndata.getValues() == null || dropdowndata.getValues().size() == 0)
				continue;

			List<String> dropdownlistvalues = dropdowndata.getValues();
			String[] dropdownvalues = new String[dropdownlistvalues.size()];
			for (int dlvalueIndex = 0; dlvalueIndex < dropdownlistvalues.size(); dlvalueIndex++) {
				dropdownvalues[dlvalueIndex] = dropdownlistvalues.get(dlvalueIndex);
			}

			// The values are passed as an explicit list, which Excel offers as the dropdown
			// choices for the range.
			XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(dropdownvalues);

			CellRangeAddressList addressList = new CellRangeAddressList(dropdowndata.getFirstrow(), dropdowndata.getLastrow(), dropdowndata.getFirstcol(), dropdowndata.getLastcol());

			XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
			validation.setSuppressDropDownArrow(dropdowndata.isShowDropDownArrow());
			validation.setShowErrorBox(dropdowndata.isForced());
			sheet.addValidationData(validation);
		}
	}

	protected void addIntegerDataValidation(XSSFSheet sheet, List<IntegerDataValidation> intdatavalidations) {
		if (intdatavalidations == null || intdatavalidations.size() <= 0)
			return;

		XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);

		for (int i = 0; i < intdatavalidations.size(); i++) {
			IntegerDataValidation intdatavalidation = intdatavalidations.get(i);
			if (isValidCellRange(intdatavalidation) == false)
				continue;

			// Both bounds are turned into strings by concatenation, so formula1 1 and formula2 100
			// become "1" and "100".
			XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createIntegerConstraint(intdatavalidation.getOperatorType(), intdatavalidation.getFormula1() + "",intdatavalidation.getFormula2() + "");
			CellRangeAddressList addressList = new CellRangeAddressList(intdatavalidation.getFirstrow(), intdatavalidation.getLastrow(), intdatavalidation.getFirstcol(), intdatavalidation.getLastcol());

			XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);

			validation.setShowErrorBox(intdatavalidation.isForced());

			sheet.addValidationData(validation);
		}
	}

	protected void addAutoFilter(XSSFSheet sheet, AutoFilterData autofilterdata) {
		if (autofilterdata == null)
			return;

		if (isValidCellRange(autofilterdata))
			sheet.setAutoFilter(new CellRangeAddress(autofilterdata.getFirstrow(), autofilterdata.getLastrow(), autofilterdata.getFirstcol(), autofilterdata.getLastcol()));

		// This relies on protectSheet having run earlier in addSheetDatas. Clearing the autoFilter
		// lock lets users filter on a protected sheet, and on an unprotected sheet nothing
		// changes.
		if (sheet.getProtect()) {
			CTSheetProtection sheetProtection = sheet.getCTWorksheet().getSheetProtection();
			sheetProtection.setAutoFilter(false); //보호 해제
		}
	}

	protected void addUnProtectedRanges(XSSFSheet sheet, List<UnProtectedRange> unProtectedRanges) {
		if (unProtectedRanges == null || unProtectedRanges.size() <= 0)
			return;

		List<String> registeredUPRNames = new ArrayList<String>();
		// All valid ranges for this sheet go into one protectedRanges element. Blank names are
		// defaulted and trimmed on the caller's objects, which stay renamed afterwards.
		CTProtectedRanges crs = sheet.getCTWorksheet().addNewProtectedRanges();
		for (int i = 0; i < unProtectedRanges.size(); i++) {
			UnProtectedRange unProtectedRange = unProtectedRanges.get(i);
			if (isValidCellRange(unProtectedRange) == false)
				continue;

			// 이름 존재 체크 후 빈 이름일 경우만 기본값 도입
			if (unProtectedRange.getName() == null || unProtectedRange.getName().trim().equals(""))
				unProtectedRange.setName(defaultUnProtectedRangeName);

			//이름 trim() 후 재 설정
			unProtectedRange.setName(unProtectedRange.getName().trim());

			//중복 체크
			String origName = unProtectedRange.getName();
			// Numbering starts at 2, so three ranges named "Range" become "Range", "Range2" and
			// "Range3". Invalid ranges are skipped before this point and take no name.
			int numbering = 2;
			while (registeredUPRNames.contains(unProtectedRange.getName()))
				unProtectedRange.setName(origName + (numbering++));
			//중복 체크 완[S]

			CTProtectedRange cr = crs.addNewProtectedRange();
			// The range is stored as A1-style text, for example rows 1 to 4 and columns 1 to 3
			// give "B2:D5".
			cr.setSqref(Arrays.asList(new CellRangeAddress(unProtectedRange.getFirstrow(), unProtectedRange.getLastrow(), unProtectedRange.getFirstcol(), unProtectedRange.getLastcol()).formatAsString()));
			// When a non-blank password is given, its XOR verifier is parsed back from hex, cast
			// to short and written big-endian into two bytes. A verifier of 0x1A2B becomes the
			// bytes 1A 2B.
			cr.setName(unProtectedRange.getName());

			// password 설정
			if (unProtectedRange.getPassword() != null && !unProtectedRange.getPassword().trim().equals(""))
				cr.setPassword(ByteBuffer.allocate(2).putShort((short) Integer.parseInt(encryptWord(unProtectedRange.getPassword()), 16)).array());
			//password 설정 만료

			//리스트에 등록한다.
			registeredUPRNames.add(unProtectedRange.getName());
			//리스트에 등록완료[E]
		}
	}

	/**
	 * The order of steps matters. Protection is applied before the unprotected ranges and before
	 * the auto filter, because addAutoFilter reads the protection state to unlock filtering.
	 */
	protected void addSheetDatas(XSSFWorkbook workbook, SheetData sheetdata) {

		// Sheet name 설정
		String sheetName = (sheetdata.getName() == null ? defaultSheetName : sheetdata.getName());
		//중복되는 Sheet Name이 있으면 첨자를 붙인다.[S]
		String tempSheetName = sheetName;

		// If "Data" exists, the sheet is tried as "Data(0)", then "Data(1)", until getSheet finds
		// no match.
		int index = 0;
		while (workbook.getSheet(tempSheetName) != null)
			tempSheetName = sheetName + "(" + index++ + ")";

		sheetName = tempSheetName;
		//중복되는 Sheet Name이 있으면 첨자를 붙인다.[E]

		XSSFSheet sheet = workbook.createSheet(sheetName);

		// 컬럼 width 데이타 만들기
		Map<Integer, Integer> colwidthdata = sheetdata.getColWidth();
		if (colwidthdata != null) {
			for (Integer key : colwidthdata.keySet()) {
				// Column widths use the same conversion as row heights, so a width of 10 becomes
				// 280.
				sheet.setColumnWidth(key, poiWidthToPixels(colwidthdata.get(key)));
			}
		}
		
		//컬럼 감추기
		Map<Integer, Boolean> colHiddenData = sheetdata.getColHidden();
		if(colHiddenData != null) {
			for(Integer key : colHiddenData.keySet()) {
				// Each entry sets the column hidden or shown according to its Boolean value.
				sheet.setColumnHidden(key, colHiddenData.get(key));
			}
		}
		//컬럼 감추기 완

		//셀 작성 불가 지정
		if (sheetdata.getProtectionPassword() != null)
			sheet.protectSheet(sheetdata.getProtectionPassword());

		//셀 작성 가능 영역 지정
		addUnProtectedRanges(sheet, sheetdata.getUnProtectedRanges());

		//실질적으로 데이타 쓰기
		addCellWithStyle(workbook, sheet, sheetdata.getStyles(), sheetdata.getRowStyleIndexes(), sheetdata.getRows(), sheetdata.getRowHeight());

		//dropdown data 작성
		addDropDownDatas(sheet, sheetdata.getDropdowns());

		//number data Validation
		addIntegerDataValidation(sheet, sheetdata.getIntegerDataValidations());

		// Auto Filter
		addAutoFilter(sheet, sheetdata.getAutofilter());

	}
	
	
}
