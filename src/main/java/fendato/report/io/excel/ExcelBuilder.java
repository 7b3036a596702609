/*
 * Converts a laid-out report, held in a PaintableContainer, into a BIFF workbook written as a
 * compound file. build first turns the container's pixel coordinate vectors into column and row
 * records and break lists. It then walks every PaintableInfo, resolves its colors and dispatches
 * it by kind. Text-like items become a MultiCellText that portMultiCellText turns into styled cell
 * records; images, painters and charts become picture or chart objects anchored by setXYAxis.
 * write then joins a global head and a book head that read the biff holder, the object lists and
 * the break arrays. Setters for landscape, page size, page breaks and formulas must be called
 * before build, because build ends by writing and then clearing the holder and the container.
 */
package fendato.report.io.excel;

import fendato.report.ChartPainter;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.StyleFont;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.chart.ChartFactory;
import fendato.report.filter.Formula;
import fendato.report.internal.BaseElement;
import fendato.report.internal.Bounds;
import fendato.report.internal.Common;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.SeparatorPaintable;
import fendato.report.internal.TabPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.TextPainter;
import fendato.report.internal.table.PerRegionTableLens;
import fendato.report.internal.table.TableFormat;
import fendato.report.lens.AttributeTableLens;
import fendato.util.Catalog;
import fendato.util.MessageFormat;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Each instance holds the state of one export: the biff holder, the object lists, the break arrays
 * and the page settings. build fills this state in one pass and writes it at the end.
 */
public class ExcelBuilder {
   /**
    * Constructor.
    */
   protected ExcelBuilder(PaintableContainer pcontainer) {
      // The biff holder is seeded with the container's colors. The break arrays start empty; build
      // replaces them before createBookHead copies them into records.
      this.pcontainer = pcontainer;
      biffs = new BiffElementsHolder(pcontainer.getColors());
      picBiff = new MultiBiffElement(0);
      chartBiff = new MultiBiffElement(0);
      pageBreak = new byte[0];
      columnBreak = new byte[0];
   }

   /**
    * Create an Excel builder for the Biff version in use.
    */
   public static ExcelBuilder createExcelBuilder(PaintableContainer pcon) {
      // A reported version of 5 gets this class; any other version gets ExcelBuilder8.
      if(BiffConstants.getVersion() == 5) {
         return new ExcelBuilder(pcon);
      }
      else {
         return new ExcelBuilder8(pcon);
      }
   }

   /**
    * Check if the paintable is a float element.
    */
   protected boolean isFloatPaintable(Paintable paintable) {
      // Float paintables skip the row and column span test in build, so painters and separators
      // are output even when they do not cover a whole cell.
      return paintable instanceof PainterPaintable ||
             paintable instanceof SeparatorPaintable;
   }

   /**
    * Set whether support page breaks.
    */
   public void setSupportPageBreak(boolean pagebreaksupport) {
      // Read by preparePageBreaks and prepareColumnBreaks; when false, both return a break list
      // holding only a zero count. It must be set before build.
      this.pagebreaksupport = pagebreaksupport;
   }

   /**
    * Build the Excel file on the file output stream.
    */
   public void build(OutputStream output) throws IOException {
      // 1. prepare columns' width
      BlockElement block = biffs.getBlockElement();
      XFSeriesBiffElement xfs = biffs.getXFSeriesBiffElement();

      Vector<XFElem> xfcache = new Vector<>();
      Vector<CoordInfo> cells = new Vector<>();
      XFElem def = new XFElem(biffs, XFElem.CELLXF);

      // process column widths
      CoordInfo[] xvector = pcontainer.getXVector();

      // Each column's width is the pixel gap to the next coordinate. For example, pixels 0, 80 and
      // 200 give widths 80 and 120; the last coordinate has no successor, so it gets a fixed width
      // of 50 below.
      for(int i = 0; i < xvector.length - 1; i++) {
         int w = xvector[i+1].getInPixel() - xvector[i].getInPixel();
         block.addCol(new ColInfoBiffElement(xvector[i].getInExcel(), w, 15));
      }

      block.addCol(
         new ColInfoBiffElement(xvector[xvector.length-1].getInExcel(), 50, 15));
      // maxColumn must be set here, before prepareColumnBreaks runs, because that method writes it
      // as the single column break.
      maxColumn = xvector[xvector.length-1].getInExcel();
      xvector = null;
      pcontainer.resetXVector();

      // process row heights
      CoordInfo[] yvector = pcontainer.getYVector();

      // Row heights come from the same pixel-gap rule applied to the y vector, and the last row
      // also gets a fixed 50.
      for(int i = 0; i < yvector.length - 1; i++) {
         int h = yvector[i+1].getInPixel() - yvector[i].getInPixel();
         block.addRow(new RowBiffElement(yvector[i].getInExcel(), h, 15));
      }

      block.addRow(new RowBiffElement(yvector[yvector.length-1].getInExcel(), 50, 15));
      maxRow = yvector[yvector.length-1].getInExcel();
      yvector = null;
      pcontainer.resetYVector();

      // prepare page breaks
      pageBreak = preparePageBreaks();
      // Both break arrays must exist before write, because createBookHead copies them into its row
      // and column break records.
      columnBreak = prepareColumnBreaks();

      // 1a create the default style for texts
      XFElem defXF = new XFElem(biffs, XFElem.CELLXF);

      // The default XF uses defFont (Serif, 9, plain) and is added before any cell XF is created
      // in the loop.
      defXF.setFont(defFont);
      defXF.setAtrFnt(true);
      xfs.addXF(defXF);

      // 2. output the data
      for(Iterator iterator = pcontainer.iterator(); iterator.hasNext();) {
	 // Each entry is processed and then cleared, so no paintable info keeps its data after the
	 // loop.
	 PaintableInfo pinfo = (PaintableInfo) iterator.next();
	 Paintable paintable = pinfo.getPaintable();

         // A non-float paintable is output only when it spans at least one row and one column
         // (rowT < rowB and colL < colR). A float paintable is always output.
         if(!isFloatPaintable(paintable) && pinfo.getRowT() < pinfo.getRowB() &&
             pinfo.getColL() < pinfo.getColR() ||
            isFloatPaintable(paintable))
	 {
	    int loc = 0x0f;
	    Color color = null;
	    Color shadow = null;
	    String value = "";

	    ReportElement element = paintable.getElement();

	    // Colors come from the paintable for painter and text paintables, and otherwise from the
	    // element. With no element, both stay null until the defaults below.
	    if(paintable instanceof PainterPaintable) {
	       color = ((PainterPaintable)paintable).getForeground();
	       shadow = ((PainterPaintable)paintable).getBackground();
	    }
	    else if(paintable instanceof TextPaintable) {
	       color = ((TextPaintable) paintable).getForeground();
	       shadow = ((TextPaintable) paintable).getBackground();
	    }
	    else if(element != null) {
	       color = element.getForeground();
	       shadow = element.getBackground();
	    }

	    // fall back to the background of the section
	    if(shadow == null && pinfo.isInSection()) {
	       shadow = pinfo.getSBackground();
	    }

	    // After the section fallback, any missing color defaults to black text on a white
	    // background.
	    color = (color == null) ? Color.black : color;
	    shadow = (shadow == null) ? Color.white : shadow;

	    // The info type is checked before the paintable type, so table cells and section areas
	    // never reach the painter, text, tab or separator branches.
	    if(pinfo instanceof CellPaintableInfo) {
		portCellPaintableInfo(pinfo, element, color, shadow);
	    }
	    else if(pinfo instanceof SectionPaintableInfo) {
		portSectionPaintableInfo(pinfo);
	    }
	    else if(paintable instanceof PainterPaintable) {
		Painter painter = ((PainterPaintable) paintable).getPainter();

		// Painters that render text become cell text; all other painters become charts or
		// pictures.
		if (painter instanceof TextPainter) {
		    portTextBoxElement(pinfo, (PainterPaintable) paintable,
			((TextPainter) painter), element, color, shadow);
		}
		else {
                    portPainterPaintable(pinfo, paintable.getBounds(), painter,
			(PainterPaintable) paintable, color, shadow);
		}
	    }
	    else if(paintable instanceof TextPaintable) {
		portTextPaintable(pinfo, element, (TextPaintable) paintable,
		  color, shadow);
	    }
	    else if(paintable instanceof TabPaintable) {
		portTabPaintable(pinfo, (TabPaintable) paintable,
		  color, shadow);
	    }
	    else if(paintable instanceof SeparatorPaintable) {
		portSeparatorPaintable(pinfo, (SeparatorPaintable) paintable,
		  color, shadow);
	    }
	 }

	 pinfo.clear();
      }

      // The container's vectors are released before writing; write then works from the biff holder
      // and from the fields filled above.
      pcontainer.resetPaintableVector();
      pcontainer.resetXYArray();
      // write flushes and closes the given stream.
      write(output);

      // free resources
      pcontainer.resetHPages();
      biffs.clear();
   }

