package renlanor.excel.core.largeexporter.mybatis.rowhandler;

/**
 * Changes each result before its row is written. The caller of the library implements it.
 */
public interface RowHandler {

    /**
     * Returns the object whose values are written: a Map for Map results, an object of the same
     * class for bean results.
     */
    Object handleRow(Object row);
}
