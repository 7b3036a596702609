/*
 * Captures a report sheet's page setup and grid layout as row, column and cell records, then
 * rebuilds a tabular sheet from them and stores them as XML. The ReportSheet constructor reads a
 * TabularSheet cell by cell, or turns a StyleSheet into a single cell covering the printable area.
 * setReportSheetInfo later applies the records to a tabular sheet made by Util.createTabularSheet
 * and matches elements by ID. writeXML and parseXML round-trip orientation, paper size and the
 * three record groups, and clone copies each record. The cells array is read as rows.length by
 * cols.length throughout, so the three arrays must stay consistent when set separately.
 */
package fendato.report.internal.info;

import fendato.report.Margin;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleSheet;
import fendato.report.TabularSheet;
import fendato.report.internal.Cacheable;
import fendato.report.internal.Util;
import fendato.util.FastVector;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TabularSheetInfo implements Serializable, Cacheable, XMLSerializable {
	
	public TabularSheetInfo(){
		
	}
	
	/**
	 * papersize, orient and margin are copied for every sheet. For a sheet that is neither a
	 * TabularSheet nor a StyleSheet, rows, cols and cells stay null.
	 */
	public TabularSheetInfo(ReportSheet sheet){
		margin = sheet.getMargin();
		papersize = sheet.getPageSize();
		orient = sheet.getOrientation();
		
		// tmppapersize is the printable area and only the StyleSheet branch uses it; papersize
		// itself keeps the full, unrotated size.
		Size tmppapersize = papersize;
		// orientation 0 means the page is rotated
		if(orient == 0) {
			tmppapersize = papersize.rotate();
		}
		
		// Example: a rotated size of 11 by 8.5 with margins of 1 on every side leaves 9 by 6.5.
		if(margin != null){
			tmppapersize = new Size(tmppapersize.width - (float) (margin.left + margin.right), 
			                        tmppapersize.height - (float) (margin.top + margin.bottom));
		}
		
		if(sheet instanceof TabularSheet){
			TabularSheet tsheet = (TabularSheet)sheet;
			int rowcount = tsheet.getRowCount();
			int colcount = tsheet.getColCount();
			
			rows = new TabularSheetRowInfo[rowcount];
			cols = new TabularSheetColInfo[colcount];
			cells = new TabularSheetCellInfo[rowcount][colcount];
			
			for(int i = 0; i < rowcount; i++){
				rows[i] = new TabularSheetRowInfo();
				rows[i].setHeight(tsheet.getRowHeight(i));
				rows[i].setOrient(tsheet.getRowOrientation(i));
				rows[i].setMargin(tsheet.getRowMargin(i));
			}
			
			for(int i = 0; i < colcount; i++){
				cols[i] = new TabularSheetColInfo();
				cols[i].setWidth(tsheet.getColWidth(i));
				cols[i].setPoints(tsheet.getColWidthPoints(i));
			}
			
			for(int i = 0; i < rowcount; i++){
				for(int j = 0; j < colcount; j++){
					cells[i][j] = new TabularSheetCellInfo();
					cells[i][j].setElements(getCellElementsID(i, j, tsheet));
					// Records the source cell's own position, not its background.
					// setReportSheetInfo reads width as the row and height as the column to look
					// the background up in the rebuilt sheet.
					cells[i][j].setBackground(new Dimension(i, j));
					cells[i][j].setBgsize(tsheet.getCellBackgroundSize(i, j));
					cells[i][j].setBglayout(tsheet.getCellBackgroundLayout(i, j));
					cells[i][j].setBorders(tsheet.getCellBorders(i, j));
					cells[i][j].setBorderColor(tsheet.getCellBorderColor(i, j));
					cells[i][j].setSpan(tsheet.getCellSpan(i, j));
					cells[i][j].setRepeat(tsheet.isCellRepeat(i, j));
					cells[i][j].setFitPage(tsheet.isFitPage(i, j));
				}
			}	
		}
		else if(sheet instanceof StyleSheet) {
			StyleSheet tsheet = (StyleSheet)sheet;
			
			rows = new TabularSheetRowInfo[1];
			cols = new TabularSheetColInfo[1];
			cells = new TabularSheetCellInfo[1][1];
			
			rows[0] = new TabularSheetRowInfo();
			// The single cell is the printable area scaled by 72. A printable size of 6.5 by 9
			// gives a height of 648 and a width string of "468.0", while setPoints keeps the
			// unscaled 6.5.
			rows[0].setHeight((int)(tmppapersize.height * 72));
			
			cols[0] = new TabularSheetColInfo();
			cols[0].setWidth(String.valueOf(tmppapersize.width * 72));
			cols[0].setPoints(tmppapersize.width);
			
			cells[0][0] = new TabularSheetCellInfo();
			// Every element of the style sheet goes into this one cell, in index order.
			cells[0][0].setElements(getElementsID(tsheet));
			cells[0][0].setBackground(new Dimension(0, 0));
			cells[0][0].setBgsize(tsheet.getBackgroundSize());
			cells[0][0].setBglayout(tsheet.getBackgroundLayout());
		}
	}

	/**
	 * Returns null when Util.createTabularSheet gives no sheet. Otherwise the returned sheet
	 * carries the stored orientation, page size, row and column settings, and per-cell formatting
	 * and elements.
	 */
	public ReportSheet setReportSheetInfo(ReportSheet sheet){
		TabularSheet newSheet = Util.createTabularSheet(sheet);

		if(newSheet == null){
			return null;
		}
        newSheet.setOrientation(orient);
        newSheet.setPageSize(papersize);
		
		int rowcount = newSheet.getRowCount();
		int colcount = newSheet.getColCount();
		
		// Backgrounds are snapshotted by position before any rows or columns are removed, because
		// the cells that hold them are about to be reshaped.
		Object[][] cellbackgrounds = new Object[rowcount][colcount];
		for(int r = 0; r < rowcount; r++){
			for(int c = 0; c < colcount; c++){
				cellbackgrounds[r][c] = newSheet.getCellBackground(r, c);
			}
		}
		
		// Elements are indexed by ID before the grid changes, so each cell's stored ID list can be
		// turned back into the same element objects.
		Vector elemV = newSheet.getAllElements();
		Hashtable elemMapping = new Hashtable();
		
		elemMapping.clear();
		
		for(int i = 0; i < elemV.size(); i++){
			ReportElement elem = (ReportElement)elemV.elementAt(i);
			
			elemMapping.put(elem.getID(), elem);
		}
		
		// The grid is shrunk to one row and one column and then grown to the stored counts. For
		// example, 5 existing rows and 3 stored rows remove 4 and then insert 2.
		if(rowcount > 1){
			newSheet.removeRows(0, rowcount - 1);
		}
		
		if(colcount > 1){
			newSheet.removeCols(0, colcount - 1);
		}
		 
		if(rows.length > 1){
			newSheet.insertRows(1, rows.length - 1);
		}
		
		if(cols.length > 1){
			newSheet.insertCols(1, cols.length - 1);
		}
		
		for(int i = 0; i < rows.length; i++){
			newSheet.setRowOrientation(i, rows[i].getOrient());
			newSheet.setMinRowHeight(i, rows[i].getHeight());
			newSheet.setRowMargin(i, rows[i].getMargin());
		}
		
		for(int i = 0; i < cols.length; i++){
			newSheet.setColWidth(i, cols[i].getWidth());
		}
		
		for(int i = 0; i < rows.length; i++){
			for(int j = 0; j < cols.length; j++){
                Dimension position = cells[i][j].getBackground();
				// A stored position outside the grid as it was before reshaping leaves that cell's
				// background as it is.
				if (position != null && position.width < rowcount &&
					position.height < colcount) {
					newSheet.setCellBackground(i, j,
											   cellbackgrounds[position.width][position.height]);
				}
				
				newSheet.setCellBackgroundLayout(i, j, cells[i][j].getBglayout());
				newSheet.setCellBackgroundSize(i, j, cells[i][j].getBgsize());
				newSheet.setCellBorderColor(i, j, cells[i][j].getBorderColor());
				newSheet.setCellBorders(i, j,cells[i][j].getBorders());
				newSheet.setCellRepeat(i, j, cells[i][j].getRepeat());
				newSheet.setFitPage(i, j, cells[i][j].isFitPage());
				newSheet.setCellSpan(i, j, cells[i][j].getSpan());
				
				// The cell's current elements are cleared and the stored IDs are reinserted at
				// indices 0, 1, 2 and so on, keeping the stored order.
				newSheet.removeAllElements(i, j);
				Vector _elemV = getElements(cells[i][j].getElements(), elemMapping);
				for(int k = 0; k < _elemV.size(); k++){
					newSheet.insertElement(i, j, k, (ReportElement)_elemV.elementAt(k));
				}
			}
		}
		
		return newSheet;
	}
	
	/**
	 * Child groups are written rows, then columns, then cells. parseXML depends on this order
	 * because it sizes the cell grid from rows and cols that it has already read.
	 */
	public void writeXML(PrintWriter writer) {
		writer.print("<TabularSheetInfo");
		
		writer.print(" orient=\"" + orient +"\"");
		
		if(papersize != null){
			writer.print(" paperWidth=\"" + papersize.width + "\"" + " paperHeight=\"" + papersize.height + "\"");
		}
		
		if(margin != null){
			writer.print(" marginTop=\"" + margin.top + "\"" + " marginLeft=\"" + margin.left + "\"" + " marginBottom=\"" + margin.bottom + "\"" + " marginRight=\"" + margin.right + "\"");
		}
		
		writer.print(">");
		
		if(rows != null){
			writer.print("<TabularSheetRow>");
			writeTabularSheetRows(rows, writer);
			writer.print("</TabularSheetRow>");
		}
		
		if(cols != null){
			writer.print("<TabularSheetCol>");
			writeTabularSheetCols(cols, writer);
			writer.print("</TabularSheetCol>");
		}
		
		if(cells != null){
			writer.print("<TabularSheetCell>");
			writeTabularSheetCells(cells, writer);
			writer.print("</TabularSheetCell>");
		}
		
		writer.print("</TabularSheetInfo>");
	}
	
	/**
	 * Fields whose attributes or child groups are absent keep their current values. paperHeight is
	 * read only when paperWidth is present.
	 */
	public void parseXML(Element elem) throws Exception {
		String attr;
		
		if((attr = Tool.getAttribute(elem, "orient")) != null){
			orient = Integer.parseInt(attr);
		}
		
		if((attr = Tool.getAttribute(elem, "paperWidth")) != null){
			String attr2 = Tool.getAttribute(elem, "paperHeight");
			papersize = new Size(Double.valueOf(attr).floatValue(), Double.valueOf(attr2).floatValue());
		}
		
		NodeList nlist = elem.getChildNodes();
		for(int i = 0; i < nlist.getLength(); i++){
			Node cnode = nlist.item(i);
			
			if(cnode instanceof Element){
				Element celem = (Element)cnode;
				
				if(celem.getTagName().equals("TabularSheetRow")){
					NodeList nlist2 = Tool.getChildNodesByTagName(celem, "TabularSheetRowInfo");
					
					if(nlist2.getLength() > 0){
						TabularSheetRowInfo[] arow = new TabularSheetRowInfo[nlist2.getLength()];
						
						for(int j = 0; j < arow.length; j++){
							Element townelem = (Element)nlist2.item(j);
							
							TabularSheetRowInfo row = new TabularSheetRowInfo();
							row.parseXML(townelem);
							arow[j] = row;
						}
						
						rows = arow;
					}
				}
				else if(celem.getTagName().equals("TabularSheetCol")){
					NodeList nlist2 = Tool.getChildNodesByTagName(celem, "TabularSheetColInfo");
					
					if(nlist2.getLength() > 0){
						TabularSheetColInfo[] acol = new TabularSheetColInfo[nlist2.getLength()];
						
						for(int j = 0; j < acol.length; j++){
							Element townelem = (Element)nlist2.item(j);
							
							TabularSheetColInfo col = new TabularSheetColInfo();
							col.parseXML(townelem);
							acol[j] = col;
						}
						
						cols = acol;
					}
				}
				else if(celem.getTagName().equals("TabularSheetCell")){
					NodeList nlist2 = Tool.getChildNodesByTagName(celem, "TabularSheetCellInfo");
					
					if(nlist2.getLength() > 0){
						// Cells are read row-major to match writeTabularSheetCells: with 3
						// columns, cell (1, 2) is item 1 * 3 + 2 = 5. rows and cols must already
						// be set by the earlier groups.
						TabularSheetCellInfo[][] cell = new TabularSheetCellInfo[rows.length][cols.length];
						
						for(int l = 0; l < rows.length; l++){
							for(int m = 0; m < cols.length; m++){
								Element townelem = (Element)nlist2.item(l * cols.length + m);
								
								TabularSheetCellInfo cellInfo = new TabularSheetCellInfo();
								cellInfo.parseXML(townelem);
								cell[l][m] = cellInfo;
							}
						}
						
						cells = cell;
					}
				}
			}
		}
	}
	
	/**
	 * Deep-copies the three record arrays through each record's own clone. On any failure it logs
	 * the error and returns this same object rather than a copy.
	 */
	public Object clone(){
		try {
			TabularSheetInfo newinfo = (TabularSheetInfo)super.clone();
			
			if(cells != null){
				newinfo.cells = cloneCells(cells);
			}
			
			if(cols != null){
				newinfo.cols = cloneCols(cols);
			}
			
			if(rows != null){
				newinfo.rows = cloneRows(rows);
			}
			
			return newinfo;
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
			return this;
		}
	}
	
	public TabularSheetRowInfo[] getRows() {
		return rows;
	}

	public void setRows(TabularSheetRowInfo[] rows) {
		this.rows = rows;
	}

	public TabularSheetColInfo[] getCols() {
		return cols;
	}

	public void setCols(TabularSheetColInfo[] cols) {
		this.cols = cols;
	}

	/**
	 * The indexed accessors do no checks of their own; an index out of range, or a null array,
	 * throws from the array access.
	 */
	public TabularSheetRowInfo getRowInfo(int i){
		return rows[i];
	}
	
	public void setRowInfo(int i, TabularSheetRowInfo row){
		rows[i] = row;
	}
	
	public TabularSheetColInfo getColInfo(int i){
		return cols[i];
	}
	
	public void setColInfo(int i, TabularSheetColInfo col){
		cols[i] = col;
	}
	
	public TabularSheetCellInfo getCellInfo(int i, int j){
		return cells[i][j];
	}
	
	public void setCellInfo(int i, int j, TabularSheetCellInfo cellInfo){
		cells[i][j] = cellInfo;
	}

	public TabularSheetCellInfo[][] getCells() {
		return cells;
	}

	public void setCells(TabularSheetCellInfo[][] cells) {
		this.cells = cells;
	}
	
	public void setOrient(int orient){
		this.orient = orient;
	}
	
	private void writeTabularSheetRows(TabularSheetRowInfo[] rows, PrintWriter writer){
		for(int i = 0; i < rows.length; i++){
			rows[i].writeXML(writer);
		}
	}
	
	private void writeTabularSheetCols(TabularSheetColInfo[] cols, PrintWriter writer){
		for(int i = 0; i < cols.length; i++){
			cols[i].writeXML(writer);
		}
	}
	
	private void writeTabularSheetCells(TabularSheetCellInfo[][] cells, PrintWriter writer){
		// The loop bounds come from the rows and cols fields, not from the passed array, so cells
		// must be at least rows.length by cols.length.
		for(int i = 0; i < rows.length; i++){
			for(int j = 0; j < cols.length; j++){
				cells[i][j].writeXML(writer);
			}
		}
	}
	
	private TabularSheetCellInfo[][] cloneCells(TabularSheetCellInfo[][] cells) throws CloneNotSupportedException {
		// The copy is also sized from rows and cols and filled from this.cells; the cells argument
		// itself is not read.
		TabularSheetCellInfo[][] newCells = new TabularSheetCellInfo[rows.length][cols.length];
		
		for(int i = 0; i < rows.length; i++){
			for(int j = 0; j < cols.length; j++){
				newCells[i][j] = (TabularSheetCellInfo)this.cells[i][j].clone();
			}
		}
		
		return newCells;
	}
	
	private TabularSheetRowInfo[] cloneRows(TabularSheetRowInfo[] rowstmp) throws CloneNotSupportedException {
		TabularSheetRowInfo[] newRows = new TabularSheetRowInfo[rowstmp.length];
		
		for(int i = 0; i < newRows.length; i++){
			newRows[i] = (TabularSheetRowInfo)rowstmp[i].clone();
		}
		
		return newRows;
	}
	
	private TabularSheetColInfo[] cloneCols(TabularSheetColInfo[] colstmp) throws CloneNotSupportedException {
		TabularSheetColInfo[] newCols = new TabularSheetColInfo[colstmp.length];
		
		for(int i = 0; i < newCols.length; i++){
			newCols[i] = (TabularSheetColInfo)colstmp[i].clone();
		}
		
		return newCols;
	}
	
	/**
	 * Collects the IDs of the cell's elements in index order, skipping null slots.
	 */
	private Vector getCellElementsID(int row, int col, TabularSheet sheet){
		Vector vector = new FastVector();
		
		for(int i = 0; i < sheet.getElementCount(row, col); i++){
			ReportElement elem = sheet.getElement(row, col, i);
			if (elem != null) {
				vector.addElement(elem.getID());
			}
		}
		
		return vector;
	}
	
	private Vector getElementsID(StyleSheet sheet){
		Vector vector = new FastVector();
		
		// The loop bound is the size of getAllElements, while each element is fetched by its index
		// with getElement.
		for(int i = 0; i < sheet.getAllElements().size(); i++){
			ReportElement elem = sheet.getElement(i);
			if (elem != null) {
				vector.addElement(elem.getID());
			}
		}
		
		return vector;
	}
	
	private Vector getElements(Vector vector, Hashtable table){
		Vector vector2 = new FastVector();
		
		for(int i = 0; i < vector.size(); i++){
			// Keeps the stored order; an ID with no entry in the table yields null at that
			// position.
			vector2.addElement((ReportElement)table.get(vector.get(i)));
		}
		
		return vector2;
	}
	
	/**
	 * Full page size as read from the sheet, neither rotated nor reduced by margins.
	 */
	private Size papersize = null;
	private int orient;
	private Margin margin = null;
	
	/**
	 * Indexed [row][column], with a shape taken to be rows.length by cols.length.
	 */
	private TabularSheetCellInfo[][] cells;
	private TabularSheetColInfo[] cols;
	private TabularSheetRowInfo[] rows;
}
