/*
 * Holds one table cell as the parser builds it: its text, header flag, colspan and rowspan. A cell
 * that contains a nested table also gets an ordered child list. Image cells and embedded-object
 * cells are marked by flags, with the image data kept in src and the serialized tag kept in text.
 */
package com.valrotra.htmlexporter.excel;

import java.util.List;

public class Column
{
	private String text;
	private boolean hasTable;
	private boolean header;
	/**
	 * Set only for cells that hold a nested table. Entries are ColumnText and Table objects in
	 * document order, so readers have to check each element's type.
	 */
	private List<Object> childList;
	/**
	 * Both spans stay 0, not 1, when the attribute is missing or not a number.
	 */
	private int colSPan = 0;
	private int rowSpan = 0;
	private int cellIndex;
	private int startIndex = 0;
	private int endIndex = 0;
	private int newIndex = 0;
	private int totalColumns = 0;
	private String src;
	private boolean hasImage;
	private boolean hasEmbedObject;
	
	public void setText(String text)
	{
		this.text = text;
	}
	public String getText()
	{
		return text;
	}
	
	public void setHasTable(boolean hasTable)
	{
		this.hasTable = hasTable;
	}
	public boolean isHasTable()
	{
		return hasTable;
	}
	
	
	public void setHeader(boolean header) {
		this.header = header;
	}
	public boolean isHeader() {
		return header;
	}
	public List<Object> getChildList()
	{
		return childList;
	}
	public void setChildList(List<Object> childList)
	{
		this.childList = childList;
	}
	public void setColSPan(int colSPan) {
		this.colSPan = colSPan;
	}
	public int getColSPan() {
		return colSPan;
	}
	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}
	public int getRowSpan() {
		return rowSpan;
	}
	public void setCellIndex(int cellIndex) {
		this.cellIndex = cellIndex;
	}
	public int getCellIndex() {
		return cellIndex;
	}
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public int getStartIndex() {
		return startIndex;
	}
	/**
	 * Call this after setStartIndex, since the width is derived from the current start: start 2
	 * and end 4 give 3 columns. An end of 0 or less leaves totalColumns unchanged.
	 */
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
		if(this.endIndex > 0) {
			setTotalColumns((this.endIndex - startIndex)+1);
		}
	}
	public int getEndIndex() {
		return endIndex;
	}
	public void setTotalColumns(int totalColumns) {
		this.totalColumns = totalColumns;
	}
	public int getTotalColumns() {
		// An unset width reads as one column.
		if(totalColumns == 0) {
			return 1;
		}
		return totalColumns;
	}
	public void setNewIndex(int newIndex) {
		this.newIndex = newIndex;
	}
	public int getNewIndex() {
		return newIndex;
	}
	/**
	 * @return the src
	 */
	public String getSrc() {
		return src;
	}
	/**
	 * @param src the src to set
	 */
	public void setSrc(String src) {
		this.src = src;
	}
	/**
	 * @return the hasImage
	 */
	public boolean isHasImage() {
		return hasImage;
	}
	/**
	 * @param hasImage the hasImage to set
	 */
	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}
	/**
	 * @return the hasEmbedObject
	 */
	public boolean isHasEmbedObject() {
		return hasEmbedObject;
	}
	/**
	 * @param hasEmbedObject the hasEmbedObject to set
	 */
	public void setHasEmbedObject(boolean hasEmbedObject) {
		this.hasEmbedObject = hasEmbedObject;
	}
	
	
}
