package renlanor.excel.core.importer.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import renlanor.excel.core.importer.model.CellModel;
import renlanor.excel.core.importer.model.RowModel;
import renlanor.excel.core.importer.model.SheetModel;
import renlanor.excel.core.importer.parser.RelationshipParser;
import renlanor.excel.core.importer.parser.SharedStringParser;
import renlanor.excel.core.importer.parser.SheetDataParser;
import renlanor.excel.core.importer.parser.SheetMergeParser;
import renlanor.excel.core.importer.parser.SheetNameParser;
import renlanor.excel.core.importer.parser.StyleParser;
import renlanor.excel.core.importer.writer.JSONWriter;
import renlanor.excel.core.importer.writer.Writer;

/**
 * Streams each part of the .xlsx ZIP through SAX instead of loading the whole workbook. The input
 * is rewound and rescanned from the start for every part it reads.
 */
public class XLSXLargeImporter {

    protected final Log logger = LogFactory.getLog(getClass());

    protected Writer writer;
    protected boolean excludeEmptyRow;
    private SharedStringParser sharedstring;
    private List<String> sheetNames = new ArrayList<String>();
    private List<String> sheetIds = new ArrayList<String>();
    private Map<String, String> sheetTargets = new HashMap<String, String>();
    private StylesTable style;
    protected boolean formulasNotResults = false;
    protected SAXParserFactory spf;

    public boolean isFormulasNotResults() {
        return formulasNotResults;
    }

    public void setFormulasNotResults(boolean formulasNotResults) {
        this.formulasNotResults = formulasNotResults;
    }

    public XLSXLargeImporter(boolean excludeEmptyRow) {
        this(new JSONWriter(), excludeEmptyRow);
    }

    public XLSXLargeImporter(Writer writer, boolean excludeEmptyRow) {
        this.writer = writer;
        this.excludeEmptyRow = excludeEmptyRow;

        spf = SAXParserFactory.newInstance();
        spf.setXIncludeAware(false);

        try {
            final String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
            // A DOCTYPE in any workbook part makes parsing fail. A feature the factory rejects is
            // logged, not thrown, and the importer is still built.
            spf.setFeature(FEATURE, true);
            // If you can't completely disable DTDs, then at least do the following:
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        } catch (Exception e) {
            logger.error(e);
        }
    }

    public XLSXLargeImporter(Writer writer) {
        this(writer, true);
    }

    public XLSXLargeImporter() {
        this(new JSONWriter());
    }

    /**
     * FilterInputStream over a FileInputStream that supports mark/reset by remembering and
     * restoring the position of the underlying file channel.
     */
    protected class MarkableFileInputStream extends FilterInputStream {
        private FileChannel myFileChannel;
        /**
         * -1 means no usable mark, either never set or the channel position could not be read.
         * reset then fails.
         */
        private long mark = -1;

        public MarkableFileInputStream(FileInputStream fis) {
            super(fis);
            this.myFileChannel = fis.getChannel();
        }

        public boolean markSupported() {
            return true;
        }

        /**
         * The read limit is ignored. Only the channel position is stored, so the mark stays valid
         * however far the stream is read.
         */
        public synchronized void mark(int readlimit) {
            try {
                mark = myFileChannel.position();
            } catch (IOException ex) {
                mark = -1;
            }
        }

        public synchronized void reset() throws IOException {
            if (mark == -1) {
                throw new IOException("not marked");
            }
            // A FileInputStream reads from its channel's position, so moving the channel rewinds
            // the stream itself.
            myFileChannel.position(mark);
        }
    }

    /**
     * ZipInputStream whose close() does nothing, so parsers reading an entry do not close the
     * underlying stream, which is reset and read again later.
     */
    protected class ReadOnlyZipInputStream extends ZipInputStream {

        public ReadOnlyZipInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {}
    }

