/*
 * JUnit tests of the custom exporter's public paths: JSON to a stream, a request parameter to a
 * servlet response, failure handling, and three helpers of CustomXLSXGenerator. Most tests export
 * a JSON string into memory, reopen it with XSSFWorkbook and read back styles, merges, sizes,
 * validations and protection. Each assert is therefore a worked example of where a JSON field
 * lands in the file.
 */
package renlanor.excel.core.exporter.poi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.poi.poifs.crypt.CryptoFunctions;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.DataValidationConstraint.ValidationType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTProtectedRange;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import renlanor.excel.core.exporter.CustomDataExportUtil;

public class CustomXLSXGeneratorTest {

    /**
     * Single quotes become double quotes so that JSON can be written in Java literals without
     * escaping. As a result, values in these tests cannot contain an apostrophe.
     */
    static String json(String text) {
        return text.replace('\'', '"');
    }

    /**
     * Round trip through a byte array: the bytes that doExport writes are parsed again as a
     * workbook.
     */
    static XSSFWorkbook export(String sheets) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CustomDataExportUtil().doExport(json(sheets), out);
        return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void exportsEveryPartOfTheSheetJson() throws Exception {
        XSSFWorkbook wb = export("[{'name':'Data','protectionPassword':'pw',"
            + "'styles':[{'fontName':'Arial','fontSize':12,'boldtext':true,'fontColorIndex':10,'bgColorIndex':13,"
            + "'borderbottom':true,'bordertop':true,'bordertopstyle':2,'borderleft':true,'borderleftstyle':5,"
            + "'textalign':'right','verticalalign':'top','wraptext':true,'shrinktofit':true,'locked':false},"
            + "{'hidden':true},{}],"
            + "'rows':[[{'value':'Title','rows':2,'cols':2,'styleIndex':0}],null,[{'value':'a'},{'value':'1'}],"
            + "[{'value':'gone'}],null],"
            + "'rowStyleIndexes':{'2':2,'3':1,'4':2},'rowHeight':{'0':15,'2':20,'4':10},"
            + "'colWidth':{'0':10},'colHidden':{'1':true},"
            + "'dropdowns':[{'firstrow':2,'lastrow':5,'firstcol':1,'lastcol':1,'values':['a','b']}],"
            + "'integerDataValidations':[{'firstrow':2,'lastrow':5,'firstcol':2,'lastcol':2,'formula1':1,'formula2':10}],"
            + "'unProtectedRanges':[{'firstrow':2,'lastrow':3,'firstcol':0,'lastcol':0,'name':'Edit','password':'x'}],"
            + "'autofilter':{'firstrow':2,'lastrow':5,'firstcol':0,'lastcol':2}}]");
        XSSFSheet sheet = wb.getSheet("Data");

        // The null entry at rows[1] still takes up a row, so 'a' and '1' land in row 2. '1' is
        // read back as a string, not as a number.
        assertEquals("Title", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("1", sheet.getRow(2).getCell(1).getStringCellValue());
        // 'Title' with rows 2 and cols 2 at A1 merges A1:B2.
        assertEquals("A1:B2", sheet.getMergedRegion(0).formatAsString());

        XSSFCellStyle style = sheet.getRow(0).getCell(0).getCellStyle();
        assertEquals("Arial", style.getFont().getFontName());
        assertEquals(12, style.getFont().getFontHeightInPoints());
        assertTrue(style.getFont().getBold());
        assertEquals(10, style.getFont().getColor());
        assertEquals(13, style.getFillForegroundColor());
        assertEquals(FillPatternType.SOLID_FOREGROUND, style.getFillPatternEnum());
        // Bottom has its flag but no style, so it is THIN. Top style 2 is MEDIUM, left style 5 is
        // THICK, and right, whose flag is false, has no border.
        assertEquals(BorderStyle.THIN, style.getBorderBottomEnum());
        assertEquals(BorderStyle.MEDIUM, style.getBorderTopEnum());
        assertEquals(BorderStyle.THICK, style.getBorderLeftEnum());
        assertEquals(BorderStyle.NONE, style.getBorderRightEnum());
        assertEquals(HorizontalAlignment.RIGHT, style.getAlignmentEnum());
        assertEquals(VerticalAlignment.TOP, style.getVerticalAlignmentEnum());
        assertTrue(style.getWrapText() && style.getShrinkToFit());
        assertFalse(style.getLocked() || style.getHidden());
        // A cell that names no style keeps the default one.
        assertEquals(0, sheet.getRow(2).getCell(0).getCellStyle().getIndex());

        // colWidth 10 is scaled by 28 to 280, the same figure poiWidthToPixels gives further down.
        assertEquals(280, sheet.getColumnWidth(0));
        assertTrue(sheet.isColumnHidden(1));
        // rowHeight values are scaled by 28: 15 gives 420, 20 gives 560 and 10 gives 280.
        assertEquals(420, sheet.getRow(0).getHeight());
        assertEquals(560, sheet.getRow(2).getHeight());
        // Row 3 has no height entry, but its row style is 1, the style with hidden set, so it is
        // read back with zero height.
        assertTrue(sheet.getRow(3).getZeroHeight());
        assertEquals(280, sheet.getRow(4).getHeight());
        // Row 4 is null in rows but has a style and a height, so it is still created and marked
        // formatted.
        assertTrue(sheet.getRow(4).isFormatted());

        List<XSSFDataValidation> validations = sheet.getDataValidations();
        assertEquals(2, validations.size());
        assertArrayEquals(new String[] {"a", "b"}, validations.get(0).getValidationConstraint().getExplicitListValues());
        assertEquals("B3:B6", validations.get(0).getRegions().getCellRangeAddress(0).formatAsString());
        assertEquals(ValidationType.INTEGER, validations.get(1).getValidationConstraint().getValidationType());
        assertEquals("1", validations.get(1).getValidationConstraint().getFormula1());
        assertEquals("10", validations.get(1).getValidationConstraint().getFormula2());

        assertTrue(sheet.getProtect());
        assertTrue(sheet.validateSheetPassword("pw"));
        CTProtectedRange range = sheet.getCTWorksheet().getProtectedRanges().getProtectedRangeArray(0);
        assertEquals("Edit", range.getName());
        assertEquals("A3:A4", range.getSqref().get(0));
        // The range password is stored as four uppercase hex digits of the XOR verifier of its
        // text, not as the text itself.
        assertEquals(String.format("%04X", CryptoFunctions.createXorVerifier1("x")), range.xgetPassword().getStringValue());
        assertEquals("A3:C6", sheet.getCTWorksheet().getAutoFilter().getRef());
        // In SpreadsheetML, a false autoFilter flag on sheetProtection lets users filter the
        // protected sheet.
        assertFalse(sheet.getCTWorksheet().getSheetProtection().getAutoFilter());
    }

    @Test
    public void exportsTheRequestParameterToTheResponse() throws Exception {
        // This doExport overload reads the sheets JSON from the customsheets request parameter.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("customsheets", json("[{'name':'Web','rows':[[{'value':'hi'}]]}]"));
        MockHttpServletResponse response = new MockHttpServletResponse();

        new CustomDataExportUtil().doExport(request, response, "out.xlsx");

        assertEquals("attachment; filename=\"out.xlsx\";", response.getHeader("content-disposition"));
        assertEquals("application/excel", response.getContentType());
        XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertEquals("hi", wb.getSheet("Web").getRow(0).getCell(0).getStringCellValue());
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        // A missing parameter, malformed JSON and an output stream that throws IOException all
        // reach the caller as RuntimeException.
        try {
            new CustomDataExportUtil().doExport(new MockHttpServletRequest(), new MockHttpServletResponse(), "out.xlsx");
            fail("no customsheets parameter");
        } catch (RuntimeException expected) {
        }
        try {
            new CustomDataExportUtil().doExport(json("[{'name':"), new ByteArrayOutputStream());
            fail("malformed JSON");
        } catch (RuntimeException expected) {
        }
        // Throws on the first byte written, so the failure comes from the write and not from
        // building the workbook.
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        try {
            new CustomDataExportUtil().doExport(json("[{'name':'A'}]"), broken);
            fail("write failure");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void mainPrintsTheBorderStyleThatResolves() {
        // main prints to System.out, so the stream is swapped for a buffer and restored in finally
        // even if main throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            CustomXLSXGenerator.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // MEDIUM_DASH_DOT_DOT is what index 12 maps to in borderIndexesMapToBorderStyles.
        assertEquals("MEDIUM_DASH_DOT_DOT", printed.toString().trim());
    }

    @Test
    public void repeatedSheetNamesAreNumberedAndMissingNamesTakeTheDefault() throws Exception {
        // Each repeat of a name gets a counter that starts at 0, so three sheets named A become A,
        // A(0) and A(1). A sheet without a name gets "unnamed".
        XSSFWorkbook wb = export("[{'name':'A'},{'name':'A'},{'name':'A'},{}]");
        assertEquals("A", wb.getSheetName(0));
        assertEquals("A(0)", wb.getSheetName(1));
        assertEquals("A(1)", wb.getSheetName(2));
        assertEquals("unnamed", wb.getSheetName(3));
    }

    @Test
    public void unprotectedRangesTakeTheDefaultNameNumberRepeatsAndSkipInvalidRanges() throws Exception {
        // The first three ranges are valid: a blank name and a missing name both become Range, and
        // the explicit Range repeats it. The last two, with firstrow 3 above lastrow 1 and with
        // firstcol -1, are dropped.
        XSSFWorkbook wb = export("[{'protectionPassword':'pw','unProtectedRanges':["
            + "{'lastrow':1,'name':' '},{'lastrow':1},{'lastrow':1,'name':'Range'},"
            + "{'firstrow':3,'lastrow':1},{'firstcol':-1}]}]");
        CTProtectedRange[] ranges = wb.getSheetAt(0).getCTWorksheet().getProtectedRanges().getProtectedRangeArray();
        assertEquals(3, ranges.length);
        assertEquals("Range", ranges[0].getName());
        // Repeated range names are numbered from 2, unlike sheet names, which count from 0.
        assertEquals("Range2", ranges[1].getName());
        assertEquals("Range3", ranges[2].getName());
        // A range given without a password has no password attribute.
        assertFalse(ranges[0].isSetPassword());
    }

    @Test
    public void invalidRangesAreSkipped() throws Exception {
        // Dropdowns with firstrow above lastrow, firstcol above lastcol or an empty values list
        // are skipped. So are an integer validation with a negative firstrow and an inverted
        // autofilter. Only the 'ok' dropdown remains.
        XSSFSheet sheet = export("[{'dropdowns':[{'firstrow':2,'lastrow':1,'values':['a']},"
            + "{'firstcol':2,'lastcol':1,'values':['a']},{'lastrow':1,'values':[]},{'lastrow':1,'values':['ok']}],"
            + "'integerDataValidations':[{'firstrow':-1}],"
            + "'autofilter':{'firstrow':5,'lastrow':1}}]").getSheetAt(0);
        assertEquals(1, sheet.getDataValidations().size());
        assertArrayEquals(new String[] {"ok"}, sheet.getDataValidations().get(0).getValidationConstraint().getExplicitListValues());
        assertFalse(sheet.getCTWorksheet().isSetAutoFilter());
    }

    @Test
    public void borderIndexesMapToBorderStyles() {
        CustomXLSXGenerator generator = new CustomXLSXGenerator();
        // Index i maps to the i-th entry of this array, from NONE at 0 to SLANTED_DASH_DOT at 13.
        BorderStyle[] expected = {BorderStyle.NONE, BorderStyle.THIN, BorderStyle.MEDIUM, BorderStyle.DASHED,
            BorderStyle.DOTTED, BorderStyle.THICK, BorderStyle.DOUBLE, BorderStyle.HAIR, BorderStyle.MEDIUM_DASHED,
            BorderStyle.DASH_DOT, BorderStyle.MEDIUM_DASH_DOT, BorderStyle.DASH_DOT_DOT,
            BorderStyle.MEDIUM_DASH_DOT_DOT, BorderStyle.SLANTED_DASH_DOT};
        for (short i = 0; i < expected.length; i++) {
            assertEquals(expected[i], generator.convertShortToBorderStyle(i));
        }
        // Indexes out of range on either side give NONE. Since -1 gives NONE here, the THIN of a
        // flagged side without a style does not come from this mapping.
        assertEquals(BorderStyle.NONE, generator.convertShortToBorderStyle((short) 14));
        assertEquals(BorderStyle.NONE, generator.convertShortToBorderStyle((short) -1));
    }

    @Test
    public void widthsUpTo256AreScaledBy28AndLargerOnesAsCharacters() {
        CustomXLSXGenerator generator = new CustomXLSXGenerator();
        // Up to 256 the width is multiplied by 28, so 10 gives 280 and 256 gives 7168. Above 256
        // another scale applies: 257 gives 7310 and 512 gives 14564, not 7196 and 14336.
        assertEquals(280, generator.poiWidthToPixels(10));
        assertEquals(7168, generator.poiWidthToPixels(256));
        assertEquals(7310, generator.poiWidthToPixels(257));
        assertEquals(14564, generator.poiWidthToPixels(512));
    }
}
