/*
 * Runs the two workbook importers, the in-memory XLSXImporter and the streaming XLSXLargeImporter,
 * against one workbook built with POI and compares the JSON each writes to an output stream. The
 * EXPECTED constants are pieced together from sheet fragments, so each test can derive its variant
 * with a string replace and not restate the whole document. Other tests feed the streaming
 * importer different stream types, a reordered workbook, a formula-text option and a bare zip
 * holding only a workbook part and one sheet part. A recording Writer shows which events each
 * importer still sends after a row asks to stop.
 */
package renlanor.excel.core.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.xml.sax.SAXParseException;

import renlanor.excel.core.importer.manager.XLSXImporter;
import renlanor.excel.core.importer.manager.XLSXLargeImporter;
import renlanor.excel.core.importer.model.CellModel;
import renlanor.excel.core.importer.model.RowModel;
import renlanor.excel.core.importer.model.SheetModel;
import renlanor.excel.core.importer.writer.Writer;

public class ImportersTest {

    /**
     * Row 0 of "One" expects the date cell, styled yyyy-mm-dd, as slash-separated text. The
     * formula cells come out as their results: B1*2 with B1 = 12.5 gives 25, and A1&"!" gives
     * "text!".
     */
    static final String SHEET_ONE = "{\"name\":\"One\", \"rows\":[{\"0\":\"text\",\"1\":12.5,\"2\":\"2024/01/31\",\"3\":25,\"4\":\"text!\"},";
    /**
     * The merge A3:B3 is expected to copy "merged" into column 1 as well, although that cell was
     * created blank. This fragment lacks the closing brace of the sheet object, which each
     * expectation appends itself.
     */
    static final String MERGED_ROW = "{\"0\":\"merged\",\"1\":\"merged\"}]";
    static final String SHEET_TWO = "{\"name\":\"Two\", \"rows\":[{\"0\":\"second\"}]}";
    static final String EXPECTED = "{\"workbook\":[" + SHEET_ONE + MERGED_ROW + ",\"selected\":true}," + SHEET_TWO + "]}";
    /**
     * The blank row 1 of "One" shows up as an empty object just before the merged row.
     */
    static final String EXPECTED_WITH_EMPTY_ROW = EXPECTED.replace(MERGED_ROW, "{}," + MERGED_ROW);

    /**
     * Sheet "One": strings, a number, a date, a number and a string formula, an empty row and a
     * merged region A3:B3; sheet "Two": one string.
     */
    static byte[] workbook() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("One");
        XSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue("text");
        row.createCell(1).setCellValue(12.5);
        XSSFCell date = row.createCell(2);
        date.setCellValue(new GregorianCalendar(2024, 0, 31).getTime());
        XSSFCellStyle dateStyle = wb.createCellStyle();
        dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
        date.setCellStyle(dateStyle);
        row.createCell(3).setCellFormula("B1*2");
        row.createCell(4).setCellFormula("A1&\"!\"");
        row = sheet.createRow(2);
        row.createCell(0).setCellValue("merged");
        row.createCell(1);
        sheet.addMergedRegion(CellRangeAddress.valueOf("A3:B3"));
        wb.createSheet("Two").createRow(0).createCell(0).setCellValue("second");
        // The workbook is evaluated before writing so that the formula cells are saved with cached
        // results. Without this, a reader of the saved values would find no 25 or "text!" to
        // report.
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    static String large(XLSXLargeImporter importer, byte[] bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        importer.doImport(bytes, out);
        return out.toString("UTF-8");
    }

    static String dom(XLSXImporter importer, byte[] bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        importer.doImport(new ByteArrayInputStream(bytes), out);
        return out.toString("UTF-8");
    }

    @Test
    public void bothImportersGiveTheSameJson() throws Exception {
        byte[] bytes = workbook();
        assertEquals(EXPECTED, dom(new XLSXImporter(), bytes));
        assertEquals(EXPECTED, large(new XLSXLargeImporter(), bytes));
    }

