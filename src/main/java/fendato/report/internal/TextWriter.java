/*
 * Renders a StylePage as plain text by turning the absolute positions of its paintables into a
 * coarse row and column grid, then printing each paintable in grid order. layoutPage must run
 * first: it records each section and grid with the paintables found inside it, collects the edges
 * of paintables outside any container into sorted boundary lists, and fills a matrix of paintable
 * indices that writePage then walks. writePaintable picks a writer by paintable type: text box,
 * field painter, table, section, grid or plain text. Sections and grids repeat the same grid
 * layout on their own members through writeContainer, which calls back into writePaintable. All
 * text output shares an auto-space flag, read from report properties, that appends a space after
 * most text.
 */
package fendato.report.internal;

import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleConstants;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.TextBoxElement;
import fendato.report.internal.table.TableTarget;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The text writer writes the contents of a style page as plain text.
 */
public abstract class TextWriter {
   /**
    * Reads the "text.autospace" report property once; any value other than "true" (ignoring case)
    * turns off the trailing space that writeTextBox and writeText append.
    */
   public TextWriter(StylePage page, int pn) {
      this.page = page;
      this.pn = pn;
      autospace = ReportEnv.getProperty("text.autospace", "true").
         equalsIgnoreCase("true");
   }

   /**
    * Layout the drawables to setup the matrix to write the
    * document.
    */
   protected void layoutPage() {
      // find sections
      for(int i = 0; i < page.getPaintableCount(); i++) {
	 Paintable a = page.getPaintable(i);

	 // Shapes are never written as text, so they take no part in sections, boundaries or the
	 // matrix.
	 if(a instanceof ShapePaintable) {
	    continue;
	 }
	 else if(a instanceof SectionPaintable || a instanceof GridPaintable) {
	    // Each section or grid gets its own list whose first element is the container itself;
	    // findContainer later appends the Integer page positions of the paintables it holds, and
	    // writeSection and writeGrid find the list by that first element.
	    Vector vec = new Vector();
	    vec.add(a);
	    sectionVec.add(vec);
	 }
      }

      // setup x/y array
      xv.addElement(0);
      // Both boundary lists start at 0, so the first row and column run from the page origin to
      // the first edge found.
      yv.addElement(0);

      for(int i = 0; i < page.getPaintableCount(); i++) {
	 if(page.getPaintable(i) instanceof ShapePaintable) {
	    continue;
	 }

	 Rectangle r = page.getPaintable(i).getBounds();

	 // Empty paintables are skipped, and so are those inside a section or grid. Passing true makes
	 // findContainer record this position in that container's list, so only this first pass may
	 // pass true; a second call with true would add the position again.
	 if(r.width == 0 || r.height == 0 || findContainer(i, true) != null) {
	    continue;
	 }

	 int x[] = {r.x, r.x + r.width};
	 int y[] = {r.y, r.y + r.height};

	 // Example: with xv = [0, 100], an element spanning x 50..102 inserts 50 and drops 102, which
	 // lies within 5 of 100, giving [0, 50, 100].
	 adjust(xv, yv, x, y);
      }

      // make some additional breaks for the layout
      breakCells(xv, yv, 5);

      // n boundaries give n-1 intervals, so there is one cell per pair of neighbouring y and x
      // boundaries; -1 marks a cell with no paintable.
      matrix = new int[yv.size() - 1][xv.size() - 1];
      spans = new Dimension[yv.size() - 1][xv.size() - 1];

      for(int i = 0; i < matrix.length; i++) {
	 for(int j = 0; j < matrix[i].length; j++) {
            matrix[i][j] = -1;
         }
      }

      // fill matrix
      for(int i = 0; i < page.getPaintableCount(); i++) {
	 if(page.getPaintable(i) instanceof ShapePaintable) {
	    continue;
	 }

	 Rectangle r = page.getPaintable(i).getBounds();

	 if(r.width != 0 && r.height != 0 &&
            findContainer(i, false) == null) {
	    // The start edge is looked up with merge true, which excludes the last boundary so row and
	    // col stay valid matrix indices; the end edge is searched from the start cell onward.
	    // Example: yv = [0, 40, 100] and a paintable from y 45 to 100 give row 1 and rs = 2 - 1 =
	    // 1.
	    int row = find(yv, r.y, 0, true);
	    int col = find(xv, r.x, 0, true);
	    int rs = find(yv, r.y + r.height, row, false) - row;
	    int cs = find(xv, r.x + r.width, col, false) - col;

	    matrix[row][col] = i;

	    // spans holds the column and row counts only at the paintable's start cell.
	    if(rs > 0 || cs > 0) {
	       spans[row][col] = new Dimension(cs, rs);

	       // store real mapping
	       for(int ii = 0; ii < rs; ii++) {
		  for(int jj = 0; jj < cs; jj++) {
		     if(ii > 0 || jj > 0) {
			// Every other cell the paintable covers is keyed by (column, row) so writePage can
			// tell covered cells from empty ones; only the key's presence is tested.
			spanmap.put(new Point(col + jj, row + ii), "");
		     }
		  }
	       }
	    }
	 }
      }

      // postprocess matrix
      postProcess(matrix);
   }