   /**
    * Maps an element's full name to its FormulaHandler. portCellPaintableInfo looks up each cell
    * by its table row and column in it.
    */
   public void setFormulaMap(HashMap formulaMap) {
      this.formulaMap = formulaMap;
   }

   /**
    * Gives the left edge's offset inside its column, in 1/1024ths of the column width. Example: a
    * column from 100 to 200 px with x = 150 gives per = 100/1024 ≈ 0.0977, and (150 - 100 + 1) /
    * 0.0977 ≈ 522.
    */
   protected int getDxL(PaintableInfo pinfo, CoordInfo begin, CoordInfo next) {
      double per = (next.getInPixel() - begin.getInPixel()) / 1024.0;
      return (int) ((pinfo.getX() - begin.getInPixel() + 1) / per);
   }

   /**
    * Uses the same 1/1024 scale for the right edge at x + width - 1, and a result above 512 is
    * reduced by 1024. With the column above and x + width = 190, (190 - 100 - 1) / 0.0977 ≈ 911,
    * which is returned as -113.
    */
   protected int getDxR(PaintableInfo pinfo, CoordInfo begin, CoordInfo next) {
      double per = (next.getInPixel() - begin.getInPixel()) / 1024.0;
      int res = (int)((pinfo.getX() + pinfo.getWidth() -
			begin.getInPixel() - 1) / per);

      return res > 512 ? res - 1024 : res;
   }

   /**
    * Gives the top edge's offset inside its row, in 1/256ths of the row height. A row from 0 to 20
    * px with y = 5 gives 5 / (20/256) = 64.
    */
   protected int getDyT(PaintableInfo pinfo, CoordInfo begin, CoordInfo next) {
      double per = (next.getInPixel() - begin.getInPixel()) / 256.0;
      return (int)((pinfo.getY() - begin.getInPixel()) / per);
   }

   /**
    * Gives the bottom edge at y + height - 1 on the same 1/256 scale. For a row from 0 to 20 px
    * with y = 5 and height 10, 14 / 0.078125 gives 179.
    */
   protected int getDyB(PaintableInfo pinfo, CoordInfo begin, CoordInfo next) {
      double per = (next.getInPixel() - begin.getInPixel()) / 256.0;
      return (int) ((pinfo.getY() + pinfo.getHeight() -
         begin.getInPixel() - 1) / per);
   }

   /**
    * Process textPaintable.
    */
   protected void portTextPaintable(PaintableInfo pinfo,
				    ReportElement element,
                                    TextPaintable textPaintable,
                                    Color color, Color shadow)
   {
      // get text value
      String textValue = textPaintable.getText();

      // Null text becomes an empty string, so parseValue and MultiCellText always receive a
      // string.
      textValue = (textValue == null) ? "" : textValue;

      // get format info
      Format fmt = textPaintable.getFormat();

      if(fmt != null) {
	 // The text is first normalised by parseValue. The date round-trip test that follows decides
	 // whether portMultiCellText will later try to store the cell as an Excel date or keep it as
	 // text.
	 textValue = parseValue(fmt, textValue);

	 try {
	    // 1. if the date format doesn't reproduce the value, set the
            //    format to null.
	    // 2. if can't parse the date format, set the format to null.
	    if(fmt instanceof DateFormat &&
	       !fmt.format(fmt.parseObject(textValue)).equals(textValue))
	    {
	       fmt = null;
	    }
	 }
	 catch(Throwable t) {
	    fmt = null;
	 }
      }

      MultiCellText ts = new MultiCellText(textValue);

      if(fmt != null) {
         ts.setFormat(fmt);
      }
      // get position
      ts.setRowTop(pinfo.getRowT());
      ts.setRowBottom(pinfo.getRowB());
      ts.setColLeft(pinfo.getColL());
      ts.setColRight(pinfo.getColR());
      // get font
      ts.setFont(getStyleFont(element.getFont()));
      // get alignment
      ts.setAlign(textPaintable.getAlignment());
      // The paintable's justify flag is mapped to distributed alignment in the cell style.
      ts.setDistributed(textPaintable.isJustify());
      // get Hyperlink
      ts.setHyperlink(textPaintable.getHyperlink());
      // set color
      ts.setColor(color, shadow);
      // set pattern
      ts.setFill(1);

      // The element is cast to BaseElement. Inside a section band, text wraps when its bounds are
      // at least one line tall: 30 px bounds with a 14 px line wraps, while 10 px bounds do not.
      if(((BaseElement) element).getParent() instanceof SectionBand) {
	 // set wrapped in case of text (especially multiline text)
	 ts.setWrapped(textPaintable.getBounds().height >=
	    Common.getHeight(ts.getFont(), null));
      }

      // Inside a section, the section's four borders are applied, with black for any missing
      // color. Wrapping is then set by the same one-line height test, whatever the element's
      // parent is.
      if(pinfo.isInSection()) {
	 Color stcolor = pinfo.getSTopBorderColor();
	 stcolor = (stcolor == null) ? Color.black : stcolor;

	 Color sbcolor = pinfo.getSBottomBorderColor();
	 sbcolor = (sbcolor == null) ? Color.black : sbcolor;

	 Color slcolor = pinfo.getSLeftBorderColor();
	 slcolor = (slcolor == null) ? Color.black : slcolor;

	 Color srcolor = pinfo.getSRightBorderColor();
	 srcolor = (srcolor == null) ? Color.black : srcolor;

	 ts.setTopBorder(pinfo.getSTopBorder(),
	    stcolor);
	 ts.setBottomBorder(pinfo.getSBottomBorder(),
	    sbcolor);
	 ts.setLeftBorder(pinfo.getSLeftBorder(),
	    slcolor);
	 ts.setRightBorder(pinfo.getSRightBorder(),
	    srcolor);
	 ts.setWrapped(textPaintable.getBounds().height >=
	    Common.getHeight(ts.getFont(), null));
      }

      portMultiCellText(ts);
   }

