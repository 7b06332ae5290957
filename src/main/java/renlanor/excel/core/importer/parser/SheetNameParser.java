package renlanor.excel.core.importer.parser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads xl/workbook.xml and appends the name of each sheet in the order the workbook lists them.
 */
public class SheetNameParser extends DefaultHandler {
    
    private List<String> sheetNames;
    
    public SheetNameParser(List<String> sheetNames) {
        this.sheetNames = sheetNames;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (SheetDataParser.localName(qName).equals("sheet")) {
            sheetNames.add(attributes.getValue("name"));
        }
    }
}