   /**
    * Post process matrix to generate negative numbers for spanned cells.
    */
   private static void postProcess(int[][] pmatrix) {
      // Only the run of empty cells at the end of each row is rewritten. Its first cell gets minus
      // the run length and the rest get Integer.MIN_VALUE.
      for(int i = 0; i < pmatrix.length; i++) {
	 int span = 1;

	 // Example: [3, -1, -1, -1] becomes [3, -3, MIN, MIN]. Empty cells before a filled one keep
	 // -1, and column 0 is never changed because the scan stops at j = 1.
	 for(int j = pmatrix[i].length - 1; j > 0; j--) {
	    if(pmatrix[i][j] < 0 && pmatrix[i][j - 1] < 0) {
	       pmatrix[i][j] = Integer.MIN_VALUE;
	       span++;
	       continue;
	    }

	    if(pmatrix[i][j] < 0) {
	       pmatrix[i][j] = -span;
	    }

	    break;
	 }
      }
   }

   /**
    * Write an object.
    */
   protected void writePaintable(PrintWriter writer, int idx) {
      // Only BasePaintable instances are written; anything else produces no output.
      if(!(page.getPaintable(idx) instanceof BasePaintable)) {
	 return;
      }

      BasePaintable paintable = (BasePaintable) page.getPaintable(idx);
      ReportElement elem = paintable.getElement();

      // without an element only grids are written
      if(elem == null) {
	 if(paintable instanceof GridPaintable) {
	    writeGrid(writer, (GridPaintable) paintable);
	 }

	 return;
      }

      int halign = 0;
      Object hyperlink = null;
      Object imap = null;

      // Newline, space and tab elements print their character here and then still go through the
      // type checks below, which may add more output for the same paintable.
      if(elem instanceof NewlineElementDef) {
         writer.println("");
      }
      else if(elem instanceof SpaceElementDef) {
         writer.print(" ");
      }
      else if(elem instanceof TabElementDef) {
         writer.print("\t");
      }

      if(paintable instanceof PainterPaintable) {
	 Painter painter = ((PainterPaintable) paintable).getPainter();

	 // The empty background string makes writeTextBox print no prefix. writePainter below is still
	 // called for this same paintable.
	 if(painter instanceof TextPainter) {
	    writeTextBox(writer, (PainterPaintable) paintable,
			 (TextPainter) painter, elem, "");
         }

	 hyperlink = ((PainterPaintable) paintable).getHyperlink();
	 imap = ((PainterPaintable) paintable).getHyperlinkAreas();

	 painter.isScalable();
      }
      else if(paintable instanceof TextPaintable) {
	 hyperlink = ((TextPaintable) paintable).getHyperlink();
	 halign = ((TextPaintable) paintable).getAlignment();
      }

      if(paintable instanceof PainterPaintable) {
	 Painter painter = ((PainterPaintable) paintable).getPainter();
	 // Runs for every painter paintable, after any text box output above; writePainter prints only
	 // for text field and text area painters.
	 writePainter(writer, (PainterPaintable) paintable, idx, null);
      }
      else if(paintable instanceof SectionPaintable) {
	 writeSection(writer, (SectionPaintable) paintable);
      }
      else if(paintable instanceof TablePaintable) {
	 TableLens table = ((TablePaintable) paintable).getTable();
         writeTable(writer, (TablePaintable) paintable, table, idx, -1);
      }
      else if(paintable instanceof TextPaintable) {
	 String text = ((TextPaintable) paintable).getText();

	 // upper case font style
	 if((elem.getFont().getStyle() & StyleConstants.ALLCAPS) != 0) {
	    text = text.toUpperCase();
	 }

         // true asks for the trailing space, which writeText still leaves out when the autospace
         // property is off.
         writeText(writer, text, elem.getFont(), true);
      }

      // Flushing after each paintable pushes its text out before the next one, including text
      // written by nested sections and tables.
      writer.flush();
   }

   /**
    * Write a painter.
    */
   protected void writePainter(PrintWriter writer,
			       PainterPaintable paintable, int idx,
			       String pagebg)
   {
      // The painter returned by preparePainter, not getPainter, decides the output. Each text
      // field or text area value goes on its own line through println, and other painters print
      // nothing.
      Painter painter = paintable.preparePainter();

      if(painter instanceof FieldPainter) {
	 ReportElement elem = paintable.getElement();
	 FieldPainter field = (FieldPainter) painter;

	 if(painter instanceof TextFieldPainter) {
	    writer.println(((TextFieldPainter) painter).getText());
	 }
	 else if(painter instanceof TextAreaPainter) {
	    writer.println(((TextAreaPainter) painter).getText());
         }
      }
   }