   /**
    * Turns a text-box painter into one cell range. The painter breaks its text into lines for the
    * box, the lines are joined, the result is formatted like portTextPaintable, and borders come
    * from the painter with section values filling the gaps.
    */
   protected void portTextBoxElement(PaintableInfo pinfo,
				     PainterPaintable textPaintable,
				     TextPainter painter,
				     ReportElement element,
                                     Color color, Color shadow)
   {
      Rectangle r = textPaintable.getBounds();
      // For 90 and 270 degree rotation, the box's width and height are swapped before line
      // breaking. The font size passed is 85% of the painter's, so 10 pt becomes 8.5.
      String[] ps = (textPaintable.getRotation() == 90 || textPaintable.getRotation() == 270) ?
         painter.processText(r.height, r.width, -1, textPaintable.getYOffset(), (painter.getFont().getSize() * 0.85f)) :
	 painter.processText(r.width, r.height, -1, textPaintable.getYOffset(), (painter.getFont().getSize() * 0.85f));
      StringBuffer buf = new StringBuffer();

      for(int i = 0; i < ps.length; i++) {
	 // Lines are joined with newlines, except in justify mode, where they are concatenated with no
	 // separator.
	 if(i > 0 && !painter.isJustify()) {
	    buf.append("\n");
	 }

	 buf.append(ps[i]);
      }

      String textValue = buf.toString();

      // get format info
      String fstr = element.getProperty("__format__");
      Format fmt = null;

      if(fstr != null) {
	 String fspec = element.getProperty("__format_spec__");
         ReportSheet report =
            element instanceof BaseElement ? ((BaseElement) element).getReport() : null;
	 fmt = TableFormat.getFormat(fstr, fspec,
	    (report == null) ? null : report.getLocale());
      }

      if(fmt != null) {
	 // Applies the same normalisation and date round-trip test as portTextPaintable, so both text
	 // paths type their cells alike.
	 textValue = parseValue(fmt, textValue);

	 try {
	    // 1. if the date format doesn't reproduce the value, set the
            //    format to null.
	    // 2. if can't parse the date format, set the format to null.
	    if(fmt instanceof DateFormat &&
	       !fmt.format(fmt.parseObject(textValue)).equals(textValue))
	    {
	       fmt = null;
	    }
	 }
	 catch(Throwable t) {
	    fmt = null;
	 }
      }

      MultiCellText ts = new MultiCellText(textValue);

      if(fmt != null) {
         ts.setFormat(fmt);
      }
      // get position
      ts.setRowTop(pinfo.getRowT());
      ts.setRowBottom(pinfo.getRowB());
      ts.setColLeft(pinfo.getColL());
      ts.setColRight(pinfo.getColR());
      // get Hyperlink
      ts.setHyperlink(textPaintable.getHyperlink());
      // get font
      ts.setFont(getStyleFont(painter.getFont()));

      // get alignment
      if(textPaintable.getRotation() == 270) {
	 ts.setRotation(90);
	 ts.setAlign(painter.getTextAlignment());
      }
      else if(textPaintable.getRotation() == 90) {
	 ts.setRotation(180);
	 int align = painter.getTextAlignment();
	 // swap left and right alignment
	 ts.setAlign((align & 1) != 0 ||
                     (align & 4) != 0 ? (align ^ 5) : align);
      }
      else {
         ts.setAlign(painter.getTextAlignment());
      }

      ts.setJustify(painter.isJustify());
      // set color
      ts.setColor(color, shadow);
      // set pattern
      ts.setFill(1);
      // set wrapped
      ts.setWrapped(true);

      // add border
      Insets bor = painter.getBorders();
      // Per-side insets override the painter's single border value; without insets, all four sides
      // use getBorder().
      int tbor = (bor == null) ? painter.getBorder() : bor.top;
      int bbor = (bor == null) ? painter.getBorder() : bor.bottom;
      int lbor = (bor == null) ? painter.getBorder() : bor.left;
      int rbor = (bor == null) ? painter.getBorder() : bor.right;

      // use the border set by the section where the text box has none
      if(pinfo.isInSection()) {
	 // A section border replaces a side only where the text box leaves that side at 0, so any
	 // border the box sets itself wins.
	 tbor = (pinfo != null && pinfo.getSTopBorder() != 0 && tbor == 0) ?
	    pinfo.getSTopBorder() : tbor;
	 bbor = (pinfo != null && pinfo.getSBottomBorder() != 0 && bbor == 0) ?
	    pinfo.getSBottomBorder() : bbor;
	 lbor = (pinfo != null && pinfo.getSLeftBorder() != 0 && lbor == 0) ?
	    pinfo.getSLeftBorder() : lbor;
	 rbor = (pinfo != null && pinfo.getSRightBorder() != 0 && rbor == 0) ?
	    pinfo.getSRightBorder() : rbor;
      }

      Color tc = painter.getBorderColor();
      Color bc = painter.getBorderColor();
      Color lc = painter.getBorderColor();
      Color rc = painter.getBorderColor();

      // A section border color replaces the painter's color only when the painter has none or uses
      // black, so black is treated like an unset color here.
      if(pinfo.isInSection()) {
	 tc = (pinfo != null && pinfo.getSTopBorderColor() != null &&
	       (tc == null || tc.equals(Color.black))) ?
	       pinfo.getSTopBorderColor() : tc;
	       bc = (pinfo != null && pinfo.getSBottomBorderColor() != null &&
		     (bc == null || bc.equals(Color.black))) ?
		     pinfo.getSBottomBorderColor() : bc;
		     lc = (pinfo != null && pinfo.getSLeftBorderColor() != null &&
			   (lc == null || lc.equals(Color.black))) ?
			   pinfo.getSLeftBorderColor() : lc;
			   rc = (pinfo != null && pinfo.getSRightBorderColor() != null &&
				 (rc == null || rc.equals(Color.black))) ?
				 pinfo.getSRightBorderColor() : rc;
      }

      // Any border color that is still null falls back to black before it is stored.
      tc = (tc == null) ? Color.black : tc;
      bc = (bc == null) ? Color.black : bc;
      lc = (lc == null) ? Color.black : lc;
      rc = (rc == null) ? Color.black : rc;

      ts.setTopBorder(tbor, tc);
      ts.setBottomBorder(bbor, bc);
      ts.setLeftBorder(lbor, lc);
      ts.setRightBorder(rbor, rc);

      portMultiCellText(ts);
   }


   /**
    * Process SectionPaintableInfo.
    */
   protected void portSectionPaintableInfo(PaintableInfo pinfo) {
      // A section is emitted as an empty cell range that carries only its background fill and four
      // borders, in defFont with black text.
      MultiCellText ts = new MultiCellText("");
      // get position
      ts.setRowTop(pinfo.getRowT());
      ts.setRowBottom(pinfo.getRowB());
      ts.setColLeft(pinfo.getColL());
      ts.setColRight(pinfo.getColR());
      // get background color
      SectionPaintableInfo sectionInfo = (SectionPaintableInfo) pinfo;

      ts.setFont(defFont);
      ts.setColor(Color.black, sectionInfo.getSBackground());
      // set pattern
      ts.setFill(1);

      // get border color
      Color stcolor = sectionInfo.getSTopBorderColor();
      stcolor = (stcolor == null) ? Color.black : stcolor;

      Color sbcolor = sectionInfo.getSBottomBorderColor();
      sbcolor = (sbcolor == null) ? Color.black : sbcolor;

      Color slcolor = sectionInfo.getSLeftBorderColor();
      slcolor = (slcolor == null) ? Color.black : slcolor;

      Color srcolor = sectionInfo.getSRightBorderColor();
      srcolor = (srcolor == null) ? Color.black : srcolor;

      ts.setTopBorder(sectionInfo.getSTopBorder(), stcolor);
      ts.setBottomBorder(sectionInfo.getSBottomBorder(), sbcolor);
      ts.setLeftBorder(sectionInfo.getSLeftBorder(), slcolor);
      ts.setRightBorder(sectionInfo.getSRightBorder(), srcolor);

      portMultiCellText(ts);
   }

   /**
    * cell object can be: Image, Painter or other
    */
  private Object getCellObject(TablePaintable tp, TableLens table,
                    int row, int col, Font font, Rectangle spans) {
     Object obj = tp.getValue(row, col);
     Color color = table.getForeground(row, col);

     // An empty cell inside a span reads its anchor cell, which negative span offsets point back
     // to. For example, row 5 with spans.y = -2 reads row 3.
     if(obj == null && spans != null) {
        obj = tp.getValue(spans.y < 0 ? row + spans.y : row,
                          spans.x < 0 ? col + spans.x : col);
     }

     if(obj instanceof String) {
	String text = (String) obj;

	// Only strings in cells without line wrap are reshaped: getCellText lays the text out in the
	// cell's or span's clip, and the result is joined back into one string.
	if(!table.isLineWrap(row, col)) {
	   int align = table.getAlignment(row, col);
	   Bounds nbounds = null;
	   Rectangle spanClip = spans;

	   // When the span covers at least one row beyond its own offset (height - y >= 1), the clip
	   // is computed from the span; otherwise the cell's print bounds are used.
	   if(spans != null && spans.height - spans.y >= 1) {
	      Bounds bounds = tp.getCellBounds(row, col, false);
	      nbounds = tp.getCellClip(row, col, spans, bounds, 1F, 1F, false);
	   }
	   else {
              nbounds = tp.getPrintBounds(row, col, false);
	   }

	   TablePaintable.CellText ct = tp.getCellText(row, col, obj, nbounds, align, true,
		font, null,
		spanClip, spans == null ? null :
		tp.getCellClip(row, col, spanClip, nbounds, 1F, 1F, false), 1.0f, 1.0f);

	   if(ct != null) {
	      // Without a span, lines beyond what the bounds height holds are dropped. For example, 40
	      // px bounds with a 13 px line height keep Math.round(3.08) = 3 lines.
	      if(spans == null) {
		 float linespace = Common.getHeight(font, null);
		 int lines = Math.round(ct.getBounds().height / linespace);

		 if(lines < ct.getLines().size()) {
		    ct.getLines().setSize(lines);
		 }
	      }

	      // The kept lines are joined by getText with a space separator and a width 12 px wider
	      // than the bounds.
	      text = ct.getText(" ", nbounds.width + 12, 0d, font);
	   }
	}

	obj = text;
     }

     return obj;
  }

