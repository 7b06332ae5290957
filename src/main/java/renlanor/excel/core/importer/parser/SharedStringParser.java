/*
 * Loads the shared string table from the stream when it is constructed, so getString can resolve
 * the index that a cell of type s holds in its v element.
 */
package renlanor.excel.core.importer.parser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 将xlsx文件中共享字符串表(xl/sharedStrings.xml)解析的实体对象的类
 */
public class SharedStringParser extends SharedStringsTable {
    
    public SharedStringParser(InputStream is) throws IOException {
        readFrom(is);
    }
    
    /**
     * The text of the entry at index, with the runs of rich text joined.
     */
    public String getString(int index) {
        return new XSSFRichTextString(getEntryAt(index)).getString();
    }
}