   /**
    * Write a textbox.
    */
   protected void writeTextBox(PrintWriter writer,
			       PainterPaintable paintable,
			       TextPainter painter, ReportElement elem,
			       String pagebg)
   {
      // processText splits the text for the paintable's width and height, starting at its y
      // offset, and its lines become the output lines.
      Rectangle r = paintable.getBounds();
      String [] lines = painter.processText(r.width, r.height,
					    paintable.getYOffset());
      // The element must be a TextBoxElement, or the cast throws ClassCastException. With justify
      // on, the lines are printed back to back with no line breaks.
      boolean justify = ((TextBoxElement) elem).isJustify();
      painter.getFont();

      // A null or empty background prints nothing; writePaintable always passes "".
      if(pagebg != null && pagebg.length() > 0) {
         writer.print(pagebg);
      }

      for(int i = 0; i < lines.length; i++) {
         if(i > 0 && !justify) {
            writer.println("");
         }

         writer.print(lines[i]);
      }

      // A single space follows the whole box, not each line, when the autospace property is on.
      if(autospace) {
         writer.print(" ");
      }
   }

   /**
    * Write a table to the document.
    */
   protected void writeTable(PrintWriter writer, TablePaintable tp,
			     TableLens table, int id, int ratio) {
      Rectangle region = tp.getTableRegion();
      ReportElement elem = tp.getElement();
      int scale = elem.getType().equals("Form") ? 2 : 1;

      int i, j;

      int hcnt = 0;
      int ccnt = 0;

      // Header rows and columns are written before the body even when the table region starts
      // further down or to the right.
      int headerColCnt = table.getHeaderColCount();
      int headerRowCnt = table.getHeaderRowCount();

      Hashtable csmap = new Hashtable();
      boolean independent = false;

      int c1t = 0;
      int c2t = 0;
      int r1t = 0;
      int r2t = 0;

      // find all the targets in the table
      BitSet targets = new BitSet(region.height);

      TableTarget[] targetArray = tp.getTableTargets();
      Rectangle cellSpan;

      if(targetArray != null) {
	 for(int idx = 0; idx < targetArray.length; idx++) {
	    targets.set(targetArray[idx].getRow());
	 }
      }

      Rectangle curr = tp.getBounds();
      int yoff = 1;

      // The loop walks the header rows first and then jumps to region.y. Example: 1 header row,
      // region.y = 10 and height 5 write rows 0 and 10 to 14. Columns follow the same rule in the
      // inner loop.
      for(i = 0; i < region.y + region.height; i++) {
	 if(i >= headerRowCnt) {
	    if(i < region.y) {
	       i = region.y;
            }
	    else {
	       yoff = 0;
            }
         }

	 boolean yend = region.y + region.height == i + 1;
	 boolean xstart = true;
	 boolean extra = false;

	 for(j = 0; j < region.x + region.width; j++) {
	    if(j >= headerColCnt) {
	       if(j < region.x) {
		  j = region.x;
               }
	       else {
		  xstart = true;
               }
            }

	    boolean xend = region.x + region.width == j + 1;
	    tp.getBounds();
            // A cell whose printed width is zero or less is left out entirely, with no tab after
            // it.
            Bounds b = tp.getPrintBounds(i, j, false);

	    // if cell width is 0, doesn't write the cell
	    if(b.width <= 0) {
	       continue;
            }

	    // writeCell may print nothing for a cell covered by a span, but the tab below is still
	    // written so later cells keep their column position.
	    writeCell(writer, tp,
                      table, i, j, csmap);

            // Tabs separate the cells; none follows the region's last column.
            if(!xend) {
               writer.print("\t");
            }

	    extra = false;
	 }

	 // Rows are separated by line breaks, and none follows the last row.
	 if(i < region.y + region.height - 1) {
	    writer.println("");
         }

	 xstart = false;
	 yend = false;
      }
   }

