/*
 * Lays out report paintables as an Excel data sheet, snapping loose items onto the cell grid of
 * nearby tables and sections, then repairs formula row references in summary tables whose rows
 * moved. Each container is built by clearing the recorded table spans, after which addToContainer
 * records table and section spans and snaps other items to them. adjustP then turns every item's
 * pixel bounds into Excel columns and rows and builds the final paintable list. While doing so it
 * notes where grouped or summary table rows really landed, and it rewrites formula scopes to
 * match.
 */
package fendato.report.io;

import fendato.report.Paintable;
import fendato.report.ReportElement;
import fendato.report.TableElement;
import fendato.report.TableFilter;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.TableSummaryFilter;
import fendato.report.internal.BaseElement;
import fendato.report.internal.GridPaintable;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.io.excel.BiffConstants;
import fendato.report.io.excel.CellPaintableInfo;
import fendato.report.io.excel.CoordInfo;
import fendato.report.io.excel.ExcelUtil;
import fendato.report.io.excel.FormulaHandler;
import fendato.report.io.excel.FormulaScope;
import fendato.report.io.excel.PaintableContainer;
import fendato.report.io.excel.PaintableInfo;
import fendato.report.io.excel.SectionPaintableInfo;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Sheet generator for the data variant; grid placement and formula row repair are overridden here.
 */
public class ExcelDataGenerator extends ExcelSheetGenerator {
	protected ExcelDataGenerator(OutputStream output, String name) {
		super(output, name);
		BiffConstants.setGenerateType("EXCEL_DATA");
	}

	/**
	 * Returns the data-specific container, whose adjustP does the layout described below.
	 */
	@Override
	PaintableContainer createPaintableContainer0(IndexedEnumeration paintables,
			Map outerMergeMap) {
		return new DataPaintableContainer(paintables, outerMergeMap);
	}

	@Override
	PaintableContainer createPaintableContainer(IndexedEnumeration paintables,
			Map outerMergeMap) {
		// Spans from the previous container are dropped, so snapping only uses tables and sections
		// added to this one.
		tblXrange.removeAllElements();
		tblYrange.removeAllElements();

		return super.createPaintableContainer(paintables, outerMergeMap);
	}

	@Override
	Rectangle addToContainer(PaintableContainer container, Paintable p, 
		int x, int y, int width, int height) 
	{
		// Tables, sections and elements inside a section keep their exact bounds and record their
		// spans, so that items added later can snap to them.
		if(p instanceof TablePaintable || p instanceof SectionPaintable ||
			(p.getElement() instanceof BaseElement && 
			 ((BaseElement) p.getElement()).isInSection())) 
		{
			tblYrange.add(new int[]{y, y + height});
			tblXrange.add(new int[]{x, x + width});
			return super.addToContainer(container, p, x, y, width, height);
		}

		// normalize coordinates
		if(!inRange(x, tblXrange)) {
			container.addX(x);

			if(!inRange(x + width, tblXrange)) {
				container.addX(x + width);
			}
			else {
				// The left edge is free but the right edge falls inside a table, so the item stops
				// where that table span begins.
				width = findRange(x + width, tblXrange)[0] - x;
			}
		}
		else {
			// Both edges snap. For example, x=45 inside [40,60] and right edge 75 inside [70,90]
			// give x=40 and width=50.
			int[] rx = findRange(x, tblXrange);
			int[] ex = findRange(x + width, tblXrange);
			x = rx[0];
			width = ex[1] - rx[0];
		}

		if(!inRange(y, tblYrange)) {
			container.addY(y);

			if(!inRange(y + height, tblYrange)) {
				container.addY(y + height);
			}
			else {
				height = findRange(y + height, tblYrange)[0] - y;
			}
		}
		else {
			int[] ry = findRange(y, tblYrange);
			int[] ey = findRange(y + height, tblYrange);
			y = ry[0];
			height = ey[1] - ry[0];
		}

		return new Rectangle(x, y, width, height);
	}