    /**
     * Resets the stream and returns a ZIP stream positioned at the entry named entryname.
     *
     * @param inputstream the markable stream of the ZIP file
     * @param entryname   the name of the entry to find
     * @return the stream positioned at the entry, or null if the entry does not exist
     * @throws IOException if the stream cannot be reset or read
     */
    protected InputStream getEntryInputStream(InputStream inputstream, String entryname) throws IOException {
        // Rewinds to the start-of-file mark left by initializeMetaData, then marks the same spot
        // again so the next lookup can rewind too. Entries are scanned in order, so each lookup
        // rereads the file from its start.
        inputstream.reset();
        inputstream.mark(Integer.MAX_VALUE);
        ReadOnlyZipInputStream zis = new ReadOnlyZipInputStream(inputstream);
        ZipEntry ze = null;
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals(entryname)) {
                return zis;
            }
        }
        return null;
    }

    /**
     * Initializes the file metadata: shared strings, styles, and sheet names.
     *
     * @param inputstream The inputstream to the ZIP file. This method will reset the InputStream,
     *                    but it will not be closed or read to the end. It is left open with mark being
     *                    called to position zero in the file when the inputstream is returned.
     * @throws Exception if there is a problem getting metadata from the ZIP file
     */
    protected void initializeMetaData(InputStream inputstream) throws Exception {
        // Must be called while the stream is still at its start. This mark is where every later
        // reset returns, however far the stream is read.
        inputstream.mark(Integer.MAX_VALUE);
        // Nothing of an earlier import carries over.
        sharedstring = null;
        style = null;
        sheetNames.clear();
        sheetIds.clear();
        sheetTargets.clear();
        ReadOnlyZipInputStream zis = new ReadOnlyZipInputStream(inputstream);
        ZipEntry ze = null;
        boolean initializedSheetNames = false;
        boolean initializedSheetTargets = false;
        while ((ze = zis.getNextEntry()) != null) {
            // Scanning stops once shared strings, styles, sheet names and the workbook's
            // relationships are all read. A missing part leaves its field null or empty and the
            // whole ZIP is scanned.
            if (sharedstring != null && style != null && initializedSheetNames && initializedSheetTargets) {
                break;
            }
            if (ze.getName().equals("xl/sharedStrings.xml")) {
                sharedstring = new SharedStringParser(zis);
            } else if (ze.getName().equals("xl/styles.xml")) {
                style = new StyleParser(zis);
            } else if (ze.getName().equals("xl/workbook.xml")) {
                XMLReader parser = spf.newSAXParser().getXMLReader();
                // Sheet names are appended in the order workbook.xml lists them, each with the
                // relationship id that picks its entry in doImport.
                ContentHandler handler = new SheetNameParser(sheetNames, sheetIds);
                parser.setContentHandler(handler);
                parser.parse(new InputSource(zis));
                initializedSheetNames = true;
            } else if (ze.getName().equals("xl/_rels/workbook.xml.rels")) {
                XMLReader parser = spf.newSAXParser().getXMLReader();
                parser.setContentHandler(new RelationshipParser(sheetTargets));
                parser.parse(new InputSource(zis));
                initializedSheetTargets = true;
            }
        }
        inputstream.reset();
    }


    public void doImport(byte[] bytes, OutputStream out) {
        this.doImport(new ByteArrayInputStream(bytes), out);
    }

    /**
     * Reads the rest of the stream into memory in 4096-byte chunks until end of stream.
     */
    private byte[] toByteArray(InputStream inputstream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[4096];

        while ((nRead = inputstream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();
        return buffer.toByteArray();
    }

    public void doImport(InputStream inputstream, OutputStream out) {
        writer.configuration(out);
        // Workbook start is written before any parsing and workbook end after the outer catch. When
        // the file fails to parse, the failure is thrown and the workbook end is not written.
        writer.handleWorkBookStart();
        try {
            // Rewinding needs mark/reset. A FileInputStream is wrapped to rewind through its
            // channel; any other stream is copied fully into memory.
            if (!inputstream.markSupported()) {
                if (inputstream instanceof FileInputStream) {
                    inputstream = new MarkableFileInputStream((FileInputStream) inputstream);
                }else{
                    inputstream = new ByteArrayInputStream(toByteArray(inputstream));
                }
            }
            initializeMetaData(inputstream);
            List<CellRangeAddress> mergedList = null;
            for (int currentSheetIndex = 0; currentSheetIndex < sheetNames.size(); currentSheetIndex++) {

                SheetModel sheetModel = new SheetModel();
                // Only the first sheet is marked selected. The workbook's own selection is not
                // read.
                sheetModel.setSelected(currentSheetIndex == 0);
                sheetModel.setSeetIndex(currentSheetIndex);
                sheetModel.setSheetName(sheetNames.get(currentSheetIndex));
                writer.handleSheetStart(sheetModel);
                try {
                    // Each sheet is read from the part its relationship targets, relative to xl/ unless
                    // it starts with "/". Without one, sheet index i is read from entry
                    // sheet(i+1).xml, so index 0 reads xl/worksheets/sheet1.xml.
                    String target = sheetTargets.get(sheetIds.get(currentSheetIndex));
                    String entryname = target == null ? "xl/worksheets/sheet" + (currentSheetIndex + 1) + ".xml"
                            : target.startsWith("/") ? target.substring(1) : "xl/" + target;
                    mergedList = new ArrayList<CellRangeAddress>();
                    // The entry is parsed twice. The first pass gathers merged ranges, which the
                    // data pass needs before it sees any cell.
                    fetchSheetMergeParser(mergedList).parse(
                            new InputSource(getEntryInputStream(inputstream, entryname)));
                    fetchSheetParser(style, sharedstring, mergedList).parse(
                            new InputSource(getEntryInputStream(inputstream, entryname)));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrowing ends the sheet loop. handleSheetEnd is skipped for the failing
                    // sheet and no later sheet is read.
                    throw e;
                }
                writer.handleSheetEnd(sheetModel);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        writer.handleWorkbookEnd();
    }

    public XMLReader fetchSheetParser(StylesTable styles, SharedStringParser strings, List<CellRangeAddress> mergedList)
            throws SAXException, ParserConfigurationException {
        XMLReader parser = spf.newSAXParser().getXMLReader();
        // A new SheetRowReader per sheet restarts the row counter at 0 and the stop flag at false.
        ContentHandler handler = new SheetDataParser(styles, strings, mergedList, new SheetRowReader(writer,
                excludeEmptyRow), formulasNotResults);
        parser.setContentHandler(handler);
        return parser;
    }

    public XMLReader fetchSheetMergeParser(List<CellRangeAddress> mergedList) throws SAXException,
            ParserConfigurationException {
        XMLReader parser = spf.newSAXParser().getXMLReader();
        ContentHandler handler = new SheetMergeParser(mergedList);
        parser.setContentHandler(handler);
        return parser;
    }

    public boolean isExcludeEmptyRow() {
        return excludeEmptyRow;
    }

    public void setExcludeEmptyRow(boolean excludeEmptyRow) {
        this.excludeEmptyRow = excludeEmptyRow;
    }

    public class SheetRowReader implements SheetDataParser.SheetContentsHandler {

        private List<CellModel> cells;
        private Writer writer;
        private boolean isEmptyRow = true;
        private boolean excludeEmptyRow;
        private int currentRow = 0;
        private boolean stopped = false;

        public SheetRowReader(Writer writer, boolean excludeEmptyRow) {
            this.writer = writer;
            this.excludeEmptyRow = excludeEmptyRow;
        }

        private void writeEmptyRows(int startRowIndex, int count) {
            for (int i = 0; i < count; i++) {
                RowModel row = new RowModel();
                row.setEmptyRow(true);
                row.setCells(new ArrayList<CellModel>());
                row.setRowIndex(startRowIndex++);
                writer.handleRowStart(row);
                writer.handleRowEnd(row);
            }
        }

        @Override
        public void startRow(int rowNum) {
            // Valid rows run from 0 to 1048575, the last row index of the .xlsx format.
            if (rowNum < 0 || rowNum > SpreadsheetVersion.EXCEL2007.getLastRowIndex()) {
                throw new IllegalArgumentException("Row index out of range: " + rowNum);
            }
            if (!excludeEmptyRow) {
                // emit the rows missing between the previous row and this one
                writeEmptyRows(currentRow, rowNum - currentRow);
            }
            // currentRow is the next row expected. After row 2 it is 3, so if row 6 starts next,
            // rows 3, 4 and 5 are written as empty. A row number below currentRow gives a negative
            // count and writes nothing. Rows after the sheet's last row are never written.
            currentRow = rowNum + 1;
            isEmptyRow = true;
            cells = new ArrayList<CellModel>();
        }

        @Override
        public void endRow(int rowNum) {
            RowModel row = new RowModel();
            // A row whose cells are all null or "" counts as empty. When kept, it is written with
            // no cells, dropping those blank cells.
            if (isEmptyRow) {
                if (excludeEmptyRow) {
                    return;
                }
                row.setEmptyRow(true);
                row.setCells(new ArrayList<CellModel>());
            } else {
                row.setCells(cells);
                row.setEmptyRow(false);
            }
            row.setRowIndex(rowNum);
            writer.handleRowStart(row);
            writer.handleRowEnd(row);
            // The writer may flag the row as stopped, and that flag is copied to this reader.
            if (row.isStopped()) {
                setStopped(row.isStopped());
            }
        }

        private CellModel getEmptyCell() {
            CellModel cell = new CellModel();
            cell.setValue("");
            cell.setNumber(false);
            return cell;
        }

        private void fillEmptyCells(int count) {
            for (int i = 0; i < count; i++) {
                cells.add(getEmptyCell());
            }
        }

        private int columnIndex(String cellRef) {
            int col = new CellReference(cellRef).getCol();
            // Columns run from 0 to 16383, the last column index of the .xlsx format.
            if (col > SpreadsheetVersion.EXCEL2007.getLastColumnIndex()) {
                throw new IllegalArgumentException("Column index out of range: " + cellRef);
            }
            return col;
        }

        @Override
        public void cell(String value, boolean isNumber, String cellRef) {
            // Pads with blank cells so each cell's list index equals its column. With one cell
            // held and ref D5 (column 3), two blanks are added and D5 lands at index 3. A column
            // below the list size adds nothing and the cell is appended at the end.
            fillEmptyCells(columnIndex(cellRef) - cells.size());
            CellModel cell = new CellModel();
            cell.setNumber(isNumber);
            cell.setValue(value);
            cells.add(cell);
            // Null or "" values are still stored but do not make the row non-empty.
            if (value != null && !value.equals("")) {
                isEmptyRow = false;
            }
        }

        @Override
        public void cell(String value, String formula, boolean isNumber, String cellRef) {
            // Same padding and emptiness rules as the overload without a formula.
            fillEmptyCells(columnIndex(cellRef) - cells.size());
            CellModel cell = new CellModel();
            cell.setNumber(isNumber);
            cell.setValue(value);
            cell.setFormula(formula);
            cells.add(cell);
            if (value != null && !value.equals("")) {
                isEmptyRow = false;
            }
        }

        @Override
        public void headerFooter(String text, boolean isHeader, String tagName) {
            // no - op
        }

        @Override
        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }

        @Override
        public boolean isStopped() {
            return stopped;
        }
    }
}
