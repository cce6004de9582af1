/*
 * A plain-text fragment placed in a cell's child list for text around a nested table, so the
 * fragment keeps its order relative to the tables.
 */
package com.valrotra.htmlexporter.excel;

public class ColumnText
{
	private String text;
	private int cellIndex;
	private int rowIndex;
	private int newIndex = 0;
	
	public void setText(String text)
	{
		this.text = text;
	}
	public String getText()
	{
		return text;
	}
	public void setCellIndex(int cellIndex)
	{
		this.cellIndex = cellIndex;
	}
	public int getCellIndex()
	{
		return cellIndex;
	}
	public void setRowIndex(int rowIndex)
	{
		this.rowIndex = rowIndex;
	}
	public int getRowIndex()
	{
		return rowIndex;
	}
	public void setNewIndex(int newIndex) {
		this.newIndex = newIndex;
	}
	public int getNewIndex() {
		return newIndex;
	}
	
}
