/*
 * One table row: its cells in source order, plus the trimmed class attribute of the TR tag, which
 * the parser stores when present and otherwise leaves null.
 */
package com.valrotra.htmlexporter.excel;

import java.util.List;

public class Row
{
	private List<Column> columnList;
	private String htmlClass;
	private boolean hasColTab = false;
	private int rowNumber;
	
	public List<Column> getColumnList()
	{
		return columnList;
	}
	public void setColumnList(List<Column> columnList)
	{
		this.columnList = columnList;
	}
	public void setHtmlClass(String htmlClass)
	{
		this.htmlClass = htmlClass;
	}
	public String getHtmlClass()
	{
		return htmlClass;
	}
	public void setHasColTab(boolean hasColTab) {
		this.hasColTab = hasColTab;
	}
	public boolean isHasColTab() {
		return hasColTab;
	}
	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}
	public int getRowNumber() {
		return rowNumber;
	}
}