   /**
    * Process a table cell.
    */
   protected void portCellPaintableInfo(PaintableInfo pinfo,
					ReportElement element,
                                        Color color, Color shadow)
   {
      int align = 0x0f;
      Font font = null;
      String value = "";

      // Reads one table cell at its table row and column and turns its value into a cell range, a
      // picture or a chart. Formula, format, colors and borders are then taken from the lens and
      // the paintable.
      CellPaintableInfo cpinfo = (CellPaintableInfo) pinfo;
      int row = cpinfo.getTRow();
      int col = cpinfo.getTCol();
      TablePaintable tpaintable = (TablePaintable) pinfo.getPaintable();
      TableLens table = tpaintable.getTable();
      // get cellValue and format
      Object cellValue = null;
      Format fmt = null;
      // When the table gives no font for the cell, the element's font is used.
      font = table.getFont(row, col);
      font = (font == null) ? element.getFont() : font;
      Rectangle inputROI = tpaintable.getTableRegion();

      // move the cell into the input region
      if(row >= table.getHeaderRowCount() && row < inputROI.y) {
	row = inputROI.y;
      }
      if(col >= table.getHeaderColCount() && col < inputROI.x) {
	col = inputROI.x;
      }

      // test if the lens supports dynamic region
      PerRegionTableLens prlens = null;

      // Walks the filter chain. The last PerRegionTableLens found, the one closest to the base
      // table, is given the region before any value is read.
      for(TableLens ptable = table; ptable instanceof TableFilter;
	    ptable = ((TableFilter) ptable).getTable())
      {
	 if(ptable instanceof PerRegionTableLens) {
	    prlens = (PerRegionTableLens) ptable;
	 }
      }

      if(prlens != null) {
	 prlens.setRegion(inputROI);
      }

      Rectangle spans = tpaintable.getSpanMap().get(row, col);

      // A spanned cell is skipped, with nothing emitted, when it lies in the region rows or the
      // header while the span offset plus the region top is still below the header row count.
      if(spans != null && (row >= inputROI.y ||
	row < table.getHeaderRowCount()) &&
         spans.y + inputROI.y < table.getHeaderRowCount())
      {
	 return;
      }

      cellValue = getCellObject(tpaintable, table, row, col, font, spans);

      // Components emit a blank cell. Images and painters are placed as objects, and a
      // single-space cell is still written underneath, so the cell's fill and borders are output.
      if(cellValue instanceof Component) {
	 value =  " ";
      }
      else if(cellValue instanceof Image) {
	 portImage(pinfo, (Image) cellValue);
	 value = " ";
      }
      else if(cellValue instanceof Painter) {
         // Painters are sized by their preferred size. Chart painters in cells become chart
         // records; other painters are rendered to images.
         Rectangle ps = new Rectangle(((Painter)cellValue).getPreferredSize());

         if(cellValue instanceof ChartPainter) {
            portCellPainterPaintable(pinfo, ps, (ChartPainter)cellValue, color, shadow, font);
         }
         else {
            portPainterPaintable(pinfo, ps, ((Painter)cellValue),
               null, color, shadow);
         }

         value =  " ";
      }
      else if(cellValue != null) {
	 // Format precedence: an AttributeTableLens format found along the chain, then a default
	 // number format for numbers, then the paintable's format for the value's class for dates.
	 fmt = getFormat(table, row, col);

	 if(fmt == null) {
	    if(cellValue instanceof java.lang.Number) {
	       fmt = ExcelUtil.getDefaultNumberFormat((Number) cellValue);
	    }
	    else if(cellValue instanceof java.util.Date) {
	       fmt = tpaintable.getFormat(cellValue.getClass());
	    }
	 }

         value = parseValue(fmt, cellValue);
      }

      MultiCellText ts = new MultiCellText(value);

      // get position
      ts.setRowTop(pinfo.getRowT());
      ts.setRowBottom(pinfo.getRowB());
      ts.setColLeft(pinfo.getColL());
      ts.setColRight(pinfo.getColR());
      // get Hyperlink
      ts.setHyperlink(tpaintable.getHyperlink(row, col));

      // setting formula
      if(formulaMap != null && formulaMap.size() > 0) {
	 FormulaHandler fhandler = (FormulaHandler) formulaMap.get(element.getFullName());

	 if(fhandler != null && fhandler.getFormula(row, col) != null) {
	    Object oformula = fhandler.getFormula(row, col);
	    Object oscopes = fhandler.getScope(row, col);

	    if(oformula instanceof Formula) {
	       ts.setFormula((Formula) oformula);
	    }

	    if(oscopes instanceof FormulaScope) {
	       ts.setScope((FormulaScope) oscopes);
	    }
	 }
      }

      if(fmt != null) {
	 ts.setFormat(fmt);
      }

      // get font
      ts.setFont(getStyleFont(font));
      // get alignment
      ts.setAlign(table.getAlignment(row, col));

      // set color
      Color tforeground = table.getForeground(row, col);
      Color tbackground = table.getBackground(row, col);
      // The table's own colors override the resolved paintable colors; where the table gives none,
      // the resolved colors are kept.
      tforeground = (tforeground == null) ? color : tforeground;
      tbackground = (tbackground == null) ? shadow : tbackground;
      ts.setColor(tforeground, tbackground);
      // set pattern
      ts.setFill(1);
      // set wrapped
      ts.setWrapped(table.isLineWrap(row, col));
      // add border
      int inc = 0;
      int cinc = 0;

      if(spans != null) {
	 inc = spans.height - 1;
	 cinc = spans.width - 1;
      }

      int loc = cpinfo.getLoc();
      int rstart = row;
      int cstart = col;

      // Header columns read their top border at column 0. Header rows, like any cell in row 0,
      // read the border of row -1.
      if((loc & CellPaintableInfo.HEADCOL) == CellPaintableInfo.HEADCOL) {
	 cstart = 0;
      }

      if((loc & CellPaintableInfo.HEADROW) == CellPaintableInfo.HEADROW) {
	 rstart = 0;
      }

      // The top border is taken from the row above and is skipped when that row has zero height.
      // Row 0 always reads row -1 without the height test.
      if(rstart == 0 || table.getRowHeight(rstart - 1) != 0) {
	 ts.setTopBorder(tpaintable.getRowBorder(rstart - 1, cstart),
	    table.getRowBorderColor(rstart - 1, cstart));
      }

      rstart = row;
      cstart = col;

      if((loc & CellPaintableInfo.HEADCOL) == CellPaintableInfo.HEADCOL) {
	 cstart = 0;
      }

      // The left border is taken from the column to the left and is skipped when that column has
      // zero width.
      if(cstart == 0 || table.getColWidth(cstart - 1) != 0) {
	 ts.setLeftBorder(table.getColBorder(rstart, cstart - 1),
	    table.getColBorderColor(rstart, cstart - 1));
      }

      rstart = row;
      cstart = col;

      if((loc & CellPaintableInfo.HEADCOL) == CellPaintableInfo.HEADCOL) {
	 cstart = 0;
      }

      // The bottom border comes from the span's last row. For example, row 3 with spans.height 2
      // reads row 4.
      if(table.getRowHeight(rstart + inc) != 0) {
	 ts.setBottomBorder(tpaintable.getRowBorder(rstart + inc, cstart),
	    table.getRowBorderColor(rstart + inc, cstart));
      }

      rstart = row;
      cstart = col;
      // The right border comes from the table's last column for tail columns, and otherwise from
      // the span's last column: column 2 with spans.width 3 reads column 4.
      cstart = ((loc & CellPaintableInfo.TAILCOL) == CellPaintableInfo.TAILCOL) ?
         table.getColCount() - 1 : cstart + cinc;

      if(table.getColWidth(cstart) != 0) {
	 ts.setRightBorder(table.getColBorder(rstart, cstart),
	    table.getColBorderColor(rstart, cstart));
      }

      // set text
      portMultiCellText(ts);
   }

   /**
    * MessageFormat keeps the plain text. Other non-date formats parse the text with a clone and
    * keep the parsed result's string, so a grouping NumberFormat turns "1,234" into "1234" and
    * "12.50" into "12.5", falling back to the raw text when parsing fails. DateFormat formats only
    * real Dates.
    */
   private static String parseValue(Format fmt, Object value) {
      String val = "";

      if(fmt != null) {
         if(fmt instanceof fendato.util.MessageFormat) {
            // With a MessageFormat the value is kept as its plain text.
            val = value.toString();
         }
         else if(!(fmt instanceof DateFormat)) {
            try {
               val = ((Format) fmt.clone()).parseObject(value.toString()).toString();
            }
            catch(Exception e) {
               val = value.toString();
            }
         }
         else {
            if(value instanceof java.util.Date) {
               val = fmt.format(value);
            }
            else {
               val = value.toString();
            }
         }
      }
      else {
         val = value.toString();
      }

      return val;
   }

   /**
    * Walks from the outer lens inward, translating the row and column into each base lens's
    * indices. It returns the first non-null AttributeTableLens format; a negative base index ends
    * the walk with null.
    */
   private Format getFormat(TableLens table, int row, int col) {
      while(table instanceof TableFilter && row >= 0 && col >= 0) {
	 TableFilter filter = (TableFilter) table;

	 if(filter instanceof AttributeTableLens) {
	    Format cfmt = ((AttributeTableLens) table).getFormat(row, col);

	    if(cfmt != null) {
	       return cfmt;
	    }
	 }

	 row = filter.getBaseRowIndex(row);
	 col = filter.getBaseColIndex(col);
	 table = filter.getTable();
      }

      return null;
   }