   protected void writeCell(PrintWriter writer,
			    TablePaintable tp,
			    TableLens table,
			    int r, int c, Hashtable csmap) {
      Font font = table.getFont(r, c);
      ReportElement elem = tp.getElement();
      Rectangle cellSpan = tp.getSpanMap().get(r, c);
      Rectangle region = tp.getTableRegion();
      int hcnt = 0;
      int ccnt = 0;

      // clip the span to the table region
      if(cellSpan != null && (cellSpan.x == 0 || c == region.x) &&
	 (cellSpan.y == 0 || r == region.y))
      {
	 // A span is kept only when this cell is its origin (x and y offsets 0) or lies on the
	 // region's first column or row. Its width and height are then cut so it stops at the region's
	 // right and bottom edges. Example: width 4 at c = 8 in a region ending at column 10 becomes
	 // 2.
	 cellSpan.width = Math.min(
            cellSpan.width, region.x + region.width - c);
	 cellSpan.height = Math.min(cellSpan.height,
				    region.y + region.height - r);
      }
      else {
	 // Any other span cell, including interior cells, is treated as unspanned here; csmap below
	 // decides whether it is skipped.
	 cellSpan = null;
      }

      // When the region does not begin right after the header columns (or rows), the header count
      // is subtracted from the csmap key; otherwise keys use the raw column and row.
      if(region.x != table.getHeaderColCount()) {
	 ccnt = table.getHeaderColCount();
      }

      if(region.y != table.getHeaderRowCount()) {
	 hcnt = table.getHeaderRowCount();
      }

      // cell spanned?
      if(csmap.get(new Point(c - ccnt,  r - hcnt)) != null) {
	 // A cell recorded in csmap by an earlier span origin is covered and writes nothing. csmap is
	 // created anew for each writeTable call, so marks never carry over between tables.
	 return;
      }

      if(cellSpan != null && (cellSpan.width > 1 || cellSpan.height > 1)) {
	 for(int idx = 0; idx < cellSpan.height;  idx++) {
	    for(int jdx = 0; jdx < cellSpan.width; jdx++) {
	       // Every cell of the span, the origin included, is stored with the span size left from
	       // it. Example: a 2 by 2 span at row 3, column 1 stores (1,3)=2x2, (2,3)=1x2, (1,4)=2x1
	       // and (2,4)=1x1. Only the origin is written, because the others are found in csmap when
	       // their turn comes.
	       csmap.put(new Point(c - ccnt + jdx, r - hcnt + idx),
			 new Dimension(cellSpan.width - jdx,
				       cellSpan.height - idx));
	    }
	 }
      }

      writeCellContent(writer, tp, table, r, c);
   }

   protected void writeCellContent(PrintWriter writer,
				   TablePaintable tp,
				   TableLens table, int r, int c)
   {
      Object obj = table.getObject(r, c);
      int halign = table.getAlignment(r, c);
      Font font = table.getFont(r, c);
      boolean lineWrap = table.isLineWrap(r, c);
      Rectangle cellSpan = tp.getSpanMap().get(r, c);

      // no autospace after the last column of the table
      boolean issufc =  (tp.getTableRegion().x + tp.getTableRegion().width)
                          ==  c + 1;

      // A cell without its own font falls back to the table element's font.
      if(font == null) {
	 font = tp.getElement().getFont();
      }

      // A null cell value writes nothing, not even a separator space.
      if(obj != null) {
	 // use cell text for cells spanning more than one row
	 if(cellSpan != null && cellSpan.height - cellSpan.y > 1) {
	    Bounds bds = tp.getCellBounds(r, c, false);

	    Rectangle cellclip = tp.getCellClip(r, c, cellSpan,
                                                                bds, 1, 1, false);

	    // use cell text to honor line break in the cell text
	    TablePaintable.CellText text =
		  tp.getCellText(r, c, obj, bds, halign, lineWrap, font, null,
				    cellSpan, cellclip, 1, 1);

	    // getCellText may return null, in which case nothing is written; otherwise its lines are
	    // joined with "\n".
	    if(text != null) {
	       // !issufc leaves out the auto space only after the region's last column, where no tab
	       // follows either.
	       writeText(writer, text.getText("\n", 0.0, 0.0, font),
                         font, !issufc);
            }
         }
	 else {
	    // formatObject applies the table's formatting first. The report sheet converts the value
	    // when the element belongs to one, otherwise Tool.toString does. The element must be a
	    // BaseElement, or the cast throws.
	    obj = tp.formatObject(obj);
	    BaseElement ele = (BaseElement) tp.getElement();
	    ReportSheet osheet = ele.getReport();

            writeText(writer,
	           osheet != null ? osheet.toString(obj) : Tool.toString(obj),
                      font, !issufc);
	 }
      }
   }

   /**
    * Write a text element.
    */
   protected void writeText(PrintWriter writer, Object obj, Font font,
                            boolean autospace)
   {
      // A null value writes nothing.
      if(obj == null) {
	 return;
      }

      String txt = obj.toString();

      if(font != null) {
	 // upper case font styles
	 if((font.getStyle() & StyleConstants.SMALLCAPS) != 0 || (font.getStyle() & StyleConstants.ALLCAPS) != 0) {
	    // Plain text has no small capitals, so SMALLCAPS is written in upper case like ALLCAPS.
	    txt = txt.toUpperCase();
	 }
      }

      // Empty text prints nothing, so an empty value adds no extra space.
      if(txt.length() != 0) {
         // The space is added only when both the caller's flag and the autospace property allow
         // it; the parameter hides the field, which is why this.autospace is named.
         writer.print(txt + ((autospace && this.autospace) ? " " : ""));
      }
   }

