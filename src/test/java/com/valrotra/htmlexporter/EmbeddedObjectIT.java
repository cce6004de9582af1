/*
 * Converts one page holding two checkboxes, a text input and a marked-up footnote, then checks
 * that the checkboxes became Yes and No text while the text input and the footnote became embedded
 * objects in the sheet's drawing. It reuses the temp-file conversion helpers of
 * HtmlToExcelConverterTest, so it follows the same path a caller takes.
 */
package com.valrotra.htmlexporter;

import static com.valrotra.htmlexporter.HtmlToExcelConverterTest.convert;
import static com.valrotra.htmlexporter.HtmlToExcelConverterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFObjectData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.Ole10Native;
import org.junit.Test;

/**
 * Runs in the verify phase, with the built jar on the classpath, since the icon of an embedded
 * object is read from the jar.
 */
public class EmbeddedObjectIT {

    @Test
    public void writesCheckboxesAndEmbedsOtherInputsAndMarkedUpFootnotes() throws Exception {
        HSSFSheet sheet = convert("<table><tr><td>On</td><td><input type=\"checkbox\" checked></td></tr>"
                + "<tr><td>Off</td><td><input type=\"checkbox\"></td></tr>"
                + "<tr><td>Note</td><td><input type=\"text\" value=\"x\"></td></tr></table>"
                + "<div title=\"footNoteValue\"><blockquote>See <b>annex</b></blockquote></div>");
        assertEquals("Yes", text(sheet, 8, 1));
        assertEquals("No", text(sheet, 9, 1));
        // Exactly two shapes are expected, the text input and the footnote; the checkboxes add no
        // shape.
        List<HSSFShape> shapes = sheet.getDrawingPatriarch().getChildren();
        assertEquals(2, shapes.size());
        HSSFObjectData input = (HSSFObjectData) shapes.get(0);
        assertEquals(10, ((HSSFClientAnchor) input.getAnchor()).getRow1());
        assertEquals(1, ((HSSFClientAnchor) input.getAnchor()).getCol1());
        // The object's native data carries the input's own markup, with its attributes written in
        // single quotes.
        String markup = new String(Ole10Native.createFromEmbeddedOleObject((DirectoryNode) input.getDirectory()).getDataBuffer());
        assertTrue(markup.contains("type='text'") && markup.contains("value='x'"));
        // The table fills row indices 8 to 10, so the footnote at index 13 comes after two empty
        // rows.
        assertEquals(13, ((HSSFClientAnchor) shapes.get(1).getAnchor()).getRow1());
        // one icon picture for each object
        assertEquals(2, sheet.getWorkbook().getAllPictures().size());
    }
}