   protected void portMultiCellText(MultiCellText ts) {
      XFSeriesBiffElement xfs = biffs.getXFSeriesBiffElement();
      BlockElement block = biffs.getBlockElement();
      final int rs = ts.getRowTop();
      final int cs = ts.getColLeft();
      // cols and rows are end-exclusive spans, so columns 3 to 7 give cols = 4. A range with zero
      // rows emits no cells.
      final int cols = ts.getColRight() - cs;
      final int rows = ts.getRowBottom() - rs;

      XFElem cxf = new XFElem(biffs, XFElem.CELLXF);

      cxf.setFont(ts.getFont(), ts.getForeground());
      cxf.setAtrFnt(true);

      if(ts.getFormat() != null) {
	 cxf.setFormat(ts.getFormat());
      }

      // The fill pattern and background color are set only when a background exists.
      if(ts.getBackground() != null) {
	 cxf.setForeColorIdx(ts.getBackground());
	 cxf.setAtrPat(true);
	 cxf.setFillPattern(ts.getFill());
      }

      cxf.setAlign(ts.getAlign());
      // set vertical alignment
      cxf.setVAlign(ts.getVAlign());
      cxf.setJustify(ts.isJustify());
      cxf.setDistributed(ts.isDistributed());
      // set rotation
      if(ts.getRotation() != 0) {
	 cxf.setRotation(ts.getRotation());
	 cxf.exchangeAlignment();
      }

      // set wrap text
      cxf.setWrapped(ts.isWrapped());
      cxf.setAtrAlc(true);

      for(int i = 0; i < rows; i++) {
	 XFElem cxf2 = new XFElem(cxf);

	 // The top border goes only on the first row and the bottom border only on the last, so a
	 // one-row range gets both.
	 if(i == 0) {
	    // top border and horizontal center border
	    cxf2.setBtop(ts.getTopBorder(), ts.getTopColor());
	 }
	 else {
	    cxf2.setBtop(0);
	 }

	 if(i == rows - 1) {
	    // bottom border and horizontal center border
	    cxf2.setBbottom(ts.getBottomBorder(), ts.getBottomColor());
	 }
	 else {
	    cxf2.setBbottom(0);
	 }

	 // left border and vertical center border
	 cxf2.setBleft(ts.getLeftBorder(), ts.getLeftColor());

	 // The first cell carries the right border only for a one-column range; wider ranges put it on
	 // their last cell below.
	 if(cols == 1) {
	    cxf2.setBright(ts.getRightBorder(), ts.getRightColor());
	 }
	 else {
	    cxf2.setBright(0);
	 }

	 cxf2.setAtrBdr(true);

	 // Only the top-left cell carries the value. The first cell of every other row is a blank cell
	 // that holds only its style.
	 if(i == 0) {
	    // set CellBiff elements' value
	    String value = ts.getContent();
	    Formula formula = ts.getFormula();
	    FormulaScope scope = ts.getScope();
	    int idx = 0;

	    // Formulas are written only when both formula and scope are set and the scope has at most
	    // MAX_FORMULA_PARA (30) entries. Larger scopes fall through to the value paths below.
	    if(formula != null && scope != null && scope.size() <= MAX_FORMULA_PARA) {
	       idx = xfs.addXF(cxf2);
	       block.addCell(CellBiffElement.createCellBiff(rs + i,
                 cs, idx, formula, scope));
	    }
	    else if(ts.getFormat() != null && ts.getFormat() instanceof DateFormat) {
	       // Date-formatted text is converted to an Excel date number. A result of -1 writes the
	       // text as a string instead, still with the date XF.
	       double date = ExcelUtil.getExcelDate(ts.getFormat(), value);
	       idx = xfs.addXF(cxf2);

	       if(date != -1) {
		  block.addCell(CellBiffElement.createCellBiff(rs + i,
                     cs, idx, date));
	       }
	       else {
                  block.addCell(CellBiffElement.createCellBiff(biffs,
		     rs + i, cs,
                     idx, value));
	       }
	    }
	    else if(ts.getFormat() != null && ts.getFormat() instanceof NumberFormat) {
	       try {
		  // With a number format, the text must parse as a double; otherwise it is written as a
		  // string with the same XF.
		  double dvalue = Double.parseDouble(value);
		  idx = xfs.addXF(cxf2);
                  block.addCell(
		     CellBiffElement.createCellBiff(rs + i, cs, idx, dvalue));
	       }
               catch(NumberFormatException ex) {
                  idx = xfs.addXF(cxf2);
                  block.addCell(CellBiffElement.createCellBiff(biffs,
                    rs + i,
                     cs, idx, value));
	       }
	    }
	    else {
	       // Without a format, text containing '.' is tried as a double and anything else as an
	       // int. So "12" gives 12 and "3.5" gives 3.5, while "12345678901" overflows int, throws,
	       // and stays text.
	       try {
		  double dvalue = -1d;

		  if(value.indexOf('.') != -1) {
		     dvalue = Double.parseDouble(value);
		  }
		  else {
		     dvalue = Integer.parseInt(value);
		  }

		  // The value is written as a number only if isExcelNumber accepts it for this text. Only
		  // then is a default number format applied, and only when none is set.
		  if(ExcelUtil.isExcelNumber(value, dvalue)) {
		     // setting default format
                     if (ts.getFormat() == null) {
                        ExcelUtil.setDefaultNumberFormat(cxf2, value);
                     }

		     idx = xfs.addXF(cxf2);
                     block.addCell(
                       CellBiffElement.createCellBiff(rs + i, cs, idx, dvalue));
		  }
		  else {
		     idx = xfs.addXF(cxf2);
                     block.addCell(CellBiffElement.createCellBiff(biffs,
                       rs + i, cs, idx, value));
		  }
	       }
	       catch(NumberFormatException ex) {
		  idx = xfs.addXF(cxf2);
                  block.addCell(
		    CellBiffElement.createCellBiff(biffs, rs + i, cs, idx, value));
	       }
	    }

	    // A hyperlink adds a second cell element, with the same position, XF and text, to
	    // hyperlinkBiffs rather than to the block.
	    if(ts.getHyperlink() != null) {
	       CellBiffElement cell = CellBiffElement.createCellBiff(biffs,
                 rs + i, cs,
                 idx, value, ts.getHyperlink());
	       hyperlinkBiffs.add(cell);
	    }
          }
          else {
	    // Rows after the first get a blank styled cell. The last argument is the cell count, as
	    // for the middle run below.
	    block.addCell(CellBiffElement.createCellBiff(rs + i,
              cs,
              xfs.addXF(cxf2), 1));
          }

          // Example for cols = 4 starting at column 3: column 3 is the first cell, columns 4 and 5
          // form one two-cell run without side borders, and column 6 carries the right border.
          if(cols == 2) {
	    // just one cell for left and right border
	    XFElem cxf3 = new XFElem(cxf2);
	    cxf3.setBleft(0);
	    cxf3.setBright(ts.getRightBorder(), ts.getRightColor());
	    block.addCell(
              CellBiffElement.createCellBiff(rs + i, cs + 1,
                xfs.addXF(cxf3), 1));
	 }
	 else if(cols > 2) {
	    // set middle cells XF, no left or right border
	    XFElem xf2 = new XFElem(cxf2);
	    xf2.setBleft(0);
	    xf2.setBright(0);
	    block.addCell(CellBiffElement.createCellBiff(rs + i, cs + 1,
              xfs.addXF(xf2),
              cols - 2));

	    // set right border XF
	    XFElem xf = new XFElem(cxf2);
	    xf.setBleft(0);
	    xf.setBright(ts.getRightBorder(), ts.getRightColor());
	    block.addCell(CellBiffElement
              .createCellBiff(rs + i, cs + cols - 1, xfs.addXF(xf), 1));
	 }
      }

      // Ranges larger than one cell are passed to addMergeCell with inclusive bounds, so rows 2 to
      // 4 exclusive become 2 to 3.
      if(cols > 1 || rows > 1) {
	 addMergeCell(ts.getRowTop(), ts.getRowBottom() - 1,
	    ts.getColLeft(), ts.getColRight() - 1);
      }
   }

   /**
    * Does nothing in this class; subclasses can override it to record merged ranges.
    */
   protected void addMergeCell(int rowtop, int rowbottom, int colleft, int colright) {
   }