   /**
    * Needs layoutPage to have run, since matrix is null until then. Paintables are written row by
    * row, left to right, and every matrix row ends with a line break, the last one included.
    */
   public void writePage(PrintWriter writer) {
      int height = (int) (page.getPageDimension().height * yratio);
      int p = 0;
      int width = (int) (page.getPageDimension().width * xratio);
      int j, i;
      int ratio = 0;
      BitSet cols = new BitSet();
      BitSet rows = new BitSet();

      for(j = 0; j < matrix.length; j++) {
	 for(i = 0; i < matrix[j].length; i++) {
	    // Only non-negative entries are paintable indices. Empty cells, postProcess markers and
	    // cells covered by a span print nothing.
	    if(matrix[j][i] >= 0) {
	       writePaintable(writer, matrix[j][i]);
	    }
	    else if(spanmap.get(new Point(i, j)) == null) {
	       if(!cols.get(i) || !rows.get(j)) {
		  Dimension z = getCellSize(xv, yv, j, i);
		  cols.set(i);
		  rows.set(j);
	       }
	    }
	 }

         writer.println();
      }
   }

   /**
    * Write a section.
    */
   protected void writeSection(PrintWriter writer, SectionPaintable sp) {
      // The section's list in sectionVec is found by identity of its first element; a section that
      // layoutPage did not record writes nothing.
      for(int i = 0; i < sectionVec.size(); i++) {
	 Vector vec = (Vector) sectionVec.elementAt(i);
	 Paintable p = (Paintable) vec.elementAt(0);

	 if(sp != p) {
	    continue;
         }

	 Rectangle bounds = sp.getBounds();
	 int bandcnt = sp.getSectionBandCount();
	 Rectangle underlay = null;

	 // Each band is written as its own container, with line breaks between bands.
	 for(int j = 0; j < bandcnt; j++) {
	    Rectangle r = sp.getSectionBandBounds(j);
	    int left = sp.getLeftBorder(j);
	    int top = sp.getTopBorder(j);
	    int right = sp.getRightBorder(j);
	    int bottom = sp.getBottomBorder(j);

	    // Once an underlay band is seen, later bands whose bounds lie entirely inside it are
	    // skipped; only the most recent underlay is remembered.
	    if(underlay != null && underlay.contains(r)) {
	       continue;
            }

	    if(sp.isUnderlay(j)) {
	       underlay = r;
            }

	    // Passing sp as owner makes writeContainer drop paintables whose container, as found by
	    // findContainer, is not this section.
	    writeContainer(writer, r, sp, vec, top, left, bottom, right,
                           null, false);

	    if(j < bandcnt - 1) {
	       writer.println();
            }
	 }
      }
   }

   /**
    * Write a grid.
    */
   protected void writeGrid(PrintWriter writer, GridPaintable gp) {
      for(int i = 0; i < sectionVec.size(); i++) {
	 Vector vec = (Vector) sectionVec.elementAt(i);
	 Paintable p = (Paintable) vec.elementAt(0);

	 if(gp != p) {
	    continue;
	 }

	 Rectangle bounds = gp.getBounds();

	 // Rows run from the grid's top row for getRowCount rows, and columns run from 0.
	 for(int ii = gp.getTopRow(); ii < gp.getTopRow() + gp.getRowCount();
	     ii++)
	 {
	    for(int jj = 0; jj < gp.getColCount(); jj++) {
	       Rectangle r = gp.getCellSpan(ii, jj);

	       // Cells inside a span are skipped: any cell with a non-zero x offset, and any with a
	       // non-zero y offset unless it is in the top row. A span that starts above the top row
	       // is therefore still written once, in that row.
	       if(r != null && (r.y != 0 && ii != gp.getTopRow() || r.x != 0)) {
		  continue;
               }

	       Rectangle b = gp.getCellBounds(ii, jj);
	       Insets ins = gp.getCellBorder(ii, jj);
	       int left = 0;
	       int top = 0;
	       int right = 0;
	       int bottom = 0;

	       // A cell without border insets uses 0 for all four sides.
	       if(ins != null) {
		  left = ins.left;
		  top = ins.top;
		  right = ins.right;
		  bottom = ins.bottom;
	       }

	       // ruleGrid true with no owner makes writeContainer drop paintables whose container is a
	       // section.
	       writeContainer(writer, b, null, vec, top, left, bottom,
                              right, r, true);
	    }
	 }
      }
   }

