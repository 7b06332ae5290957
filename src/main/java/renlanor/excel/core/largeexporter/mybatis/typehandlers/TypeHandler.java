package renlanor.excel.core.largeexporter.mybatis.typehandlers;

/**
 * Turns a result value of the class it is registered for into the text of its cell. The caller of
 * the library implements it.
 */
public interface TypeHandler {

    /**
     * key is the column's dataIndex. A null return writes value.toString().
     */
    String getData(String key, Object value);
}
