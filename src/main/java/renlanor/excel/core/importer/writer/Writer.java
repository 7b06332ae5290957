/*
 * Callback contract for output: configuration supplies the stream, then workbook start, each
 * sheet's start, each row's start and end, sheet end, and workbook end, in nested order.
 */
package renlanor.excel.core.importer.writer;

import java.io.OutputStream;

import renlanor.excel.core.importer.model.RowModel;
import renlanor.excel.core.importer.model.SheetModel;

/**
 * 接口定义了将Model对象写成自定义返回的方法，实现此接口可以实现返回自定义的返回值
 */
public interface Writer {
    
    public void configuration(OutputStream out);
    
    public void handleWorkBookStart();
    
    public void handleWorkbookEnd();
    
    public void handleSheetStart(SheetModel sheet);
    
    public void handleSheetEnd(SheetModel sheet);
    
    public void handleRowStart(RowModel row);
    
    public void handleRowEnd(RowModel row);
}
