/*
 * Drives the shared converter end to end: each test writes HTML to a temp file, converts it
 * through the instance from get(), reads the .xls back with POI and checks cell text, fills,
 * borders, merged regions, pictures and sheet options. The static helpers are also used by
 * EmbeddedObjectIT. Expected rows count from index 8, where the first written row lands. Options
 * set on the instance from get() persist across calls, so a test that changes them restores them
 * in a finally block.
 */
package com.valrotra.htmlexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

public class HtmlToExcelConverterTest {

    /** A 4 by 4 pixel PNG. */
    static final String PNG_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mM44OAARwzEcQAQUhQBsMsPqwAAAABJRU5ErkJggg==";

    /**
     * Writes the HTML as UTF-8 into a new temp file; a call with an empty string also serves just
     * to get a fresh temp path, as the header-image test does.
     */
    static Path htmlFile(String html) throws IOException {
        Path input = Files.createTempFile("input-", ".html");
        Files.write(input, html.getBytes(StandardCharsets.UTF_8));
        return input;
    }

    /** Converts the HTML as a caller does and reads back the workbook's only sheet. */
    static HSSFSheet convert(String html) throws IOException {
        return read(HtmlToExcelConverter.get().generateExcel(htmlFile(html)));
    }

    /**
     * Fails the test unless the workbook holds exactly one sheet, then returns that sheet; the
     * stream is closed once the workbook has been loaded from it.
     */
    static HSSFSheet read(String output) throws IOException {
        try (InputStream in = new FileInputStream(output)) {
            HSSFWorkbook workBook = new HSSFWorkbook(in);
            assertEquals(1, workBook.getNumberOfSheets());
            return workBook.getSheetAt(0);
        }
    }

    /**
     * Returns null instead of throwing when the row or cell is absent, so tests can assert that a
     * position was left empty.
     */
    static String text(HSSFSheet sheet, int row, int col) {
        HSSFRow excelRow = sheet.getRow(row);
        HSSFCell cell = excelRow == null ? null : excelRow.getCell(col);
        return cell == null ? null : cell.getStringCellValue();
    }

    /**
     * Matches against A1-style range text, whose rows are one-based: row index 8 across columns 0
     * to 1 reads "A9:B9".
     */
    static boolean merged(HSSFSheet sheet, String range) {
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            if (region.formatAsString().equals(range)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails unless the drawing holds exactly one shape and it is of the given type, then returns
     * that shape's anchor.
     */
    static HSSFClientAnchor onlyShapeAnchor(HSSFSheet sheet, Class<?> type) {
        assertEquals(1, sheet.getDrawingPatriarch().getChildren().size());
        HSSFShape shape = sheet.getDrawingPatriarch().getChildren().get(0);
        assertTrue(type.isInstance(shape));
        return (HSSFClientAnchor) shape.getAnchor();
    }

    @Test
    public void writesTablesToTempFileWithStylesAndSpans() throws IOException {
        // The first table has a title row with a colspan, a header row and a rowspan cell whose
        // text contains a newline; the second table checks the gap between tables.
        String output = HtmlToExcelConverter.get().generateExcel(htmlFile(
                "<table><tr class=\"template-title\"><td colspan=\"2\">Title</td></tr>"
                + "<tr><th>Name</th><th>Value</th></tr>"
                + "<tr><td rowspan=\"2\">A rather long\nname for one cell</td><td>1</td></tr>"
                + "<tr><td>2</td></tr></table>"
                + "<table><tr><td>next</td></tr></table>"));
        File file = new File(output);
        // The result is an absolute path in java.io.tmpdir, named output-*.xls.
        assertTrue(file.isAbsolute() && file.getName().startsWith("output-") && output.endsWith(".xls"));
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile(), file.getParentFile());
        // The output file is closed by the time its path is returned.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }

        HSSFSheet sheet = read(output);
        assertEquals(8, sheet.getFirstRowNum());
        assertEquals("Title", text(sheet, 8, 0));
        // A row with class template-title gets a red fill.
        assertEquals(HSSFColor.RED.index, sheet.getRow(8).getCell(0).getCellStyle().getFillForegroundColor());
        assertTrue(merged(sheet, "A9:B9"));
        assertEquals("Name", text(sheet, 9, 0));
        // Cells written from th get an aqua fill.
        assertEquals(HSSFColor.AQUA.index, sheet.getRow(9).getCell(1).getCellStyle().getFillForegroundColor());
        // The newline inside the cell text comes out as a single space.
        assertEquals("A rather long name for one cell", text(sheet, 10, 0));
        // Plain td cells get no fill pattern.
        assertEquals(CellStyle.NO_FILL, sheet.getRow(10).getCell(0).getCellStyle().getFillPattern());
        assertEquals("1", text(sheet, 10, 1));
        assertEquals("2", text(sheet, 11, 1));
        // The rowspan of 2 starting at row index 10 merges A11:A12 in one-based notation.
        assertTrue(merged(sheet, "A11:A12"));
        // two blank rows after the first table
        assertNull(sheet.getRow(12));
        assertNull(sheet.getRow(13));
        assertEquals("next", text(sheet, 14, 0));
        // Every cell of the first table, merged or not, has thin borders on all four sides.
        for (int r = 8; r <= 11; r++) {
            for (int c = 0; c < 2; c++) {
                CellStyle style = sheet.getRow(r).getCell(c).getCellStyle();
                assertEquals(BorderStyle.THIN, style.getBorderTopEnum());
                assertEquals(BorderStyle.THIN, style.getBorderBottomEnum());
                assertEquals(BorderStyle.THIN, style.getBorderLeftEnum());
                assertEquals(BorderStyle.THIN, style.getBorderRightEnum());
            }
        }
        // The long text in column A makes it wider than column B.
        assertTrue(sheet.getColumnWidth(0) > sheet.getColumnWidth(1));
    }

    @Test
    public void writesWorkbookToCallersStream() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // This overload writes into the caller's stream instead of creating a temp file.
        HtmlToExcelConverter.get().generateExcel(os, htmlFile("<table><tr><td>cell</td></tr></table>"));
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(os.toByteArray())).getSheetAt(0);
        assertEquals("cell", text(sheet, 8, 0));

