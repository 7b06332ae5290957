/*
 * SAX handler over the workbook part that adds one entry to each of two lists per sheet. The i-th
 * name and the i-th relationship id therefore describe the same sheet, and the id resolves to a
 * path through RelationshipParser's map.
 */
package renlanor.excel.core.importer.parser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads xl/workbook.xml and appends the name of each sheet in the order the workbook lists them,
 * and its relationship id (r:id), or null where it has none.
 */
public class SheetNameParser extends DefaultHandler {
    
    private List<String> sheetNames;
    private List<String> sheetIds;
    
    public SheetNameParser(List<String> sheetNames, List<String> sheetIds) {
        this.sheetNames = sheetNames;
        this.sheetIds = sheetIds;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (SheetDataParser.localName(qName).equals("sheet")) {
            sheetNames.add(attributes.getValue("name"));
            String id = null;
            // Any attribute whose qualified name ends in ":id" is taken, so the prefix need not be
            // r. If several match, the last one wins.
            for (int i = 0; i < attributes.getLength(); i++) {
                if (attributes.getQName(i).endsWith(":id")) {
                    id = attributes.getValue(i);
                }
            }
            sheetIds.add(id);
        }
    }
}
