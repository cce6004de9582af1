/*
 * Converts an HTML file into a single-sheet .xls workbook. The file is read as UTF-8 text and
 * parsed with Swing's ParserDelegator into an HTMLParser callback that collects the top-level
 * tables. Each table is laid out from row 8 down, below an optional header image, with header and
 * "template-title" cell styles, row and column merges, Base64 images and HTML embedded as OLE
 * packages. A table that has a nested table in any of its columns is laid out twice: the first
 * pass writes cells and records start indexes on the model objects, then its rows are cleared and
 * rewritten at indexes widened to the widest span of each column position. One shared instance
 * comes from get(), and headerImgPath and rtlDirection must be set on it before generateExcel,
 * which reads both.
 */
package com.valrotra.htmlexporter;

import com.valrotra.htmlexporter.excel.Column;
import com.valrotra.htmlexporter.excel.ColumnText;
import com.valrotra.htmlexporter.excel.HTMLParser;
import com.valrotra.htmlexporter.excel.Row;
import com.valrotra.htmlexporter.excel.Table;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;

public class HtmlToExcelConverter {

    /**
     * The single shared instance, created on the first call to get and returned by every later
     * call.
     */
    private static HtmlToExcelConverter htmlToExcelConverter = null;
    /**
     * Passed to createExcelHead on each conversion to set the sheet's reading direction. It stays
     * set on the shared instance until changed.
     */
    private boolean rtlDirection = false;
    /**
     * Path of an image file drawn at the top left of the sheet. Null or empty means no image. It
     * is read at the start of each generateExcel call and kept on the shared instance between
     * calls.
     */
    public String headerImgPath;
    private static final Logger LOGGER = LogManager.getLogger(HtmlToExcelConverter.class);

    /**
     * Private constructor ...
     */
    private HtmlToExcelConverter() {
    }

    /**
     * Method to instantiate HtmlToExcel Object
     *
     * @return HtmlToExcelConverter
     */
    public static HtmlToExcelConverter get() {
        // Lazily creates the instance on the first call. Later calls return that same object, so
        // settings made by one caller remain in place for the next conversion.
        if (htmlToExcelConverter == null) {
            htmlToExcelConverter = new HtmlToExcelConverter();
        }
        return htmlToExcelConverter;
    }

    /**
     * Converts the given HTML file into an excel file in the temp directory and returns its path.
     */
    public String generateExcel(Path inputHtmlPath) throws IOException {
        if (inputHtmlPath == null) {
            throw new NullPointerException("NULL Argument passed...");
        }
        // createTempFile creates an empty file with a unique name, which the stream below then
        // overwrites. The caller is responsible for the file once the path is returned.
        Path outPutPath = Paths.get(File.createTempFile("output-", ".xls").getAbsolutePath());

        // try-with-resources closes the file even when generateExcel throws UncheckedIOException.
        try (FileOutputStream out = new FileOutputStream(outPutPath.toFile())) {
            generateExcel(out, inputHtmlPath);
        }
        return outPutPath.toString();
    }