   /**
    * Find the existing container paintable.
    */
   private Paintable findContainer(int pos, boolean parent) {
      // The cast below assumes every non-shape paintable is a BasePaintable; any other type throws
      // ClassCastException.
      Paintable p = page.getPaintable(pos);
      Rectangle r = p.getBounds();
      // only allow contained or edge shared grid element
      int contWidth = p instanceof GridPaintable ? 0 : 1;
      // sections
      boolean container = p instanceof SectionPaintable ||
		p instanceof GridPaintable;
      // if in section, we shouldn't search through un-sectioned containers
      boolean sectioned =
	 ((BasePaintable) p).isInSection() ||
	 p instanceof GridPaintable;
      // when searching for sectioned containers, make sure we found the
      // right section
      boolean searching = !container;

      // Containers are scanned from the most recently added one backwards. A section or grid only
      // starts matching after it passes its own entry, so it can only be placed in a container
      // recorded before it; a plain paintable can match any entry.
      for(int i = sectionVec.size() - 1; i >= 0; i--) {
	 Vector vec = (Vector) sectionVec.elementAt(i);
	 Paintable a = (Paintable) vec.elementAt(0);

	 if(container && a == p) {
	    searching = true;
	    continue;
         }
	 else if(sectioned && !(a instanceof SectionPaintable)) {
	    continue;
         }

	 Rectangle b = a.getBounds();

	 // Example with margin 1: a paintable whose bottom extends 2 units past the container's bottom
	 // still counts as inside.
	 if(searching && contains(b, r, contWidth)) {
	    if(parent) {
	       // Only the parent form changes state, appending the position to the container's list;
	       // callers that only query must pass false.
	       vec.add(new Integer(pos));
            }

	    return a;
	 }
      }

      return null;
   }

   /**
    * Write container to the document.
    */
   private void writeContainer(PrintWriter writer,
                               Rectangle bounds, Paintable owner, Vector drawables,
                               int top, int left, int bottom, int right,
			       Rectangle span, boolean ruleGrid) {

      // The boundary lists, matrix and span map here are built only from this container's bounds
      // and members, and the page-level fields are left untouched.
      Vector xv = new Vector();
      Vector yv = new Vector();
      Vector vec = new Vector();

      xv.addElement(new Integer(bounds.x));
      yv.addElement(new Integer(bounds.y));
      xv.addElement(new Integer(bounds.x + bounds.width));
      yv.addElement(new Integer(bounds.y + bounds.height));
      // The filtered member list keeps the container at index 0, the same layout as the sectionVec
      // entries.
      vec.addElement(drawables.elementAt(0));

      for(int i = 1; i < drawables.size(); i++) {
	 int pos = ((Integer) drawables.elementAt(i)).intValue();
	 Paintable p = page.getPaintable(pos);

	 // Paintables without an element are dropped unless they are grids.
	 if(p.getElement() == null && !(p instanceof GridPaintable)) {
	    continue;
         }

	 Rectangle r = p.getBounds();

	 if(r.width != 0 && r.height != 0 && contains(bounds, r, 1))
	 {
             if(ruleGrid || owner != null) {
                // The condition below groups as (ruleGrid and p2 is a section) or (owner set and
                // p2 not the owner). Grid cells drop paintables that belong to a section, and a
                // section band drops those whose container is another section.
                Paintable p2 = findContainer(pos, false);
                // if looking for contained drawables,
                // make sure we found the right container
                if(ruleGrid &&
                     p2 instanceof SectionPaintable || (owner != null && owner != p2)) {

                    continue;
                }
             }

	    int x[] = {r.x, r.x + r.width};
	    int y[] = {r.y, r.y + r.height};

	    adjust(xv, yv, x, y);
	    vec.addElement(drawables.elementAt(i));
	 }
      }

      drawables = vec;

      // make some additional breaks for the layout
      breakCells(xv, yv, 20);

      // Inside containers the extra column breaks use a minimum step of 20, not the page's 5, so
      // wide cells are split less finely.
      int matrix[][] = new int[yv.size() - 1][xv.size() - 1];
      Dimension[][] spans = new Dimension[yv.size() - 1][xv.size() - 1];

      Hashtable spanmap = new Hashtable();

      for(int i = 0; i < matrix.length; i++) {
	 for(int j = 0; j < matrix[i].length; j++) {
            matrix[i][j] = -1;
         }
      }

      // fill matrix
      for(int i = 1; i < drawables.size(); i++) {
	 // Index 0 is the container itself, so filling starts at 1.
	 int pos = ((Integer) drawables.elementAt(i)).intValue();
	 Rectangle r = page.getPaintable(pos).getBounds();
	 int row = find(yv, r.y, 0, true);
	 int col = find(xv, r.x, 0, true);
	 int rs = find(yv, r.y + r.height, row, false) - row;
	 int cs = find(xv, r.x + r.width, col, false) - col;

	 matrix[row][col] = ((Integer) drawables.elementAt(i)).intValue();

	 if(rs > 0 || cs > 0) {
	    spans[row][col] = new Dimension(cs, rs);
	    // store real mapping
	    for(int ii = 0; ii < rs; ii++) {
	       for(int jj = 0; jj < cs; jj++) {
		  if(ii > 0 || jj > 0) {
		     spanmap.put(new Point(col + jj, row + ii), "");
		  }
	       }
	    }
	 }
      }

      // postprocess matrix
      postProcess(matrix);

      BitSet cBits = new BitSet();
      BitSet rBits = new BitSet();

      // Unlike writePage, no line break follows the last row.
      for(int j = 0; j < matrix.length; j++) {
	 for(int i = 0; i < matrix[j].length; i++) {
	    if(matrix[j][i] >= 0) {
	       // Nested sections, grids and tables are written through writePaintable, which comes
	       // back into this method for sections and grids.
	       writePaintable(writer, matrix[j][i]);
	    }
	    else if(spanmap.get(new Point(i, j)) == null) {
	       if(!cBits.get(i) || !rBits.get(j)) {
		  Dimension z = getCellSize(xv, yv, j, i);
                  cBits.set(i);
                  rBits.set(j);
	       }
	    }
	 }

         if(j < matrix.length - 1) {
	    writer.println();
         }
      }
   }