    @Test
    public void largeImporterReadsPlainAndFileStreams() throws Exception {
        byte[] bytes = workbook();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call gets a fresh importer and a different InputStream wrapper: pushback, a
        // buffered stream with a 1 KB buffer, and further down a real file. All three must give
        // the same JSON as the byte-array overload.
        new XLSXLargeImporter().doImport(new PushbackInputStream(new ByteArrayInputStream(bytes)), out);
        assertEquals(EXPECTED, out.toString("UTF-8"));
        // The buffer is reset so that each assertion sees only the output of its own import.
        out.reset();
        new XLSXLargeImporter().doImport(new BufferedInputStream(new ByteArrayInputStream(bytes), 1024), out);
        assertEquals(EXPECTED, out.toString("UTF-8"));

        // The temp file is marked for deletion when the JVM exits.
        File file = File.createTempFile("import", ".xlsx");
        file.deleteOnExit();
        try (OutputStream fileOut = new FileOutputStream(file)) {
            fileOut.write(bytes);
        }
        out.reset();
        try (FileInputStream in = new FileInputStream(file)) {
            new XLSXLargeImporter().doImport(in, out);
        }
        assertEquals(EXPECTED, out.toString("UTF-8"));
    }

    @Test
    public void sheetsAreReadFromTheirOwnPartsOnEveryImport() throws Exception {
        // The test reopens the generated workbook and moves "Two" to position 0 before saving it
        // again, so the sheet order no longer follows the order the sheets were created in.
        XSSFWorkbook reordered = new XSSFWorkbook(new ByteArrayInputStream(workbook()));
        reordered.setSheetOrder("Two", 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        reordered.write(bytes);

        // One importer instance is reused on two workbooks whose sheet order differs. The second
        // result must follow the new order, so nothing about which sheet part belongs to which
        // sheet may carry over from the first import.
        XLSXLargeImporter importer = new XLSXLargeImporter();
        assertEquals(EXPECTED, large(importer, workbook()));
        // The selected flag moves to "Two", which now sits at position 0, and "One" loses it.
        assertEquals("{\"workbook\":[" + SHEET_TWO.replace("]}", "],\"selected\":true}") + "," + SHEET_ONE + MERGED_ROW + "}]}",
            large(importer, bytes.toByteArray()));
    }

    @Test
    public void formulasNotResultsGivesTheFormulaText() throws Exception {
        XLSXLargeImporter importer = new XLSXLargeImporter();
        importer.setFormulasNotResults(true);
        String json = large(importer, workbook());
        // With the flag set, the formula cells hold the formula text in place of 25 and "text!".
        // The embedded quotes of A1&"!" appear escaped in the JSON.
        assertEquals(EXPECTED.replace("\"3\":25,\"4\":\"text!\"", "\"3\":\"B1*2\",\"4\":\"A1&\\\"!\\\"\""), json);
    }

    @Test
    public void emptyRowsAreKeptOnlyWhenNotExcluded() throws Exception {
        byte[] bytes = workbook();
        XLSXImporter dom = new XLSXImporter();
        dom.setExcludeEmptyRow(false);
        assertEquals(EXPECTED_WITH_EMPTY_ROW, dom(dom, bytes));
        // Passing false to the streaming importer's constructor is expected to give the same
        // output as setExcludeEmptyRow(false) on the DOM importer.
        assertEquals(EXPECTED_WITH_EMPTY_ROW, large(new XLSXLargeImporter(false), bytes));
    }

    /**
     * Records each event and stops at the first row of every sheet.
     */
    static class StoppingWriter implements Writer {
        /**
         * Events are stored in call order, and the tests compare them through List.toString.
         */
        List<String> events = new ArrayList<String>();

        public void configuration(OutputStream out) {
            events.add("configuration");
        }

        public void handleWorkBookStart() {
            events.add("workbook");
        }

        public void handleWorkbookEnd() {
            events.add("/workbook");
        }

        public void handleSheetStart(SheetModel sheet) {
            // The index comes from getSeetIndex, the accessor name as the model declares it.
            events.add(sheet.getSeetIndex() + ":" + sheet.getSheetName());
        }

        public void handleSheetEnd(SheetModel sheet) {
            events.add("/" + sheet.getSheetName());
        }

        public void handleRowStart(RowModel row) {
            StringBuilder values = new StringBuilder("row" + row.getRowIndex());
            for (CellModel cell : row.getCells()) {
                // A formula cell prints as value=formula. Cell 3, for example, becomes "25=B1*2".
                values.append(" ").append(cell.getValue()).append(cell.getFormula() != null ? "=" + cell.getFormula() : "");
            }
            events.add(values.toString());
            // Each row asks to stop as soon as it starts. The expected events show that
            // handleRowEnd and the sheet end still follow.
            row.setStopped(true);
        }

        public void handleRowEnd(RowModel row) {
            events.add("/row");
        }
    }

    @Test
    public void aStoppingWriterGetsEveryEventUpToItsStop() throws Exception {
        byte[] bytes = workbook();
        StoppingWriter writer = new StoppingWriter();
        new XLSXLargeImporter(writer).doImport(bytes, new ByteArrayOutputStream());
        // The streaming importer stops each sheet after row 0 and then goes on to the next sheet,
        // so "Two" still reports its one row.
        assertEquals("[configuration, workbook, 0:One, row0 text 12.5 2024/01/31 25=B1*2 text!=A1&\"!\", /row, /One,"
            + " 1:Two, row0 second, /row, /Two, /workbook]", writer.events.toString());

        // XLSXImporter keeps one row model for all sheets, so the stop holds for the later sheets.
        writer = new StoppingWriter();
        new XLSXImporter().doImport(bytes, new ByteArrayOutputStream(), writer);
        assertEquals("[configuration, workbook, 0:One, row0 text 12.5 2024/01/31 25=B1*2 text!=A1&\"!\", /row, /One,"
            + " 1:Two, /Two, /workbook]", writer.events.toString());
    }

    /**
     * Builds a minimal zip with only a workbook part and one sheet part. It has no shared strings,
     * styles, relationship or content-type parts. The workbook element uses a namespace prefix,
     * and its single sheet entry has a name but no relationship id.
     */
    static byte[] oneSheetZip(String sheetXml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("xl/workbook.xml"));
            zip.write("<x:workbook xmlns:x=\"s\"><x:sheets><x:sheet name=\"Only\"/></x:sheets></x:workbook>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(sheetXml.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Test
    public void largeImporterReadsAFileWithoutSharedStringsOrStyles() throws Exception {
        // The row is numbered 2 and its first cell is B2. The output still has a single row
        // object, because the leading empty row is dropped by default.
        byte[] bytes = oneSheetZip("<worksheet><sheetData><row r=\"2\"><c r=\"B2\" t=\"inlineStr\"><is><r><t>a</t></r><r><t>b</t></r></is></c>"
            + "<c r=\"C2\"><v>3</v></c><c r=\"D2\" t=\"e\"><v>#DIV/0!</v></c><c r=\"E2\" t=\"b\"><v>1</v></c></row>"
            + "</sheetData></worksheet>");
        // Column 0, missing from the XML, is filled with an empty string. The two inline runs "a"
        // and "b" join to "ab", and the plain value 3 stays numeric.
        assertEquals("{\"workbook\":[{\"name\":\"Only\", \"rows\":[{\"0\":\"\",\"1\":\"ab\",\"2\":3,\"3\":\"7\",\"4\":\"\"}],\"selected\":true}]}",
            large(new XLSXLargeImporter(), bytes));
    }

    @Test
    public void aSheetThatFailsToParseFailsTheImport() throws Exception {
        try {
            // The row element is never closed, so the sheet XML is malformed.
            large(new XLSXLargeImporter(), oneSheetZip("<worksheet><sheetData><row r=\"1\"></sheetData></worksheet>"));
            fail();
        } catch (RuntimeException e) {
            // The import is expected to wrap the parser's SAXParseException in a RuntimeException
            // and not skip the sheet.
            assertTrue(e.getCause() instanceof SAXParseException);
        }
    }
}
