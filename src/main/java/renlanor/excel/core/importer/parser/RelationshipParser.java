/*
 * SAX handler that fills the caller's map from relationship Id to Target, so a sheet's r:id read
 * by SheetNameParser can be turned into the path of its part. A repeated Id keeps the last Target.
 */
package renlanor.excel.core.importer.parser;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads xl/_rels/workbook.xml.rels and puts the target of each relationship under its id.
 */
public class RelationshipParser extends DefaultHandler {
    
    private Map<String, String> targets;
    
    public RelationshipParser(Map<String, String> targets) {
        this.targets = targets;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (SheetDataParser.localName(qName).equals("Relationship")) {
            targets.put(attributes.getValue("Id"), attributes.getValue("Target"));
        }
    }
}
