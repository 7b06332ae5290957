/*
 * Checks the streaming Excel export against an in-memory H2 database reached through MyBatis. Rows
 * from a select are handed to a LargeExportResultHandler or a LargeExportHandler, which writes a
 * workbook to an output stream using a two-row JSON header layout. The tests then read that
 * workbook back with POI to check header merges, column widths, cell styles, type handlers,
 * drop-down validation and the error paths. Tests that go through the static
 * LargeExportResultHandler register must end with removeResultHandler, which both finishes the
 * export and clears the register. The Spring tests build a mock web context so that
 * LargeExportUtil can look up an allowed service method by name and run it.
 */
package renlanor.excel.core.largeexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

import renlanor.excel.core.largeexporter.manual.handlers.LargeExportHandler;
import renlanor.excel.core.largeexporter.mybatis.resulthandlers.LargeExportResultHandler;
import renlanor.excel.core.largeexporter.mybatis.rowhandler.RowHandler;
import renlanor.excel.core.largeexporter.mybatis.typehandlers.TypeHandler;
import renlanor.excel.core.largeexporter.util.ParseParamUtil;
import renlanor.excel.spring.largeexporter.LargeExportUtil;

public class LargeExportTest {

    public interface ItemMapper {
        @Select("SELECT id, name, price FROM item WHERE price >= #{minPrice} ORDER BY id")
        @ResultType(Map.class)
        void selectMaps(Map<String, Object> params, ResultHandler<?> handler);

        @Select("SELECT id, name, price FROM item ORDER BY id")
        @ResultType(Item.class)
        void selectItems(ResultHandler<Item> handler);
    }

    /**
     * The bean has only private fields and no accessors. The export must therefore read the values
     * from the declared fields.
     */
    public static class Item {
        private int id;
        private String name;
        private BigDecimal price;
    }

    /**
     * The application's service: it runs the select with the handler of the current export.
     */
    public static class ItemService {
        /**
         * The handler comes from the static register and not from a parameter, so the caller has
         * to register it before calling export. The session is closed when the select returns.
         */
        public void export(Map<String, Object> params) {
            try (SqlSession session = factory.openSession()) {
                session.getMapper(ItemMapper.class).selectMaps(params, LargeExportResultHandler.getResultHandler());
            }
        }
    }

    /**
     * Gets a type handler's text from the column key and the upper-cased value. For example, key
     * "name" with "pen" gives "name:PEN".
     */
    public static class Upper implements TypeHandler {
        public String getData(String key, Object value) {
            return key + ":" + value.toString().toUpperCase();
        }
    }

    /**
     * Built once in database() and shared by every test and by ItemService.
     */
    static SqlSessionFactory factory;

    /**
     * Two header rows: "Item" spans the two columns id and name, "Price" spans both rows.
     */
    static final String HEADERS = "[[{'headerText':'Item','rows':1,'cols':2},{'headerText':'','rows':1,'cols':1},"
        + "{'headerText':'Price','rows':2,'cols':1}],"
        + "[{'headerText':'Id','dataIndex':'id','rows':1,'cols':1,'width':80},"
        + "{'headerText':'Name','dataIndex':'name','rows':1,'cols':1,'dropDown':'pen,ink'},"
        + "{'headerText':'','dataIndex':'price','rows':1,'cols':1,'textAlign':'right',"
        + "'fieldStyle':'{\\'cellType\\':\\'Number\\',\\'cellFormat\\':\\'0.00\\',\\'boldText\\':true,\\'fontSize\\':12}'}]]";

    @BeforeClass
    public static void database() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // Without it, the table created here would vanish before the unpooled data source opens
        // the next connection.
        Environment environment = new Environment("test", new JdbcTransactionFactory(),
            new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:items;DB_CLOSE_DELAY=-1", "sa", ""));
        Configuration configuration = new Configuration(environment);
        configuration.addMapper(ItemMapper.class);
        factory = new SqlSessionFactoryBuilder().build(configuration);
        try (Connection connection = environment.getDataSource().getConnection()) {
            // The names include & and < > so that the streamed sheet XML has to escape them, as
            // checked by the "#ink & <paper>" assertion.
            connection.createStatement().execute("CREATE TABLE item(id INT, name VARCHAR(20), price DECIMAL(8,2));"
                + "INSERT INTO item VALUES (1, 'pen', 1.50), (2, 'ink & <paper>', 20.00), (3, 'cap', 0.25)");
        }
    }

    static List<List<Map<String, String>>> headers() throws Exception {
        // The anonymous TypeReference subclass keeps the full nested generic type for Jackson.
        return new ObjectMapper().readValue(HEADERS.replace('\'', '"'), new com.fasterxml.jackson.core.type.TypeReference<List<List<Map<String, String>>>>() {});
    }

