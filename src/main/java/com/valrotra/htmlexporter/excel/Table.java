/*
 * A parsed table as a list of rows. The two flags mark the one-cell tables that the parser builds
 * from header and footnote-id DIV blocks rather than from TABLE tags.
 */
package com.valrotra.htmlexporter.excel;

import java.util.List;

public class Table
{
	private List<Row> rowList;
	private boolean isHeader;
	private boolean isFootNoteId;
	
	public void setRowList(List<Row> rowList)
	{
		this.rowList = rowList;
	}
	public List<Row> getRowList()
	{
		return rowList;
	}
	public boolean isHeader() {
		return isHeader;
	}
	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}
	public boolean isFootNoteId() {
		return isFootNoteId;
	}
	public void setFootNoteId(boolean isFootNoteId) {
		this.isFootNoteId = isFootNoteId;
	}
	
}