	/**
	 * Bounds are inclusive, so a value equal to a span's start or end counts as inside.
	 */
	private boolean inRange(int val, Vector v) {
		for(int i = 0; i < v.size(); i++) {
			int[] r = (int[]) v.get(i);

			if(val >= r[0] && val <= r[1]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Among spans starting at or before val, picks the one with the smallest
	 * (val-start)+|end-val|. For val=50, [0,100] scores 100 and [40,60] scores 20, so [40,60]
	 * wins. If no span starts at or before val, the last recorded span is returned.
	 */
	private int[] findRange(int val, Vector v) {
		int distance = Integer.MAX_VALUE;
		int[] range = null;

		for(int i = 0; i < v.size(); i++) {
			int[] r = (int[]) v.get(i);

			if(val >= r[0] && val - r[0] + Math.abs(r[1] - val) < distance) {
				distance = val - r[0] + Math.abs(r[1] - val);
				range = r;
			}
		}

		return range == null ? (int[]) v.get(v.size() - 1) : range;
	}

	class DataPaintableContainer extends PaintableContainer {
		public DataPaintableContainer(IndexedEnumeration paintables, Map outerMergeMap) {
			super(paintables, outerMergeMap);
		}

		@Override
		protected void adjustP() {
			// Coordinates are sorted so that binary search can find the grid line at or left of
			// each edge.
			xarray = (CoordInfo[]) xVector.values().toArray(new CoordInfo[0]);
			yarray = (CoordInfo[]) yVector.values().toArray(new CoordInfo[0]);
			Tool.qsort(xarray, 0, xarray.length - 1, true, coordComparer);
			Tool.qsort(yarray, 0, yarray.length - 1, true, coordComparer);

			// The 1024 and 256 divisors split a column into 1024 and a row into 256 sub-units, so
			// xpp and ypp are pixels per sub-unit.
			double xpp = 0, ypp = 0; // pixel per point
			int comparee;
			Iterator iter;
			Enumeration iter2;
			PaintableInfo info;
			CoordInfo referer, referee, next;
			int index[] = new int[2];
			int xlen = xarray.length - 2, ylen = yarray.length - 2;
			SectionPaintableInfo sinfo;
			Map filters = new HashMap();
			Map bitsets = new HashMap();
			Map rowmaps = new HashMap();
			Map firstrows = new HashMap();
			BitSet bitset;
			Map rowmap;
			ReportElement elem;
			TableFilter filter;
			String key;
			Integer firstrow;
			// Collects the surviving infos in layout order and replaces paintables once the loop
			// ends.
			PagedSeqList2 plist = new PagedSeqList2();

			for (iter = iterator(); iter.hasNext();) {
				info = (PaintableInfo) iter.next();
				
				// get columns
				referee = new CoordInfo(info.getX());

				if ((comparee = ExcelUtil.binarySearch(xarray, referee, coordComparer)) >= 0) {
					index[0] = comparee;
					referer = xarray[index[0]];
					next = xarray[index[0] + 1];
					xpp = (next.getInPixel() - referer.getInPixel()) / 1024d;
					index[1] = index[0] + 1;
				}
				else {
					// On a miss, |comparee|-1 is the insertion point, so index[0] is the grid line
					// just left of the edge.
					index[1] = Math.abs(comparee) - 1;
					index[0] = index[1] - 1;
					referer = xarray[index[0]];
					next = xarray[index[1]];
					xpp = (next.getInPixel() - referer.getInPixel()) / 1024d;
				}

				info.setColL(referer.getInExcel());

				// get rows
				referee = new CoordInfo(info.getY());

				if ((comparee = ExcelUtil.binarySearch(yarray, referee, coordComparer)) >= 0) {
					index[0] = comparee;
					referer = yarray[index[0]];

					if (index[0] < yarray.length - 1) {
						next = yarray[index[0] + 1];
					}

					ypp = (next.getInPixel() - referer.getInPixel()) / 256d;
					index[1] = index[0] + 1;
				}
				else {
					index[1] = Math.abs(comparee) - 1;
					// Math.max keeps the index at 0 when the edge lies before the first grid line.
					index[0] = Math.max(0, index[1] - 1);
					referer = yarray[index[0]];

					if (index[0] < yarray.length - 1) {
						next = yarray[index[0] + 1];
					}

					ypp = (next.getInPixel() - referer.getInPixel()) / 256d;
				}

				info.setRowT(referer.getInExcel());

				// for table filter summary
				if (formulaMap != null && formulaMap.size() > 0 && info instanceof CellPaintableInfo) {
					elem = info.getPaintable().getElement();
					key = elem.getFullName();
					filter = (TableFilter) filters.get(key);

					// Each table's filter is looked up once per element name and cached.
					if (filter == null) {
						filter = (TableFilter) ExcelUtil.getTableFilter(((TableElement) elem)
								.getTable());
						filters.put(key, filter);
					}

					if (filter != null && (filter instanceof GroupedTable || 
						filter instanceof TableSummaryFilter)) 
					{
						bitset = (BitSet) bitsets.get(key);

						if (bitset == null) {
							bitset = new BitSet();
							bitsets.put(key, bitset);
						}

						// The bitset makes only the first cell seen in each table row update the
						// maps.
						int r = ((CellPaintableInfo) info).getTRow();

						if (!bitset.get(r)) {
							firstrow = (Integer) firstrows.get(key);

							// The first Excel row comes only from table row 0. Rows seen before it
							// have no base yet and are not mapped.
							if (firstrow == null && r == 0) {
								firstrow = new Integer(info.getRowT());
								firstrows.put(key, firstrow);
							}

							rowmap = (HashMap) rowmaps.get(key);

							if (rowmap == null) {
								rowmap = new HashMap();
								rowmaps.put(key, rowmap);
							}

							// Only shifted rows are kept. With firstrow 5, table row 3 at Excel
							// row 10 gives 5+3-10=-2, so 3 is mapped to 10.
							if (firstrow != null && firstrow.intValue() + r - info.getRowT() != 0) {
								rowmap.put(new Integer(r), new Integer(info.getRowT()));
							}
						}

						bitset.set(r);
					}
				}

				referee = new CoordInfo(info.getX() + info.getWidth());

				if ((comparee = ExcelUtil.binarySearch(xarray, referee, coordComparer)) >= 0) {
					index[0] = comparee;
					referer = xarray[index[0]];

					if (index[0] < xarray.length - 1) {
						next = xarray[index[0] + 1];
					}

					xpp = (next.getInPixel() - referer.getInPixel()) / 1024d;
					index[1] = index[0] + 1;
				}
				else {
					index[1] = Math.abs(comparee) - 1;
					index[0] = Math.max(0, index[1] - 1);
					referer = xarray[index[0]];

					if (index[0] < xarray.length - 1) {
						next = xarray[index[0] + 1];
					}

					xpp = (next.getInPixel() - referer.getInPixel()) / 1024d;
				}

				info.setColR(referer.getInExcel());

				// An item always spans at least one column.
				if (info.getColR() <= info.getColL()) {
					info.setColR(info.getColL() + 1);
				}

				// Right-edge offset inside its column, in 1/1024 units. For a column of 0..100 px,
				// xpp is about 0.098, so an edge at 50 gives (50-0-1)/0.098 = 501.
				int offset2 = (int) ((info.getX() + info.getWidth() - referer.getInPixel() - 1) / xpp);

				// get rows
				referee = new CoordInfo(info.getY() + info.getHeight());

				if ((comparee = ExcelUtil.binarySearch(yarray, referee, coordComparer)) >= 0) {
					index[0] = comparee;
					referer = yarray[index[0]];

					if (index[0] < yarray.length - 1) {
						next = yarray[index[0] + 1];
					}

					ypp = (next.getInPixel() - referer.getInPixel()) / 256d;
					index[1] = index[0] + 1;
				}
				else {
					index[1] = Math.abs(comparee) - 1;
					index[0] = Math.max(0, index[1] - 1);
					referer = yarray[index[0]];

					if (index[0] < yarray.length - 1) {
						next = yarray[index[0] + 1];
					}

					ypp = (next.getInPixel() - referer.getInPixel()) / 256d;
				}

				info.setRowB(referer.getInExcel());
				info.adjust(offset2);

				// correct merged cells
				if(info instanceof SectionPaintableInfo) {
					registerSectionPaintableInfo((SectionPaintableInfo) info);
				}
				else if(!(info.getPaintable() instanceof GridPaintable)) 
				{
					deregisterSectionPaintableInfo(info);
					plist.add(info);
				}
			}

			if(sinfos != null && sinfos.size() > 0) {
				// Removing from the end appends the held sections in reverse order.
				for(int i = sinfos.size() - 1; i >= 0; i--) {
					sinfo = (SectionPaintableInfo) sinfos.remove(i);
					plist.append(sinfo);
				}

				sinfos.clear();
				sinfos = null;
			}

			// The old enumeration is released before the completed list replaces it.
			paintables.dispose();
			plist.complete();
			paintables = plist;

			// With no formulas or no shifted rows, scopes stay as they are.
			if(formulaMap == null || formulaMap.size() == 0 || rowmaps == null || 
				rowmaps.size() == 0) 
			{
				return;
			}

			iter2 = new IteratorEnumeration(formulaMap.keySet().iterator());

			while(iter2.hasMoreElements()) {
				key = (String) iter2.nextElement();
				rowmap = (HashMap) rowmaps.get(key);
				FormulaHandler handler = (FormulaHandler) formulaMap.get(key);
				firstrow = (Integer) firstrows.get(key);
				filter = (TableFilter) filters.get(key);

				if(rowmap == null || rowmap.size() == 0 ||
					handler == null || firstrow == null ||
					filter == null) 
				{
					continue;
				}

				// Every cell scope of the filter is visited. Row references are rewritten as
				// offsets from the table's first Excel row.
				for(int r = 0; filter.moreRows(r); r++) {
					for(int c = 0; c < filter.getColCount(); c++) {
						Object obj = handler.getScope(r, c);
						FormulaScope fs;

						if(obj instanceof FormulaScope) {
							fs = (FormulaScope) obj;
							Integer req = (Integer) rowmap.get(new Integer(fs.getOriginalRow()));
	
							if(req != null) {
								// With firstrow 5 and row 3 mapped to 10, the original row becomes
								// 5.
								fs.setOriginalRow(req.intValue() - firstrow.intValue());
							}

							for(int i = 0; i < fs.size(); i++) {
								int[] scope = fs.getScope(i);
								boolean match = false;
	
								// Both bounds of a scope are remapped. setScope is called only
								// when at least one bound changed.
								for(int m = 0; m < 2; m++) {
									req = (Integer) rowmap.get(new Integer(scope[m]));

									if(req != null) {
										scope[m] = req.intValue() - firstrow.intValue();
										match = true;
									}
								}
	
								if(match) {
									fs.setScope(i, scope[0], scope[1]);
								}
							}
						}
					}
				}
			}
		}
	}

	// x and y ranges occupied by tables and sections
	private Vector tblXrange = new Vector(), tblYrange = new Vector();
}