        // Every write on this stream fails, and the IOException must reach the caller wrapped as
        // UncheckedIOException.
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        try {
            HtmlToExcelConverter.get().generateExcel(broken, htmlFile("<table><tr><td>cell</td></tr></table>"));
            fail();
        } catch (UncheckedIOException expected) {
        }
    }

    @Test
    public void writesNestedTablesBelowTheirRowAndWidensColumns() throws IOException {
        // Column B holds a nested table with text before and after it, and column C holds a nested
        // table that itself nests a table.
        HSSFSheet sheet = convert("<table><tr><th>Item</th><th>Left</th><th>Right</th></tr>"
                + "<tr><td>Parts</td><td>Before<table><tr><td>bolt</td><td>4</td></tr></table>After</td>"
                + "<td><table><tr><td>nut</td><td><table><tr><td>deep</td></tr></table></td></tr></table></td></tr>"
                + "<tr><td>end</td><td>x</td><td>y</td></tr></table>");
        // Outer rows come first and nested content goes below its row: the header row at 8 and
        // Parts at 9, then Before and nut at 10, the bolt row and deep at 11, After at 12, and the
        // last outer row at 13.
        assertEquals("Parts", text(sheet, 9, 0));
        assertEquals("Before", text(sheet, 10, 1));
        // Column B is widened to two sheet columns for the two-cell bolt table, which pushes the
        // outer column C from index 2 to index 3, where nut lands; the cell holding deep follows
        // at index 4.
        assertEquals("nut", text(sheet, 10, 3));
        assertEquals("bolt", text(sheet, 11, 1));
        assertEquals("4", text(sheet, 11, 2));
        assertEquals("deep", text(sheet, 11, 4));
        assertEquals("After", text(sheet, 12, 1));
        assertEquals("end", text(sheet, 13, 0));
        assertEquals("x", text(sheet, 13, 1));
        assertEquals("y", text(sheet, 13, 3));
        // The second column is as wide as the nested table in it.
        assertTrue(merged(sheet, "B9:C9"));
        assertTrue(merged(sheet, "B14:C14"));
    }

    @Test
    public void keepsSpansInTableWithNestedTable() throws IOException {
        // The nested table in the third row has its own colspan and rowspan, and the outer rows
        // around it also carry spans.
        HSSFSheet sheet = convert("<table><tr><td colspan=\"2\">w</td><td>z</td></tr>"
                + "<tr><td>a</td><td colspan=\"2\">b</td></tr>"
                + "<tr><td>x<table><tr><td colspan=\"2\" rowspan=\"2\">i1</td><td>i2</td></tr><tr><td>i3</td></tr></table></td>"
                + "<td>y</td></tr><tr><td rowspan=\"2\">r</td><td>e</td></tr></table>"
                + "<table><tr><td>after</td></tr></table>");
        // The second layout pass merges these cells again, and the next table is still written.
        assertTrue(merged(sheet, "A9:C9"));
        // The expected positions reflect columns widened for the nested table, so span ranges and
        // text columns differ from the HTML's own column numbers.
        assertEquals("b", text(sheet, 9, 3));
        assertTrue(merged(sheet, "D10:E10"));
        assertEquals("y", text(sheet, 10, 3));
        assertTrue(merged(sheet, "A13:B13"));
        assertEquals("i3", text(sheet, 13, 1));
        assertEquals("e", text(sheet, 14, 3));
        assertEquals("after", text(sheet, 17, 0));
    }

    @Test
    public void writesNestedTableInRowsFirstCell() throws IOException {
        // A nested table sits in the first cell: its row goes below the outer row, and column A
        // becomes two sheet columns wide, so Value moves to index 2.
        HSSFSheet sheet = convert("<table><tr><th>Group</th><th>Value</th></tr>"
                + "<tr><td><table><tr><td>g1</td><td>g2</td></tr></table></td><td>v</td></tr>"
                + "<tr><td>plain</td><td>w</td></tr></table>");
        assertEquals("Group", text(sheet, 8, 0));
        assertEquals("Value", text(sheet, 8, 2));
        assertEquals("v", text(sheet, 9, 2));
        assertEquals("g1", text(sheet, 10, 0));
        assertEquals("g2", text(sheet, 10, 1));
        assertEquals("plain", text(sheet, 11, 0));
        // A plain cell in the widened column is merged across both of its sheet columns, here
        // A12:B12.
        assertTrue(merged(sheet, "A12:B12"));
        assertEquals("w", text(sheet, 11, 2));
    }

    @Test
    public void anchorsDataUriImageToItsCell() throws IOException {
        // The image comes from a base64 data URI rather than from a file.
        HSSFSheet sheet = convert("<table><tr><td>Logo</td><td><img src=\"data:image/png;base64,"
                + PNG_BASE64 + "\"></td></tr></table>");
        HSSFClientAnchor anchor = onlyShapeAnchor(sheet, HSSFPicture.class);
        assertEquals(8, anchor.getRow1());
        assertEquals(1, anchor.getCol1());
        // Only the picture's row is heightened, and one img tag stores exactly one picture in the
        // workbook.
        assertEquals(50f, sheet.getRow(8).getHeightInPoints(), 0f);
        assertEquals(1, sheet.getWorkbook().getAllPictures().size());
    }

    @Test
    public void writesHeaderAndFootnoteTables() throws IOException {
        HSSFSheet sheet = convert("<div class=\"header\">Report</div>"
                + "<table><tr><td>data</td></tr></table>"
                + "<div title=\"footNoteId\">1</div>"
                + "<div title=\"footNoteValue\"><blockquote>Plain note</blockquote></div>"
                + "<div title=\"footNoteId\">2</div>"
                + "<table><tr><td><div>in div</div></td><td>z</td></tr></table>");
        assertEquals("Report", text(sheet, 8, 0));
        assertEquals("data", text(sheet, 9, 0));
        assertEquals("1", text(sheet, 12, 0));
        assertEquals("Plain note", text(sheet, 13, 0));
        assertEquals("2", text(sheet, 16, 0));
        // The footnote id ends with its DIV, so a DIV in a later cell is plain text.
        assertEquals("in div", text(sheet, 17, 0));
        assertEquals("z", text(sheet, 17, 1));
    }

    @Test
    public void optionsStaySetOnSharedInstance() throws IOException {
        // The header image is a real PNG, decoded from PNG_BASE64 into a temp file.
        Path header = htmlFile("");
        Files.write(header, Base64.getDecoder().decode(PNG_BASE64));
        // headerImgPath is assigned as a field while RTL goes through a setter; both are set on
        // the instance get() returns.
        HtmlToExcelConverter.get().headerImgPath = header.toString();
        HtmlToExcelConverter.get().setRtlDirection(true);
        try {
            // The first conversion must leave the options in place, and the second checks that
            // they still apply.
            convert("<table><tr><td>first</td></tr></table>");
            HSSFSheet sheet = convert("<table><tr><td>cell</td></tr></table>");
            assertTrue(sheet.isRightToLeft());
            // The header picture spans rows 0 to 5 from column 0, above the content that starts at
            // index 8.
            HSSFClientAnchor anchor = onlyShapeAnchor(sheet, HSSFPicture.class);
            assertEquals(0, anchor.getRow1());
            assertEquals(0, anchor.getCol1());
            assertEquals(5, anchor.getRow2());
            assertEquals("cell", text(sheet, 8, 0));
        } finally {
            // Resetting in finally keeps these options from carrying over into other tests that
            // use the same instance.
            HtmlToExcelConverter.get().headerImgPath = null;
            HtmlToExcelConverter.get().setRtlDirection(false);
        }
        // After the reset, the same instance writes left-to-right again.
        assertFalse(convert("<table><tr><td>cell</td></tr></table>").isRightToLeft());
    }

    @Test
    public void nullArgumentsThrowBeforeAnyFileIsMade() throws IOException {
        // Counting output-* files in the temp directory before and after proves that a null input
        // path fails before any output file is created.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        int before = tmp.list((dir, name) -> name.startsWith("output-")).length;
        try {
            HtmlToExcelConverter.get().generateExcel(null);
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(before, tmp.list((dir, name) -> name.startsWith("output-")).length);
        try {
            // A null stream throws NullPointerException even when the input file is valid.
            HtmlToExcelConverter.get().generateExcel(null, htmlFile("<table></table>"));
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void unreadableInputGivesOneEmptySheet() throws IOException {
        // A path that cannot be read yields a workbook with one sheet and no rows instead of an
        // exception.
        HSSFSheet sheet = read(HtmlToExcelConverter.get().generateExcel(Paths.get("no-such-dir", "missing.html")));
        assertEquals(0, sheet.getPhysicalNumberOfRows());
    }
}