   /**
    * Charts inside table cells become chart objects built with the cell's font. The index is the
    * count before adding, so charts are numbered 0, 1, 2 in porting order, a numbering shared with
    * portPainterPaintable.
    */
   protected void portCellPainterPaintable(PaintableInfo pinfo, Rectangle ps,
      ChartPainter painter, Color color, Color shadow, Font font)
   {
      OBJBiffElement cbiff = ChartBiffElement.createChartBiffElement(biffs,
         color,
         shadow, font, painter);
      cbiff.setForeground(color);
      cbiff.setBackground(shadow);
      setXYAxis(cbiff, pinfo);
      cbiff.setObjectType(OBJBiffElement.CHART);
      cbiff.setIndex(chartBiff.getCount());
      chartBiff.addElement(cbiff);
   }


   protected void portPainterPaintable(PaintableInfo pinfo, Rectangle ps,
				       Painter painter,
				       PainterPaintable painterPaintable,
                                       Color color, Color shadow)
   {
      Painter paintedobj = null;

      // get pic
      if(painter instanceof ChartPainter) {
	 ChartPainter chpainter = (ChartPainter) painter;

	 // A chart whose coordinates are not valid is replaced by a picture of the catalog's "Invalid
	 // Data" text on the background color, and no chart object is emitted.
	 if(!ChartFactory.createChartCoord(chpainter.getChartLens(),
		chpainter, chpainter.getChartDescriptor(), 0).isValid())
	 {
	    String e = Catalog.getCatalog().getString("Invalid Data");
	    Image img = Tool.createImage(ps.width, ps.height, false);
	    Graphics gr = img.getGraphics();
            gr.setColor(shadow);
	    gr.fillRect(0, 0, ps.width, ps.height);
	    gr.setColor(color);
	    gr.setFont(chpainter.getFont());
	    FontMetrics fmt = gr.getFontMetrics();
	    // The text is centred horizontally by its width. The y position is (height - ascent) / 2,
	    // so a 100 px image with an ascent of 12 draws at 44.
	    Common.drawString(gr, e, (ps.width - fmt.stringWidth(e)) / 2,
		  (ps.height - fmt.getAscent()) / 2);
	    gr.dispose();
	    portImage(pinfo, img);
	    return;
	 }

	 ReportElement element = pinfo.getPaintable().getElement();
	 // Valid charts are built from the element's colors and font; the resolved color and shadow
	 // are then set on the chart object.
	 OBJBiffElement cbiff = ChartBiffElement.createChartBiffElement(biffs,
                                                                        element.getForeground(),
                                                                        element.getBackground(),
                                                                        element.getFont(),
                                                                        chpainter,
                                                                        pcontainer);
         cbiff.setForeground(color);
         cbiff.setBackground(shadow);
         setXYAxis(cbiff, pinfo);
         cbiff.setObjectType(OBJBiffElement.CHART);
         cbiff.setIndex(chartBiff.getCount());
         chartBiff.addElement(cbiff);
      }
      else if(ps.width > 0 && ps.height > 0) {
         Image image = Tool.createImage(pinfo.getWidth(), pinfo.getHeight(), false);
         Graphics g = image.getGraphics();

         // Graphics2D contexts carry the export rendering hint while the painter draws.
         if(g instanceof Graphics2D) {
            ((Graphics2D) g).setRenderingHint(Common.EXPORT_GRAPHICS,
                                              Common.VALUE_EXPORT_GRAPHICS_ON);
         }

         g.setColor(shadow);
         g.fillRect(0, 0, pinfo.getWidth(), pinfo.getHeight());
         g.setColor(color);

         // A bare painter, as passed from table cells, paints at the origin at its preferred size.
         // A painter paintable is shifted by its bounds, so its own location lands at the image
         // origin.
         if(painterPaintable == null) {
            painter.paint(g, 0, 0, ps.width, ps.height);
         }
         else {
            g.translate(-ps.x, -ps.y);
            painterPaintable.paint(g);
         }

         g.dispose();
         portImage(pinfo, image);
      }
   }

  /**
    * Process Image
    */
   protected void portImage(PaintableInfo pinfo, Image image) {
      OBJBiffElement ibiff = null;
      // Pictures are numbered by picBiff's count before adding, starting at 0.
      ibiff = ImdataBiffElement.createImdataBiffElement(image);
      // get x, y position
      this.setXYAxis(ibiff, pinfo);
      ibiff.setObjectType(OBJBiffElement.PICTURE);
      ibiff.setIndex(picBiff.getCount());
      picBiff.addElement(ibiff);
   }

   /**
    * Set object's x and y axis coordinates.
    */
   private void setXYAxis(OBJBiffElement obj, PaintableInfo pinfo) {
      // Anchors an object by its cell range from pinfo plus sub-cell offsets. For each edge, the
      // coordinate vector is searched for the pixel position; a negative result r becomes |r| - 2,
      // floored at 0, so -4 gives entry 2.
      CoordInfo[] xvector = pcontainer.getXVector();
      CoordInfo[] yvector = pcontainer.getYVector();
      CoordInfoComparer c =  PaintableContainer.coordComparer;

      // find the intersect index of the xvector with xv.left
      int xl = ExcelUtil.binarySearch(xvector, new CoordInfo(pinfo.getX()), c);
      xl = (xl >= 0) ? xl : Math.max(0, Math.abs(xl) - 2);
      CoordInfo lcoord = xvector[xl];
      // The index of the following entry is capped at the last element, so the offset helpers
      // always receive an entry that exists.
      CoordInfo lcnext = xvector[Math.min(xl, xvector.length - 2) + 1];
      // find the intersect index of the xvector with xv.right
      int xr = ExcelUtil.binarySearch(xvector, new CoordInfo(pinfo.getX() +
         pinfo.getWidth()), c);
      xr = (xr >= 0) ? xr : Math.max(0, Math.abs(xr) - 2);
      CoordInfo rcoord = xvector[xr];
      CoordInfo rcnext = xvector[Math.min(xr, xvector.length - 2) + 1];
      // find the intersect index of the yvector with yv.top
      int yt = ExcelUtil.binarySearch(yvector, new CoordInfo(pinfo.getY()), c);
      yt = (yt >= 0) ? yt : Math.max(0, Math.abs(yt) - 2);
      CoordInfo tcoord = yvector[yt];
      CoordInfo tcnext = yvector[Math.min(yt, yvector.length - 2) + 1];
      // find the intersect index of the yvector with yv.bottom
      int yb = ExcelUtil.binarySearch(yvector, new CoordInfo(pinfo.getY() +
         pinfo.getHeight()), c);
      yb = (yb >= 0) ? yb : Math.max(0, Math.abs(yb) - 2);
      CoordInfo bcoord = yvector[yb];
      CoordInfo bcnext = yvector[Math.min(yb, yvector.length - 2) + 1];
      // set axis
      obj.setRowTop(pinfo.getRowT());
      obj.setRowBottom(pinfo.getRowB());
      obj.setColLeft(pinfo.getColL());
      obj.setColRight(pinfo.getColR());
      obj.setDxL(getDxL(pinfo, lcoord, lcnext));
      obj.setDxR(getDxR(pinfo, rcoord, rcnext));
      obj.setDyT(getDyT(pinfo, tcoord, tcnext));
      obj.setDyB(getDyB(pinfo, bcoord, bcnext));
   }

   /**
    * Process TabPaintable
    */
   protected void portTabPaintable(PaintableInfo pinfo,
				   TabPaintable tabPaintable,
                                   Color color, Color shadow)
   {
      Image image = Tool.createImage(pinfo.getWidth(), pinfo.getHeight(), false);
      Graphics g = image.getGraphics();
      g.setColor(shadow);
      g.fillRect(0, 0, pinfo.getWidth(), pinfo.getHeight());
      g.setColor(color);
      // The tab is moved to 0,0 to paint into the image and then restored, so its location is
      // unchanged after export.
      Point origin = tabPaintable.getLocation();
      tabPaintable.setLocation(new Point(0, 0));
      tabPaintable.paint(g);
      tabPaintable.setLocation(origin);
      g.dispose();
      this.portImage(pinfo, image);
   }

   /**
    * Process SeparatorPaintable.
    */
   protected void portSeparatorPaintable(PaintableInfo pinfo,
					 SeparatorPaintable separatorPaintable,
                                         Color color, Color shadow)
   {
      int h = pinfo.getHeight();
      int w = pinfo.getWidth();

      // Zero-size separators produce no picture. Otherwise one line in the separator's style is
      // drawn along the top edge, across the separator's bounds width.
      if(h > 0 && w > 0) {
	 Image image = Tool.createImage(w, h, false);
	 Graphics graphics = image.getGraphics();
	 Rectangle b = separatorPaintable.getBounds();
         graphics.setColor(shadow);
	 graphics.fillRect(0, 0, w, h);
         graphics.setColor(color);
	 Common.drawLine(graphics, 0, 0, b.width, 0,
	    separatorPaintable.getStyle());
	 graphics.dispose();
	 portImage(pinfo, image);
      }
   }