   /**
    * Adjust left/top array.
    */
   private static void adjust(Vector xv, Vector yv, int x[], int y[]) {
      // Each edge goes into the ascending list unless it lies within 5 of an existing boundary.
      // Scanning from the end, it goes after the first smaller value, or at the front if none is
      // smaller. Example: x = 3 into [10, 100] is 7 from 10 and smaller than both, giving [3, 10,
      // 100].
      boolean stop = false;

      for(int i = 0; i < x.length; i++) {
	 stop = false;

	 for(int j = xv.size() - 1; j >= 0; j--) {
	    int v = ((Integer) xv.elementAt(j)).intValue();

	    if(Math.abs(x[i] - v) < 5) {
	       stop = true;
	       break;
	    }
	    else if(x[i] > v) {
	       xv.insertElementAt(new Integer(x[i]), j + 1);
	       stop = true;
	       break;
	    }
	 }

	 if(!stop) {
	    xv.insertElementAt(new Integer(x[i]), 0);
         }
      }

      // The y edges follow the same steps against yv.
      for(int i = 0; i < y.length; i++) {
	 stop = false;

	 for(int j = yv.size() - 1; j >= 0; j--) {
	    int v = ((Integer) yv.elementAt(j)).intValue();

	    if(Math.abs(y[i] - v) < 5) {
	       stop = true;
	       break;
	    }
	    else if(y[i] > v) {
	       yv.insertElementAt(new Integer(y[i]), j + 1);
	       stop = true;
	       break;
	    }
	 }

	 if(!stop) {
	    yv.insertElementAt(new Integer(y[i]), 0);
         }
      }
   }

   /**
    * Further break the cells based on the initial breakdown.
    */
   private static void breakCells(Vector xv, Vector yv, int delta) {
      // Only xv is subdivided; yv is not read here, so rows come only from element edges. gap
      // starts as the first interval and drops to each interval that is no larger than it.
      int gap = xv.size() > 1 ? ((Integer) xv.elementAt(1)).intValue() -
         ((Integer) xv.elementAt(0)).intValue() : 0;

      for(int i = 2; i < xv.size(); i++) {
	 int prev = ((Integer) xv.elementAt(i - 1)).intValue();
	 int span = ((Integer) xv.elementAt(i)).intValue() - prev;

	 if(span <= gap) {
	    gap = span;
	    continue;
	 }

	 // we have cell that's x times the minimum gap
	 int g = Math.max(delta, span / (span / gap));
	 // Example: xv = [0, 10, 50] with delta 5 gives gap 10, span 40, g = max(5, 40 / 4) = 10 and
	 // cnt = 3, inserting 20 and 30 to make [0, 10, 20, 30, 50]. With delta 20, g = 20 and cnt =
	 // 1, so nothing is inserted.
	 int cnt = (span - gap) / g;

	 for(int j = 0; j < cnt - 1; j++) {
	    prev += g;
	    // i++ moves past each inserted boundary, so the rest of the split interval is not examined
	    // again; gap is not changed by a split.
	    xv.insertElementAt(new Integer(prev), i++);
	 }
      }
   }

