/*
 * Streams MyBatis query results into an .xlsx file without keeping rows in memory. On the first
 * row, or at the end if no row arrives, handleStart builds an empty POI workbook holding all
 * header and column styles and copies every zip entry except the sheet XML to the caller's stream.
 * It then opens that sheet entry, writes the header rows, and writes each data row as it arrives
 * through contentWriter. handleEnd adds merges for multi-row headers and dropdown validations over
 * the data rows, then closes the zip. The keyHeaders maps carry per-column state between these
 * steps: field positions, style indexes and parsed StyleData.
 */
package renlanor.excel.core.largeexporter.mybatis.resulthandlers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import renlanor.excel.core.largeexporter.dto.StyleData;
import renlanor.excel.core.largeexporter.mybatis.rowhandler.RowHandler;
import renlanor.excel.core.largeexporter.mybatis.typehandlers.TypeHandler;
import renlanor.excel.core.largeexporter.poi.util.SheetUtil;
import renlanor.excel.core.largeexporter.poi.util.SheetWriter;

/**
 * One instance produces one workbook: the zip it writes to is created in the constructor and
 * closed by handleEnd.
 */
public class LargeExportResultHandler implements ResultHandler {

    /**
     * Holds one handler per thread, so getResultHandler only returns what setResultHandler stored
     * on the same thread, and removeResultHandler must run on that thread to finish the file.
     */
    private static final ThreadLocal<LargeExportResultHandler> resultHandlerHolder = new ThreadLocal<LargeExportResultHandler>();

    public static void setResultHandler(LargeExportResultHandler resultHandler) {
        resultHandlerHolder.set(resultHandler);
    }

    public static LargeExportResultHandler getResultHandler() {
        return resultHandlerHolder.get();
    }

    /**
     * Removing a handler also finishes it. handleEnd writes the closing XML and closes the zip and
     * the caller's stream, so this is the point where the file becomes complete. The handler is
     * removed even when finishing it fails.
     */
    public static void removeResultHandler() {
        try {
            if (resultHandlerHolder.get() != null) {
                resultHandlerHolder.get().handleEnd();
            }
        } finally {
            resultHandlerHolder.remove();
        }
    }

    /**
     * Rows of header cells, each a map read for headerText, dataIndex, width, textAlign, dropDown,
     * fieldStyle, rows and cols; handleStart also stores headerStyleIndex into these same maps.
     */
    private List<List<Map<String, String>>> headerInfoList;
    /**
     * One map per sheet column, chosen by initializeKeyHeaders; later steps add fieldIndex and
     * fieldStyleIndex, and replace fieldStyle with a parsed StyleData or null.
     */
    private List<Map<String, Object>> keyHeaders;

    public List<List<Map<String, String>>> getHeaderInfoList() {
        return headerInfoList;
    }

    /**
     * The constructor derives keyHeaders and the first data row from the headers, and neither is
     * recomputed when this is set later.
     */
    public void setHeaderInfoList(List<List<Map<String, String>>> headerInfoList) {
        this.headerInfoList = headerInfoList;
    }

    public List<Map<String, Object>> getKeyHeaders() {
        return keyHeaders;
    }

    public void setKeyHeaders(List<Map<String, Object>> keyHeaders) {
        this.keyHeaders = keyHeaders;
    }

    private OutputStream outputStream;

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * zos already wraps the stream given to the constructor, so setting another one afterwards
     * does not redirect the output.
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public ObjectMapper getObjmapper() {
        return objmapper;
    }

    /**
     * The mapper is used only by indexingFieldStyle to turn fieldStyle JSON text into StyleData,
     * so a replacement must be set before the first row.
     */
    public void setObjmapper(ObjectMapper objmapper) {
        this.objmapper = objmapper;
    }

    public Map<Class, TypeHandler> getResultTypeHandlers() {
        return resultTypeHandlers;
    }