    /**
     * Method to write the ouput excel file.
     *
     * @param os
     * @param inputHtmlPath
     */
    public void generateExcel(OutputStream os, Path inputHtmlPath) {
        // Both arguments are checked before any work, so a null input does not create or write
        // anything.
        if (inputHtmlPath == null || os == null) {
            throw new NullPointerException("NULL Argument passed...");
        }

        // readHtmlFile logs read errors and returns whatever it read, so a missing or unreadable
        // file leads to an empty parse and a workbook that holds only the head, not to an
        // exception.
        StringBuilder contentBuilder = readHtmlFile(inputHtmlPath.toString());
        Reader reader = new StringReader(contentBuilder.toString());
        try {
            HTMLEditorKit.Parser parser = new ParserDelegator();
            HSSFWorkbook workBook = new HSSFWorkbook();
            HTMLParser htmlParser = new HTMLParser();
            // The third argument of ParserDelegator.parse tells the parser to ignore charset
            // declarations inside the markup, because the text has already been decoded as UTF-8.
            // An IOException from parsing reaches the catch below and is rethrown unchecked.
            parser.parse(reader, htmlParser, true);

            HSSFSheet sheet = null;
            // The null sheet is only a placeholder. createExcelHead creates the workbook's single
            // sheet and returns it.
            sheet = createExcelHead(workBook, sheet, this.headerImgPath, this.rtlDirection);

            try {
                HSSFCellStyle cellStyle = workBook.createCellStyle();
                HSSFPalette palette = workBook.getCustomPalette();
                // Replaces the colours stored in the RED and AQUA palette slots with custom RGB
                // values. Every style in this workbook that refers to those slots then fills with
                // the replaced colours.
                palette.setColorAtIndex(HSSFColor.RED.index, (byte) 111, (byte) 167, (byte) 209);
                palette.setColorAtIndex(HSSFColor.AQUA.index, (byte) 194, (byte) 226, (byte) 249);
                // The base style has thin borders on all sides. The header and template styles
                // start as copies of it, so they keep these borders.
                cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
                cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);

                // Used for columns marked as header cells. It fills from the AQUA slot and wraps
                // long text.
                HSSFCellStyle cellStyleHeader = workBook.createCellStyle();
                cellStyleHeader.cloneStyleFrom(cellStyle);
                cellStyleHeader.setFillForegroundColor(HSSFColor.AQUA.index);
                cellStyleHeader.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
                cellStyleHeader.setWrapText(true);

                // Used for every cell of a row whose HTML class is exactly "template-title". It
                // fills from the RED slot.
                HSSFCellStyle cellStyleTemplate = workBook.createCellStyle();
                cellStyleTemplate.cloneStyleFrom(cellStyle);
                cellStyleTemplate.setFillForegroundColor(HSSFColor.RED.index);
                cellStyleTemplate.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);

                HSSFCellStyle cellStyleAlign = workBook.createCellStyle();
                cellStyleAlign.cloneStyleFrom(cellStyle);
                cellStyleAlign.setAlignment(HSSFCellStyle.ALIGN_RIGHT);

                // rowCount starts at 8, which leaves rows 0 to 7 free for the header image
                // anchored over rows 0 to 4. indexCol counts the columns visited in the current
                // row, and columnCount is the sheet column the next cell goes to.
                HSSFCell cell = null;
                boolean hastable = false;
                int indexCol = 0;
                int columnCount = 0;
                int rowCount = 8;

                // The tables are placed one below another, in the order the parser collected them.
                for (Table tab : htmlParser.getMainTableList()) {
                    // Set when any row of this table holds a nested table. That triggers the
                    // second pass below, which rewrites the table's rows.
                    boolean tabWithCol = false;
                    for (Row row : tab.getRowList()) {
                        // The row may already exist, because nested content or a rowspan from an
                        // earlier row can have created it.
                        HSSFRow excelRow = sheet.getRow(rowCount);
                        if (excelRow == null) {
                            excelRow = sheet.createRow(rowCount);
                        }
                        columnCount = 0;
                        indexCol = 0;
                        hastable = false;

                        // Stores the sheet row on the model row so that the second pass and
                        // clearRows can find it again.
                        row.setRowNumber(rowCount);
                        for (Column col : row.getColumnList()) {
                            if (col.isHasTable()) {
                                // A nested table starts in the first column that is free in every
                                // row from here to the bottom of the sheet. For example, if the
                                // rows below hold cells up to indexes 2, 4 and 1, the block starts
                                // at column 5 and so clears all content already written there.
                                columnCount = getMaxLastCellNumber(sheet, rowCount, sheet.getLastRowNum());
                                // hastable means an earlier column in this row was a nested table.
                                // The column just before this one is closed at the column before
                                // the new block.
                                if (hastable == true) {
                                    row.getColumnList().get(indexCol - 1).setEndIndex(columnCount - 1);
                                }
                                col.setStartIndex(columnCount);
                                hastable = true;
                                // The nested content goes below the current row, starting on the
                                // next row at the block's start column. writeData records each
                                // child's row and cell index for the second pass.
                                writeData(col.getChildList(), workBook, sheet, rowCount + 1, columnCount);
                                tabWithCol = true;
                            } else if (col.isHasImage()) {
                                // An image goes to the first column that is free from this row
                                // down. The source string is Base64 data, and an empty one writes
                                // nothing.
                                columnCount = getMaxLastCellNumber(sheet, rowCount, sheet.getLastRowNum());
                                if (col.getSrc() != null && col.getSrc().length() > 0) {
                                    exportImage(col.getSrc(), workBook, sheet, rowCount, columnCount);
                                }

                            } else if (col.isHasEmbedObject()) {
                                // For these columns the text holds HTML markup that is embedded as
                                // an OLE package with an icon, not written as cell text.
                                columnCount = getMaxLastCellNumber(sheet, rowCount, sheet.getLastRowNum());
                                if (col.getText() != null && col.getText().length() > 0) {
                                    exportEmbeddedObject(col.getText(), workBook, sheet, rowCount, columnCount);
                                }
                            } else {
                                // A plain cell that follows a nested table moves past all nested
                                // content and closes the span of the column before it.
                                if (hastable == true) {
                                    columnCount = getMaxLastCellNumber(sheet, rowCount, sheet.getLastRowNum());
                                    row.getColumnList().get(indexCol - 1).setEndIndex(columnCount - 1);
                                }
                                // The target cell can already be taken, for example by a rowspan
                                // filler from an earlier row. The loop then takes the first free
                                // index from 0 upward. Its bound includes getLastCellNum, which is
                                // one past the last cell, so a free index is always found. For
                                // cells 0, 1 and 3 it picks 2.
                                cell = excelRow.getCell(columnCount);
                                if (cell != null) {
                                    int cellNo = excelRow.getLastCellNum();

                                    for (int i = 0; i <= cellNo; i++) {
                                        cell = excelRow.getCell(i);
                                        if (cell == null) {
                                            cell = excelRow.createCell(i);
                                            columnCount = i;
                                            break;
                                        }
                                    }
                                } else {
                                    cell = excelRow.createCell(columnCount);
                                }

                                // The start index is the position that the second pass compares
                                // against the summed widths of earlier columns.
                                col.setStartIndex(columnCount);
                                // Styles are applied in order and the last one wins, so the
                                // template style overrides the header style, which overrides the
                                // base style.
                                cell.setCellStyle(cellStyle);
                                if (col.isHeader()) {
                                    cell.setCellStyle(cellStyleHeader);
                                }
                                if ((row.getHtmlClass() != null) && "template-title".equals(row.getHtmlClass())) {
                                    cell.setCellStyle(cellStyleTemplate);
                                }
                                if (col.getText() != null) {
                                    cell.setCellValue(col.getText());
                                }
                                // A rowspan of n puts empty bordered cells in the same column of
                                // the next n-1 rows and merges the n rows. For rowspan 3 at row
                                // 10, column 2, cells are made in rows 11 and 12 and rows 10 to 12
                                // are merged.
                                if (col.getRowSpan() != 0) {
                                    HSSFRow spanRow = null;
                                    int i = 0;
                                    int tempSpan = col.getRowSpan();
                                    tempSpan--;
                                    while (i < tempSpan) {
                                        i++;
                                        spanRow = sheet.getRow(rowCount + i);
                                        if (spanRow == null) {
                                            spanRow = sheet.createRow(rowCount + i);
                                        }
                                        if (spanRow != null) {
                                            cell = spanRow.getCell(columnCount);
                                            if (cell == null) {
                                                cell = spanRow.createCell(columnCount);
                                            }
                                            cell.setCellStyle(cellStyle);
                                            cell.setCellValue("");
                                        }
                                    }
                                    // A merge that POI rejects, such as one that overlaps an
                                    // existing region, throws here and is dropped. The cell text
                                    // stays in place.
                                    try {
                                        sheet.addMergedRegion(new CellRangeAddress(rowCount, (rowCount + tempSpan), columnCount, columnCount));
                                    } catch (Exception e) {
                                    }

                                    spanRow = null;
                                }
                                // A colspan of n creates n-1 empty bordered cells to the right and
                                // merges them with this cell. columnCount then moves to the last
                                // merged column, so the increment below continues after the merge.
                                // For colspan 3 at column 4, columns 4 to 6 are merged and the
                                // next cell goes to column 7.
                                if (col.getColSPan() != 0) {
                                    int i = 0;
                                    int tempSpan = col.getColSPan();
                                    tempSpan--;
                                    while (i < tempSpan) {
                                        i++;
                                        cell = excelRow.createCell(columnCount + i);
                                        cell.setCellStyle(cellStyle);
                                        cell.setCellValue("");
                                    }
                                    try {
                                        sheet.addMergedRegion(new CellRangeAddress(rowCount, rowCount, columnCount, columnCount + tempSpan));
                                    } catch (Exception e) {
                                    }
                                    columnCount = columnCount + tempSpan;
                                }
                            }
                            indexCol++;

                            // After a nested table in this row, the next column starts one past
                            // the row's last cell, beyond any nested content written on this row.
                            // Otherwise it is simply the next column.
                            if (hastable == true) {
                                columnCount = excelRow.getLastCellNum();
                            } else {
                                columnCount++;
                            }
                        }
                        // Nested content can extend many rows down, so the next row starts below
                        // the last row of the sheet. A row with no nested table moves down by one.
                        if (hastable == true) {
                            row.setHasColTab(hastable);
                            rowCount = sheet.getLastRowNum() + 1;
                        } else {
                            rowCount++;
                        }
                    }

                    if (tabWithCol == true) {
                        // For each column position, the widest total column count found in any row
                        // of this table.
                        Map<Integer, Integer> spanMap = getColspanForColumns(tab);
                        // Removes every row from the table's first row to the end of the sheet,
                        // together with the merges that start in those rows. Everything is then
                        // written again from the indexes stored on the model objects.
                        clearRows(sheet, tab.getRowList().get(0).getRowNumber(), (sheet.getLastRowNum() + 1));
                        int tempIndex = 0;
                        for (Row row : tab.getRowList()) {
                            indexCol = 0;
                            tempIndex = 0;
                            for (Column col : row.getColumnList()) {
                                if (col.isHasTable()) {
                                    // The first column keeps its position. Each later column is
                                    // placed at or after the summed widths of the positions before
                                    // it.
                                    if (indexCol != 0) {
                                        // For spanMap {0: 2, 1: 3} and indexCol 2, lastIndex is 5.
                                        int lastIndex = getLastColumnIndex(indexCol, spanMap);
                                        if (col.getStartIndex() < lastIndex) {
                                            // The nested block moves right by the gap plus one.
                                            // For start 3 and lastIndex 5, every cell index inside
                                            // the block grows by 3.
                                            tempIndex = lastIndex - col.getStartIndex() + 1;
                                            reorderCellIndexes(col.getChildList(), tempIndex);
                                        } else {
                                            col.setCellIndex(col.getStartIndex());
                                        }
                                    }
                                } else {
                                    if (indexCol != 0) {
                                        int lastIndex = getLastColumnIndex(indexCol, spanMap);
                                        if (col.getStartIndex() < lastIndex) {
                                            // The sum equals lastIndex, so the cell moves to the
                                            // end of the preceding widths. For start 3 and
                                            // lastIndex 5 it goes to 5.
                                            tempIndex = col.getStartIndex() + (lastIndex - col.getStartIndex());
                                            col.setCellIndex(tempIndex);
                                        } else {
                                            col.setCellIndex(col.getStartIndex());
                                        }
                                    }
                                }
                                indexCol++;
                            }
                        }

                        for (Row row : tab.getRowList()) {
                            // The row was removed by clearRows, so it is usually created again
                            // here.
                            HSSFRow excelRow = sheet.getRow(row.getRowNumber());
                            if (excelRow == null) {
                                excelRow = sheet.createRow(row.getRowNumber());
                            }
                            indexCol = 0;
                            for (Column col : row.getColumnList()) {
                                tempIndex = 0;
                                if (col.isHasTable()) {
                                    // Nested content is written back at the row and cell indexes
                                    // that writeData recorded and reorderCellIndexes may have
                                    // shifted.
                                    rewriteXls(col.getChildList(), true, sheet, spanMap.get(indexCol), workBook);
                                } else {
                                    // If the computed position is already taken, the cell goes one
                                    // past the row's last cell.
                                    cell = excelRow.getCell(col.getCellIndex());
                                    if (cell != null) {
                                        int cellNo = excelRow.getLastCellNum();
                                        cell = excelRow.createCell(cellNo);
                                    } else {
                                        cell = excelRow.createCell(col.getCellIndex());
                                    }
                                    cell.setCellStyle(cellStyle);
                                    if (col.isHeader()) {
                                        cell.setCellStyle(cellStyleHeader);
                                    }
                                    if ((row.getHtmlClass() != null) && "template-title".equals(row.getHtmlClass())) {
                                        cell.setCellStyle(cellStyleTemplate);
                                    }
                                    if (col.getText() != null) {
                                        cell.setCellValue(col.getText());
                                    }
                                    // Every position in this table's rows has an entry in spanMap,
                                    // so this lookup always finds a value. A width of n merges n
                                    // cells of this row so that the column lines up with the
                                    // widest one at its position.
                                    int tempSpan = spanMap.get(indexCol);
                                    if (tempSpan > 1) {
                                        int i = 0;
                                        tempSpan--;
                                        while (i < tempSpan) {
                                            i++;
                                            cell = excelRow.createCell(col.getCellIndex() + i);
                                            cell.setCellStyle(cellStyle);
                                            cell.setCellValue("");
                                        }
                                        // This merge is not wrapped in a try block. An exception
                                        // here leaves the layout block for the outer catch, which
                                        // logs it and keeps whatever was built before it.
                                        sheet.addMergedRegion(new CellRangeAddress(row.getRowNumber(), row.getRowNumber(), col.getCellIndex(), col.getCellIndex() + tempSpan));
                                    }
                                    // A colspan or rowspan merge that overlaps the widening
                                    // merge throws, and is dropped as in the first pass.
                                    if (col.getColSPan() != 0) {
                                        int i = 0;
                                        tempSpan = col.getColSPan();
                                        tempSpan--;
                                        while (i < tempSpan) {
                                            i++;
                                            cell = excelRow.createCell(col.getCellIndex() + i);
                                            cell.setCellStyle(cellStyle);
                                            cell.setCellValue("");
                                        }
                                        try {
                                            sheet.addMergedRegion(new CellRangeAddress(row.getRowNumber(), row.getRowNumber(), col.getCellIndex(), col.getCellIndex() + tempSpan));
                                        } catch (Exception e) {
                                        }
                                    }
                                    // A rowspan of 0 or 1 adds nothing. Larger spans fill and
                                    // merge downward from the rewritten position, as in the first
                                    // pass.
                                    if (col.getRowSpan() != 0 && col.getRowSpan() > 1) {
                                        HSSFRow spanRow = null;
                                        int i = 0;
                                        tempSpan = col.getRowSpan();
                                        tempSpan--;
                                        while (i < tempSpan) {
                                            i++;
                                            spanRow = sheet.getRow(row.getRowNumber() + i);
                                            if (spanRow == null) {
                                                spanRow = sheet.createRow(row.getRowNumber() + i);
                                            }
                                            if (spanRow != null) {
                                                cell = spanRow.getCell(col.getCellIndex());
                                                if (cell == null) {
                                                    cell = spanRow.createCell(col.getCellIndex());
                                                }
                                                cell.setCellStyle(cellStyle);
                                                cell.setCellValue("");
                                            }
                                        }
                                        try {
                                            sheet.addMergedRegion(new CellRangeAddress(row.getRowNumber(), (row.getRowNumber() + tempSpan), col.getCellIndex(), col.getCellIndex()));
                                        } catch (Exception e) {
                                        }
                                        spanRow = null;
                                    }
                                }
                                indexCol++;
                            }
                        }
                    }
                    // Two empty rows separate this table from the next one unless it is a header
                    // or footnote table. A table whose last row is 14 leaves rows 15 and 16 empty,
                    // and the next table starts at 17.
                    if (tab.isHeader() != true && tab.isFootNoteId() != true) {
                        rowCount++;
                        rowCount++;
                    }
                }

                // indexCol still holds the column count of the last row visited, so columns 0 up
                // to that count are sized to their content.
                for (int i = 0; i <= indexCol; i++) {
                    sheet.autoSizeColumn(i);
                    // Columns that end up with no width get a fixed minimal width
                    if (sheet.getColumnWidth(i) == 0) {
                        // POI column widths are measured in 1/256 of a character, so a width of 11
                        // is nearly invisible.
                        sheet.setColumnWidth(i, 11);
                    }
                }
            } catch (Exception e) {
                // Any failure while laying out is logged here. The workbook is still written below
                // with what was built so far.
                LOGGER.error(e);
            }
            // The workbook is still written when the styling and layout block failed. In that case
            // the output holds whatever was built before the exception. A failed write is passed
            // on to the caller.
            workBook.write(os);
        } catch (IOException e) {
            // Failures from parsing or writing reach the caller wrapped as an unchecked exception.
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            // Any other failure outside the layout block is only logged. Nothing is written to the
            // stream in that case.
            LOGGER.error(e);
        } finally {
            // Closes the in-memory reader. A failure on close is logged, not passed on.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LOGGER.error(e);
                }
            }
        }
    }

    /**
     * Method to created excel head part
     *
     * @return HSSFSheet
     */
    private HSSFSheet createExcelHead(HSSFWorkbook workBook, HSSFSheet sheet, String imgPath, boolean direction) {

        // HSSF picture indexes start at 1, so 0 means that no header picture was added.
        int pictureIdx = 0;
        InputStream is = null;
        try {
            // header image
            if (imgPath != null && imgPath.length() > 0) {
                is = new FileInputStream(imgPath);
                // The whole image file is read into memory and registered as PNG when its name ends
                // in .png, else as JPEG.
                byte[] bytes = IOUtils.toByteArray(is);
                pictureIdx = workBook.addPicture(bytes, imgPath.toLowerCase().endsWith(".png") ? HSSFWorkbook.PICTURE_TYPE_PNG : HSSFWorkbook.PICTURE_TYPE_JPEG);
                is.close();
            }
        } catch (Exception e) {
            // An image that is missing or unreadable is logged, and the sheet is still created
            // without it.
            LOGGER.error(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
        // The sheet argument is replaced by a new sheet. This is the only sheet the converter
        // creates.
        sheet = workBook.createSheet();
        sheet.setRightToLeft(direction);

        if (pictureIdx != 0) {
            CreationHelper helper = workBook.getCreationHelper();
            Drawing drawing = sheet.createDrawingPatriarch();
            // add a picture shape
            ClientAnchor anchor = helper.createClientAnchor();
            // With this anchor type the picture moves with its cells but keeps its size when they
            // are resized.
            anchor.setAnchorType(HSSFClientAnchor.MOVE_DONT_RESIZE);
            // The anchor runs from the top-left corner of cell (row 0, column 0) to the top-left
            // corner of cell (row 5, column 1). The picture therefore fills column 0 over rows 0
            // to 4, above the content that starts at row 8.
            anchor.setCol1(0);
            anchor.setRow1(0);
            anchor.setCol2(1);
            anchor.setRow2(5);
            drawing.createPicture(anchor, pictureIdx);
        }
        return sheet;
    }

    /**
     * Writes the children of a nested-table column downward from rowCount, starting at colCount. A
     * text child takes one cell on its own row. A table child is laid out row by row, and a nested
     * table inside it recurses one row lower. The row and cell index of every item is stored on
     * the model so that rewriteXls can write it again.
     */
    public void writeData(List<Object> dataList, HSSFWorkbook workBook, HSSFSheet sheet, int rowCount, int colCount) {
        HSSFCell cell = null;
        int tempRowCount = rowCount;
        int tempColCount = colCount;

        // Creates another cell style in the workbook on every call and sets the palette slots to
        // the same values as generateExcel.
        HSSFCellStyle cellStyle = workBook.createCellStyle();
        HSSFPalette palette = workBook.getCustomPalette();
        palette.setColorAtIndex(HSSFColor.RED.index, (byte) 111, (byte) 167, (byte) 209);
        palette.setColorAtIndex(HSSFColor.AQUA.index, (byte) 194, (byte) 226, (byte) 249);
        cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);

        boolean hastable = false;
        for (Object object : dataList) {
            if (object instanceof ColumnText) {
                hastable = false;
                HSSFRow excelRow = sheet.getRow(tempRowCount);
                // Each text item goes back to the block's start column.
                tempColCount = colCount;
                ColumnText colText = (ColumnText) object;
                if (excelRow == null) {
                    excelRow = sheet.createRow(tempRowCount);
                }
                cell = excelRow.createCell(tempColCount);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(colText.getText());
                // The recorded position is where rewriteXls writes this text again, after any
                // shift by reorderCellIndexes.
                colText.setRowIndex(tempRowCount);
                colText.setCellIndex(tempColCount);
                tempRowCount++;
            } else if (object instanceof Table) {
                Table tab = (Table) object;
                for (Row row : tab.getRowList()) {
                    hastable = false;
                    HSSFRow excelRow = sheet.getRow(tempRowCount);
                    tempColCount = colCount;
                    if (excelRow == null) {
                        excelRow = sheet.createRow(tempRowCount);
                    }
                    row.setRowNumber(tempRowCount);
                    for (Column col : row.getColumnList()) {
                        if (col.isHasTable()) {
                            // A second nested table in the same row starts one column past the
                            // widest last-cell number from this row down. If that number is 4, the
                            // new block starts at column 5 and column 4 is left empty.
                            if (hastable == true) {
                                tempColCount = getMaxLastCellNumber(sheet, tempRowCount, sheet.getLastRowNum());
                                tempColCount = tempColCount + 1;
                            }
                            col.setCellIndex(tempColCount);
                            hastable = true;
                            writeData(col.getChildList(), workBook, sheet, tempRowCount + 1, tempColCount);
                        } else {
                            // A taken position sends the cell to one past the row's last cell, and
                            // the column counter moves there too.
                            cell = excelRow.getCell(tempColCount);
                            if (cell != null) {
                                int cellNo = excelRow.getLastCellNum();
                                cell = excelRow.createCell(cellNo);
                                tempColCount = cellNo;
                            } else {
                                cell = excelRow.createCell(tempColCount);
                            }

                            col.setStartIndex(tempColCount);
                            cell.setCellStyle(cellStyle);
                            // In this method the start index and the cell index are the same. Only
                            // reorderCellIndexes changes the cell index afterwards.
                            col.setCellIndex(tempColCount);

                            // Spans are applied only to cells that have text.
                            if (col.getText() != null) {
                                cell.setCellValue(col.getText());
                                if (col.getColSPan() != 0) {
                                    int i = 0;
                                    int tempSpan = col.getColSPan();
                                    tempSpan--;
                                    while (i < tempSpan) {
                                        i++;
                                        cell = excelRow.createCell(tempColCount + i);
                                        cell.setCellStyle(cellStyle);
                                        cell.setCellValue("");
                                    }
                                    // This merge has no try block, so an exception from it leaves
                                    // writeData for the caller.
                                    sheet.addMergedRegion(new CellRangeAddress(tempRowCount, tempRowCount, tempColCount, tempColCount + tempSpan));
                                    // The counter moves to the last merged column. The increment
                                    // at the end of the loop then moves past the merge.
                                    tempColCount = tempColCount + tempSpan;
                                }
                                if (col.getRowSpan() != 0 && col.getRowSpan() > 1) {
                                    HSSFRow spanRow = null;
                                    int i = 0;
                                    int tempSpan = col.getRowSpan();
                                    tempSpan--;
                                    while (i < tempSpan) {
                                        i++;
                                        spanRow = sheet.getRow(tempRowCount + i);
                                        if (spanRow == null) {
                                            spanRow = sheet.createRow(tempRowCount + i);
                                        }
                                        if (spanRow != null) {
                                            // tempColCount has already moved to the last column of
                                            // any colspan, so the vertical fill and merge use that
                                            // column.
                                            cell = spanRow.getCell(tempColCount);
                                            if (cell == null) {
                                                cell = spanRow.createCell(tempColCount);
                                            }
                                            cell.setCellStyle(cellStyle);
                                            cell.setCellValue("");
                                        }
                                    }
                                    try {
                                        sheet.addMergedRegion(new CellRangeAddress(tempRowCount, (tempRowCount + tempSpan), tempColCount, tempColCount));
                                    } catch (Exception e) {
                                    }
                                    spanRow = null;
                                }
                            }
                        }
                        // Moves to the next column in this row.
                        tempColCount++;
                    }

                    if (hastable == true) {
                        // Starting at the current row, getRowNumber moves down past rows that
                        // already reach the block's start column, so the next row doesn't land
                        // inside nested content.
                        tempRowCount = getRowNumber(sheet, tempRowCount, colCount);
                    } else {
                        tempRowCount++;
                    }
                }
            }
        }
    }

    /**
     * Moves a nested block to the right by adding increasedIndex to the cell index of every text
     * and plain column inside it, at every depth. Row indexes and start indexes do not change. For
     * an increase of 3, a cell at index 4 moves to 7.
     */
    public void reorderCellIndexes(List<Object> dataList, int increasedIndex) {
        for (Object object : dataList) {
            if (object instanceof ColumnText) {
                ColumnText colText = (ColumnText) object;
                colText.setCellIndex(colText.getCellIndex() + increasedIndex);
            } else if (object instanceof Table) {
                Table tab = (Table) object;
                for (Row row : tab.getRowList()) {
                    for (Column col : row.getColumnList()) {
                        if (col.isHasTable()) {
                            reorderCellIndexes(col.getChildList(), increasedIndex);
                        } else {
                            col.setCellIndex(col.getCellIndex() + increasedIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the largest getLastCellNum over rows startRow to lastRow, inclusive. Because that
     * value is one past a row's last cell index, the result is the first column that is free in
     * every row of the range. Last cells at indexes 2 and 4 give 3 and 5, so 5 is returned. Each
     * row in the range must exist, because the result of getRow is used without a null check. Rows
     * with no cells report -1, and when no row has a cell the result is 0.
     */
    public int getMaxLastCellNumber(HSSFSheet sheet, int startRow, int lastRow) {
        int cellNumber = 0;
        int tempCellNumber = 0;
        HSSFRow tempRow = null;
        for (int i = startRow; i <= lastRow; i++) {
            tempRow = sheet.getRow(i);
            tempCellNumber = tempRow.getLastCellNum();
            if (tempCellNumber > cellNumber) {
                cellNumber = tempCellNumber;
            }
            tempRow = null;
        }
        return cellNumber;
    }

    /**
     * Returns the first row at or after rowCount that is absent or whose getLastCellNum is below
     * cellIndex. If every row to the end qualifies, it returns one past the last row. For
     * cellIndex 2 and rows 10, 11 and 12 with last-cell numbers 4, 2 and 1, it returns 12.
     */
    public int getRowNumber(HSSFSheet sheet, int rowCount, int cellIndex) {
        int rowCountTemp = rowCount;
        int lastRow = sheet.getLastRowNum();
        HSSFRow row = null;
        // skip the rows already occupied at or beyond the given cell index
        while (rowCountTemp <= lastRow) {
            row = sheet.getRow(rowCountTemp);
            if (row != null) {
                int lastCellIndex = row.getLastCellNum();
                if (lastCellIndex >= cellIndex) {
                    rowCountTemp++;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        return rowCountTemp;
    }

    /**
     * Maps each column position to the largest getTotalColumns value found at that position in any
     * row of the table. Rows with totals [1, 3] and [2, 1] give {0: 2, 1: 3}. A shorter row adds
     * nothing for the positions it lacks.
     */
    public Map<Integer, Integer> getColspanForColumns(Table tab) {
        Map<Integer, Integer> spanMap = new HashMap<>();

        List<Column> colList = null;
        Column col = null;
        int size = 0;
        int tempTotal = 0;
        for (Row row : tab.getRowList()) {
            colList = row.getColumnList();
            size = colList.size();
            for (int i = 0; i < size; i++) {
                col = colList.get(i);
                if (!spanMap.containsKey(i)) {
                    spanMap.put(i, col.getTotalColumns());
                } else {
                    tempTotal = spanMap.get(i);
                    if (tempTotal < col.getTotalColumns()) {
                        spanMap.put(i, col.getTotalColumns());
                    }
                }
            }
        }
        return spanMap;
    }

    /**
     * startRow is inclusive and lastRow is exclusive. Missing rows are skipped. Merged regions
     * that start in these rows are removed too, so the rows can be merged again.
     */
    public void clearRows(HSSFSheet sheet, int startRow, int lastRow) {
        HSSFRow row = null;
        for (int i = startRow; i < lastRow; i++) {
            row = sheet.getRow(i);
            if (row != null) {
                sheet.removeRow(row);
            }
        }
        // The loop runs from the last merged region down to the first, so removing one region does
        // not shift the indexes of the regions still to be checked.
        for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
            int firstRow = sheet.getMergedRegion(i).getFirstRow();
            if (firstRow >= startRow && firstRow < lastRow) {
                sheet.removeMergedRegion(i);
            }
        }
    }

    /**
     * Writes nested content again after clearRows, using the row and cell indexes that writeData
     * set and reorderCellIndexes may have shifted. Positions are not computed again, except that a
     * taken cell sends the value to the row's end. Nested tables recurse with the same rules.
     */
    public void rewriteXls(List<Object> dataList, boolean mainChild, HSSFSheet sheet, int span, HSSFWorkbook workBook) {
        HSSFCell cell = null;
        HSSFRow excelRow = null;
        HSSFCellStyle cellStyle = workBook.createCellStyle();
        HSSFPalette palette = workBook.getCustomPalette();
        palette.setColorAtIndex(HSSFColor.RED.index, (byte) 111, (byte) 167, (byte) 209);
        palette.setColorAtIndex(HSSFColor.AQUA.index, (byte) 194, (byte) 226, (byte) 249);
        cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);

        for (Object object : dataList) {
            if (object instanceof ColumnText) {
                ColumnText colText = (ColumnText) object;
                excelRow = sheet.getRow(colText.getRowIndex());
                // createRow returns the new row, so this loop body runs at most once.
                while (excelRow == null) {
                    excelRow = sheet.createRow(colText.getRowIndex());
                }

                cell = excelRow.createCell(colText.getCellIndex());
                cell.setCellStyle(cellStyle);
                cell.setCellValue(colText.getText());
            } else if (object instanceof Table) {
                Table tab = (Table) object;
                for (Row row : tab.getRowList()) {
                    excelRow = sheet.getRow(row.getRowNumber());
                    while (excelRow == null) {
                        excelRow = sheet.createRow(row.getRowNumber());
                    }
                    for (Column col : row.getColumnList()) {
                        if (col.isHasTable()) {
                            rewriteXls(col.getChildList(), false, sheet, 0, workBook);
                        } else {
                            // If the stored index is already taken, the value goes one past the
                            // row's last cell.
                            cell = excelRow.getCell(col.getCellIndex());
                            if (cell != null) {
                                int cellNo = excelRow.getLastCellNum();
                                cell = excelRow.createCell(cellNo);
                            } else {
                                cell = excelRow.createCell(col.getCellIndex());
                            }

                            // Only cells that have text get the border style and any spans. A
                            // column without text leaves a blank cell with no style.
                            if (col.getText() != null) {
                                cell.setCellStyle(cellStyle);
                                cell.setCellValue(col.getText());
                                if (col.getColSPan() != 0) {
                                    int i = 0;
                                    int tempSpan = col.getColSPan();
                                    tempSpan--;
                                    while (i < tempSpan) {
                                        i++;
                                        cell = excelRow.createCell(col.getCellIndex() + i);
                                        cell.setCellStyle(cellStyle);
                                        cell.setCellValue("");
                                    }
                                    // This merge has no try block, so an overlap exception leaves
                                    // rewriteXls for the caller.
                                    sheet.addMergedRegion(new CellRangeAddress(row.getRowNumber(), row.getRowNumber(), col.getCellIndex(), col.getCellIndex() + tempSpan));
                                }
                                if (col.getRowSpan() != 0 && col.getRowSpan() > 1) {
                                    HSSFRow spanRow = null;
                                    int i = 0;
                                    int tempSpan = col.getRowSpan();
                                    tempSpan--;
                                    while (i < tempSpan) {
                                        i++;
                                        spanRow = sheet.getRow(row.getRowNumber() + i);
                                        if (spanRow == null) {
                                            spanRow = sheet.createRow(row.getRowNumber() + i);
                                        }
                                        if (spanRow != null) {
                                            cell = spanRow.getCell(col.getCellIndex());
                                            if (cell == null) {
                                                cell = spanRow.createCell(col.getCellIndex());
                                            }
                                            cell.setCellStyle(cellStyle);
                                            cell.setCellValue("");
                                        }
                                    }
                                    try {
                                        sheet.addMergedRegion(new CellRangeAddress(row.getRowNumber(), (row.getRowNumber() + tempSpan), col.getCellIndex(), col.getCellIndex()));
                                    } catch (Exception e) {
                                    }
                                    spanRow = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums the widths of the column positions before columnIndex, which gives the first sheet
     * column a cell at that position may use. For {0: 2, 1: 3, 2: 1} and columnIndex 2 the result
     * is 5, and columnIndex 0 gives 0. A position that is missing from the map adds nothing.
     */
    public int getLastColumnIndex(int columnIndex, Map<Integer, Integer> indexColMap) {
        int lastIndex = 0;
        while (columnIndex != 0) {
            if (indexColMap.containsKey(columnIndex - 1)) {
                lastIndex += indexColMap.get(columnIndex - 1);
            }
            columnIndex--;
        }
        return lastIndex;
    }

    /**
     * Decodes the Base64 text into image bytes and registers them as PNG whatever their real
     * format. The picture is anchored exactly over one cell at (rowCount, colCount).
     */
    private void exportImage(String value, HSSFWorkbook workBook, HSSFSheet sheet, int rowCount, int colCount) {
        try {
            HSSFCell cell = null;

            HSSFCellStyle cellStyle = workBook.createCellStyle();
            HSSFPalette palette = workBook.getCustomPalette();
            palette.setColorAtIndex(HSSFColor.RED.index, (byte) 111, (byte) 167, (byte) 209);
            palette.setColorAtIndex(HSSFColor.AQUA.index, (byte) 194, (byte) 226, (byte) 249);
            cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);

            HSSFRow excelRow = sheet.getRow(rowCount);
            if (excelRow == null) {
                excelRow = sheet.createRow(rowCount);
            }

            cell = excelRow.createCell(colCount);
            cell.setCellStyle(cellStyle);
            // Row height is given in twentieths of a point, so 1000 makes the row 50 points tall.
            cell.getRow().setHeight((short) 1000);
            // The string's UTF-8 bytes are what Base64 decodes, so the source must be plain Base64
            // text.
            byte[] decodedString = Base64.decodeBase64(value.getBytes("UTF-8"));
            int pictureIdx = workBook.addPicture(decodedString, HSSFWorkbook.PICTURE_TYPE_PNG);

            CreationHelper helper = workBook.getCreationHelper();
            Drawing drawing = cell.getSheet().createDrawingPatriarch();

            // Create an anchor that is attached to the worksheet
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(colCount);
            anchor.setRow1(rowCount);
            anchor.setCol2(colCount + 1);
            anchor.setRow2(rowCount + 1);
            drawing.createPicture(anchor, pictureIdx);
        } catch (Exception e) {
            // A decode or picture error is logged. The bordered cell stays, but it has no image.
            LOGGER.error(e);
        }

    }

    /**
     * Embeds the HTML text as an OLE package in one cell and shows it with an icon that is loaded
     * from the classpath.
     */
    private void exportEmbeddedObject(String value, HSSFWorkbook workBook, HSSFSheet sheet, int rowCount, int colCount) {

        try {
            HSSFCell cell = null;
            HSSFRow excelRow = sheet.getRow(rowCount);
            if (excelRow == null) {
                excelRow = sheet.createRow(rowCount);
            }
            cell = excelRow.createCell(colCount);

            HSSFCellStyle cellStyle = workBook.createCellStyle();
            cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);

            cell.setCellStyle(cellStyle);
            // Like an image, the object gets a 50-point row so that the icon is visible.
            cell.getRow().setHeight((short) 1000);

            // The icon is read from its resource URL, so it is found inside the jar too.
            URL res = HtmlToExcelConverter.class.getClassLoader().getResource("com/valrotra/htmlexporter/eye_icon.png");
            // If the icon resource is absent, ImageIO.read fails. The exception is logged, and the
            // cell keeps only its border.
            BufferedImage bImage = ImageIO.read(res);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Decoding the image and encoding it again produces PNG bytes that match the picture
            // type used on the next line.
            ImageIO.write(bImage, "png", bos);
            byte[] data = bos.toByteArray();
            int iconId = workBook.addPicture(data, HSSFWorkbook.PICTURE_TYPE_PNG);

            // Every embedded object gets this same fixed name, used both as its label and as the
            // name of the packaged file.
            String objectName = "test_embedded";
            String fileExtension = ".html";
            // The HTML is embedded as an OLE package whose file name is built from objectName and
            // the extension. The markup is stored as UTF-8.
            int oleIdx = workBook.addOlePackage(value.getBytes("UTF-8"), objectName, objectName + fileExtension, objectName + fileExtension);

            CreationHelper helper = workBook.getCreationHelper();

            Drawing drawing = cell.getSheet().createDrawingPatriarch();

            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(colCount);
            anchor.setRow1(rowCount);
            anchor.setCol2(colCount + 1);
            anchor.setRow2(rowCount + 1);

            // The OLE shape is cast to HSSFPicture to reach resize. resize then scales the icon to
            // half its width at full height.
            HSSFPicture picture = (HSSFPicture) drawing.createObjectData(anchor, oleIdx, iconId);
            picture.resize(0.5, 1.0);

        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * Reads the file as UTF-8, one line at a time. On an IOException the stack trace is printed,
     * and the text read so far is returned, which may be empty.
     */
    private static StringBuilder readHtmlFile(String inputHtmlPath) {
        StringBuilder contentBuilder = new StringBuilder();
        // try-with-resources closes the file on both normal exit and error.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inputHtmlPath), "UTF-8"))) {
            String str;
            while ((str = in.readLine()) != null) {
                // readLine removes line breaks, so each line gets one back and words on either
                // side of a break stay apart.
                contentBuilder.append(str).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentBuilder;
    }

    /**
     * @param rtlDirection the rtlDirection to set
     */
    public void setRtlDirection(boolean rtlDirection) {
        // Takes effect on the next generateExcel call. Because the instance is shared, the setting
        // also applies to every later conversion until it is changed.
        this.rtlDirection = rtlDirection;
    }

    /**
     * @return the rtlDirection
     */
    public boolean isRtlDirection() {
        // Returns the direction that the next generateExcel call applies to its sheet.
        return rtlDirection;
    }
}
