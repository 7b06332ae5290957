/*
 * SAX pass over a sheet's XML that collects its merged regions into the caller's list. mergeCells
 * follows sheetData in the XML, so this pass must finish before SheetDataParser reads the sheet
 * with that list.
 */
package renlanor.excel.core.importer.parser;

import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a sheet's XML and appends the range of each mergeCell.
 */
public class SheetMergeParser extends DefaultHandler {
    
    private List<CellRangeAddress> mergedList;
    
    public SheetMergeParser(List<CellRangeAddress> mergedList) {
        this.mergedList = mergedList;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (SheetDataParser.localName(qName).equals("mergeCell")) {
            // valueOf turns a ref such as "A1:B2" into zero-based rows 0 to 1 and columns 0 to 1.
            mergedList.add(CellRangeAddress.valueOf(attributes.getValue("ref")));
        }
    }
}