    /**
     * These handlers are consulted only for Map results, in getCellValue, keyed by the exact
     * runtime class of a cell value.
     */
    public void setResultTypeHandlers(Map<Class, TypeHandler> resultTypeHandlers) {
        this.resultTypeHandlers = resultTypeHandlers;
    }

    public RowHandler getRowHandler() {
        return rowHandler;
    }

    public void setRowHandler(RowHandler rowHandler) {
        this.rowHandler = rowHandler;
    }

    private ObjectMapper objmapper = new ObjectMapper();

    private Map<Class, TypeHandler> resultTypeHandlers = new HashMap<Class, TypeHandler>();

    private RowHandler rowHandler;

    public void addResultTypeHandler(Class typeClass, TypeHandler handler) {
        resultTypeHandlers.put(typeClass, handler);
    }

    @SuppressWarnings("rawtypes")
    public void addResultTypeHandler(String typeName, TypeHandler handler) {
        try {
            // Class.forName either resolves the name or throws, and a missing class surfaces as a
            // RuntimeException wrapping that failure.
            Class typeClass = Class.forName(typeName);
            if (typeClass != null) {
                addResultTypeHandler(typeClass, handler);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getHeaderFontName() {
        return headerFontName;
    }

    public void setHeaderFontName(String headerFontName) {
        this.headerFontName = headerFontName;
    }

    public short getHeaderFontSize() {
        return headerFontSize;
    }

    public void setHeaderFontSize(short headerFontSize) {
        this.headerFontSize = headerFontSize;
    }

    public short getHeaderBackGroundColorIndex() {
        return headerBackGroundColorIndex;
    }

    public void setHeaderBackGroundColorIndex(short headerBackGroundColorIndex) {
        this.headerBackGroundColorIndex = headerBackGroundColorIndex;
    }

    public String getFieldFontName() {
        return fieldFontName;
    }

    public void setFieldFontName(String fieldFontName) {
        this.fieldFontName = fieldFontName;
    }

    public short getFieldFontSize() {
        return fieldFontSize;
    }

    public void setFieldFontSize(short fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }

    /**
     * Font and color settings are read once, in handleStart, so changes made after the first row
     * have no effect on the file.
     */
    private String headerFontName = "굴림";
    private short headerFontSize = 9;
    /**
     * Indexed color used as the solid fill of every header cell.
     */
    private short headerBackGroundColorIndex = IndexedColors.GREY_25_PERCENT.index;
    private String fieldFontName = "굴림";
    private short fieldFontSize = 9;

    /**
     * Set only by initializeField, so for Map results it stays false and the Map check in
     * handleResult repeats on every row.
     */
    private boolean isFieldIdxInitialized = false;
    /**
     * Ensures handleStart runs once, either on the first row or in handleEnd when the query
     * returned nothing.
     */
    private boolean isTemplateCreated = false;

    /**
     * Zero-based sheet row for the next data row; it starts at the header row count, so after the
     * last row it equals header rows plus data rows.
     */
    private int currentRowIdx;
    private OutputStreamWriter writer;
    private boolean isMapResult = false;
    private SheetUtil contentWriter;

    /**
     * Wraps the caller's stream, so closing it in handleEnd also closes that stream.
     */
    private ZipOutputStream zos;
    private XSSFWorkbook workbook;

    public LargeExportResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers,
                                    Map<Class, TypeHandler> resultTypeHandlers, ObjectMapper objmapper) {
        this(outputStream, headers, resultTypeHandlers);
        setObjmapper(objmapper);
    }

    public LargeExportResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers,
                                    Map<Class, TypeHandler> resultTypeHandlers) {
        this(outputStream, headers);
        setResultTypeHandlers(resultTypeHandlers);
    }

    /**
     * headers must hold at least one row, because initializeKeyHeaders takes the column count from
     * headers.get(0); nothing is written to the zip until handleStart.
     */
    public LargeExportResultHandler(OutputStream outputStream, List<List<Map<String, String>>> headers) {
        setOutputStream(outputStream);
        setHeaderInfoList(headers); //header 정보들을 저장한다.
        initializeKeyHeaders(headers); //필요한 혯더 정보만 초기화한다.

        int headerRowSize = headers.size(); //헤더의 사이즈를 구한다.
        currentRowIdx = headerRowSize; //데이터가 시작될 행 위치를 초기화한다.
        zos = new ZipOutputStream(getOutputStream());
    }

    /**
     * For each column the header rows are scanned bottom-up and the lowest cell with a dataIndex
     * supplies that column's data settings. For example, with a top row cell "Customer" (no
     * dataIndex) over a bottom cell with dataIndex "custName", column 0 takes the bottom cell.
     */
    private void initializeKeyHeaders(List<List<Map<String, String>>> headers) {
        //필요한 헤더정보만 저장한다.
        List<Map<String, Object>> keyHeaders = new ArrayList<Map<String, Object>>();

        //데이터 추출을 위해 헤더의 행과 열 개수를 구한다.
        int headerRowSize = headers.size();
        int headerColSize = headers.get(0).size();

        for (int i = 0; i < headerColSize; i++) {
            Map<String, Object> headerInfo = new HashMap<String, Object>();
            for (int j = headerRowSize - 1; j >= 0; j--) {
                // Group cells without a dataIndex are skipped; a column with none at all still
                // gets an empty map, so every later per-column array keeps one slot per column.
                if (headers.get(j).get(i).get("dataIndex") == null) {
                    continue;
                }

                headerInfo.put("headerText", headers.get(j).get(i).get("headerText"));
                headerInfo.put("dataIndex", headers.get(j).get(i).get("dataIndex"));
                headerInfo.put("width", headers.get(j).get(i).get("width"));
                headerInfo.put("textAlign", headers.get(j).get(i).get("textAlign"));

                // dropDown and fieldStyle are copied only when present, so later null checks mean
                // the column has none.
                if (headers.get(j).get(i).get("dropDown") != null) {
                    headerInfo.put("dropDown", headers.get(j).get(i).get("dropDown"));
                }

                if (headers.get(j).get(i).get("fieldStyle") != null) {
                    headerInfo.put("fieldStyle", headers.get(j).get(i).get("fieldStyle"));
                }
                break;
            }
            keyHeaders.add(headerInfo);
        }
        setKeyHeaders(keyHeaders);
    }

    @SuppressWarnings("rawtypes")
    private void initializeField(Object obj) {
        List<Map<String, Object>> headerlist = getKeyHeaders();

        for (Map<String, Object> map : headerlist) {
            //VO에서 필드의 이름과 같은 헤더의 index를 추출하여 셋팅한다.
            String dataIdx = (map.get("dataIndex") + "").toUpperCase();
            int findIdx = -1;
            for (int i = 0; i < obj.getClass().getDeclaredFields().length; i++) {
                Field field = obj.getClass().getDeclaredFields()[i];
                field.setAccessible(true);
                if (field.getName().toUpperCase().compareTo(dataIdx) == 0) {
                    findIdx = i;
                    break;
                }
            }
            map.put("fieldIndex", findIdx + "");
        }

        isFieldIdxInitialized = true;
    }

    @SuppressWarnings("rawtypes")
    public void handleResult(ResultContext context) {
        // The template entries and the header rows must precede the first data row in the sheet
        // XML, so the start runs before any row is written.
        if (!isTemplateCreated) {
            handleStart();
            isTemplateCreated = true;
        }
        Object obj = context.getResultObject();

        // The first result decides whether rows are read as maps or as bean fields.
        if (!isFieldIdxInitialized) {
            if (obj instanceof Map) {
                isMapResult = true;
            } else {
                initializeField(obj);
                isMapResult = false;
            }
        }

        // rowHandler receives the raw result, and its return value is what gets read; bean field
        // positions were taken from the raw first result and are applied to the returned object.
        if (rowHandler != null) {
            obj = rowHandler.handleRow(obj);
        }

        String[] rowValues;
        // Only the Map path passes values through the type handlers; bean fields are turned into
        // text with toString.
        if (isMapResult) {
            rowValues = getRowValues((Map) obj);
        } else {
            rowValues = getRowValues(obj);
        }

        //style정보를 가져온다.
        List<Map<String, Object>> headerList = getKeyHeaders();
        // fieldStyleIndex exists here because handleStart has already run; after
        // indexingFieldStyle, fieldStyle is a StyleData or null, and null becomes a default
        // StyleData.
        int[] styleIndexes = new int[headerList.size()];
        StyleData[] styleDatas = new StyleData[headerList.size()];

        for (int i = 0; i < headerList.size(); i++) {
            styleIndexes[i] = headerList.get(i).get("fieldStyleIndex") != null ? Integer.parseInt(headerList.get(i).get("fieldStyleIndex") + "") : -1;
            styleDatas[i] = headerList.get(i).get("fieldStyle") != null ? (StyleData) headerList.get(i).get("fieldStyle") : new StyleData();
        }

        try {
            // The row index advances even if the write fails. On an IOException the MyBatis fetch
            // is stopped, and the failure is thrown to the caller.
            contentWriter.WriteRow(currentRowIdx++, rowValues, styleIndexes, styleDatas);
        } catch (IOException e) {
            context.stop();
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("rawtypes")
    private String[] getRowValues(Object obj) {
        //한 행의 셀 값을 구한다.
        List<Map<String, Object>> headerList = getKeyHeaders();
        String[] rowValues = new String[headerList.size()];

        Field[] fields = obj.getClass().getDeclaredFields();
        for (int i = 0; i < headerList.size(); i++) {
            int fieldIdx = Integer.parseInt(headerList.get(i).get("fieldIndex") + "");

            if (fieldIdx < 0) {
                rowValues[i] = "";
            } else {
                Field field = fields[fieldIdx];
                field.setAccessible(true);

                try {
                    Object value = field.get(obj);
                    rowValues[i] = value != null ? value.toString() : "";
                }catch (Throwable e) {
                    rowValues[i] = "";
                }
            }
        }
        return rowValues;
    }

    @SuppressWarnings("rawtypes")
    private String getCellValue(String key, Object value) {
        //타입핸들러가 존재할 경우 타입핸들러의 getData 메소드 실행 후 cellValue를 반환한다.
        if (resultTypeHandlers.size() > 0) {
            TypeHandler handler = resultTypeHandlers.get(value.getClass());
            if (handler != null) {
                String cellValue = handler.getData(key, value);
                return cellValue != null ? cellValue : value.toString();
            }
        }

        return value.toString();
    }

    @SuppressWarnings("rawtypes")
    private String[] getRowValues(Map map) {
        //한 행의 셀 값을 구한다.
        List<Map<String, Object>> headerList = getKeyHeaders();
        String[] rowValues = new String[headerList.size()];

        // The case-insensitive copy lets dataIndex "userName" find a key "USERNAME"; if the source
        // map has keys differing only in case, only one of their values is kept.
        Map<String, Object> resultMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        resultMap.putAll(map);

        for (int i = 0; i < headerList.size(); i++) {
            Map<String, Object> header = headerList.get(i);
            try {
                String key = header.get("dataIndex") + "";
                rowValues[i] = getCellValue(key, resultMap.get(key));
            } catch (Exception e) {
                rowValues[i] = "";
            }
        }
        return rowValues;
    }

    /**
     * All header cells share one bold font, but each gets its own cell style, and its index is
     * saved as text in the caller's header maps so writeHeader can parse it back.
     */
    private void indexingHeaderStyle(XSSFWorkbook workbook) {
        Font font = workbook.createFont();
        font.setBold(true);
        font.setFontHeightInPoints(headerFontSize);
        font.setFontName(headerFontName);

        List<List<Map<String, String>>> headerInfoList = getHeaderInfoList();
        for (int i = 0; i < headerInfoList.size(); i++) {
            for (int j = 0; j < headerInfoList.get(i).size(); j++) {
                XSSFCellStyle style = workbook.createCellStyle();
                style.setFont(font);

                style.setFillForegroundColor(headerBackGroundColorIndex);
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

                style.setVerticalAlignment(VerticalAlignment.CENTER);
                style.setAlignment(HorizontalAlignment.CENTER);

                style.setBorderBottom(BorderStyle.THIN);
                style.setBorderLeft(BorderStyle.THIN);
                style.setBorderRight(BorderStyle.THIN);
                style.setBorderTop(BorderStyle.THIN);

                headerInfoList.get(i).get(j).put("headerStyleIndex", style.getIndex() + "");
            }
        }
    }

    /**
     * Each column gets its own font and style. textAlign values other than center, right or left
     * keep the default alignment, and a fieldStyle JSON then overrides the base settings field by
     * field.
     */
    private void indexingFieldStyle(XSSFWorkbook workbook) {
        List<Map<String, Object>> headerList = getKeyHeaders();

        for (int i = 0; i < headerList.size(); i++) {
            StyleData fieldStyle = null;

            Font font = workbook.createFont();
            font.setFontHeightInPoints(fieldFontSize);
            font.setFontName(fieldFontName);

            XSSFCellStyle style = workbook.createCellStyle();
            Map<String, Object> header = headerList.get(i);

            if (header.get("textAlign") != null) {
                String textAlign = header.get("textAlign") + "";

                if (textAlign.compareTo("center") == 0) {
                    style.setAlignment(HorizontalAlignment.CENTER);
                } else if (textAlign.compareTo("right") == 0) {
                    style.setAlignment(HorizontalAlignment.RIGHT);
                } else if (textAlign.compareTo("left") == 0) {
                    style.setAlignment(HorizontalAlignment.LEFT);
                }
            }

            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);

            if (header.get("fieldStyle") != null) {
                try {
                    // If parsing fails, the stack trace is printed and fieldStyle stays null, so
                    // the column keeps its base style and handleResult uses a default StyleData.
                    fieldStyle = objmapper.readValue(header.get("fieldStyle") + "", StyleData.class);

                    // A negative font size or color index counts as "not set" and leaves the base
                    // value.
                    if (fieldStyle.getFontSize() >= 0) {
                        font.setFontHeightInPoints(fieldStyle.getFontSize());
                    }

                    if (fieldStyle.getFontName() != null) {
                        font.setFontName(fieldStyle.getFontName());
                    }

                    if (fieldStyle.getBgColorIndex() >= 0) {
                        style.setFillForegroundColor(fieldStyle.getBgColorIndex());
                        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    }

                    if (fieldStyle.getTextAlign() != null) {
                        String customTextAlign = fieldStyle.getTextAlign();

                        if (customTextAlign.compareTo("center") == 0) {
                            style.setAlignment(HorizontalAlignment.CENTER);
                        } else if (customTextAlign.compareTo("right") == 0) {
                            style.setAlignment(HorizontalAlignment.RIGHT);
                        } else if (customTextAlign.compareTo("left") == 0) {
                            style.setAlignment(HorizontalAlignment.LEFT);
                        }
                    }

                    if (fieldStyle.getCellFormat() != null) {
                        XSSFDataFormat format = workbook.createDataFormat();
                        style.setDataFormat(format.getFormat(fieldStyle.getCellFormat()));
                    }

                    // Bold can only be switched on here; a false value leaves the font as it is.
                    if (fieldStyle.isBoldText()) {
                        font.setBold(fieldStyle.isBoldText());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            style.setFont(font);
            // From here on, fieldStyle holds the parsed StyleData (or null) in place of the JSON
            // text, which is what handleResult casts.
            header.put("fieldStyleIndex", style.getIndex() + "");
            header.put("fieldStyle", fieldStyle);
        }
    }

    /**
     * Serializes the workbook, so both style-indexing steps must run first: the styles part copied
     * here must already contain the indexes that the hand-written sheet rows refer to.
     */
    private void createExcelTemplate(ZipOutputStream zos) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        workbook.createSheet("sheet1");

        workbook.write(baos);

        byte[] byteWorkBook = baos.toByteArray();

        baos.close();

        ByteArrayInputStream bais = new ByteArrayInputStream(byteWorkBook);
        ZipInputStream zis = new ZipInputStream(bais);
        ZipEntry ze;

        //시트 XML을 제외한 빈 워크북의 모든 항목을 출력 zip으로 복사한다.
        while ((ze = zis.getNextEntry()) != null) {
            // The sheet part is skipped because handleStart writes its own entry with this name;
            // each putNextEntry also closes the previous entry.
            if (!ze.getName().equals("xl/worksheets/sheet1.xml")) {
                zos.putNextEntry(ze);
                byte[] buffer = new byte[2048];
                int size;
                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    zos.write(buffer, 0, size);
                }
            }
        }

        zis.close();
        bais.close();
    }

    private String getColWidthInfo() {
        // Builds one col element per column with a width, dividing by 8. For example, a width of
        // 120 on the first column gives min="1" max="1" width="15.00". It returns an empty string
        // when no column has a width, so no empty cols element is written.
        StringBuffer widthInfoStr = new StringBuffer("");
        List<Map<String, Object>> headerInfoList = getKeyHeaders();

        for (int i = 0; i < headerInfoList.size(); i++) {
            if (headerInfoList.get(i).get("width") != null) {
                // Locale.ROOT keeps a dot as the decimal separator, as the sheet XML requires.
                widthInfoStr.append(String.format(Locale.ROOT, "<col min=\"%d\" max=\"%d\" width=\"%.2f\" />\n", i + 1, (i + 1), (Float.parseFloat(headerInfoList.get(i).get("width") + "") / 8f)));
            }
        }

        if (widthInfoStr.length() > 0) {
            return "<cols>\n" + widthInfoStr.toString() + "</cols>\n";
        }
        return "";
    }

    private String getMergeDatas() {
        // Each header cell spanning more rows or columns becomes a range from its own position.
        // For example, row 0, column 1 with rows=1 and cols=3 gives B1:D1.
        StringBuffer mergeData = new StringBuffer("");
        String result = "";

        try {
            int mergeCount = 0;
            List<List<Map<String, String>>> headerInfoList = getHeaderInfoList();
            for (int i = 0; i < headerInfoList.size(); i++) {
                for (int j = 0; j < headerInfoList.get(i).size(); j++) {
                    Map h = headerInfoList.get(i).get(j);
                    // A cell missing rows or cols throws here, and the catch leaves result empty,
                    // so no merges are written at all.
                    int rowSpan = Integer.parseInt(h.get("rows").toString());
                    int colSpan = Integer.parseInt(h.get("cols").toString());

                    if (rowSpan > 1 || colSpan > 1) {
                        mergeCount++;

                        String refBegin = new CellReference(i, j).formatAsString();
                        String refEnd = new CellReference(i + rowSpan - 1, j + colSpan - 1).formatAsString();

                        mergeData.append("<mergeCell ref=\"" + refBegin + ":" + refEnd + "\"");
                        mergeData.append("/>\n");
                    }
                }
            }

            // mergeCells needs at least one mergeCell, so it is left out when nothing spans.
            result = mergeCount > 0 ? "<mergeCells count=\"" + mergeCount + "\">\n" + mergeData.toString() + "</mergeCells>" : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getDropDownDatas() {
        StringBuffer dropDownData = new StringBuffer("");
        String result = "";

        // Covers only data rows. For example, with 2 header rows and 3 data rows, currentRowIdx is
        // 5, so rows 2 to 4 are used and column 0 yields A3:A5.
        int startIndex = getHeaderInfoList().size();
        int endIndex = currentRowIdx - 1;
        List<Map<String, Object>> keyHeaders = getKeyHeaders();

        int dropdownCount = 0;

        // With no data rows there is no range to validate, so no dataValidations element is
        // written.
        if (startIndex > endIndex) {
            return result;
        }

        for (int i = 0; i < keyHeaders.size(); i++) {
            String dropDown = keyHeaders.get(i).get("dropDown") == null ? null : (keyHeaders.get(i).get("dropDown") + "");

            if (dropDown != null) {
                dropDownData.append("<dataValidation type=\"list\" allowBlank=\"1\" showInputMessage=\"1\" showErrorMessage=\"1\" sqref=\""
                        + new CellRangeAddress(startIndex, endIndex, i, i).formatAsString() + "\">");
                // The dropDown text is placed as-is inside the quoted list formula.
                dropDownData.append("<formula1>\"" + dropDown + "\"</formula1>");
                dropDownData.append("</dataValidation>");

                dropdownCount++;
            }
        }

        if (dropdownCount > 0) {
            result = "<dataValidations count=\"" + dropdownCount + "\">" + dropDownData.toString() + "</dataValidations>";
        }
        return result;
    }

    /**
     * Creates the workbook and styles, copies the template parts, then opens the sheet entry and
     * writes its opening XML, column widths and header rows. The UTF-8 writer matches the encoding
     * declared in the XML prolog.
     */
    protected void handleStart() {
        try {
            workbook = new XSSFWorkbook();

            indexingHeaderStyle(workbook);
            indexingFieldStyle(workbook);
            createExcelTemplate(zos);

            // This entry takes the place of the sheet part skipped by createExcelTemplate.
            zos.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));

            writer = new OutputStreamWriter(zos, "UTF-8");

            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.write("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">\n");
            writer.write(getColWidthInfo());
            writer.write("<sheetData>\n");

            // Header and data rows are all written through contentWriter into this open sheet
            // entry.
            contentWriter = new SheetUtil(new SheetWriter(writer));
            writeHeader();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Header row i is written to sheet row i. The arrays are sized by the column count taken from
     * the first header row and reused for every row, so no header row may have more cells than the
     * first.
     */
    private void writeHeader() {
        List<Map<String, Object>> headerList = getKeyHeaders();
        String[] rowValues = new String[headerList.size()];
        int[] styleIndexes = new int[headerList.size()];

        List<List<Map<String, String>>> headerInfoList = getHeaderInfoList();

        for (int i = 0; i < headerInfoList.size(); i++) {
            for (int j = 0; j < headerInfoList.get(i).size(); j++) {
                rowValues[j] = headerInfoList.get(i).get(j).get("headerText");
                styleIndexes[j] = Integer.parseInt(headerInfoList.get(i).get(j).get("headerStyleIndex"));
            }

            try {
                contentWriter.WriteRow(i, rowValues, styleIndexes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Finishes the sheet, writing headers only if no row came. The closing parts follow sheetData
     * in the order the SpreadsheetML schema expects: merges, then data validations.
     */
    protected void handleEnd() {
        try {
            if (!isTemplateCreated) {
                handleStart();
                isTemplateCreated = true;
            }

            writer.write("</sheetData>");
            // Merges are written only when there is more than one header row, so spans in a single
            // header row are not merged.
            writer.write((getHeaderInfoList().size() > 1 ? getMergeDatas() : ""));
            writer.write(getDropDownDatas());
            writer.write("</worksheet>");
            // Closing the writer flushes the sheet XML and closes zos and the caller's stream, so
            // a failure to complete the file is thrown too.
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // On a failure, what is left open is closed here and the close errors are ignored.
                // writer is null when the start failed before it was made.
                if (writer != null) {
                    // Closing an already closed OutputStreamWriter has no effect, so this second
                    // close only matters after a failure.
                    writer.close();
                }
            } catch (IOException e) {
            }

            try {
                // After a failed write the zip may throw anything here, not only an IOException.
                zos.close();
            } catch (Exception e) {
            }

            // The writer is cleared so it is not used again once the stream is closed.
            writer = null;
        }
    }
}
