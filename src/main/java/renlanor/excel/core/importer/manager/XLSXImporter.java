/*
 * Loads a whole .xlsx workbook into memory with XSSFWorkbook and replays it as events to a Writer,
 * which is a JSONWriter unless one is given. Each overload turns its input into a Workbook and
 * hands it to doImport(Workbook, OutputStream). That method walks the sheets in order, fills a
 * RowModel through XLSXReader, and emits workbook start, then each sheet's start, rows and end,
 * then workbook end. The writer field is shared state between calls.
 */
package renlanor.excel.core.importer.manager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import renlanor.excel.core.importer.model.RowModel;
import renlanor.excel.core.importer.model.SheetModel;
import renlanor.excel.core.importer.reader.XLSXReader;
import renlanor.excel.core.importer.writer.JSONWriter;
import renlanor.excel.core.importer.writer.Writer;

/**
 * Use XSSFWorkbook to process the *.xlsx file format,if you want to parse large data into your client
 * please use the XLSXLargeImporter class which will use SAX to parser the xlsx file.
 * @deprecated please use `XLSXLargeImporter`
 */
@Deprecated
public class XLSXImporter {

    /**
     * Kept after a call. The overloads without a writer reuse whichever writer an earlier call set
     * or created.
     */
    private Writer writer;
    /**
     * True by default, so rows the reader marks empty produce no events.
     */
    private boolean excludeEmptyRow = true;

    public void doImport(InputStream is, OutputStream out) {
        this.doImport(getWorkbookData(is), out);
    }

    public void doImport(InputStream is, OutputStream out, Writer writer) {
        this.writer = writer;
        this.doImport(getWorkbookData(is), out);
    }

    /**
     * Throws when the bytes cannot be read as an .xlsx workbook.
     */
    private Workbook getWorkbookData(byte[] bytes) {
        Workbook wb = null;
        try {
            wb = new XSSFWorkbook(new BufferedInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return wb;
    }

    /**
     * Read failures come back as unchecked RuntimeExceptions wrapping the IOException.
     */
    private Workbook getWorkbookData(InputStream is) {
        Workbook wb = null;
        try {
            wb = new XSSFWorkbook(new BufferedInputStream(is));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return wb;
    }

    public void doImport(byte[] bytes, OutputStream out, Writer writer) {
        this.writer = writer;
        this.doImport(getWorkbookData(bytes), out);
    }

    public void doImport(Workbook wb, OutputStream out) {
        if (wb == null)
            return;
        if (writer == null)
            writer = new JSONWriter();
        writer.configuration(out);
        // One SheetModel and one RowModel are refilled and passed to the writer for every sheet
        // and row. The writer therefore sees the same objects each time.
        SheetModel sheetModel = new SheetModel();
        RowModel rowModel = new RowModel();
        XLSXReader reader = new XLSXReader(wb);
        int sheetCount = wb.getNumberOfSheets(), rowCount;
        writer.handleWorkBookStart();
        for (int si = 0; si < sheetCount; si++) {
            Sheet sheet = wb.getSheetAt(si);
            reader.setCurrentSheet(sheet);
            sheetModel.setSeetIndex(si);
            sheetModel.setSheetName(sheet.getSheetName());
            sheetModel.setSelected(sheet.isSelected());
            // getLastRowNum is zero-based, so a last row of 9 gives 10 iterations, indexes 0 to 9.
            rowCount = sheet.getLastRowNum() + 1;
            writer.handleSheetStart(sheetModel);
            for (int ri = 0; ri < rowCount; ri++) {
                // Checked before each row is read, so a stop flag set on the shared row model ends
                // the current sheet's row loop.
                if (rowModel.isStopped()) {
                    break;
                }
                rowModel.setRowIndex(ri);
                reader.readRow(rowModel);
                if (rowModel.isEmptyRow() && excludeEmptyRow) {
                    continue;
                }
                // Start and end come back to back because readRow has already put the row's cells
                // into rowModel.
                writer.handleRowStart(rowModel);
                writer.handleRowEnd(rowModel);
            }
            writer.handleSheetEnd(sheetModel);
        } // Iterate sheet
        writer.handleWorkbookEnd();
    }

    public boolean isExcludeEmptyRow() {
        return excludeEmptyRow;
    }

    public void setExcludeEmptyRow(boolean excludeEmptyRow) {
        this.excludeEmptyRow = excludeEmptyRow;
    }

}