   /**
    * Write binary data to output stream.
    */
   protected void write(OutputStream outputStream) throws IOException {
      // The global head is built first because its byte length is needed for the sheet offsets in
      // the book head. Both are written into one compound file, and the stream is then flushed and
      // closed.
      MultiBiffElement biffstream = new MultiBiffElement(0);
      // Global Head
      BiffElement head = createGlobalHead();
      biffstream.addElement(head);

      // book head
      biffstream.addElement(
         createBookHead(head.getBinaryLength()));

      COMCompoundFile compoundfile = COMCompoundFile.createCOMCompoundFile();
      compoundfile.writeCompoundFile(outputStream, biffstream);
      outputStream.flush();
      outputStream.close();
   }

   /**
    * Prepare the page breaks.
    */
   protected byte[] preparePageBreaks() {
      // Layout: a 16-bit little-endian count, then one 16-bit row number per horizontal page.
      // Breaks at rows 40 and 300 give 2,0,40,0,44,1; rows above 65535 keep only their low 16
      // bits.
      CoordInfo[] cs = pcontainer.getHPages();
      int breaknum = pagebreaksupport ? cs.length : 0;
      byte[] breaks = new byte[breaknum * 2 + 2];
      int idx = 0;
      breaks[idx++] = (byte) breaknum; // number of breaks
      breaks[idx++] = (byte) (breaknum >> 8);

      for(int i = 0; i < breaknum; i++) {
         // row number
         int p = cs[i].getInExcel();
         breaks[idx++] = (byte) p;
         breaks[idx++] = (byte) (p >> 8);
      }

      return breaks;
   }

   /**
    * Prepare the colum breaks.
    */
   protected byte[] prepareColumnBreaks() {
      // When enabled, writes one column break at maxColumn, so maxColumn 7 gives 1,0,7,0. When
      // disabled, only a zero count is written.
      int breaknum = pagebreaksupport ? 1 : 0;
      byte[] breaks = new byte[breaknum * 2 + 2];
      int idx = 0;
      breaks[idx++] = (byte) breaknum; // number of breaks
      breaks[idx++] = (byte) (breaknum >> 8);

      if(pagebreaksupport) {
         int p = maxColumn;
         breaks[idx++] = (byte) p;
         breaks[idx++] = (byte) (p >> 8);
      }

      return breaks;
   }

   /**
    * Create global head.
    */
   protected MultiBiffElement createGlobalHead() {
      // Fixed records are built from byte arrays. The biff holder's font, format, XF and palette
      // series and a style record are appended after them, ending with an EOF record.
      final byte rz[] = new byte[0];
      // BOF
      byte[] bof = {0x00, 0x05, 0x05, 0x00, 0x3D, 0x11, (byte) 0xCA, 0x07};
      // INTERFACEHDR
      byte[] interfacehdr = rz;
      // MMS
      byte[] mms = {0x00, 0x00};
      byte[] toolbarhdr = rz;
      byte[] toolbarend = rz;
      byte[] interfaceend = rz;
      byte[] writeaccess = new byte[54];
      writeaccess[0] = 0x01;
      writeaccess[1] = 0x20;

      for(int i = 2; i < writeaccess.length; i++) {
         writeaccess[i] = 0x20;
      }

      byte[] codepage = {(byte) 0xA8, 0x03};
      byte[] fnngroupcnt = {0x0E, 0x00};
      byte[] winprot = {0x00, 0x00};
      byte[] protect = {0x00, 0x00};
      byte[] password = {0x00, 0x00};
      // WINDOW1
      byte[] window1 = {0x68, 0x01, 0x1E, 0x00, 0x3D, 0x2C, 0x42, 0x18,
                        0x38, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00,
                        (byte) 0x58, 0x02};
      // backup="0", hideobj="0", date1904="0", precision="1", bookbool="0"
      byte[] backup = {0x00, 0x00};
      byte[] hideobj = {0x00, 0x00};
      byte[] date1904 = {0x00, 0x00};
      byte[] precision = {0x01, 0x00};
      byte[] bookbool = {0x00, 0x00};
      // bList and iList are paired by position: iList[i] is the record id written with the data in
      // bList[i], so both lists must keep the same length and order.
      byte[][] bList = {bof, interfacehdr, mms, toolbarhdr,
		   toolbarend, interfaceend, writeaccess, codepage, fnngroupcnt,
		   winprot, protect, password, window1, backup,
		   hideobj, date1904, precision, bookbool};
      int[] iList = {0x0809, 0x00E1, 0x00C1, 0x00BF, 0x00C0, 0x00E2,
		    0x005C, 0x0042, 0x009C, 0x0019, 0x0012, 0x0013,
		    0x003D, 0x0040, 0x008D, 0x0022, 0x000E, 0x00DA};

      MultiBiffElement mbiff = new MultiBiffElement(0);

      for(int i = 0; i < bList.length; i++) {
         mbiff.addElement(new BaseBiffElement(iList[i], bList[i]));
      }

      // These series come from the biff holder, so every font, format, XF and palette entry added
      // during build must exist before this runs.
      mbiff.addElement(biffs.getFontSeriesBiffElement());
      mbiff.addElement(biffs.getFormatSeriesBiffElement());
      mbiff.addElement(biffs.getXFSeriesBiffElement());
      mbiff.addElement(biffs.getPaletteBiffElement());

      // style
      String stdname = "StyleSheet";
      byte[] sdata = new byte[7 + stdname.length()];
      // The style record's first two bytes hold, little-endian, the head's binary length so far
      // plus fixed amounts. The name follows as a length byte and one byte per character.
      int len = mbiff.getBinaryLength() + 21 + 4;
      sdata[0] = (byte) len;
      sdata[1] = (byte) (len >>> 8);
      sdata[2] = 0x00;
      sdata[3] = 0x00;
      sdata[4] = 0x00;
      sdata[5] = 0x00;
      sdata[6] = (byte) stdname.length();

      for(int i = 0; i < stdname.length(); i++) {
         sdata[7 + i] = (byte) stdname.charAt(i);
      }

      mbiff.addElement(new BaseBiffElement(0x85, sdata));
      // EOF
      mbiff.addElement(new BaseBiffElement(0x000A, rz));
      return mbiff;
   }

