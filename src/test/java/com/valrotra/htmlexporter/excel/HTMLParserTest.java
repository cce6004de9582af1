/*
 * Feeds HTML straight into HTMLParser through Swing's ParserDelegator and inspects the Table, Row
 * and Column model it builds, without creating any workbook. The tests cover class trimming,
 * header flags, spans, nested tables kept as ordered children, checkbox text, data-URI images,
 * list items and spans that are not numbers.
 */
package com.valrotra.htmlexporter.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.html.parser.ParserDelegator;

import org.junit.Test;

public class HTMLParserTest
{
	private static HTMLParser parse(String html) throws IOException
	{
		HTMLParser htmlParser = new HTMLParser();
		// The third argument makes ParserDelegator ignore any charset declared in the document;
		// HTMLParser receives the parse callbacks.
		new ParserDelegator().parse(new StringReader(html), htmlParser, true);
		return htmlParser;
	}

	@Test
	public void buildsTablesRowsCellsAndNestedChildren() throws IOException
	{
		HTMLParser htmlParser = parse("<table><tr class=\" total \"><th colspan=\"2\" rowspan=\"3\">Head</th>"
				+ "<td>Before<table><tr><td>inner</td><td><input type=\"checkbox\"></td></tr></table>After</td></tr>"
				+ "<tr><td> plain </td><td colspan=\"2\" rowspan=\"2\"><img src=\"data:image/png;base64,AAAA\"></td></tr></table>"
				+ "<ul><li>one</li><li>two</li></ul>");
		List<Table> tables = htmlParser.getMainTableList();
		assertEquals(1, tables.size());
		List<Row> rows = tables.get(0).getRowList();
		assertEquals(2, rows.size());
		// The class attribute is trimmed, and a row without one reports null.
		assertEquals("total", rows.get(0).getHtmlClass());
		assertNull(rows.get(1).getHtmlClass());

		Column head = rows.get(0).getColumnList().get(0);
		assertEquals("Head", head.getText());
		assertTrue(head.isHeader());
		assertEquals(2, head.getColSPan());
		assertEquals(3, head.getRowSpan());

		Column outer = rows.get(0).getColumnList().get(1);
		assertTrue(outer.isHasTable());
		// The text and the nested table stay in document order as three children: text, table,
		// text.
		List<Object> children = outer.getChildList();
		assertEquals(3, children.size());
		assertEquals("Before", ((ColumnText) children.get(0)).getText());
		List<Column> inner = ((Table) children.get(1)).getRowList().get(0).getColumnList();
		assertEquals("inner", inner.get(0).getText());
		// An unchecked checkbox is stored as the text No.
		assertEquals("No", inner.get(1).getText());
		assertEquals("After", ((ColumnText) children.get(2)).getText());

		Column plain = rows.get(1).getColumnList().get(0);
		assertEquals("plain", plain.getText());
		assertFalse(plain.isHeader());
		// A cell with no colspan attribute reports 0, not 1.
		assertEquals(0, plain.getColSPan());
		Column image = rows.get(1).getColumnList().get(1);
		assertTrue(image.isHasImage());
		// Only the part after "base64," is kept as the source.
		assertEquals("AAAA", image.getSrc());
		assertEquals(2, image.getColSPan());
		assertEquals(2, image.getRowSpan());
		// List items outside any table are collected separately, in document order.
		assertEquals(Arrays.asList("one", "two"), htmlParser.getHtmlFileList());
	}

	@Test
	public void spanThatIsNotNumberCountsAsZero() throws IOException
	{
		Column column = parse("<table><tr><td colspan=\"two\" rowspan=\"x\">a</td></tr></table>")
				.getMainTableList().get(0).getRowList().get(0).getColumnList().get(0);
		assertEquals("a", column.getText());
		assertEquals(0, column.getColSPan());
		assertEquals(0, column.getRowSpan());
	}
}
