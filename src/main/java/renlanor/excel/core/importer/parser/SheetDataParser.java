/*
 * Turns one worksheet's XML into row and cell callbacks in a single SAX pass. startElement opens a
 * row or cell and points target at the buffer for v, t, f or header text. characters appends to
 * that buffer, and endElement works out the cell's value and reports it. Merged regions, shared
 * strings and styles come in through the constructor. mergedList must be complete before parsing,
 * because the merge entries follow sheetData in the XML. Once the handler reports isStopped, start
 * and end tags are ignored.
 */
package renlanor.excel.core.importer.parser;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.format.CellDateFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import renlanor.excel.core.importer.model.CellModel;

/**
 * Reads the sheetData of one sheet's XML with SAX and reports its rows and cells to a
 * SheetContentsHandler, with the same values that XLSXReader gives for the same file.
 */
public class SheetDataParser extends DefaultHandler {
    
    /**
     * Receives the rows of one sheet. Rows are zero-based, cells come with their A1 reference.
     */
    public interface SheetContentsHandler {
        
        public void startRow(int rowNum);
        
        public void endRow(int rowNum);
        
        public void cell(String value, boolean isNumber, String cellRef);
        
        /**
         * Called instead of the other overload for a formula cell.
         */
        public void cell(String value, String formula, boolean isNumber, String cellRef);
        
        public void headerFooter(String text, boolean isHeader, String tagName);
        
        /**
         * Once stopped, the rest of the sheet's rows are skipped.
         */
        public void setStopped(boolean stopped);
        
        public boolean isStopped();
    }
    
    private StylesTable styles;
    private SharedStringParser strings;
    private List<CellRangeAddress> mergedList;
    private SheetContentsHandler output;
    /**
     * When true, a formula cell reports its formula text as its value in place of its cached
     * result.
     */
    private boolean formulasNotResults;
    
    /**
     * The same number and date patterns as XLSXReader.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#########################0.#########");
    /**
     * Dates come out as year/month/day separated by slashes.
     */
    private CellDateFormatter dateFormatter = new CellDateFormatter("yyyy/mm/dd");
    
    /**
     * The value of the top-left cell of each merged region that has been read.
     */
    private Map<CellRangeAddress, CellModel> mergedValues = new HashMap<CellRangeAddress, CellModel>();
    
    /**
     * Starts at -1 so that a first row without an r attribute becomes row 0.
     */
    private int rowNum = -1;
    /**
     * The column that the next cell without an r attribute takes: after C5 it is 3, so such a cell
     * becomes D5.
     */
    private int nextColumn;
    private String cellRef;
    private CellReference ref;
    private String cellType;
    private String cellStyle;
    private StringBuilder value;
    private StringBuilder formula;
    private StringBuilder headerFooter;
    // The text being read, or null outside v, t, f and the header and footer elements.
    private StringBuilder target;
    
    public SheetDataParser(StylesTable styles, SharedStringParser strings, List<CellRangeAddress> mergedList,
        SheetContentsHandler output, boolean formulasNotResults) {
        this.styles = styles;
        this.strings = strings;
        this.mergedList = mergedList;
        this.output = output;
        this.formulasNotResults = formulasNotResults;
    }
    
    /**
     * The element name without its namespace prefix.
     */
    static String localName(String qName) {
        // "x:row" gives "row". With no colon, indexOf returns -1 and the whole name is kept.
        return qName.substring(qName.indexOf(':') + 1);
    }
    