   /**
    * Get cell size.
    */
   Dimension getCellSize(Vector xv, Vector yv, int r, int c) {
      // Size is the difference of neighbouring boundaries scaled by xratio and yratio. Example: x
      // boundaries 10 and 30 give width 20 * 1.35 = 27.
      Dimension dim = new Dimension();

      dim.width = ((Integer) xv.elementAt(c + 1)).intValue() -
	               ((Integer) xv.elementAt(c)).intValue();
      dim.width = (int) (dim.width * xratio);

      dim.height = ((Integer) yv.elementAt(r + 1)).intValue() -
	               ((Integer) yv.elementAt(r)).intValue();
      dim.height = (int) (dim.height * yratio);
      return dim;
   }

   /**
    * Find the closest vector entry close to pos starting from start.
    */
   private static int find(Vector xv, int pos, int start, boolean merge) {
      // Returns the index in [start, end) whose value is closest to pos, with ties keeping the
      // earlier index. The scan stops after the first value above pos, since the list is
      // ascending. With merge the last boundary is excluded, so a start edge always leaves one
      // interval after it; if start is not below end, start is returned.
      int minDiff = Integer.MAX_VALUE;
      int best = start;
      int end = merge? xv.size() - 1:xv.size();

      for(int i = start; i < end; i++) {
	 int last = ((Number) xv.elementAt(i)).intValue();
	 int diff = Math.abs(last - pos);

	 // find the best match
	 if(diff < minDiff) {
	    best = i;
	    minDiff = diff;
	 }

	 if(pos < last) {
	    break;
         }
      }

      return best;
   }

   // we allow a paintable to be contained in the rect by at most 2 pixel.
   // this is to fix cases where the element shares an edge with the
   // section
   private static boolean contains(Rectangle outer, Rectangle inner, int mar) {
      // Passes when the inner rectangle fits after its height is cut by 2*mar (at least 1),
      // letting the bottom overhang by up to 2*mar. For an inner taller than 3*mar it also passes
      // when shifted down by mar, letting the top overhang by mar. Both tests cut the width by 1,
      // so the right edge may overhang by one unit. Example: outer (0,0,100,100), inner
      // (10,98,50,4), mar 1 is tested as height 2 at y 98, which fits.
      return  outer.contains(inner.x, inner.y, inner.width - 1,
                             Math.max(1, inner.height - mar * 2)) ||

	inner.height > mar * 3 &&
	outer.contains(inner.x, inner.y + mar, inner.width - 1, inner.height);
   }

   /**
    * Paint a tab.
    */
   public static class TabPainter implements Painter {
      /**
       * Draws a tab paintable's fill as a black horizontal rule along the bottom of the area given
       * to paint.
       */
      public TabPainter(TabPaintable pt) {
	 this.pt = pt;
      }

      public void paint(Graphics g, int x, int y, int w, int h) {
         int ss = pt.getFill();

	 // The line is raised by the width Common reports for the fill style, so the whole line stays
	 // inside the area.
	 float yy = y + h - Common.getLineWidth(ss);

	 g.setColor(Color.black);
	 Common.drawHLine(g, yy, x, x + w, ss, 0, 0);
      }

      public Dimension getPreferredSize() {
	 Rectangle r = pt.getBounds();
	 // The preferred size is the size of the tab paintable's bounds.
	 return new Dimension(r.width, r.height);
      }

      public boolean isScalable() {
	 return true;
      }

    TabPaintable pt;
   }

   /**
    * Scale factors from layout units to text cell sizes, applied in getCellSize.
    */
   protected double xratio = 1.35;
   protected double yratio = 1.2;
   protected double fontratio = 0.9;
   protected double tableratio = 1.35;
   protected int xoffset = 0;
   protected StylePage page;
   protected Object pagebg = null;
   protected int pn;
   protected String fontPt = "pt";
   /**
    * Page paintable index for each layout cell, built by layoutPage: -1 when empty, and after
    * postProcess each row's trailing empty run starts with minus its length, followed by
    * Integer.MIN_VALUE.
    */
   int[][] matrix;
   /**
    * Column and row counts covered by the paintable whose start cell this is; null elsewhere.
    */
   Dimension[][] spans;
   /**
    * Keys are Point(column, row) of cells covered by a span, other than its start cell.
    */
   Hashtable spanmap = new Hashtable();
   /**
    * Ascending x and y boundaries of the page grid; edges within 5 units of an existing one are
    * merged into it.
    */
   Vector xv = new Vector();
   Vector yv = new Vector();
   /**
    * One Vector per section or grid: the container paintable at index 0, then the Integer page
    * positions of the paintables found inside it.
    */
   Vector sectionVec = new Vector();
   private int currmap = 1;
   private boolean autospace = true;
}
