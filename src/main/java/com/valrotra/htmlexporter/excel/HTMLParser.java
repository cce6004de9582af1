/*
 * Turns the callbacks from Swing's HTML parser into Table, Row and Column objects, collected in
 * mainTableList for reading after parsing. Start tags open tables, rows and cells, and handleText
 * buffers all text in tdText. End tags attach the finished cell, row or table to its parent, so
 * the code relies on document order. A table inside a cell parks its outer table in
 * unClosedTableList and is later added to that cell's child list. Header and footnote DIVs become
 * one-cell tables, and list items are gathered as strings.
 */
package com.valrotra.htmlexporter.excel;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTMLParser extends HTMLEditorKit.ParserCallback
{	
	public List<Table> getMainTableList() {
		return mainTableList;
	}

	public void setMainTableList(List<Table> mainTableList) {
		this.mainTableList = mainTableList;
	}

	/**
	 * Buffers text, and inside a captured DIV also serialized markup. It is cleared when a cell
	 * starts and emptied whenever its content is stored, so text outside cells can build up until
	 * then.
	 */
	private StringBuilder tdText = new StringBuilder();

	private Table table;
	private Row row;
	private List<Row> rowList = null;
	private List<Column> colList = null;
	private Column column;
	private int columnCount = 0;
	private ColumnText colText = null;
	private List<Table> mainTableList = new LinkedList<Table>();
	/**
	 * Outer tables whose current cell holds an open nested table, innermost last. Each one's open
	 * cell is reached through its last row's last cell.
	 */
	private List<Table> unClosedTableList = new LinkedList<Table>();
	private List<String> htmlFileList = new ArrayList<String>(); 

	/**
	 * Tags whose markup is kept as text for an embedded-object cell instead of being parsed into
	 * cells.
	 */
	private static Set<HTML.Tag> htmlTags = new HashSet<HTML.Tag>();
	
	private boolean isLi;
	private boolean isHeader;
	private boolean isFootNoteId;
	private boolean isFootNoteValue;

	private static final Logger LOGGER = LogManager.getLogger(HTMLParser.class);
			
	/**
	 * Non-empty only while a footnote-value DIV is open. It tracks nesting so that inner start
	 * tags are re-serialized into tdText and the DIV's own end can be told apart.
	 */
	private Deque<HTML.Tag> stack = new ArrayDeque<HTML.Tag>();
	
	public static final String OPENING_TAG_START      = "<";
	
	public static final String TAG_END                = ">";

	public static final String CLOSING_TAG_START      = "</";
	
	static {
			htmlTags.add(HTML.Tag.INPUT);
			htmlTags.add(HTML.Tag.BLOCKQUOTE);
	}

	@Override
	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
	{
		try {
			// The src is cut after its first comma, so a data URI keeps only its encoded payload.
			// An image in a cell marks that cell's column, so its colspan and rowspan stay. The
			// column stays current and is added, with its text, when the enclosing cell ends.
			if (t == HTML.Tag.IMG)
			{
					if(column == null) {
						column = new Column();
					}
					column.setHasImage(true);
					String src = (String)a.getAttribute(HTML.Attribute.SRC);
					String srcSplit[] = src.split("\\,",2);
					if(srcSplit.length == 2) {
						//remove the starting part (ex 'data:image/png;base64')
						column.setSrc(srcSplit[1]);
					
					} else {
						column.setSrc(src);
					}
			} else if(htmlTags.contains(t)){
				 boolean isCheckBox = isHtmlCheckBox(a);
				 if(!isCheckBox){
					  // Get the input tag as String
					  String tagText = getTagText(t, a);
					  createEmbeddedObjectColumn(tagText);
				 }
			 
			  column = null;
			  columnCount++;
			}
		} catch (Exception e1) {
			LOGGER.error(e1);
		}
			
	}

	/**
	 * Returns whether the attribute set has type checkbox. As a side effect it adds a Yes or No
	 * cell to the current row, with Yes whenever a checked attribute is present, whatever its
	 * value.
	 */
	private boolean isHtmlCheckBox(MutableAttributeSet a) {
		boolean checkbox = false;
		String checkboxValue = "No";
		List<?> attributeNames = Collections.list(a.getAttributeNames());
		for(Object att: attributeNames) {
			String val = (String)a.getAttribute(att);
			String name = "" + att;
			if(name.equals("type") && val.equalsIgnoreCase("checkbox")){
				checkbox = true;
			}
			if(name.equals("checked")) {
				checkboxValue = "Yes";
			}
		}
		if(checkbox){
			column = new Column();
			column.setText(checkboxValue);
			colList.add(column);
		}
		return checkbox;
	}

	/**
	 * Adds a cell flagged as an embedded object whose text is raw markup, and leaves column
	 * pointing at that new cell.
	 */
	private void createEmbeddedObjectColumn(String tagText) {
		column = new Column();
		column.setHasEmbedObject(true);
		column.setText(tagText);
		colList.add(column);
	}

	/**
	 * Renders the HTML into a 200 by 100 pixel image with a Swing editor pane and returns it as
	 * Base64-encoded PNG. It needs a screen device, so a headless runtime throws.
	 */
	private static String base64EncodingString(String html) throws IOException {
		  final int width = 200;
		  final int height = 100;

		  final GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
		      .getDefaultScreenDevice()
		      .getDefaultConfiguration();

		  final BufferedImage image = gc.createCompatibleImage(width, height);
		  final Graphics graphics = image.createGraphics();
		  JEditorPane jep = new JEditorPane("text/html", html);
		  jep.setSize(width, height);
		  jep.print(graphics);

		  final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  ImageIO.write(image, "png", baos);
		  final byte[] bytes = baos.toByteArray();

		  return Base64.getEncoder().encodeToString(bytes);
		}

	
	
	private String getTagText(HTML.Tag t, MutableAttributeSet a) {
		StringBuilder sb = new StringBuilder("");
		sb.append(getTagStartText(t, a));
		sb.append(getTagEndText(t));
		return sb.toString();
	}

	private String getTagStartText(HTML.Tag t, MutableAttributeSet a) {
		StringBuilder sb = new StringBuilder("");
		sb.append(OPENING_TAG_START);
		sb.append(t.toString());
		List<?> attributeNames = Collections.list(a.getAttributeNames());
		for(Object name: attributeNames) {
			sb.append(" ").append(name).append("='").append((String)a.getAttribute(name)).append("'");
		}
		sb.append(TAG_END);
		return sb.toString();
	}
	
	private String getTagEndText(HTML.Tag t) {
		StringBuilder sb = new StringBuilder("");
		sb.append(CLOSING_TAG_START);
		sb.append(t.toString());
		sb.append(TAG_END);
		return sb.toString();
	}
	
	@Override
	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
	{
		// Cleared on every start tag, so a header DIV is recognized at its end only when no other
		// tag started inside it, as in <div class="header">Title</div>.
		isHeader = false;
		try 
		{
			// Inside a captured footnote-value DIV, each start tag is only recorded as markup, and
			// none of the table logic runs.
			if(!stack.isEmpty()) {
				stack.push(t);
				tdText.append(getTagStartText(t, a));
			} else if (t == HTML.Tag.TABLE)
			{
				// A TABLE inside an open cell marks the cell, and any text before the table
				// becomes the cell's first ColumnText child. The cell and row are attached early,
				// so the outer table can be parked and later reached through its last row's last
				// cell.
				if(column != null) 
				{
					column.setHasTable(true);
					List<Object> childList = new LinkedList<Object>();
					if(tdText != null && tdText.length() != 0)
					{
						colText = new ColumnText();
						colText.setText(tdText.toString()); 
						childList.add(colText);
						colText = null;
						tdText.delete(0, tdText.length());
					}
					column.setChildList(childList);
					colList.add(column);
					rowList.add(row);
					unClosedTableList.add(table);
				}
				else if(tdText.length() != 0 && column == null && !unClosedTableList.isEmpty())
				{
					int tblIndex = unClosedTableList.size();
					tblIndex--;
					Table tempTable = unClosedTableList.get(tblIndex);
					List<Row> tempRowList = tempTable.getRowList();
					int rowIndex = tempRowList.size();
					rowIndex--;
					Row tempRow = tempRowList.get(rowIndex);
					List<Column> tempColList = tempRow.getColumnList();
					int colIndex = tempColList.size(); 
					colIndex--;
					Column tempColumn = tempColList.get(colIndex);
					if(tempColumn != null && tempColumn.getChildList() != null)
					{
						colText = new ColumnText();
						colText.setText(tdText.toString());
						tempColumn.getChildList().add(colText);
						tdText.delete(0, tdText.length());
						colText = null;
					}
					
				}
				table = new Table();
				rowList = new LinkedList<Row>();
				table.setRowList(rowList);
			} else if (t == HTML.Tag.TR)
			{
				// The row keeps its trimmed class attribute, and each row starts a new cell list
				// and resets the cell count.
				Object o = a.getAttribute(HTML.Attribute.CLASS);
				row = new Row();
				if(o != null)
				{
					String htmlClass = o.toString();
					if(htmlClass != null)
					{
						row.setHtmlClass(htmlClass.trim());
					}	
				}
				colList = new LinkedList<Column>();
				row.setColumnList(colList);
				columnCount = 0;
			} else if (t == HTML.Tag.TH)
			{
				// Colspan and rowspan are parsed the same way for TH and TD. A missing or
				// non-numeric value gives 0, and a bad value is logged.
				int span = 0;
				tdText.delete(0, tdText.length());
				String spanStr = (String)a.getAttribute(HTML.Attribute.COLSPAN);
				if(spanStr != null)
				{
					try
					{
						span = Integer.parseInt(spanStr);
					}
					catch(Exception e)
					{
						LOGGER.error(e);
						span = 0;
					}
				}
				else
				{
					span = 0;
				}
				column = new Column();
				column.setHeader(true);
				column.setColSPan(span);
				spanStr = (String)a.getAttribute(HTML.Attribute.ROWSPAN);
				if(spanStr != null)
				{
					try
					{
						span = Integer.parseInt(spanStr);
					}
					catch(Exception e)
					{
						LOGGER.error(e);
						span = 0;
					}
				}
				else
				{
					span = 0;
				}
				column.setRowSpan(span);
			} else if (t == HTML.Tag.TD)
			{
				tdText.delete(0, tdText.length());
				column = new Column();
				int span = 0;
				String spanStr = (String)a.getAttribute(HTML.Attribute.COLSPAN);
				if(spanStr != null)
				{
					try
					{
						span = Integer.parseInt(spanStr);
					}
					catch(Exception e)
					{
						LOGGER.error(e);
						span = 0;
					}
				}
				else
				{
					span = 0;
				}
				column.setColSPan(span);
				spanStr = (String)a.getAttribute(HTML.Attribute.ROWSPAN);
				if(spanStr != null)
				{
					try
					{
						span = Integer.parseInt(spanStr);
					}
					catch(Exception e)
					{
						LOGGER.error(e);
						span = 0;
					}
				}
				else
				{
					span = 0;
				}
				column.setRowSpan(span);
			} else if (t == HTML.Tag.LI) {
				isLi = true;
			} else if(t == HTML.Tag.DIV) {
				String cl = (String)a.getAttribute(HTML.Attribute.CLASS);
				String title = (String)a.getAttribute(HTML.Attribute.TITLE);
				// Each of the three DIV kinds starts its own one-row, one-cell table. Only the
				// footnote-value DIV is pushed on the stack, so that its inner markup is captured
				// as text.
				if("header".equals(cl)) {
					tdText.setLength(0);
					isHeader = true;
					table = new Table();
					colList = new LinkedList<Column>();
					rowList = new LinkedList<Row>();
					row = new Row();
					columnCount = 0;
					column = new Column();
				} else if("footNoteId".equals(title)) {
					tdText.setLength(0);
					isFootNoteValue = false;
					isFootNoteId = true;
					table = new Table();
					colList = new LinkedList<Column>();
					rowList = new LinkedList<Row>();
					row = new Row();
					columnCount = 0;
					column = new Column();
				} else if("footNoteValue".equals(title)) {
					tdText.setLength(0);
					isFootNoteId= false;
					isFootNoteValue = true;
					table = new Table();
					colList = new LinkedList<Column>();
					rowList = new LinkedList<Row>();
					row = new Row();
					columnCount = 0;
					column = new Column();
					stack.push(t);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.error(e);
		}
	}

	@Override
	public void handleText(char[] data, int pos)
	{
		// All text is appended, including text between cells; a TD or TH start clears the buffer
		// first.
		tdText.append(new String(data));
	}
	
	/**
	 * Returns the html or xml string between the start and end tag. Since the result is not well formed XML it has to be parsed as normal string.
	 */
	private String getChildContent(String tagString, String tagName) {
		
		// Strips as many leading characters as <tag> has and as many trailing characters as </tag>
		// has, without checking them. For "<blockquote>x</blockquote>" this is substring(12, 13),
		// giving x. A string no longer than either tag gives an empty result.
		String startTag = OPENING_TAG_START + tagName + TAG_END;
		String endTag = CLOSING_TAG_START + tagName + TAG_END;
		String subStringContent = "";
		
		if(tagString.length() > startTag.length() && tagString.length() > endTag.length()) {
			subStringContent = tagString.substring(startTag.length(), tagString.length() - endTag.length());
		}
		
		return subStringContent;
	}
	
	/**
	 * True only when the stripped content is not blank and contains something shaped like a tag,
	 * such as <b>. Because the dot does not match line breaks, content that contains a newline
	 * gives false.
	 */
	private boolean isHTML(String tagString, String tagName) {
		String subString = getChildContent(tagString, tagName);
		if (subString==null || "".equals(subString.trim())) {
			return false;
		} else {
			Pattern pattern = Pattern.compile(".*\\<[^>]+>.*"); 
			Matcher m = pattern.matcher(subString);
			return m.matches();
		}
	}
	
	@Override
	public void handleEndTag(HTML.Tag t, int pos)
	{
		try
		{
			// While capturing, closing tags of inner elements are appended to tdText. The DIV's
			// own closing tag, the last one on the stack, is not appended.
			if(!stack.isEmpty()) {
				
				if(stack.size()>1) {				
					tdText.append(CLOSING_TAG_START + t.toString() + TAG_END);
				}
				
				stack.pop();
				
				// When an INPUT or BLOCKQUOTE closes with markup inside it, the whole buffer
				// becomes an embedded-object cell. For a footnote value, the one-cell table is
				// then finished and added to the results.
				if(htmlTags.contains(t) && isHTML(tdText.toString(), t.toString())){
					// the collected markup becomes an embedded-object column
					createEmbeddedObjectColumn(tdText.toString());
					if(isFootNoteValue) {
						isFootNoteValue = false;
						if(column != null && colList != null) {
							row.setColumnList(colList);
							rowList.add(row);
							table.setRowList(rowList);
							column = null;
							columnCount++;
						}
						if(table != null)
						{
							mainTableList.add(table);
							table = null;
							row = null;
							colList = null;
							rowList = null;
						}
					}
				}
				// The DIV's own end, when no embedded-object cell was made, goes on to the DIV
				// branch below, which keeps the text between the BLOCKQUOTE tags.
				if(stack.isEmpty() && isFootNoteValue) {
					handleEndTag(t, pos);
				}
			} else if (t == HTML.Tag.TABLE)
			{
				// At the end of a nested table, the table is appended to the child list of the
				// last cell of the last row in the innermost parked table. That parked table is
				// removed and reinserted at the same index, so it stays in place until the outer
				// cell ends.
				if(table != null && !unClosedTableList.isEmpty()) {
					int tblIndex = unClosedTableList.size();
					tblIndex--;
					Table tempTable = unClosedTableList.get(tblIndex);
					unClosedTableList.remove(tblIndex);
					
					List<Row> tempRowList = tempTable.getRowList();
					int rowIndex = tempRowList.size();
					rowIndex--;
					Row tempRow = tempRowList.get(rowIndex);
					List<Column> tempColList = tempRow.getColumnList();
					int colIndex = tempColList.size();
					colIndex--;
					Column tempColumn = tempColList.get(colIndex);
					if(table != null)
					{
						tempColumn.getChildList().add(table);
					}
					unClosedTableList.add(tblIndex, tempTable);
					table = null;
					rowList = null;
				}
				if(table != null)
				{
					mainTableList.add(table);
					table = null;
					rowList = null;
				}
			} 
			else if (t == HTML.Tag.TR)
			{
				if(row != null && rowList != null)
				{
					rowList.add(row);
					row = null;
					colList = null;
				}
			}
			else if (t == HTML.Tag.TH || t == HTML.Tag.TD)
			{
				if(column != null && colList != null)
				{
					
					column.setText(tdText.toString().trim());
					colList.add(column);
					tdText.delete(0, tdText.length());
					column = null;
					columnCount++;
				}
				// A cell whose nested table has ended restores its parked table. A cell inside a
				// nested table can end with no column too, after an INPUT, and then table is set.
				else if(table == null && !unClosedTableList.isEmpty())
				{
					
					int tblIndex = unClosedTableList.size();
					tblIndex--;
					
					table = unClosedTableList.get(tblIndex);
					unClosedTableList.remove(tblIndex);
					
					rowList = table.getRowList();
					int rowIndex = rowList.size();
					rowIndex--;
					row = rowList.get(rowIndex);
					rowList.remove(rowIndex);
					
					colList = row.getColumnList();
					int colIndex = colList.size(); 
					colIndex--;
					column = colList.get(colIndex);
					
					if(tdText.length() != 0)
					{
						colText = new ColumnText();
						colText.setText(tdText.toString());
						column.getChildList().add(colText);
						tdText.delete(0, tdText.length());
						colText = null;
					}
					
					column = null;
					// Once no parked tables remain, the cell count is set to the restored cell's
					// index, so a third cell gives 2.
					if(unClosedTableList.isEmpty())
					{
						columnCount = colIndex;
					}
				}
			} else if(t == HTML.Tag.LI) {
					// Each LI end stores everything buffered since the last clear as one entry,
					// which can include text that came before the item.
					htmlFileList.add(tdText.toString());
					tdText.delete(0,tdText.length());
					
			} else if(t == HTML.Tag.DIV) {
				 // At a header DIV end, the trimmed text becomes the single cell of a table
				 // flagged as a header, and that table is added to the results. Footnote ids
				 // follow the same pattern.
				 if(isHeader) {
					if(column != null && colList != null) {
						table.setHeader(true);
						column.setText(tdText.toString().trim());
						tdText.delete(0,tdText.length());
						
						colList.add(column);
						row.setColumnList(colList);
						rowList.add(row);
						table.setRowList(rowList);
						column = null;
						columnCount++;
					}
					if(table != null)
					{
						mainTableList.add(table);
						table = null;
						row = null;
						colList = null;
						rowList = null;
					}
				 } else if(isFootNoteId) {
					 isFootNoteId = false;
					 if(column != null && colList != null) {
							table.setFootNoteId(true);
							column.setText(tdText.toString().trim());
							tdText.delete(0,tdText.length());
							
							colList.add(column);
							row.setColumnList(colList);
							rowList.add(row);
							table.setRowList(rowList);
							column = null;
							columnCount++;
						}
						if(table != null)
						{
							mainTableList.add(table);
							table = null;
							row = null;
							colList = null;
							rowList = null;
						}
				 } else if(isFootNoteValue) {
					 isFootNoteValue = false;
					 if(column != null && colList != null) {
						// A footnote value keeps only the text between the BLOCKQUOTE tags, as
						// found by getChildContent.
						String val = getChildContent(tdText.toString().trim(), HTML.Tag.BLOCKQUOTE.toString()); 
						column.setText(val);
						tdText.delete(0,tdText.length());
						
						colList.add(column);
						row.setColumnList(colList);
						rowList.add(row);
						table.setRowList(rowList);
						column = null;
						columnCount++;
					}
					if(table != null)
					{
						mainTableList.add(table);
						table = null;
						row = null;
						colList = null;
						rowList = null;
					}
				 }
			}
			
		}
		catch(Exception e)
		{
			LOGGER.error(e);
		}
	}

	/**
	 * @return the htmlFileList
	 */
	public List<String> getHtmlFileList() {
		return htmlFileList;
	}

	/**
	 * @param htmlFileList the htmlFileList to set
	 */
	public void setHtmlFileList(List<String> htmlFileList) {
		this.htmlFileList = htmlFileList;
	}

}
