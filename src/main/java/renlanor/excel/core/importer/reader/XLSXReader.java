/*
 * Turns the rows of an xlsx sheet into CellModel lists of display strings. setCurrentSheet must
 * run first, because it sets the sheet and caches its merged regions, which readRow checks for
 * every column. readRow makes one cell per column up to the row's last cell and takes a merged
 * cell's value from the top-left cell of its region. extractCellValue formats numbers, dates, text
 * and formula results, using the single evaluator built from the workbook.
 */
package renlanor.excel.core.importer.reader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.format.CellDateFormatter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;

import renlanor.excel.core.importer.model.CellModel;
import renlanor.excel.core.importer.model.RowModel;

public class XLSXReader {
    
    protected Workbook workbook;
    protected Sheet currentSheet;
    /**
     * Created once in the constructor and reused for every formula cell of every sheet.
     */
    protected FormulaEvaluator evaluator;
    protected List<CellRangeAddress> mergedList;
    
    public XLSXReader(Workbook workbook) {
        this.workbook = workbook;
        evaluator = workbook.getCreationHelper().createFormulaEvaluator();
    }
    
    public void setCurrentSheet(Sheet sheet) {
        currentSheet = sheet;
        // A fresh list for each sheet, so regions from the previous sheet are not carried over.
        mergedList = new ArrayList<CellRangeAddress>();
        
        for (int i = 0; i < currentSheet.getNumMergedRegions(); i++) {
            mergedList.add(currentSheet.getMergedRegion(i));
        }
    }
    
    public void readRow(RowModel rowmodel) {
        
        Row row = currentSheet.getRow(rowmodel.getRowIndex());
        if (row == null) {
            rowmodel.setEmptyRow(true);
            rowmodel.setCells(new ArrayList<CellModel>());
            return;
        }
        
        // getLastCellNum is one past the last used column and -1 for a row with no cells, which is
        // clamped to 0. For example, with values only in A and C it returns 3, so columns 0 to 2
        // are read and B becomes an empty, non-number cell.
        int cellCount = row.getLastCellNum();
        cellCount = cellCount < 0 ? 0 : cellCount;
        Cell cell = null;
        List<CellModel> cellmodels = new ArrayList<CellModel>();
        rowmodel.setEmptyRow(false);
        
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            
            //是否是合并的列（存值的列）
            CellRangeAddress cra = isMergedColumn(mergedList, rowmodel.getRowIndex(), cellIndex);
            // Every position inside a region takes the top-left value. For region B2:D3 (rows 1 to
            // 2, columns 1 to 3), reading row 2, column 3 returns the cell at row 1, column 1.
            if (cra != null) {
                //合并列中获得第一个值的那个cell
                Row tempRow = currentSheet.getRow(cra.getFirstRow());
                cell = tempRow.getCell(cra.getFirstColumn());
                
            } else {
                cell = row.getCell(cellIndex);
                // Blank cells are treated like missing ones.
                if (cell != null && cell.getCellType() == Cell.CELL_TYPE_BLANK) {
                    cell = null;
                }
            }//end if
            
            CellModel cellmodel = new CellModel();
            
            // The model is added before it is filled, so cellmodels.get(cellIndex) is this cell
            // and the list keeps exactly one entry per column index.
            cellmodels.add(cellmodel);
            if (cell == null) {
                cellmodels.get(cellIndex).setValue("");
                cellmodels.get(cellIndex).setNumber(false);
                
            } else {
                // The formula is read first, because extractCellValue replaces it by its result.
                if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
                    //公式类型要获取其中的公式
                    cellmodels.get(cellIndex).setFormula(cell.getCellFormula());
                }
                
                //格式化后的字符串值值
                cellmodels.get(cellIndex).setValue(extractCellValue(cell, evaluator));
                
                // For a formula cell, evaluateInCell has already replaced the formula by its
                // result, so this tests the result type, and a formula that yields a plain number
                // counts as a number.
                cellmodels.get(cellIndex).setNumber(cell.getCellType() == Cell.CELL_TYPE_NUMERIC
                    && !DateUtil.isCellDateFormatted(cell));
            }
            
        }//end for
        
        rowmodel.setCells(cellmodels);
    }
    
    /**
     * Scans the regions in order and returns the first one whose row and column bounds, both
     * inclusive, contain the position, or null. The cost grows with the number of regions for
     * every cell read.
     */
    protected CellRangeAddress isMergedColumn(List<CellRangeAddress> mergedList, int rowIndex, int cellIndex) {
        Iterator<CellRangeAddress> iter = mergedList.iterator();
        while (iter.hasNext()) {
            CellRangeAddress cra = iter.next();
            if (cra.getFirstRow() <= rowIndex && cra.getLastRow() >= rowIndex && cra.getFirstColumn() <= cellIndex
                && cra.getLastColumn() >= cellIndex) {
                return cra;
            }
        }
        return null;
    }
    
    /**
     * The bytes must hold a complete xlsx package; otherwise XSSFWorkbook throws while opening it.
     */
    protected Workbook createWorkBook(byte[] bytes) throws IOException {
        return new XSSFWorkbook(new BufferedInputStream(new ByteArrayInputStream(bytes)));
    }
    
    /**
     * Caches formatters by pattern, so each reader builds only one formatter per pattern.
     */
    private Map<String, CellDateFormatter> dateFormats = new HashMap<String, CellDateFormatter>();
    
    private String extractCellValue(Cell cell, FormulaEvaluator evaluator) {
        
        if (cell == null) {
            return "";
        }
        String result = null;
        
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_NUMERIC:
                
                if (DateUtil.isCellDateFormatted(cell)) {
                    //日付时间
                    String formatString = "yyyy/mm/dd";
                    CellDateFormatter cdf = dateFormats.get(formatString);
                    if (cdf == null) {
                        cdf = new CellDateFormatter(formatString);
                        dateFormats.put(formatString, cdf);
                    }
                    
                    result = cdf.format(cell.getDateCellValue());
                } else {
                    
                    if (cell instanceof XSSFCell) {
                        XSSFCell xssfCell = (XSSFCell)cell;
                        CTCell ctCell = xssfCell.getCTCell();
                        
                        // A numeric cell whose stored value element is present but empty gives an
                        // empty string instead of a number; the break leaves the switch at once.
                        if (ctCell.isSetV() && ctCell.getV().isEmpty()) {
                            result = "";
                            break;
                        }
                    }
                    result = decimalFormat.format(cell.getNumericCellValue());
                }
                break;
            
            case Cell.CELL_TYPE_STRING:
                result = cell.getStringCellValue();
                break;
            
            case Cell.CELL_TYPE_FORMULA:
                // evaluateInCell returns the same cell, now holding the result type, so the
                // recursive call formats it as a number, text or error and goes only one level
                // deep.
                result = extractCellValue(evaluator.evaluateInCell(cell), evaluator);
                break;
            
            case Cell.CELL_TYPE_BLANK:
                result = "";
                break;
            
            case Cell.CELL_TYPE_BOOLEAN:
                break;
            
            case Cell.CELL_TYPE_ERROR:
                result = decimalFormat.format(cell.getErrorCellValue());
                break;
                
        }
        
        // Callers never receive null; any case that leaves result unset becomes an empty string.
        return result != null ? result : "";
    }
    
    /**
     * No grouping and at most nine decimals, with trailing zeros dropped: 12.0 becomes "12", 3.50
     * becomes "3.5", and 0.1234567891 becomes "0.123456789". DecimalFormat is not synchronized, so
     * a reader should stay on one thread.
     */
    protected DecimalFormat decimalFormat = new DecimalFormat("#########################0.#########");
    
}