    private static final Set<String> HEADER_FOOTER_TAGS = new HashSet<String>(Arrays.asList("oddHeader", "evenHeader",
        "firstHeader", "oddFooter", "evenFooter", "firstFooter"));
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (output.isStopped()) {
            return;
        }
        String name = localName(qName);
        if (name.equals("row")) {
            String r = attributes.getValue("r");
            // r="5" gives rowNum 4. A row without r follows the previous row.
            rowNum = r != null ? Integer.parseInt(r) - 1 : rowNum + 1;
            nextColumn = 0;
            output.startRow(rowNum);
        } else if (name.equals("c")) {
            cellRef = attributes.getValue("r");
            if (cellRef == null) {
                cellRef = new CellReference(rowNum, nextColumn).formatAsString();
            }
            ref = new CellReference(cellRef);
            nextColumn = ref.getCol() + 1;
            cellType = attributes.getValue("t");
            cellStyle = attributes.getValue("s");
            // Fresh buffers for each cell. Resetting formula to null keeps the previous cell's
            // formula from attaching to this one.
            value = new StringBuilder();
            formula = null;
        } else if (name.equals("v") || name.equals("t")) {
            // The runs of an inline string are joined.
            target = value;
        } else if (name.equals("f")) {
            formula = new StringBuilder();
            target = formula;
        } else if (HEADER_FOOTER_TAGS.contains(name)) {
            headerFooter = new StringBuilder();
            target = headerFooter;
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text outside the tracked elements, such as whitespace between tags, is dropped.
        if (target != null) {
            target.append(ch, start, length);
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) {
        if (output.isStopped()) {
            return;
        }
        String name = localName(qName);
        // Cleared on every end tag, so text after </v> or </f> is not appended.
        target = null;
        if (name.equals("row")) {
            output.endRow(rowNum);
        } else if (name.equals("c")) {
            // Other cells of a merged region share the top-left cell's CellModel, so they also go
            // through the formula overload when the top-left cell has a formula.
            CellModel cell = mergedOrOwnValue();
            if (cell.getFormula() != null) {
                output.cell(cell.getValue(), cell.getFormula(), cell.isNumber(), cellRef);
            } else {
                output.cell(cell.getValue(), cell.isNumber(), cellRef);
            }
        } else if (HEADER_FOOTER_TAGS.contains(name)) {
            // isHeader comes from the tag name's ending, so oddFooter gives false.
            output.headerFooter(headerFooter.toString(), name.endsWith("Header"), name);
        }
    }
    
    /**
     * Every cell inside a merged region takes the value of the region's top-left cell, or "" if the
     * sheet holds no top-left cell.
     */
    private CellModel mergedOrOwnValue() {
        // Only the first region that contains the cell is used. For region A1:B2 with A1 holding
        // x, A1 stores its value, and B1, A2 and B2 return that same CellModel. This works because
        // rows and cells are read in order, so the top-left cell comes first.
        for (CellRangeAddress region : mergedList) {
            if (!region.isInRange(ref.getRow(), ref.getCol())) {
                continue;
            }
            if (region.getFirstRow() != ref.getRow() || region.getFirstColumn() != ref.getCol()) {
                CellModel topLeft = mergedValues.get(region);
                return topLeft != null ? topLeft : emptyCell();
            }
            CellModel topLeft = ownValue();
            mergedValues.put(region, topLeft);
            return topLeft;
        }
        return ownValue();
    }
    
    private CellModel emptyCell() {
        CellModel cell = new CellModel();
        cell.setValue("");
        return cell;
    }
    
    private CellModel ownValue() {
        CellModel cell = emptyCell();
        String text = value.toString();
        // With formulasNotResults set, the cached result is ignored and isNumber stays false.
        if (formula != null) {
            cell.setFormula(formula.toString());
            if (formulasNotResults) {
                cell.setValue(formula.toString());
                return cell;
            }
        }
        if ("s".equals(cellType)) {
            // Here the v text is an index into the shared string table.
            text = strings.getString(Integer.parseInt(text));
        } else if ("b".equals(cellType)) {
            // Booleans give "", as in XLSXReader.
            text = "";
        } else if ("e".equals(cellType)) {
            // An error gives its code as a plain number, as in XLSXReader.
            text = decimalFormat.format(FormulaError.forString(text).getCode());
        } else if (!"inlineStr".equals(cellType) && !"str".equals(cellType) && !text.isEmpty()) {
            // Cells with no type or type n that hold a value are parsed as numbers. An empty v,
            // such as on a cell that only carries a style, skips parsing and stays "".
            double number = Double.parseDouble(text);
            if (isDateFormatted(number)) {
                // A date keeps isNumber false.
                text = dateFormatter.format(DateUtil.getJavaDate(number));
            } else {
                // 3.50 gives "3.5" and 2.0 gives "2". At most nine decimals are kept and no
                // grouping separator is written.
                text = decimalFormat.format(number);
                cell.setNumber(true);
            }
        }
        cell.setValue(text);
        return cell;
    }
    
    /**
     * A cell without a style attribute has style 0. A file without styles.xml has no dates.
     */
    private boolean isDateFormatted(double number) {
        // With zero cell styles no style can mark a date, so every number is formatted as a
        // number.
        if (styles == null || styles.getNumCellStyles() == 0) {
            return false;
        }
        // The style index comes from the s attribute. The number must also be a valid Excel date
        // serial, which rules out negatives.
        XSSFCellStyle style = styles.getStyleAt(cellStyle != null ? Integer.parseInt(cellStyle) : 0);
        return style != null && DateUtil.isValidExcelDate(number)
            && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString());
    }
}
