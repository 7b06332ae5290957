/*
 * Builds a POI styles table whose style, font, fill and border lists contain only entries read
 * from the given stream. The constructor empties the defaults that the parent constructor creates,
 * then reads the stream.
 */
package renlanor.excel.core.importer.parser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.apache.poi.xssf.model.StylesTable;

/**
 * 将xlsx文件中样式表信息解析的实体对象的类
 */
public class StyleParser extends StylesTable {
    
    public StyleParser(InputStream is) throws IOException, NoSuchFieldException, SecurityException,
        IllegalArgumentException, IllegalAccessException {
        
        //父类中初始化样式、字体等列表时自动会生成基础的一些默认的数据实体对象
        //但是这些数据不是需要的内容，所以通过反射将这些父类生成的默认数据清空
        String[] needToInitialize = {"styleXfs", "xfs", "fonts", "fills", "borders"};
        for (int i = 0; i < needToInitialize.length; i++) {
            // The fields are looked up by name on the superclass of the runtime class, so a name
            // that does not exist there throws NoSuchFieldException out of the constructor.
            Field field = getClass().getSuperclass().getDeclaredField(needToInitialize[i]);
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Object> target = (List<Object>)field.get(this);
            target.clear();
            // Access is switched back off after each field is cleared.
            field.setAccessible(false);
        }
        
        //解析文件中样式信息
        readFrom(is);
    }
}