    static XSSFSheet read(byte[] bytes) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(bytes)).getSheetAt(0);
    }

    static String text(XSSFSheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).toString();
    }

    @Test
    public void mapResultsStreamIntoAWorkbook() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // H2 returns the column labels in upper case, so the row handler reads and replaces
        // "NAME". The header's lower-case dataIndex still picks the value up.
        LargeExportResultHandler handler = new LargeExportResultHandler(out, headers());
        handler.setRowHandler(new RowHandler() {
            public Object handleRow(Object row) {
                Map<String, Object> copy = new HashMap<String, Object>((Map<String, Object>) row);
                copy.put("NAME", "#" + copy.get("NAME"));
                return copy;
            }
        });
        try (SqlSession session = factory.openSession()) {
            session.getMapper(ItemMapper.class).selectMaps(Collections.<String, Object>singletonMap("minPrice", 0), handler);
        }
        // Registering and then removing the handler is what finishes the workbook. The bytes are
        // read only after the removal.
        LargeExportResultHandler.setResultHandler(handler);
        LargeExportResultHandler.removeResultHandler();

        XSSFSheet sheet = read(out.toByteArray());
        assertEquals("Item", text(sheet, 0, 0));
        assertEquals("Name", text(sheet, 1, 1));
        XSSFCellStyle header = sheet.getRow(0).getCell(0).getCellStyle();
        assertTrue(header.getFont().getBold());
        // The header font name is expected to be exactly this value.
        assertEquals("굴림", header.getFont().getFontName());
        assertEquals("1", text(sheet, 2, 0));
        assertEquals("#ink & <paper>", text(sheet, 3, 1));
        assertEquals(10 * 256, sheet.getColumnWidth(0));
        // Header rows 0–1 and the three items in rows 2–4 give a last row index of 4.
        assertEquals(4, sheet.getLastRowNum());
    }

    @Test
    public void twoHeaderRowsMergeByRowsAndCols() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeEnd with no rows written produces a sheet holding only the two header rows.
        new LargeExportHandler(out, headers()).writeEnd();
        XSSFSheet sheet = read(out.toByteArray());
        assertEquals(2, sheet.getNumMergedRegions());
        // "Item" with cols 2 becomes A1:B1, and "Price" with rows 2 becomes C1:C2. Headers of a
        // single cell add no merge.
        assertEquals("A1:B1", sheet.getMergedRegion(0).formatAsString());
        assertEquals("C1:C2", sheet.getMergedRegion(1).formatAsString());
        // No result: the headers alone, and no list validation without data rows.
        assertEquals(1, sheet.getLastRowNum());
        assertTrue(sheet.getDataValidations().isEmpty());
    }

    @Test
    public void columnWidthsAreWrittenWithADotInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma. The default locale is restored in
        // finally so that later tests run under the original one.
        Locale.setDefault(Locale.GERMANY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new LargeExportHandler(out, headers()).writeEnd();
        } finally {
            Locale.setDefault(locale);
        }
        // The width of 80 is expected to read back as 10*256 whatever the default locale is.
        assertEquals(10 * 256, read(out.toByteArray()).getColumnWidth(0));
    }

    @Test
    public void aBrokenStreamFailsTheExportAndReleasesTheHandler() throws Exception {
        // Every write fails, so any attempt to write through the handler fails too.
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("client gone");
            }
        };
        LargeExportHandler handler = new LargeExportHandler(broken, headers());
        LargeExportResultHandler.setResultHandler(handler);
        try {
            handler.writeRow(Collections.<String, Object>singletonMap("id", 1));
            fail();
        } catch (RuntimeException e) {
            // The write failure reaches the caller as a RuntimeException that wraps the
            // IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
        try {
            // Finishing the export writes again and fails the same way. The assertion that follows
            // checks that the register is cleared even so.
            LargeExportResultHandler.removeResultHandler();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        assertNull(LargeExportResultHandler.getResultHandler());
    }

    @Test
    public void beanResultsAreReadByDeclaredField() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LargeExportResultHandler handler = new LargeExportResultHandler(out, headers());
        try (SqlSession session = factory.openSession()) {
            session.getMapper(ItemMapper.class).selectItems(handler);
        }
        LargeExportResultHandler.setResultHandler(handler);
        LargeExportResultHandler.removeResultHandler();

        XSSFSheet sheet = read(out.toByteArray());
        // Row 4 holds the third item in id order, and the price cell stays numeric at 0.25.
        assertEquals("3", text(sheet, 4, 0));
        assertEquals("cap", text(sheet, 4, 1));
        assertEquals(0.25, sheet.getRow(4).getCell(2).getNumericCellValue(), 0);
    }

    @Test
    public void handWrittenRowsGetTheColumnRules() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LargeExportHandler handler = new LargeExportHandler(out, headers());
        // Every String value passes through Upper before it is written.
        handler.addResultTypeHandler(String.class, new Upper());
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        // The keys "ID" and "Price" differ in case from the dataIndex values "id" and "price", yet
        // they fill those columns. The one map is changed and written twice.
        row.put("ID", 7);
        row.put("name", "pen");
        row.put("Price", 12.5);
        handler.writeRow(row);
        // In the second row the price is a String, so the type handler formats it ("price:N/A") in
        // place of the Number rule.
        row.put("Price", "n/a");
        handler.writeRow(row);
        handler.writeEnd();

        XSSFSheet sheet = read(out.toByteArray());
        assertEquals("7", text(sheet, 2, 0));
        assertEquals("name:PEN", text(sheet, 2, 1));
        XSSFCell price = sheet.getRow(2).getCell(2);
        assertEquals(Cell.CELL_TYPE_NUMERIC, price.getCellType());
        assertEquals(12.5, price.getNumericCellValue(), 0);
        // The numeric 12.5 gets the fieldStyle format, bold 12-point font and the right alignment
        // from textAlign.
        assertEquals("0.00", price.getCellStyle().getDataFormatString());
        assertTrue(price.getCellStyle().getFont().getBold());
        assertEquals(12, price.getCellStyle().getFont().getFontHeightInPoints());
        assertEquals(org.apache.poi.ss.usermodel.HorizontalAlignment.RIGHT, price.getCellStyle().getAlignmentEnum());
        assertEquals("price:N/A", text(sheet, 3, 2));

        XSSFDataValidation dropDown = sheet.getDataValidations().get(0);
        // The 'pen,ink' drop-down covers only the written data rows, B3 and B4.
        assertEquals("B3:B4", dropDown.getRegions().getCellRangeAddress(0).formatAsString());
        assertEquals(Arrays.asList("pen", "ink"), Arrays.asList(dropDown.getValidationConstraint().getExplicitListValues()));
    }

    static MockHttpServletRequest request(String serviceFn) throws Exception {
        // The context holds ItemService as a bean and is set as the root web context of the mock
        // servlet context, where LargeExportUtil can find it.
        GenericWebApplicationContext context = new GenericWebApplicationContext();
        context.registerBean(ItemService.class);
        context.refresh();
        MockServletContext servletContext = new MockServletContext();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        request.setSession(new MockHttpSession(servletContext));
        // jsonData carries the headers, the service method as "class.method" and params with
        // minPrice 1.
        request.setParameter("jsonData", "{\"headers\":" + HEADERS.replace('\'', '"') + ",\"serviceFn\":\"" + serviceFn
            + "\",\"params\":{\"minPrice\":1}}");
        return request;
    }

    @Test
    public void springExportRunsTheServiceSelect() throws Exception {
        LargeExportUtil util = new LargeExportUtil();
        // Only the methods named here may be run.
        util.setServiceFns(Collections.singleton(ItemService.class.getName() + ".export"));
        // The String type handler is given by class name and is registered against Upper.
        util.setResultTypeHandlers(Collections.<String, Class>singletonMap("java.lang.String", Upper.class));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // With minPrice 1, pen (1.50) and ink (20.00) are exported and cap (0.25) is left out.
        // That fills rows 2–3, so the last row index is 3.
        util.doExport(request(ItemService.class.getName() + ".export"), response, "items.xlsx");

        assertEquals("attachment; filename=\"items.xlsx\";", response.getHeader("content-disposition"));
        assertEquals("application/excel", response.getContentType());
        XSSFSheet sheet = read(response.getContentAsByteArray());
        assertEquals("name:PEN", text(sheet, 2, 1));
        assertEquals(20, sheet.getRow(3).getCell(2).getNumericCellValue(), 0);
        assertEquals(3, sheet.getLastRowNum());
        // The export clears the handler register once it is done.
        assertEquals(null, LargeExportResultHandler.getResultHandler());
    }

    @Test
    public void unknownOrNotAllowedServiceFails() throws Exception {
        // Both names are on the allowed list, so their failure comes from the lookup: one class
        // does not exist and the other method does not exist.
        String[] serviceFns = {"no.Such.export", ItemService.class.getName() + ".missing"};
        LargeExportUtil util = new LargeExportUtil();
        util.setServiceFns(new HashSet<String>(Arrays.asList(serviceFns)));
        for (String serviceFn : serviceFns) {
            try {
                util.doExport(request(serviceFn), new MockHttpServletResponse(), "x.xlsx");
                fail(serviceFn);
            } catch (RuntimeException e) {
                // The message must name either the missing method or the missing class.
                assertTrue(e.getMessage(), e.getMessage().contains(serviceFn.substring(serviceFn.lastIndexOf('.') + 1))
                    || e.getMessage().contains("no.Such"));
            }
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        try {
            // The service exists but is missing from the allowed set this time, so the export is
            // refused.
            util.doExport(request(ItemService.class.getName() + ".export"), response, "x.xlsx");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not allowed"));
        }
        // The refusal happens before anything is written to the response.
        assertEquals(0, response.getContentAsByteArray().length);
    }

    public static class Query {
        public int minPrice;
        public List<String> names;
    }

    @Test
    public void paramsBecomeTheCallersType() throws Exception {
        // The parameter map is converted with the given ObjectMapper into the requested type, and
        // the list field keeps its values.
        ParseParamUtil util = new ParseParamUtil();
        util.setMapper(new ObjectMapper());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("minPrice", 5);
        params.put("names", Arrays.asList("pen"));
        Query query = util.getParameter(params, Query.class);
        assertEquals(5, query.minPrice);
        assertEquals(Arrays.asList("pen"), query.names);
    }
}