   /**
    * Create book head.
    */
   protected MultiBiffElement createBookHead(int gsize) {
      // gsize is the global head's length. The INDEX record's 4-byte slots, after a 12-byte
      // prefix, receive each block offset from getIndexArray, shifted by gsize and by the size of
      // every fixed record in bList.
      final byte rz[] = new byte[0];
      // BOF
      byte[] bof = {0x00, 0x05, 0x10, 0x00, 0x3D, 0x11, (byte) 0xCA, 0x07};
      // INDEX
      int[] blist = biffs.getBlockElement().getIndexArray();
      int pos = 12; // INDEX.m_pos
      int cnt = pos + blist.length * 4;
      byte[] index = new byte[cnt];
      index[0] = (byte) 0x00;
      index[1] = (byte) 0x00;
      index[2] = (byte) 0x00;
      index[3] = (byte) 0x00;
      index[4] = (byte) 0x00;
      index[5] = (byte) 0x00;
      index[6] = (byte) 0x00;
      index[7] = (byte) 0x00;
      index[8] = (byte) 0xE6;
      index[9] = (byte) 0x06;
      index[10] = (byte) 0x00;
      index[11] = (byte) 0x00;
      // CALCMODE; CALCCOUNT; REFMODE; ITERATION; DELTA; SAVERECALC;
      byte[] calcmode = {0x01, 0x00};
      byte[] calcount = {0x64, 0x00};
      byte[] refmode = {0x01, 0x00};
      byte[] iteration = {0x00, 0x00};
      byte[] delta = {(byte) 0xFC, (byte) 0xA9, (byte) 0xF1, (byte) 0xD2,
                      0x4D, 0x62, 0x50, 0x3F};
      byte[] saverecalc = {0x01, 0x00};
      // PRINTHEADERS; PRINTGRIDLINES; GRIDSET; GUTS
      byte[] prtheader = {0x00, 0x00};
      byte[] prtgrid = {0x00, 0x00};
      byte[] gridset = {0x00, 0x00};
      byte[] guts = new byte[8];
      // DEFAULTROWHEIGHT; COUNTRY; WSBOOL
      byte[] defrowheight = {0x00, 0x00, 0x1D, 0x01};
      byte[] country = {0x01, 0x00, 0x56, 0x00}; // 0x56: 86
      byte[] wsbool = {(byte) 0xC1, 0x05};
      // HEADER; FOOTER
      byte[] header = rz;
      byte[] footer = rz;
      // margins
      byte[] margin = new byte[8];
      // HCENTER; VCENTER
      byte[] hcenter = {0x00, 0x00};
      byte[] vcenter = {0x00, 0x00};
      // break
      byte[] rowbreak = pageBreak;
      byte[] colbreak = columnBreak;
      // page setup
      byte[] pagesetup = {0x01, 0x00, 0x64, 0x00, (byte) 0x01, 0x00, (byte) 0x01,
		     0x00, 0x00, 0x00, (byte) 0x02, 0x00, 0x00,
		     0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		     0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		     0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x01, 0x00};

      // Landscape clears the byte at offset 10, and the first byte receives the paper code from
      // getPageSizeBytes.
      if(isLandscape()) {
	 pagesetup[10] = 0x00;
      }

      // set paper type
      pagesetup[0] = getPageSizeBytes();

      // default column width
      byte[] defcolwidth = {0x08, 0x00};

      byte[][] bList = {bof, index, calcmode, calcount, refmode,
		       iteration, delta, saverecalc, prtheader, prtgrid,
		       gridset, guts, defrowheight, country, wsbool,
		       header, footer, margin, margin, margin, margin,
		       hcenter, vcenter, rowbreak, colbreak, pagesetup,
		       defcolwidth};
      int[] iList = {0x0809, 0x020B, 0x000D, 0x000C, 0x000F, 0x0011, 0x0010,
		   0x005F, 0x002A, 0x002B, 0x0082, 0x0080, 0x0225,
		    0x008C, 0x0081, 0x0014, 0x0015, 0x0029, 0x0026,
		    0x0027, 0x0028, 0x0083, 0x0084, 0x001B, 0x001A,
		    0x00A1, 0x0055};

      MultiBiffElement mbiff = new MultiBiffElement(0);

      // compute sheet offset
      int len = gsize;

      // Each record adds its data length plus a 4-byte BIFF record header. For example, gsize 1000
      // and 27 records holding 300 data bytes give 1000 + 300 + 108 = 1408; index is already at
      // its final size, so its own length counts here.
      for(int i = 0; i < bList.length; i++) {
         len += bList[i].length + 4;
      }

      // set sheet offset
      for(int i = 0; pos < cnt; i++) {
	 // Offsets are written as 32-bit little-endian values, one slot per blist entry, until pos
	 // reaches the end of the array.
	 int v = blist[i] + len;
	 index[pos++] = (byte) (v);
	 index[pos++] = (byte) (v >>> 8);
	 index[pos++] = (byte) (v >>> 16);
	 index[pos++] = (byte) (v >>> 24);
      }

      for(int i = 0; i < bList.length; i++) {
         mbiff.addElement(new BaseBiffElement(iList[i], bList[i]));
      }

      // block
      mbiff.addElement(biffs.getBlockElement());

      // Picture objects and then chart objects follow the cell block, each in the order they were
      // ported.
      mbiff.addElement(picBiff);
      mbiff.addElement(chartBiff);

      // WINDOW
      byte[] window = {0x68, 0x01, 0x1E, 0x00, 0x3D, 0x2C, 0x42, 0x18,
		      0x38, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00,
		      (byte) 0x58, 0x02};
      mbiff.addElement(new BaseBiffElement(0x3D, window));

      // WINDOW2
      byte[] window2 = {(byte) 0xB4, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
      mbiff.addElement(new BaseBiffElement(0x023E, window2));

      byte[] useselstaysvisible = {0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
      mbiff.addElement(new BaseBiffElement(0x1D, useselstaysvisible));

      // EOF
      mbiff.addElement(new BaseBiffElement(0x0A, rz));
      return mbiff;
   }

   // see page setup in createBookHead
   public void setLandscape(boolean landscape) {
      this.isLandscape = landscape;
   }

   boolean isLandscape() {
      return isLandscape;
   }

   /**
    * The size is compared directly against the pageSizes entries; null keeps paper code 1.
    */
   public void setPageSize(Dimension size) {
      this.size = size;
   }

   /**
    * Picks the table entry with the smallest 10·|Δwidth| + |Δheight|, skipping nulls, and returns
    * its 1-based position. For 600×840, A4 (entry 10) scores 52 and letter scores 168, so 10 is
    * returned; ties keep the earlier entry, and with no size set the result is 1.
    */
   byte getPageSizeBytes() {
      // find closest pagesize
      int size = Integer.MAX_VALUE;
      int idx = 0;
      int v = 0;

      if(this.size != null) {
	 for(int i = 0; i < pageSizes.length; i++) {
	    if(pageSizes[i] != null) {
	       v = Math.abs(this.size.width - pageSizes[i].width) * 10 +
                 Math.abs(this.size.height - pageSizes[i].height);

	       if(v < size) {
		  size = v;
		  idx = i;
	       }
	    }
	 }
      }

      return (byte) (idx + 1);
   }

   /**
    * Plain fonts are wrapped in a new StyleFont, while a StyleFont is returned as it is.
    */
   private StyleFont getStyleFont(Font font) {
      return (font instanceof StyleFont) ? (StyleFont) font :
	 new StyleFont(font);
   }

   // Excel page size table
   private static Dimension[] pageSizes =
   {new Dimension(612, 792), // 1 letter
    new Dimension(612, 792), // 2 letter small
    new Dimension(792, 1224), // 3 tabloid
    new Dimension(1224, 792), // 4 ledger
    new Dimension(612, 1008), // 5 Legal
    new Dimension(396, 612), // 6 Statement
    new Dimension(522, 756), // 7 Executive
    new Dimension(842, 1191), // 8 A3
    null, // 9
    new Dimension(595, 842), // 10 A4
    new Dimension(420, 595), // 11, A5
    new Dimension(729, 1032), // 12 B4
    new Dimension(516, 729), // 13 B5
    new Dimension(595, 935), // 14 Folio
    new Dimension(610, 780), // 15 QuartoShkt
    new Dimension(720, 1008), // 16 10x14
    new Dimension(792, 1224), // 17, 11x17
    new Dimension(612, 792), // 18 Note
    new Dimension(279, 639), // 19 Envelope #9
    new Dimension(297, 684), // 20 Envelope #10
    new Dimension(324, 747), // 21 Envelope #11
    new Dimension(342, 792), // 22 Envelope #12
    new Dimension(360, 828), // 23 Envelope #14
    null, // 24
    null, // 25
    null, // 26
    new Dimension(312, 624), // 27 Envelope DL
    new Dimension(459, 649), // 28 Envelope C5
    new Dimension(918, 1296), // 29 Envelope C3
    new Dimension(649, 918), // 30 Envelope C4
    new Dimension(323, 459), // 31 Envelope C6
    new Dimension(324, 648), // 32 Envelope C65EDL
    new Dimension(708, 1001), // 33 Envelope B4
    new Dimension(499, 709), // 34 Envelope B5
    new Dimension(499, 354), // 35 Env B6 virtical
    new Dimension(312, 652), // 36 Env Italy
    new Dimension(279, 540), // 37 Envelope Monarch
    new Dimension(261, 468), // 38 Envelope Personal
    new Dimension(1071, 792), // 39 US Std Fanfold
    new Dimension(612, 864), // 40 German Std Fanfold
    new Dimension(612, 936)}; // 41 German Legal Fanfold

   //control excel formula counts
   private static final int MAX_FORMULA_PARA = 30;
   // formula map
   private HashMap formulaMap = null;
   // default font
   protected StyleFont defFont = new StyleFont(new Font("Serif", Font.PLAIN, 9));
   // paintable container
   protected PaintableContainer pcontainer;
   // for picture and chart biffs, special table records
   protected MultiBiffElement picBiff;
   /**
    * Chart objects are indexed by this element's count, which in-cell charts and free-standing
    * charts share.
    */
   protected MultiBiffElement chartBiff;
   // for hyperlinks biffs, special table records
   protected Vector hyperlinkBiffs = new Vector();
   // Excel biffs holder
   protected BiffElementsHolder biffs;
   // excel file orientation
   protected boolean isLandscape = false;
   // number of page vertically breaks and the list of rows
   // number of page horizontally breaks and the list of columns
   protected byte[] pageBreak;
   /**
    * Both break arrays start empty from the constructor and are replaced in build before write
    * reads them.
    */
   protected byte[] columnBreak;

   /**
    * Null means getPageSizeBytes returns code 1.
    */
   protected Dimension size; // page size

   /**
    * The last column and row in Excel coordinates, set in build; maxColumn becomes the column
    * break.
    */
   protected int maxColumn = 1;
   protected int maxRow = 1;
   /**
    * Defaults to false, which gives zero-count break records.
    */
   protected boolean pagebreaksupport;
}
