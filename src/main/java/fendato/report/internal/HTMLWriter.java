/*
 * Turns one laid-out StylePage into HTML by placing its paintables on a grid of cut lines and
 * emitting nested HTML tables. The constructors read scaling ratios from ReportEnv and collect
 * shape paintables. layoutPage fills the cut-line vectors, the index matrix and the spans.
 * writePage walks them and calls writePaintable for each occupied cell, which dispatches by
 * paintable type. Section and grid containers hold vectors of contained paintable indexes, which
 * writeContainer lays out as sub-grids. writeStyles writes per-paintable CSS and font-size
 * classes, and may swap pagebg for a rendered image before writePage reads it.
 */
package fendato.report.internal;

import fendato.report.ChartPainter;
import fendato.report.CheckBoxElement;
import fendato.report.CubeElement;
import fendato.report.Hyperlink;
import fendato.report.LinkedShapePainter;
import fendato.report.PageLayout;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.PainterElement;
import fendato.report.Presenter;
import fendato.report.RadioButtonElement;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.SectionBand;
import fendato.report.StyleConstants;
import fendato.report.StyleFont;
import fendato.report.StylePage;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.TextBoxElement;
import fendato.report.internal.table.PerRegionTableLens;
import fendato.report.internal.table.TableTarget;
import fendato.report.painter.ButtonPresenter;
import fendato.report.painter.ComponentPainter;
import fendato.report.painter.HTMLPresenter;
import fendato.report.painter.HTMLSource;
import fendato.report.painter.HeaderPresenter;
import fendato.report.painter.ImagePainter;
import fendato.report.painter.PresenterPainter;
import fendato.report.painter.ShadowPresenter;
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
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * HTMLWriter provides a static implementation which layouts paintables into a
 * grid, and uses html table to layout the grid.
 */
public abstract class HTMLWriter {
  /**
   * Maps lower-cased Java logical and common font names to the family names written into CSS and
   * FONT tags. getFontName falls back to the font's own name for any name missing here, so adding
   * an entry changes the output for that family everywhere.
   */
  private static Hashtable fontnames = new Hashtable();

  static {
    fontnames.put("dialog", "Helvetica");
    fontnames.put("dialoginput", "Courier");
    fontnames.put("serif", "Times New Roman");
    fontnames.put("sansserif", "Helvetica");
    fontnames.put("monospaced", "Courier");
    fontnames.put("timesroman", "Times New Roman");
    fontnames.put("courier", "Courier");
    fontnames.put("helvetica", "Helvetica");
  }

  /**
   * Extra line style that writeLine writes as a 2px dotted rule. Its value 0x1012 is the 4114 that
   * getBorderStyle also maps to dotted, so both places must change together.
   */
  public static final int HEAVY_DOT = 0x1012;

  /**
   * Initialize the ratios and offsets from the environment properties.
   */
  public HTMLWriter() {
    // Each property below overrides the field default only when it is set. A value that
    // Double.valueOf or Integer.parseInt cannot parse throws NumberFormatException out of the
    // constructor.
    String str = ReportEnv.getProperty("html.ratio.x");

    if(str != null) {
      xratio = Double.valueOf(str).doubleValue();
    }

    str = ReportEnv.getProperty("html.ratio.y");

    if(str != null) {
      yratio = Double.valueOf(str).doubleValue();
    }

    str = ReportEnv.getProperty("html.ratio.table");

    if(str != null) {
      tableratio = Double.valueOf(str).doubleValue();
    }

    str = ReportEnv.getProperty("html.offset.x");

    if(str != null) {
      xoffset = Integer.parseInt(str);
    }

    str = ReportEnv.getProperty("html.offset.y");

    if(str != null) {
      yoffset = Integer.parseInt(str);
    }

    // With logical font sizes switched off, sizes are written in px and both font ratios become 1,
    // so getFontSize returns the size unchanged apart from truncation to two decimals. The
    // html.ratio.font and html.ratio.bigFont checks come after this block and can still override
    // those ratios.
    if((str = ReportEnv.getProperty("font.size.logical")) != null &&
       str.equalsIgnoreCase("false")) {
      fontPt = "px";
      fontratio = 1;
      lfontratio = 1;
    }

    if((str = ReportEnv.getProperty("html.ratio.font")) != null)
      fontratio = Double.valueOf(str).doubleValue();

    if((str = ReportEnv.getProperty("html.ratio.bigFont")) != null)
      lfontratio = Double.valueOf(str).doubleValue();

    if((str = ReportEnv.getProperty("html.image.scale")) != null)
      scaleimage = str.equalsIgnoreCase("true");

    // The power-curve factors depend on fontratio and lfontratio, so this call must stay after
    // every property that can change them.
    calculateFontFactors();
  }

  /**
   * Initialize with style page and page number.
   */
  public HTMLWriter(StylePage page, int pn) {
    // Runs the property-reading constructor first, so ratios and font factors are fixed before the
    // page's paintables are inspected.
    this();

    this.page = page;
    this.pn = pn;

    // processPaintable only collects shape paintables here; the layout itself is built later by
    // layoutPage.
    for(int i = 0; i < page.getPaintableCount(); i++) {
      processPaintable(page.getPaintable(i));
    }

    // The fallback colour is used only when the page has no background. A leading # is removed so
    // that "#336699" parses in base 16 as 0x336699; any value that fails to parse gives white.
    String bgcolor = ReportEnv.getProperty("html.background", "FFFFFF");

    if(bgcolor.startsWith("#")) {
      bgcolor = bgcolor.substring(1);
    }

    // pagebg is kept as an Object because writeStyles may later replace this Color with a rendered
    // background Image.
    pagebg = page.getBackground();

    if(pagebg == null) {
      try {
        pagebg = new Color(Integer.parseInt(bgcolor, 16));
      }
      catch(Throwable exc) {
        pagebg = Color.white;
      }
    }
  }

  /**
   * Set the flag for using css to layout table.
   */
  public void setTableCSS(boolean b) {
    // cssTable selects the writeCell variant that writes per-side CSS borders. It also decides
    // whether container borders are drawn into background images or written as style attributes.
    cssTable = b;
  }

  /**
   * Check if using css to layout table.
   */
  public boolean isTableCSS() {
    return cssTable;
  }

  /**
   * Process a rendered paintable.
   */
  protected void processPaintable(Paintable obj) {
    // PageLayout.InfoShape shapes are left out here, although prepareShapes later rebuilds
    // shapesVec from every ShapePaintable on the page.
    if(obj instanceof ShapePaintable) {
      if(!(((ShapePaintable) obj).getShape() instanceof PageLayout.InfoShape)) {
        shapesVec.addElement(obj);
      }
    }
  }

  /**
   * Builds the page-level grid in three passes over the paintables. The first pass registers each
   * section and grid as a container. The second turns the scaled edges of every top-level
   * paintable into cut lines. The third records each paintable's index and span in the matrix.
   * Shapes and zero-sized paintables never take cells.
   */
  protected void layoutPage() {
    for(int i = 0; i < page.getPaintableCount(); i++) {
      Paintable paintable = page.getPaintable(i);

      if(paintable instanceof ShapePaintable) {
        continue;
      }

      // Each container vector starts with the container paintable itself; findContainer later
      // appends the Integer indexes of the paintables that lie inside it.
      if(paintable instanceof SectionPaintable ||
         paintable instanceof GridPaintable) {
        Vector vec = new Vector();
        vec.add(paintable);
        containerVec.add(vec);
      }
    }

    // Both cut-line vectors start at 0, so the first row and the first column always begin at the
    // page origin.
    xv.addElement(new Integer(0));
    yv.addElement(new Integer(0));

    for(int i = 0; i < page.getPaintableCount(); i++) {
      Paintable paintable = page.getPaintable(i);

      if(paintable instanceof ShapePaintable) {
        continue;
      }

      Rectangle box = paintable.getBounds();

      if(box.width == 0 || box.height == 0) {
        continue;
      }

      // With register true, a paintable lying inside a section or grid is appended to that
      // container's vector and left out of the page grid. writeSection and writeGrid place it
      // later through writeContainer.
      Paintable parent = findContainer(i, true);

      if(parent != null) {
        continue;
      }

      int[] r = new int[2];
      int[] c = new int[2];

      // Edges are converted to HTML pixels before they become cut lines; with the default xratio
      // 1.3, a box spanning x 100 to 200 adds columns at 130 and 260.
      r[0] = (int) (box.y * yratio);
      r[1] = (int) ((box.y + box.height) * yratio);
      c[0] = (int) (box.x * xratio);
      c[1] = (int) ((box.x + box.width) * xratio);

      // With alignEdges true, an edge lying 0 to 4 pixels right of an existing column line, or 0
      // to 2 pixels below a row line, reuses that line instead of adding a new one.
      adjust(xv, yv, c, r, true);
    }

    // Splits columns much wider than the narrowest gap seen so far, so the HTML table gets finer
    // column lines.
    breakCells(xv, yv, 5);
    // The matrix has one cell per gap between adjacent cut lines; -1 marks a cell that no
    // paintable starts in.
    matrix = new int[yv.size() - 1][xv.size() - 1];
    spans = new Dimension[yv.size() - 1][xv.size() - 1];

    for(int i = 0; i < matrix.length; i++) {
      for(int j = 0; j < matrix[i].length; j++) {
        matrix[i][j] = -1;
      }
    }

    for(int i = 0; i < page.getPaintableCount(); i++) {
      Paintable paintable = page.getPaintable(i);

      if(paintable instanceof ShapePaintable) {
        continue;
      }

      Rectangle box = paintable.getBounds();

      if(box.width == 0 || box.height == 0) {
        continue;
      }

      // register is false on this pass so that the indexes added to container vectors during the
      // first pass are not appended again.
      Paintable parent = findContainer(i, false);

      if(parent != null) {
        continue;
      }

      // Start edges look up the nearest cut line at or before them, and end edges search from the
      // start index, so the difference between the two is the span. With yv [0,40,80,120], a box
      // from y 40 to 120 gives r1 1, r2 3 and a row span of 2.
      int r1 = find(yv, (int) (box.y * yratio), 0, true);
      int c1 = find(xv, (int) (box.x * xratio), 0, true);
      int r2 = find(yv, (int) ((box.y + box.height) * yratio), r1, false);
      int c2 = find(xv, (int) ((box.x + box.width) * xratio), c1, false);
      int rowSpan = r2 - r1;
      int colSpan = c2 - c1;

      // Only the top-left cell stores the paintable index; a later paintable that starts in the
      // same cell overwrites the earlier one.
      matrix[r1][c1] = i;

      // spans holds the column span as width and the row span as height. Every covered cell except
      // the origin goes into spanmap, so writePage emits nothing for it.
      if(rowSpan > 0 || colSpan > 0) {
        spans[r1][c1] = new Dimension(colSpan, rowSpan);

        for(int m = 0; m < rowSpan; m++) {
          for(int n = 0; n < colSpan; n++) {
            if(m > 0 || n > 0) {
              Point pt = new Point(c1 + n, r1 + m);
              spanmap.put(pt, "");
            }
          }
        }
      }
    }

    postProcess(matrix);
  }

  /**
   * Process spans.
   */
  private static void postProcess(int[][] matrix) {
    // Collapses each row's trailing run of empty cells: the leftmost empty cell gets minus the run
    // length and the rest get Integer.MIN_VALUE, so writePage can write one colspan cell. A row
    // [5,-1,-1,-1] becomes [5,-3,MIN,MIN]. A row ending in an occupied cell is unchanged, and a
    // fully empty row keeps -1 in its first cell with MIN after it.
    for(int m = 0; m < matrix.length; m++) {
      int curr = 1;

      for(int n = matrix[m].length - 1; n > 0; n--) {
        if(matrix[m][n] < 0 && matrix[m][n - 1] < 0) {
          matrix[m][n] = Integer.MIN_VALUE;
          curr++;
        }
        else if(matrix[m][n] < 0) {
          matrix[m][n] = -curr;
          break;
        }
        else {
          break;
        }
      }
    }
  }

  /**
   * Write a paintable to html.
   */
  protected void writePaintable(PrintWriter writer, int object) {
    // Finishes a TD tag that the caller has opened: it prints attributes, the closing >, the
    // content chosen by paintable type, and then any image map. Only BasePaintable instances
    // produce output.
    if(!(page.getPaintable(object) instanceof BasePaintable)) {
      return;
    }

    BasePaintable obj = (BasePaintable) page.getPaintable(object);
    ReportElement elem = obj.getElement();

    // A paintable with no element is treated as a container; only a grid gets content here.
    if(elem == null) {
      writer.print(">");

      if(obj instanceof GridPaintable) {
        writeGrid(writer, (GridPaintable) obj);
      }

      return;
    }

    Painter painter = null;
    boolean hasBox = false;
    Enumeration hasLink = null;
    String link = null;
    String mapName = null;
    boolean scalable = false;
    Hyperlink.Ref lnk = null;

    if(obj instanceof PainterPaintable) {
      painter = ((PainterPaintable) obj).getPainter();

      // A TextPainter whose getShape() equals 1 and that has no rotation is written by
      // writeTextBox as an HTML text-box table instead of as an image.
      if(painter instanceof TextPainter &&
         ((TextPainter) painter).getShape() == 1 &&
         ((PainterPaintable) obj).getRotation() == 0) {
        hasBox = true;
      }

      // Hyperlink areas are read before the painter is written so that an image map can follow the
      // image.
      lnk = ((PainterPaintable) obj).getHyperlink();
      hasLink = ((PainterPaintable) obj).getHyperlinkAreas();
      scalable = isScalable((PainterPaintable) obj);
    }
    else if(obj instanceof TextPaintable) {
      TextPaintable textObj = (TextPaintable) obj;
      lnk = textObj.getHyperlink();
      int alignment = textObj.getAlignment();

      // Alignment bit 2 gives align=center, and bit 4 or 0x80 gives align=right; with neither bit
      // set, no align attribute is written.
      if((alignment & 2) != 0) {
        writer.print(" align=center");
      }
      else if((alignment & 4) != 0 || (alignment & 0x80) != 0) {
        writer.print(" align=right");
      }

      Font font = elem.getFont();
      writer.print(" " + getCellFontSpec(font, null));
    }

    writer.print(">");

    // Grouped text and painter paintables (group level 0 or more) get a named anchor
    // target<index>_0. Tables are excluded because writeCell writes per-row anchors of the same
    // form.
    if(!(obj instanceof TablePaintable) &&
       ((obj instanceof TextPaintable &&
         ((TextPaintable) obj).getGroupLevel() >= 0) ||
        (obj instanceof PainterPaintable &&
         ((PainterPaintable) obj).getGroupLevel() >= 0))) {
      writer.println("<a name=\"target" + object + "_0\">");
    }

    if(obj.getTarget() != null) {
      writer.print("<a name='" + obj.getTarget() + "'>");
    }

    // A link is opened only when its type is nonzero or it is an in-page reference starting with
    // #. The same string is handed to writeTextBox, which writes it inside the cell.
    if(lnk != null && (lnk.getLinkType() != 0 ||
                       lnk.getLink().startsWith("#"))) {
      link = "<a href=\"" + Util.createURL(lnk) + "\">";
      writer.print(link);
    }

    // The map name uses currmap, which is incremented after the MAP element is written so the next
    // image map gets a distinct name. hasMoreElements does not consume the enumeration.
    mapName = hasLink != null && hasLink.hasMoreElements() ?
      "#map" + currmap : null;

    if(obj instanceof PainterPaintable) {
      if(hasBox) {
        writeTextBox(writer, (PainterPaintable) obj, (TextPainter) painter,
                     elem, link);
      }
      else {
        writePainter(writer, (PainterPaintable) obj, object, mapName);
      }
    }
    else if(obj instanceof SectionPaintable) {
      writeSection(writer, (SectionPaintable) obj);
    }
    else if(obj instanceof SeparatorPaintable) {
      writeSeparator(writer, (SeparatorPaintable) obj);
    }
    else if(obj instanceof TablePaintable) {
      TableLens table = ((TablePaintable) obj).getTable();
      writeTable(writer, (TablePaintable) obj, table, object, -1);
    }
    else if(obj instanceof TabPaintable) {
      writeTab(writer, (TabPaintable) obj);
    }
    else if(obj instanceof TextPaintable) {
      TextPaintable text = (TextPaintable) obj;
      String str = text.getClippedText();

      Font font = text.getFont();

      if((font.getStyle() & StyleConstants.ALLCAPS) != 0) {
        str = str.toUpperCase();
      }

      Color foreground = text.getForeground();
      // A black foreground on linked text is passed as null, so writeText writes no COLOR
      // attribute for it.
      writeText(writer, text, str, elem.getFont(),
                link != null && foreground != null &&
                foreground.equals(Color.black) ? null : foreground);
    }

    if(link != null) {
      writer.print("</a>");
    }

    // The writer is flushed before the MAP block. Each shape with its own hyperlink becomes one
    // AREA, and shapes without one are skipped.
    if(mapName != null) {
      writer.flush();

      writer.println("<MAP name=\"map" + currmap + "\">");

      while(hasLink.hasMoreElements()) {
        Shape shape = (Shape) hasLink.nextElement();
        Hyperlink.Ref slnk =
          ((LinkedShapePainterPaintable) obj).getHyperlink(shape);

        if(slnk != null) {
          writeMap(writer, shape, Util.createURL(slnk),
                   slnk.getToolTip(), scalable);
        }
      }

      writer.println("</MAP>");
      currmap++;
    }
  }

  /**
   * Convenience form for areas without mouse scripts. Its fourth argument is passed on as the
   * tooltip, not as an onMouseOver script.
   */
  protected void writeMap(PrintWriter writer, Shape shape, String href,
                          String over, boolean scalable) {
    writeMap(writer, shape, href, null, null, over, scalable);
  }

  /**
   * Writes one AREA tag, multiplying coordinates by the HTML ratios only when the painter is
   * scalable. A Rectangle at (10,20) sized 30 by 40 with ratios 1.3 and 1.2 gives coords of about
   * 13, 24, 52, 72, printed as doubles.
   */
  public void writeMap(PrintWriter writer, Shape shape, String href,
                       String over, String out, String tip, boolean scalable) {
    double xf = scalable ? xratio : 1;
    double yfactor = scalable ? yratio : 1;

    writer.print("<AREA ");

    if(href != null && href.length() > 0) {
      writer.print("href='" + href + "' ");
    }

    if(over != null && over.length() > 0) {
      writer.print("onMouseOver=\"");
      // Double quotes in the script become single quotes so the value cannot end the double-quoted
      // attribute early.
      writer.print(over.replace('"', '\''));
      writer.print("\" ");
    }

    if(out != null && out.length() > 0) {
      writer.print("onMouseOut=\"");
      writer.print(out.replace('"', '\''));
      writer.print("\" ");
    }

    if(tip != null) {
      // The tooltip is HTML-attribute encoded once and written as both alt and title.
      String encodedTip = Tool.encodeHTMLAttribute(tip);
      writer.print("alt=\"" + encodedTip + "\" ");
      writer.print("title=\"" + encodedTip + "\" ");
    }

    if(shape instanceof Rectangle) {
      Rectangle rect = (Rectangle) shape;
      writer.println("shape=\"rect\" coords=\"" +
                     rect.x * xf + "," + rect.y * yfactor + "," +
                     (rect.x + rect.width) * xf + "," +
                     (rect.y + rect.height) * yfactor + "\">");
    }
    else if(shape instanceof Polygon) {
      Polygon poly = (Polygon) shape;
      writer.print("shape=\"poly\" coords=\"");

      for(int m = 0; m < poly.npoints; m++) {
        if(m > 0) {
          writer.print(",");
        }

        writer.print(poly.xpoints[m] * xf + "," + poly.ypoints[m] * yfactor);
      }

      writer.println("\">");
    }
    else if(shape instanceof Ellipse2D) {
      Rectangle b = shape.getBounds();
      writer.println("shape=\"circle\" coords=\"" +
                     (b.x + b.width / 2) * xf + "," +
                     (b.y + b.height / 2) * yfactor + "," +
                     (Math.max(b.width, b.height) * xf / 2.0) + "\">");
    }
  }

  /**
   * Subclasses return true when generating at compose time. That suppresses submit-on-change
   * handlers and, for one browser family, the disabled attribute on form fields.
   */
  public boolean isComposeTime() {
    return false;
  }

  protected abstract String getResourceURI(String res);

  /**
   * Rebuilds shapesVec once from every ShapePaintable on the page, including the InfoShape ones
   * that processPaintable skipped. shapesPrepared keeps later calls from writeStyles and writePage
   * from repeating the scan.
   */
  protected void prepareShapes() {
    if(!shapesPrepared) {
      Vector vec = new Vector();

      for(int i = 0; i < page.getPaintableCount(); i++) {
        Paintable obj = page.getPaintable(i);

        if(obj instanceof ShapePaintable) {
          vec.addElement(obj);
        }
      }

      shapesPrepared = true;
      shapesVec = vec;
    }
  }

  /**
   * Write out all the styles used in the page.
   */
  protected void writeStyles(PrintWriter out) {
    // Writes one CSS rule per paintable, keyed by the same divArea ID that writePage gives its
    // cell. Rules carry font and background for text and tables, and a z-index of 0 for grids, 2
    // for separators and 1 otherwise. Page size here is in HTML pixels plus offsets. Afterwards
    // one TD.size class is written per distinct font size. When shapes, a non-CSS grid, a centred
    // or sized image background, or limited mode require it, the page background is painted into
    // an image that replaces pagebg.
    int pageWidth = (int) (page.getPageDimension().width * xratio) + xoffset;
    int pageHeight = (int) (page.getPageDimension().height * yratio) + yoffset;
    GridPaintable rootGrid = null;
    // Used as a set: the Float font sizes are the keys, so each distinct size yields one TD.size
    // class.
    Hashtable fontsize = new Hashtable();
    prepareShapes();

    for(int i = 0; i < page.getPaintableCount(); i++) {
      Paintable obj = page.getPaintable(i);
      int level = 1;

      startPaintableStyle(out, i, obj);

      if(obj instanceof ShapePaintable) {
      }
      else if(obj instanceof GridPaintable) {
        // The last grid paintable seen becomes rootGrid, which decides whether shapes are painted
        // into the page image.
        rootGrid = (GridPaintable) obj;
        level = 0;
      }
      else if(obj instanceof TextPaintable || obj instanceof TablePaintable) {
        Font font = null;
        Color bg = null;

        if(obj instanceof TextPaintable) {
          TextPaintable text = (TextPaintable) obj;
          font = text.getFont();
          bg = text.getBackground();
        }
        else {
          font = obj.getElement().getFont();
          bg = obj.getElement().getBackground();
        }

        if(font != null) {
          out.print(" Font-Family: " + getFontName(font) + ";");
          out.print(" Font-Size: " + getFontSize(font.getSize()) + fontPt + ";");

          if((font.getStyle() & StyleConstants.SMALLCAPS) != 0) {
            out.print(" Font-Variant: small-caps;");
          }

          // Sizes are stored after getFontSize so they match the class names that getCellFontSpec
          // writes; size 12 with the default ratio 0.9 becomes 10.8.
          fontsize.put(new Float(getFontSize(font.getSize())), "");
        }

        if(bg != null) {
          out.print(" Background-Color: #" + Tool.colorToHTMLString(bg) + ";");
        }
      }
      else if(obj instanceof PainterPaintable) {
        Painter painter = ((PainterPaintable) obj).getPainter();

        if(painter instanceof TextPainter) {
          Float key = new Float(getFontSize(((TextPainter) painter).
                                            getFont().getSize()));
          fontsize.put(key, "");
        }
        else if(painter instanceof HTMLSource) {
          Font font = obj.getElement().getFont();
          fontsize.put(new Float(getFontSize(font.getSize())), "");
        }
      }
      else if(obj instanceof SeparatorPaintable) {
        level = 2;
      }

      // Every font used by the table's header rows and columns and by its visible region
      // contributes a size class, because cells refer to their sizes by class name.
      if(obj instanceof TablePaintable) {
        TableLens table = ((TablePaintable) obj).getTable();
        Rectangle dtableRegion = ((TablePaintable) obj).getTableRegion();

        // The row and column loops jump from the header cells straight to the start of the visible
        // region, skipping the rows and columns between them.
        for(int m = 0; m < dtableRegion.y + dtableRegion.height; m++) {
          if(m > table.getHeaderRowCount() && m < dtableRegion.y) {
            m = dtableRegion.y;
          }

          for(int n = 0; n < dtableRegion.x + dtableRegion.width; n++) {
            if(n > table.getHeaderColCount() && n < dtableRegion.x) {
              n = dtableRegion.x;
            }

            Font font = table.getFont(m, n);

            if(font != null) {
              Float key = new Float(getFontSize(font.getSize()));
              fontsize.put(key, "");
            }
          }
        }
      }

      // Closes the rule opened by startPaintableStyle; the leading semicolon ends whatever
      // property was written last.
      out.println("; z-index: " + level + "}");

      // start a new style block every 2000 paintables
      if(i > 0 && i % 2000 == 0) {
        out.println("</style>");
        out.println("<style>");
      }
    }

    Enumeration fsize = fontsize.keys();

    while(fsize.hasMoreElements()) {
      float size = ((Float) fsize.nextElement()).floatValue();
      // With the default ratios, a 12 point font gives the rule TD.size1080 { Font-Size: 10.8pt}.
      out.println("TD.size" + getFontSizeID(size) + " { Font-Size: " + size + fontPt + "}");
    }

    // Any of these cases needs the page background rendered as an image; otherwise pagebg stays a
    // Color and no images are produced here.
    if(shapesVec.size() > 0 && rootGrid == null ||
       (!cssTable && rootGrid != null && !rootGrid.isEmpty()) ||
       pagebg instanceof Image && (page.getBackgroundLayout() == StylePage.BACKGROUND_CENTER ||
                                   page.getBackgroundSize() != null) ||
       StyleCore.isLimited()) {
      // img is transparent, while bgImg is opaque and filled white. All drawing below goes into
      // bgImg; img is only kept in shapeImg.
      Image img = Tool.createImage(pageWidth, pageHeight, true);
      Graphics g = img.getGraphics();
      Image bgImg = Tool.createImage(pageWidth, pageHeight, false);
      Graphics big = bgImg.getGraphics();
      big.setColor(Color.white);
      big.fillRect(0, 0, pageWidth, pageHeight);
      // Both graphics are shifted by the HTML offsets, less the subclass's x adjustment scaled by
      // xratio, so painted content lines up with the offset page.
      big.translate(xoffset - (int) Math.round(getXAdjustment() * xratio), yoffset);
      g.translate(xoffset - (int) Math.round(getXAdjustment() * xratio), yoffset);

      if(StyleCore.isLimited()) {
        Util.drawWatermark(big, new Dimension(pageWidth, pageHeight));
      }

      page.paintBg(big, xratio, yratio);

      if(shapesVec.size() > 0 && rootGrid == null) {
        for(int i = 0; i < shapesVec.size(); i++) {
          ShapePaintable obj = (ShapePaintable) shapesVec.elementAt(i);
          PageLayout.Shape shape = obj.getShape();
          // The shared shape is scaled for painting and reset to 1,1 right after, so later
          // painting of the same shape uses unscaled coordinates.
          shape.setScale(xratio, yratio);

          // section shapes and page background shapes are not drawn here
          if(!(obj.getContainer() instanceof SectionBand) &&
             !isPageBackground(obj)) {
            obj.paint(big);
          }

          shape.setScale(1, 1);
        }
      }

      if(!cssTable && rootGrid != null) {
        // The grid is cloned before scaling so that the page's own grid keeps its unscaled
        // geometry.
        GridPaintable obj = (GridPaintable) rootGrid.clone();
        obj.scale(xratio, yratio);
        obj.paint(big);
      }

      big.dispose();
      g.dispose();

      // From here on pagebg is an Image, which writePage writes as the outer table's background
      // attribute.
      pagebg = bgImg;
      shapeImg = img;
    }
  }

  protected boolean isPageBackground(ShapePaintable shape) {
    return false;
  }

  /**
   * Write the beginning of a paintable's style.
   */
  protected void startPaintableStyle(PrintWriter out, int idx,
                                     Paintable obj) {
    // The ID pattern divArea<prefix><page>_<index> must match the ID that writePage and
    // writeContainer put on the paintable's TD. With an empty prefix, paintable 12 on page 3 gives
    // #divArea3_12.
    out.print("#divArea" + getPrefix() + pn + "_" + idx + " {");
  }

  /**
   * Get the prefix.
   */
  protected String getPrefix() {
    return "";
  }

  /**
   * Write a separator to html.
   */
  protected void writeSeparator(PrintWriter out, SeparatorPaintable sep) {
    // Separators are written as HR rules as wide as their bounds; the element background colours
    // the rule when no foreground is set.
    int style = sep.getStyle();
    Color fg = sep.getElement().getForeground();

    if(fg == null) {
      fg = sep.getElement().getBackground();
    }

    writeLine(out, style, null, fg, sep.getBounds().width);
  }

  /**
   * Write a tab to html.
   */
  protected void writeTab(PrintWriter out, TabPaintable tab) {
    // A tab with fill 0 draws no leader line; otherwise the fill style is drawn bottom-aligned
    // across the tab's width.
    if(tab.getFill() == 0) {
      return;
    }

    writeLine(out, tab.getFill(), "bottom", tab.getElement().getForeground(),
              tab.getBounds().width);
  }

  /**
   * Overload without a colour; the full writeLine turns the missing colour into black.
   */
  protected void writeLine(PrintWriter out, int style, String align, int size) {
    writeLine(out, style, align, null, size);
  }

  /**
   * Write a line.
   */
  protected void writeLine(PrintWriter out, int style, String align,
                           Color fcolor, int size) {
    // Writes an HR whose top border carries the line style. Dashed variants become dashed,
    // DOT_LINE dotted, HEAVY_DOT a 2px dotted border, DOUBLE_LINE a 3px double border, and
    // anything else solid; style 0 writes nothing. SIZE is the line width rounded up, and WIDTH is
    // the length scaled by xratio, so a length of 100 gives about 130 with the default ratio.
    if(fcolor == null) {
      fcolor = Color.black;
    }

    int lwidth = (int) Math.ceil(Common.getLineWidth(style));
    String type = "";
    String color = Tool.colorToHTMLString(fcolor);

    if(style == 0) {
      return;
    }

    if(style == StyleConstants.DASH_LINE || style == StyleConstants.MEDIUM_DASH || style == StyleConstants.LARGE_DASH) {
      type = " style=\"BORDER-TOP-COLOR: #" + color + "; " +
        "BORDER-TOP-STYLE: dashed;";
    }
    else if(style == StyleConstants.DOT_LINE) {
      type = " style=\"BORDER-TOP-COLOR: #" + color + "; " +
        "BORDER-TOP-STYLE: dotted;";
    }
    else if(style == HEAVY_DOT) {
      type = " style=\"BORDER-TOP-COLOR: #" + color + "; " +
        "BORDER-TOP-STYLE: dotted; BORDER-TOP-WIDTH: 2;";
    }
    else if(style == StyleConstants.DOUBLE_LINE) {
      type = " style=\"BORDER-TOP-COLOR: #" + color + "; " +
        "BORDER-TOP-STYLE: double; BORDER-TOP-WIDTH: 3";
    }
    else {
      type = " style=\"BORDER-TOP-COLOR: #" + color + "; " +
        "BORDER-TOP-STYLE: solid;";
    }

    // Bits 0x4000 or 0x8000 in the style select the HR written without NOSHADE; every other style
    // gets NOSHADE.
    boolean noShade = (style & 0x4000) != 0 || (style & 0x8000) != 0;

    if(align != null) {
      type += "; vertical-align: " + align;
    }

    type += "; overflow: hidden;\"";

    if(noShade) {
      out.print("<HR ALIGN=left SIZE=\"" + lwidth + "\" WIDTH=\"" +
                (size * xratio) + "\"" + type + ">");
    }
    else {
      out.print("<HR NOSHADE ALIGN=left SIZE=\"" + lwidth +
                "\" WIDTH=\"" + (size * xratio) + "\"" + type + " >");
    }
  }

  /**
   * Write a painter to html.
   */
  protected void writePainter(PrintWriter out, PainterPaintable obj,
                              int object, String mapName) {
    // Handles three cases. FieldPainter painters become form controls. HTML sources and HTML
    // presenters are written as markup. Every other painter is rasterized and written as an IMG,
    // optionally tied to an image map.
    Painter painterp = obj.preparePainter();
    ReportElement elem = obj.getElement();

    if(painterp instanceof FieldPainter) {
      // A field paintable with a nonzero x or y offset writes nothing, so only its unshifted
      // paintable produces a control.
      if(obj.getXOffset() != 0 || obj.getYOffset() != 0) {
        return;
      }

      // style starts with the CSS font, then gains background and foreground colours, and is
      // reused in the style attribute of every control kind below.
      String style = getFontStyle(obj.getElement().getFont());

      if(obj.getBackground() != null) {
        style += " background-color: #" +
          Tool.colorToHTMLString(obj.getBackground()) + ";";
      }

      if(obj.getForeground() != null) {
        style += " color: #" +
          Tool.colorToHTMLString(obj.getForeground()) + ";";
      }

      // inserts holds request properties. At compose time, a User-Agent containing both checked
      // strings gets its fields written enabled.
      String disabled = ((FieldPainter) painterp).isEnabled() ? "" : "disabled";
      String agent = inserts.getProperty("User-Agent");

      if(isComposeTime() && agent != null && agent.indexOf("Mozilla") >= 0 &&
         agent.indexOf("Gecko") >= 0) {
        disabled = "";
      }

      String onChange = "";
      FieldPainter field = (FieldPainter) painterp;

      // Submit-on-change handlers are written only outside compose time; the control branches
      // below rewrite onChange only when it is non-empty.
      if(field.isSubmitOnChange() && !isComposeTime()) {
        onChange = "onChange=\"submitRequest(this.form, '" +
          field.getName() + "')\"";
      }

      Enumeration e = field.getHiddenFieldNames();

      while(e.hasMoreElements()) {
        String fname = (String) e.nextElement();

        // database login and stage flow fields are not written
        if(fname.startsWith("_Db_User") ||
           fname.startsWith("_Db_Password") ||
           fname.startsWith("__FENDATO_STAGE_FLOW_LEVEL__")) {
          continue;
        }

        // Hidden values are parameter-encoded and then byte-encoded before going into the
        // single-quoted value attribute.
        Object value = field.getHiddenField(fname);
        out.println("<INPUT type=hidden name='" + fname + "' value='" +
                    Tool.byteEncode(Tool.encodeParameter(value)) + "'>");
      }

      // hidden_style is the style before any width or height is added. Radio buttons and check
      // boxes use it for both the input and its label span.
      String hidden_style = style;

      boolean found = false; // has dimension?

      // An explicit element size sets width and height from the paintable dimension and marks
      // found, so the choice, list and text branches do not add a second size.
      if(((PainterElementDef) elem).getSize() != null) {
        Dimension dim = obj.getDimension();
        found = true;
        style += " width:" + (dim.width * xratio) + "px; "
          + " height:" + (dim.height * yratio) + ";";
      }

      // A non-empty onMouseDown script is not written itself; it is replaced by a call to the
      // function named click<field name>.
      String rscript = field.getOnMouseDown() != null ?
        field.getOnMouseDown() : "";

      if(rscript.length() > 0) {
        rscript = "click" + field.getName() + "();";
      }

      // Buttons and image buttons always get an onClick that makes that call, if any, and then
      // calls submitRequest2 with the field name and value. Other controls get an onClick only
      // when a script exists.
      if(painterp instanceof ButtonPainter ||
         painterp instanceof ImageButtonPainter) {
        rscript = "onClick=\"" + rscript + "submitRequest2(this.form, '" +
          field.getName() + "', '" + field.getValue() + "');\" ";
      }
      else {
        rscript = rscript.length() > 0 ? ("onClick=\"" + rscript + "\"") : "";
      }

      if(painterp instanceof ButtonPainter) {
        ButtonPainter butt = (ButtonPainter) painterp;
        out.println("<INPUT type=\"button\" name=\"" + butt.getName() + "\" "
                    + rscript + "style=\"" + style + "\" value=\"" +
                    Tool.encodeHTMLAttribute(butt.getText()) +
                    "\" " + disabled + ">");
      }
      else if(painterp instanceof ImageButtonPainter) {
        ImageButtonPainter butt = (ImageButtonPainter) painterp;
        // The image of an image button is rasterized from the paintable and referenced through
        // getImageURI.
        String image = writeImage(obj);
        String src = null;

        if(image != null) {
          src = getImageURI(image);
        }

        out.println("<INPUT type=\"image\" name=\"" + butt.getName() + "\" " +
                    rscript + "value=\"" + butt.getName() + "\" src=\"" +
                    src + "\" " + disabled + " style=\"" + style + "\" border=0>");
      }
      else if(painterp instanceof RadioButtonPainter) {
        RadioButtonPainter radio = (RadioButtonPainter) painterp;
        RadioButtonElement elem2 = (RadioButtonElement) obj.getElement();
        String selected = radio.isSelected() ? "checked" : "";

        // A parameterized radio button submits with only its group; otherwise the radio's name is
        // passed as well.
        if(onChange.length() > 0) {
          if(elem2.isParameterized()) {
            onChange = "onClick=\"submitRequest(this.form, '" + radio.getGroup() + "')\"";
          }
          else {
            onChange = "onClick=\"submitRequest(this.form, '" +
              radio.getGroup() + "','" + radio.getName() + "')\"";
          }
        }

        // The value is the radio's name passed through encodeParameter, which here is toString,
        // and then byte-encoded.
        String value = Tool.byteEncode(encodeParameter(radio.getName()));
        out.println("<INPUT type=\"radio\" name=\"" +
                    radio.getGroup() + "\"" +
                    " style=\"" + hidden_style + "\"" +
                    " value=\"" + value + "\""
                    + " " + selected + " " + disabled + " " + onChange + " " + rscript + ">" +
                    "<span style=\"" + hidden_style + "\">" +
                    Tool.encodeHTMLAttribute(radio.getText()) + "</span>");
      }
      else if(painterp instanceof CheckBoxPainter) {
        CheckBoxPainter check = (CheckBoxPainter) painterp;
        CheckBoxElement checkElem = (CheckBoxElement) obj.getElement();
        String checked = check.isSelected() ? "checked" : "";

        if(onChange.length() > 0) {
          onChange = "onClick=\"submitRequest(this.form, '" +
            check.getName() + "')\"";
        }

        String value = null;
        String text = null;

        // A parameterized check box submits its data as the value and shows encoded text;
        // otherwise the name is the value and the text is shown as it is.
        if(checkElem.isParameterized()) {
          value = Tool.byteEncode(encodeParameter(check.getData()));
          text = encodeParameter(check.getText());
        }
        else {
          value = Tool.byteEncode(check.getName());
          text = check.getText();
        }

        out.println("<INPUT type=\"checkbox\" name=\"" +
                    check.getName() + "\" style=\"" + hidden_style +
                    "\" value=\"" + value + "\"" + " " + checked + " "
                    + disabled + " " + onChange + " " + rscript + ">" +
                    "<span style=\"" + hidden_style + "\">" +
                    Tool.encodeHTMLAttribute(text) + "</span>");
      }
      else if(painterp instanceof ChoicePainter) {
        ChoicePainter choice = (ChoicePainter) painterp;

        // Without an explicit size, the select box takes the paintable dimension scaled to HTML
        // pixels, so 100 by 20 becomes about 130px by 24px.
        if(!found) {
          Dimension dim = obj.getDimension();
          style += "width:" + (dim.width * xratio) + "px; " +
            "height:" + (dim.height * yratio) + "px;";
        }

        out.println("<SELECT name=\"" + choice.getName() + "\" " +
                    "style=\"" + style + "\" " + disabled + " " + onChange + " " + rscript + ">");

        Object[] cchoices = choice.getChoices();
        Object[] values = choice.getValues();

        boolean optional = choice.isOptional();
        // Called before the selected item is read below.
        choice.invalidateSelectedItem(cchoices, values);

        boolean ssubmit = false;

        // ssubmit decides whether a blank first OPTION is written. It starts true when the choice
        // is optional, or submits on change outside compose time. It becomes false if any value is
        // null, or if any label past the end of the values array is null or empty.
        if(optional || (choice.isSubmitOnChange() && !isComposeTime())) {
          ssubmit = true;

          for(int m = 0; m < cchoices.length; m++) {
            if(m < values.length) {
              if(values[m] == null) {
                ssubmit = false;
                break;
              }
            }
            else if(cchoices[m] == null || cchoices[m].equals("")) {
              ssubmit = false;
              break;
            }
          }
        }

        Object selectedItem = choice.getSelectedItem();
        boolean gotsel = false;

        for(int m = 0; m < cchoices.length; m++) {
          if(m == 0 && ssubmit) {
            boolean emptyselected = choice.getSelectedItem() == null;
            out.println("<OPTION " + (emptyselected ? "selected" : "") +
                        " value=\"" + Tool.encodeParameter(null) + "\">&nbsp;</OPTION>");
          }

          // The submitted value is values[m] when that array reaches index m, otherwise the label
          // itself.
          Object query = m < values.length ? values[m] : cchoices[m];
          boolean selected = false;

          // Only the first matching option is marked selected. An option matches when it is the
          // same object as the selected item, equals it, or has the same toString, so an Integer 3
          // matches the value "3". With no selection, no blank option and a required choice, the
          // first option is selected.
          if(!gotsel) {
            selected = (!optional && !ssubmit && selectedItem == null && m == 0) ||
              query == selectedItem ||
              (query != null && selectedItem != null &&
               (selectedItem.equals(query) ||
                selectedItem.toString().equals(query.toString())));
            gotsel = selected;
          }

          if(selected) {
            // sidxmap maps form.name to the index of the selected option.
            sidxmap.put(choice.getForm() + "." + choice.getName(), new Integer(m));
          }

          Object choiceObj = cchoices[m];

          // A null label shows the submitted value instead.
          if(choiceObj == null) {
            choiceObj = query;
          }

          out.println("<OPTION " + (selected ? "selected" : "") + " value=\"" +
                      Tool.byteEncode(Tool.encodeParameter(query)) + "\">" +
                      Tool.encodeHTMLAttribute(String.valueOf(choiceObj)) +
                      "</OPTION>");
        }

        out.println("</SELECT>");
      }
      else if(painterp instanceof ListPainter) {
        ListPainter list = (ListPainter) painterp;

        if(!found) {
          Dimension dim = obj.getDimension();
          style += "width:" + (dim.width * xratio) + "px; " +
            "height:" + (dim.height * yratio) + "px;";
        }

        out.println("<SELECT multiple=true size=\"4\" " +
                    "name=\"" + list.getName() + "\" style=\"" + style + "\" " + disabled + " " + onChange +
                    " " + rscript + ">");

        Object[] cchoices = list.getChoices();
        Object[] values = list.getValues();
        Object[] selected = list.getSelectedItems();

        // Selected items and each option value go through the same encodeParameter and
        // decodeParameter round trip, so set membership compares their decoded forms.
        Set set = new HashSet();

        if(selected != null) {
          for(int m = 0; m < selected.length; m++) {
            Object val = Tool.decodeParameter(Tool.encodeParameter(selected[m]));
            set.add(val);
          }
        }

        for(int m = 0; m < cchoices.length; m++) {
          Object query = m < values.length ? values[m] : cchoices[m];

          Object choiceObj = cchoices[m];

          if(choiceObj == null) {
            choiceObj = query;
          }

          String selectAttr = set.contains(
            Tool.decodeParameter(Tool.encodeParameter(query))) ? "selected" : "";

          out.println("<OPTION " + selectAttr + " value=\"" +
                      Tool.byteEncode(Tool.encodeParameter(query)) + "\">" +
                      Tool.encodeHTMLAttribute(String.valueOf(choiceObj)) +
                      "</OPTION>");
        }

        out.println("</SELECT>");
      }
      else if(painterp instanceof DateComboPainter) {
        DateComboPainter dcb = (DateComboPainter) painterp;

        if(onChange.length() > 0) {
          // Pressing Enter (key code 13) in the text box submits the date combo instead of an
          // onChange event.
          onChange = "onKeyPress=\"if(event.keyCode == 13) submitRequest(this.form, '" +
            dcb.getName() + "')\"";
        }

        out.println("<INPUT type=text name='" +
                    dcb.getName() + "'" + " value='" +
                    dcb.format(dcb.getDate()) + "' " + disabled + " style=\"" + style +
                    "\" " + onChange + " " + rscript +
                    ">");
      }
      else if(painterp instanceof TextFieldPainter) {
        TextFieldPainter text = (TextFieldPainter) painterp;

        if(!found) {
          Dimension dim = obj.getDimension();
          style += "width:" + (dim.width * xratio) + "px; height:" + (dim.height * yratio) + "px;";
        }

        out.println("<INPUT type=\"text\" " +
                    "name=\"" + text.getName() + "\"" +
                    " style=\"" + style + "\"" +
                    " value=\"" + Tool.encodeHTMLAttribute(text.getText()) + "\"" +
                    " size=\"" + text.getCols() +
                    "\" ");

        // A maxlength attribute is written only for a positive limit.
        if(text.getMaxLength() > 0) {
          out.print("maxlength=\"" + text.getMaxLength() + "\" ");
        }

        // For a text field, onChange is turned into an Enter-key handler, as for the date combo.
        if(onChange.length() > 0) {
          onChange = "onKeyPress=\"if(event.keyCode == 13) submitRequest(this.form, '" +
            text.getName() + "')\"";
        }

        out.println(disabled + " " + onChange + " " + rscript + ">");
      }
      else if(painterp instanceof TextAreaPainter) {
        TextAreaPainter text = (TextAreaPainter) painterp;

        if(!found) {
          Dimension dim = obj.getDimension();
          style += "width:" + (dim.width * xratio) + "px; height:" + (dim.height * yratio) + "px;";
        }

        out.print("<TEXTAREA name=\"" + text.getName() + "\"" + " style=\"" + style + "\"" +
                  " rows=" + text.getRows() + " cols=" + text.getCols() +
                  " " + disabled + " " + rscript + ">");
        out.print(Tool.encodeHTMLAttribute(text.getText()));
        out.println("</TEXTAREA>");
      }
    }
    else if(painterp instanceof HTMLSource) {
      // HTML source is embedded directly rather than rasterized.
      writeHTMLSource(out, obj, (HTMLSource) painterp);
    }
    else if(painterp instanceof PresenterPainter
            && ((PresenterPainter) painterp).getPresenter()
               instanceof HTMLPresenter) {
      // An HTML presenter's object is written through its toString; a null object writes nothing.
      Object obj2 = ((PresenterPainter) painterp).getObject();

      if(obj2 != null) {
        writeHTMLSource(out, obj, new HTMLSource(obj2.toString()));
      }
    }
    else {
      Rectangle bounds = obj.getBounds();
      String imagesrc = null;
      boolean found = false;

      // found marks an image painter, the only case in which writePainterImage may add width and
      // height. An untransformed image is written directly; otherwise the whole paintable is
      // rasterized.
      if(painterp instanceof ImagePainter) {
        Image img = ((ImagePainter) painterp).getImage();

        // A missing image writes nothing, not even the closing tag.
        if(img == null) {
          return;
        }

        found = true;

        if(!isIdentityTransform(obj)) {
          imagesrc = writePaintableImage(obj);
        }
        else {
          imagesrc = writeImage(img);
        }
      }
      else {
        imagesrc = writeImage(obj);
      }

      // A special tag from a subclass is written before the image and closed with </A>, and the
      // IMG then gets the element ID as alt text.
      String favorites = getPainterSpecialTag(obj);
      String closetag = favorites != null ? "</A>" : "";
      String bodyattr = favorites != null ?
        " alt=\"" + obj.getElement().getID() + "\"" : "";

      if(favorites != null) {
        out.print(favorites);
      }

      // If no image was produced, only the closing tag, possibly empty, is written.
      if(imagesrc != null) {
        if(obj instanceof MapPainterPaintable) {
          writeMapImage(imagesrc, (MapPainterPaintable) obj,
                        found, elem, bounds, mapName, bodyattr, out);
        }
        else {
          writePainterImage(imagesrc, found, elem, bounds, mapName,
                            bodyattr, out);
        }
      }

      out.println(closetag);
    }
  }

  /**
   * Get item 'select next item' label of zoom link.
   */
  protected String getRepeatItemLabel() {
    return "Select next item";
  }

  /**
   * Writes the IMG tag for a painter image. Width and height are added only for image painters,
   * and only when image scaling is on or the element has an explicit size; bounds of 100 by 50
   * then give width=130 height=60 with the default ratios.
   */
  private void writePainterImage(String imagesrc, boolean found,
                                 ReportElement elem, Rectangle bounds, String mapName,
                                 String bodyattr, PrintWriter out) {
    out.print("<IMG SRC=\"" + getImageURI(imagesrc) + "\" BORDER=0 VSPACE=0 HSPACE=0" + bodyattr);

    if(found) {
      boolean dimfound = elem instanceof PainterElement &&
        ((PainterElement) elem).getSize() != null;

      if(scaleimage || dimfound) {
        out.print(" width=" + (int) (bounds.width * xratio) +
                  " height=" + (int) (bounds.height * yratio));
      }
    }

    if(mapName != null) {
      out.print(" usemap=\"" + mapName + "\">");
    }
    else {
      out.print(">");
    }
  }

  /**
   * Write the image of a map painter.
   */
  protected void writeMapImage(String imagesrc, MapPainterPaintable obj,
                               boolean found, ReportElement elem, Rectangle bounds, String mapName,
                               String bodyattr, PrintWriter out) {
    // Hook so subclasses can write map painters differently; here it is identical to
    // writePainterImage.
    writePainterImage(imagesrc, found, elem, bounds, mapName, bodyattr, out);
  }

  /**
   * Check if only scale the painter paintable.
   */
  protected boolean isIdentityTransform(PainterPaintable obj) {
    return obj.isIdentityTransform();
  }

  /**
   * Check if painter needs scaling.
   */
  protected boolean isScalable(PainterPaintable obj) {
    return obj.getPainter().isScalable();
  }

  /**
   * Write a painter to a file.
   */
  protected void writePainter(PrintWriter out, Painter painter,
                              Color fg, Color bg, Color defaultBg, Insets space,
                              Dimension dim) {
    // Writes a painter as an IMG for table cell content; a null dim uses the painter's preferred
    // size. HSPACE and VSPACE take the larger of each pair of opposite insets, so left 2 and right
    // 5 give HSPACE=5.
    String img = writeImage(painter, dim == null ? painter.getPreferredSize()
                            : dim, fg, bg, defaultBg, false);
    out.print("<IMG SRC=\"" + getImageURI(img) + "\"");

    if(space != null) {
      out.print(" HSPACE=" + Math.max(space.left, space.right) + " VSPACE=" +
                Math.max(space.top, space.bottom));
    }
    else {
      out.print(" HSPACE=0 VSPACE=0");
    }

    out.println(" BORDER=0>");
  }

  /**
   * Anti-aliasing is on unless image.antialias is set to something other than true; no other hints
   * are added.
   */
  protected RenderingHints getRenderingHints() {
    Map desktopHints = new HashMap();
    // enable anti-aliasing, unless turned off by the property
    String aaProp = ReportEnv.getProperty("image.antialias", "true");

    if(aaProp.equalsIgnoreCase("true")) {
      desktopHints.put(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_ON);
    }

    return new RenderingHints(desktopHints);
  }

  /**
   * Write an image to a file.
   */
  protected String writeImage(Painter painter, Dimension dim, Color fg,
                              Color bg, Color defaultBg, boolean respectSize) {
    // Renders a painter into a new image of size dim and returns the name that writeImage(Image)
    // gives it. A MetaImage is written as it is, without rendering. respectSize scales dim first,
    // so 100 by 50 becomes 130 by 60 with the default ratios.
    if((painter instanceof ImagePainter) &&
       (((ImagePainter) painter).getImage() instanceof MetaImage)) {
      return writeImage(((ImagePainter) painter).getImage());
    }

    if(respectSize) {
      dim = new Dimension((int) Math.round(dim.width * xratio), (int) Math.round(dim.height * yratio));
    }

    Image img = Tool.createImage(dim.width, dim.height, true);
    Graphics g = img.getGraphics();

    if(g instanceof Graphics2D) {
      ((Graphics2D) g).addRenderingHints(getRenderingHints());
    }

    // A null foreground becomes black. A null background takes the default background, or white
    // when that is also null.
    if(fg == null) {
      fg = Color.black;
    }

    if(bg == null) {
      bg = defaultBg == null ? Color.white : defaultBg;
    }

    // Charts are filled with the default background, or white, rather than with the element
    // background.
    if(!(painter instanceof ChartPainter)) {
      g.setColor(bg);
    }
    else {
      g.setColor(defaultBg == null ? Color.white : defaultBg);
    }

    g.fillRect(0, 0, dim.width, dim.height);
    g.setColor(fg);

    if(painter instanceof ChartPainter) {
      ((ChartPainter) painter).paint(g, 0, 0, dim.width, dim.height, false);
    }
    else {
      painter.paint(g, 0, 0, dim.width, dim.height);
    }

    g.dispose();
    return writeImage(img);
  }

  /**
   * Write an image for a paintable.
   */
  protected String writePaintableImage(Paintable obj) {
    // Rasterizes a paintable at its bounds scaled by the HTML ratios, or at scale 1 when the
    // painter keeps an identity transform. Scalable painters are painted from a scaled copy at
    // their original position; others are painted through a scaled Graphics2D. The result may come
    // from, or go into, the subclass image cache, keyed by the unscaled bounds and the painter.
    PainterPaintable ppobj = obj instanceof PainterPaintable ?
      (PainterPaintable) obj : null;
    boolean scalable = ppobj != null && isScalable(ppobj);
    Rectangle rect = obj.getBounds();
    Rectangle aa = rect;
    String img = null;
    Color bg = getPageBackground(obj.getElement());
    double xfactor = xratio;
    double yfactor = yratio;

    if(isIdentityTransform(ppobj)) {
      xfactor = 1;
      yfactor = 1;
    }

    // The width is rounded up while the other values are truncated; bounds (10,20,101,50) with
    // ratios 1.3 and 1.2 give (13,24,132,60).
    Rectangle srect = new Rectangle((int) (rect.x * xfactor),
                                    (int) (rect.y * yfactor),
                                    (int) Math.ceil(rect.width * xfactor),
                                    (int) (rect.height * yfactor));

    ppobj = scalable ? getScaledPainterPaintable(ppobj) : ppobj;

    // A scaled size of zero in either direction produces no image, and null is returned.
    if(srect.width > 0 && srect.height > 0) {
      Image anti = getCachedImage(aa, ppobj.getPainter());

      if(anti == null) {
        boolean trans = true;
        Image img2 = Tool.createImage(srect.width, srect.height, trans);
        Graphics g2 = img2.getGraphics();
        g2.setColor(bg);
        g2.fillRect(0, 0, srect.width, srect.height);
        g2.setColor(Color.black);

        if(scalable && ppobj != null) {
          // The scaled copy keeps the unscaled x and y of the original, so translating by those
          // puts it at the image origin.
          g2.translate(-aa.x, -aa.y);
          ppobj.paint(g2);
        }
        else {
          // Other paintables are moved to the scaled origin and drawn through a scale transform,
          // which requires a Graphics2D.
          g2.translate(-srect.x, -srect.y);
          ((Graphics2D) g2).scale(xfactor, yfactor);
          obj.paint(g2);
        }

        g2.dispose();
        anti = img2;
        cacheImage(aa, ppobj.getPainter(), anti);
      }

      img = writeImage(anti);
    }

    return img;
  }

  /**
   * Get the cached html image.
   */
  protected Image getCachedImage(Rectangle bounds, Painter painter) {
    // Returns null, so every image is rendered afresh; subclasses can override this and cacheImage
    // to reuse images.
    return null;
  }

  /**
   * Cache a html image.
   */
  protected void cacheImage(Rectangle bounds, Painter painter, Image img) {
  }

  /**
   * Write an image for a paintable, painting the painter directly if the
   * paintable is not transformed.
   */
  protected String writeImage(Paintable obj) {
    // Painter paintables with an identity transform are painted directly at their dimension,
    // scaled when the painter is scalable. Everything else goes through writePaintableImage.
    // getElementBackground falls back through section, report and page backgrounds to white, so bg
    // is never null.
    Color bg = getElementBackground(obj.getElement());

    if(obj instanceof PainterPaintable) {
      PainterPaintable ppobj = (PainterPaintable) obj;
      ReportElement elem = obj.getElement();

      if(isIdentityTransform(ppobj)) {
        Dimension dim = ppobj.getDimension();
        boolean scalable = isScalable(ppobj);
        Color defaultBg = getPageBackground(elem);

        return writeImage(ppobj.preparePainter(), dim, elem.getForeground(),
                          bg, defaultBg, scalable);
      }
    }

    return writePaintableImage(obj);
  }

  /**
   * Get a copy of a painter paintable scaled by the html ratios.
   */
  protected PainterPaintable getScaledPainterPaintable(Paintable obj) {
    // Returns a copy of a painter paintable with size, dimension and offsets multiplied by the
    // HTML ratios and rounded, keeping its unscaled x and y. A 200-wide paintable becomes 260 wide
    // with xratio 1.3. Copies are kept in scaledpts per original and reused. Each copy carries
    // over the original's hyperlink, report parameters and, when archived, its per-shape links.
    PainterPaintable scaled = (PainterPaintable) scaledpts.get(obj);

    if(scaled != null) {
      return scaled;
    }

    PainterPaintable pobj = (PainterPaintable) obj;
    Rectangle bounds = pobj.getBounds();
    Dimension dim = pobj.getDimension();
    int w = (int) Math.round(bounds.getWidth() * xratio);
    int h = (int) Math.round(bounds.getHeight() * yratio);
    int xoff = pobj.getXOffset();
    int yoff = pobj.getYOffset();
    Hyperlink.Ref firstLink;

    // The first link is read from the original before the copy is built, so its report parameters
    // can be passed to the copy's links.
    if(pobj instanceof MultiHyperlinksPaintable) {
      // a paintable without any link (a map or chart with none) has no first link
      Enumeration plinks = ((MultiHyperlinksPaintable) pobj).getHyperlinkEnumeration();
      firstLink = plinks.hasMoreElements() ? (Hyperlink.Ref) plinks.nextElement() : null;
    }
    else {
      firstLink = pobj.getHyperlink();
    }

    Hyperlink.Ref link = pobj.getHyperlink();
    Hashtable shapeLinks = new Hashtable();

    // remember the shape hyperlinks of the original painter
    if(pobj instanceof LinkedShapePainterPaintable && isArchived() &&
       pobj.getPainter() instanceof LinkedShapePainter) {
      LinkedShapePainterPaintable lobj = (LinkedShapePainterPaintable) pobj;
      LinkedShapePainter painter = (LinkedShapePainter) pobj.getPainter();

      // Links are stored per dataset index i and item j under the key "i_j", one entry per shape,
      // and only for positions that have shapes.
      for(int i = 0; i < painter.getDatasetCount(); i++) {
        for(int j = 0; j < painter.getDatasetSize(); j++) {
          Shape[] shapes = painter.getShapes(i, j);
          Hyperlink.Ref[] refs = new Hyperlink.Ref[shapes.length];

          for(int k = 0; k < shapes.length; k++) {
            refs[k] = lobj.getHyperlink(shapes[k]);
          }

          if(shapes.length > 0) {
            shapeLinks.put(i + "_" + j, refs);
          }
        }
      }
    }

    try {
      Painter painter = pobj.getPainter();

      // Chart painters are cloned so that painting the copy does not change the original chart
      // painter.
      if(painter instanceof ChartPainter) {
        painter = (Painter) ((ChartPainter) painter).clone();
      }

      // The copy is built through the paintable class's own twelve-argument constructor, so
      // subclasses keep their type. Any failure is logged as a warning, and a plain
      // PainterPaintable is built from the same arguments instead.
      pobj = (PainterPaintable) obj.getClass().getConstructor(
        float.class, float.class, float.class, float.class, Dimension.class,
        int.class, int.class, ReportElement.class, Painter.class, int.class,
        int.class, int.class).newInstance(
        new Float((float) bounds.getX()), new Float((float) bounds.getY()),
        new Float(w), new Float(h),
        new Dimension((int) Math.round(dim.width * xratio),
                      (int) Math.round(dim.height * yratio)),
        new Integer(w), new Integer(h), pobj.getElement(), painter,
        new Integer((int) Math.round(xoff * xratio)),
        new Integer((int) Math.round(yoff * yratio)),
        new Integer(pobj.getRotation()));
    }
    catch(Exception ex) {
      ReportLog.print(ex, ReportLog.WARNING);
      pobj = new PainterPaintable((float) bounds.getX(), (float) bounds.getY(),
        w, h, new Dimension((int) Math.round(dim.width * xratio),
                            (int) Math.round(dim.height * yratio)),
        w, h, pobj.getElement(), pobj.getPainter(),
        (int) Math.round(xoff * xratio), (int) Math.round(yoff * yratio),
        pobj.getRotation());
    }

    // pass the report parameters of the first link to the new links
    if(firstLink != null && firstLink.isSendReportParameters()) {
      Enumeration links;

      if(pobj instanceof MultiHyperlinksPaintable) {
        links = ((MultiHyperlinksPaintable) pobj).getHyperlinkEnumeration();
      }
      else {
        Hyperlink.Ref plink = pobj.getHyperlink();
        links = Tool.enumerate(new Object[] {plink});
      }

      while(links.hasMoreElements()) {
        Hyperlink.Ref ref = (Hyperlink.Ref) links.nextElement();
        Enumeration names = firstLink.getParameterNames();

        while(names.hasMoreElements()) {
          String name = (String) names.nextElement();

          // Only parameters missing from the copy's link are filled in; values it already has are
          // kept.
          if(ref.getParameter(name) == null) {
            ref.setParameter(name, firstLink.getParameter(name));
          }
        }
      }
    }

    if(link != null) {
      pobj.setHyperlink(link);
    }

    // The chart copy is painted once into an EmptyGraphics before its shapes are read and their
    // links restored below.
    if(pobj instanceof ChartPainterPaintable) {
      pobj.paint(new EmptyGraphics());
    }

    if(shapeLinks.size() > 0 && pobj instanceof LinkedShapePainterPaintable &&
       pobj.getPainter() instanceof LinkedShapePainter) {
      LinkedShapePainterPaintable lobj = (LinkedShapePainterPaintable) pobj;
      LinkedShapePainter painter = (LinkedShapePainter) pobj.getPainter();

      for(int i = 0; i < painter.getDatasetCount(); i++) {
        for(int j = 0; j < painter.getDatasetSize(); j++) {
          Shape[] shapes = painter.getShapes(i, j);
          Hyperlink.Ref[] refs = (Hyperlink.Ref[]) shapeLinks.get(i + "_" + j);

          // The loop is bounded by both arrays because the copy may report a different number of
          // shapes than was saved.
          for(int k = 0; k < shapes.length && k < refs.length; k++) {
            if(refs[k] != null) {
              lobj.setHyperlink(shapes[k], refs[k]);
            }
          }
        }
      }
    }

    scaledpts.put(obj, pobj);
    return pobj;
  }

  /**
   * Write a text box to html.
   */
  protected void writeTextBox(PrintWriter out, PainterPaintable obj,
                              TextPainter painter, ReportElement elem,
                              String link) {
    // Takes the background from the paintable and the foreground from the painter.
    Color background = obj.getBackground();
    Color foreground = painter.getForeground();

    writeTextBox(out, obj, painter, elem, link, foreground, background);
  }

  /**
   * Write a text box to html.
   */
  protected void writeTextBox(PrintWriter out, PainterPaintable obj,
                              TextPainter painter, ReportElement elem,
                              String link, Color foreground,
                              Color background) {
    // Writes a text box as a one-cell table, or as a layout with grey shadow cells when the
    // painter has a shadow. Borders come from the per-side insets when any is nonzero, with -1
    // read as 0; otherwise they come from the single border width. CSS mode writes them as style
    // properties; other modes write only BORDER=0 or 1.
    Rectangle rect = obj.getBounds();
    Insets borders = painter.getBorders();
    boolean shadow = painter.isShadow();
    boolean justify = ((TextBoxElement) elem).isJustify();
    int align = painter.getTextAlignment();
    int linespace = painter.getSpacing();
    Font font = painter.getFont();
    Insets padding = painter.getPadding();
    Color borderPaint = painter.getBorderColor();
    borderPaint = borderPaint == null ? foreground : borderPaint;
    int border_width = painter.getBorder();
    Insets borders0 = null;

    if(borders != null && (borders.top != 0 || borders.left != 0 ||
       borders.bottom != 0 || borders.right != 0)) {
      int top = (borders.top != -1) ? borders.top : 0;
      int left = (borders.left != -1) ? borders.left : 0;
      int bottom = (borders.bottom != -1) ? borders.bottom : 0;
      int right = (borders.right != -1) ? borders.right : 0;
      borders0 = new Insets(top, left, bottom, right);
    }
    else {
      // a border width of -1 means no border is drawn
      int width = (border_width == -1) ? 0 : border_width;
      borders0 = new Insets(width, width, width, width);
    }

    String str = "";

    if(!cssTable) {
      boolean noBorder = (borders0.top == 0 && borders0.left == 0 &&
                          borders0.bottom == 0 && borders0.right == 0);
      str = " BORDER=" + ((noBorder) ? 0 : 1) + " ";
    }

    int padding1 = 0;

    // Justified italic text gets a cell spacing of 3 instead of 0.
    if(justify && font != null && font.isItalic()) {
      padding1 = 3;
    }

    boolean inSection = obj.isInSection();
    // Inside a section the table fills its cell; elsewhere it takes the scaled bounds width.
    out.println("\n<TABLE " + str + " CELLSPACING=" + padding1 +
                " CELLPADDING=0" +
                " WIDTH=" + (inSection ? "100%" : "" + rect.width * xratio) +
                " HEIGHT=" + (rect.height * yratio) + ">\n<TR>");
    String style = "";

    if(cssTable) {
      String al = "";
      String tBorderStyle = getBorderStyle2(borders0.top, "top",
                                            borderPaint);
      String lBorderStyle = getBorderStyle2(borders0.left, "left",
                                            borderPaint);
      String bBorderStyle = getBorderStyle2(borders0.bottom, "bottom",
                                            borderPaint);
      String rBorderStyle = getBorderStyle2(borders0.right, "right",
                                            borderPaint);
      String paddingStyle = "";
      String lineHeight = "";

      if(justify) {
        al = "white-space:normal; text-align:justify; ";
      }

      if(padding != null) {
        paddingStyle = "padding-top: " + padding.top + "px;" +
          "padding-bottom: " + padding.bottom + "px;" +
          "padding-left: " + padding.left + "px;" +
          "padding-right: " + padding.right + "px;";
      }

      // A non-zero line spacing is added to the scaled font size, so spacing 2 on a 12 point font
      // gives line-height 12.8pt with the default ratios.
      if(linespace != 0) {
        lineHeight = "line-height:" + (linespace +
                                       getCellFontSize(font, font)) + "pt";
      }

      String fontVariant = "";

      if((font.getStyle() & StyleConstants.SMALLCAPS) != 0) {
        fontVariant = "font-variant:small-caps;";
      }

      style = " Style=\"" + fontVariant + al + tBorderStyle +
        lBorderStyle + bBorderStyle + rBorderStyle +
        paddingStyle + lineHeight + "\" ";
    }

    // getCellFontSpec with the same font twice gives the size class for the painter font.
    out.print("\n<TD " + style + getCellFontSpec(font, font));

    if(shadow) {
      out.print(" rowspan=2 colspan=2");
    }

    // White backgrounds are not written.
    if(background != null && !background.equals(Color.white)) {
      out.print(" BGCOLOR=\"#" + Tool.colorToHTMLString(background) + "\"");
    }

    // Vertical alignment bits are 8 for top, 0x10 for middle and 0x20 for bottom; the horizontal
    // bits are read as in writePaintable.
    if((align & 8) != 0) {
      out.print(" VALIGN=TOP");
    }
    else if((align & 0x10) != 0) {
      out.print(" VALIGN=MIDDLE");
    }
    else if((align & 0x20) != 0) {
      out.print(" VALIGN=BOTTOM");
    }

    if((align & 2) != 0) {
      out.print(" align=center");
    }
    else if((align & 4) != 0 || (align & 0x80) != 0) {
      out.print(" align=right");
    }

    // With a shadow, the text cell is 5 units smaller each way before scaling, so width 100
    // becomes 95 times 1.3. The grey cells written after the text fill the space left over.
    if(shadow) {
      out.print(" WIDTH=" + (rect.width - 5) * xratio + " Height=" +
                (rect.height - 5) * yratio + ">");
    }
    else {
      out.print(" WIDTH=\"100%\" Height=" + rect.height * yratio + ">");
    }

    if(link != null && link.length() > 0) {
      out.print(link);
    }

    StringBuffer str1 = new StringBuffer();

    // Justified text is written as one unbroken string. Other text is broken by the painter for
    // the zoomed bounds, and the lines are joined with newlines.
    if(justify) {
      str1.append(painter.getDisplayText());
    }
    else {
      String[] strings = painter.processText((int) (rect.width * getZoom()),
                                             (int) (rect.height * getZoom()), -1,
                                             obj.getYOffset(), getFontSize(painter.getFont().getSize()));

      for(int m = 0; m < strings.length; m++) {
        if(m > 0) {
          str1.append("\n");
        }

        str1.append(strings[m]);
      }
    }

    // The text is written with the painter font and the chosen foreground; the link, if any, wraps
    // it inside the cell.
    writeText(out, str1.toString(), font, foreground);

    if(link != null && link.length() > 0) {
      out.print("</a>");
    }

    if(shadow) {
      // Closes the text cell with a 5 by 5 spacer and a grey strip down the right side, then adds
      // a row with a spacer and grey strips along the bottom, forming the shadow.
      out.println("<TD width=5 height=5></TD></TR><TR><TD height=" +
                  (((rect.height - 5) * yratio) - 5) +
                  " bgcolor=#DEDEDE></TD></TR>" +
                  "<TR><TD width=5 height=5></TD>" +
                  "<TD width=" + (((rect.width - 5) * xratio) - 5) +
                  " bgcolor=#DEDEDE></TD>" +
                  "<TD width=5 height=5 bgcolor=#DEDEDE></TD>");
    }
    else {
      out.println("</TD>");
    }

    out.println("</TR></TABLE>");
  }

  /**
   * Write a table to html, using html <table> tag.
   */
  protected void writeTable(PrintWriter out, TablePaintable tobj,
                            TableLens table, int object, int rapidSearchRow) {
    // Writes the visible part of a table as an HTML table: a width row for the columns, then one
    // TR per visible row with one cell per visible column. Header rows and columns are always
    // visited before the loops jump to the table region. With 2 header rows and a region at y 30
    // of height 10, the rows written are 0, 1 and 30 to 39. rapidSearchRow marks the row whose
    // next written cell gets the findTarget anchor.
    Rectangle dtableRegion = tobj.getTableRegion();
    boolean outputRowBoundary = false;
    // Tables whose element type is Form use spaced cells and a width scaled by tableratio, and
    // only they can underline odd columns.
    boolean outputColBoundary = tobj.getElement().getType().equals("Form");
    boolean lastRow = false;
    Hashtable spanned = new Hashtable();

    boolean hasBorder = false;
    PerRegionTableLens rtable = null;
    TableLens tself = table;

    // Walks the filter chain to its base lens; the last PerRegionTableLens found on the way is
    // told which region is being written.
    while(tself instanceof TableFilter) {
      if(tself instanceof PerRegionTableLens) {
        rtable = (PerRegionTableLens) tself;
      }

      tself = ((TableFilter) tself).getTable();
    }

    if(rtable != null) {
      rtable.setRegion(dtableRegion);
    }

    // Without CSS, a border on any visible cell makes the whole table BORDER=1. The inner break
    // ends only the column loop for that row.
    if(!cssTable) {
      for(int m = 0; m < dtableRegion.y + dtableRegion.height; m++) {
        if(m >= table.getHeaderRowCount() && m < dtableRegion.y) {
          m = dtableRegion.y;
        }

        for(int n = 0; n < dtableRegion.x + dtableRegion.width; n++) {
          if(n >= table.getHeaderColCount() && n < dtableRegion.x) {
            n = dtableRegion.x;
          }

          if(table.getRowBorder(m, n) != 0 || table.getColBorder(m, n) != 0) {
            hasBorder = true;
            break;
          }
        }
      }
    }

    // Rows with table-of-contents targets are marked so that their cells write
    // target<object>_<row> anchors.
    BitSet tocRowSet = new BitSet(dtableRegion.height);
    TableTarget[] tocRows = tobj.getTableTargets();

    if(tocRows != null) {
      for(int i = 0; i < tocRows.length; i++) {
        tocRowSet.set(tocRows[i].getRow());
      }
    }

    outputRowBoundary = outputColBoundary && hasBorder;
    Rectangle bounds = tobj.getBounds();

    if(outputColBoundary) {
      out.println("<TABLE BORDER=0 CELLSPACING=3 CELLPADDING=0 WIDTH=" +
                  (bounds.width * tableratio) + ">");
    }
    else if(cssTable) {
      out.println("<TABLE CELLSPACING=0 CELLPADDING=0 WIDTH=100%>");
    }
    else {
      out.println("<TABLE BORDER=" + (hasBorder ? 1 : 0) +
                  " CELLSPACING=0 CELLPADDING=0 WIDTH=100%>");
    }

    boolean firstRow = true;

    // column widths
    out.print("<TR>");

    // Writes one empty sizing cell per visible column of non-zero width, widened by the sort
    // marker width when sorting on header and scaled by tableratio.
    for(int n = 0; n < dtableRegion.x + dtableRegion.width; n++) {
      if(n >= table.getHeaderColCount() && n < dtableRegion.x) {
        n = dtableRegion.x;
      }

      double colw = tobj.getColWidth(n);

      if(colw != 0) {
        if(tobj.isSortOnHeader()) {
          colw += sortOnHeaderWidth;
        }

        out.print("<TD WIDTH=\"" + (colw * tableratio) + "\"></TD>");
      }
    }

    out.println("</TR>");

    for(int m = 0; m < dtableRegion.y + dtableRegion.height; m++) {
      if(m >= table.getHeaderRowCount() && m < dtableRegion.y) {
        m = dtableRegion.y;
      }

      // Rows of zero height get no TR at all.
      if(table.getRowHeight(m) == 0) {
        continue;
      }

      out.println("<TR>");

      // tabSea and tocSea are fields, so once set they stay set until writeCell writes the anchor,
      // normally in the first written cell of the row.
      if(rapidSearchRow == m) {
        tabSea = true;
      }

      if(tocRowSet.get(m)) {
        tocSea = true;
      }

      boolean firstColumn = true;
      boolean lastColumn = false;
      boolean more = true;

      for(int n = 0; n < dtableRegion.x + dtableRegion.width; n++) {
        if(n >= table.getHeaderColCount() && n < dtableRegion.x) {
          n = dtableRegion.x;
        }

        Rectangle span = tobj.getSpanMap().get(m, n);
        int rowSpan = span == null ? 1 : Math.max(span.height, 1);
        int colSpan = span == null ? 1 : Math.max(span.width, 1);

        // lastRow and lastColumn become true when the cell's span reaches the end of the region.
        // lastRow is cleared after each written cell so the next cell recomputes it.
        if(dtableRegion.y + dtableRegion.height <= m + rowSpan) {
          lastRow = true;
        }

        if(dtableRegion.x + dtableRegion.width <= n + colSpan) {
          lastColumn = true;
        }

        Bounds cbounds = tobj.getPrintBounds(m, n, false);

        // Cells whose print bounds are empty, such as hidden or covered cells, are skipped. more
        // stays true for a row in which nothing was written, so firstRow carries over to the next
        // row.
        if(!(cbounds.width > 0 && cbounds.height > 0)) {
          lastRow = false;
          continue;
        }

        if(cssTable) {
          // The underline flag marks odd columns only when outputRowBoundary is on.
          writeCell(out, tobj, table, m, n, spanned,
                    n % 2 == 1 && outputRowBoundary, firstRow,
                    firstColumn, lastRow, lastColumn, tabSea, tocSea,
                    object);
        }
        else {
          writeCell(out, tobj, table, m, n, spanned,
                    n % 2 == 1 && outputRowBoundary,
                    tabSea, tocSea, object);
        }

        more = false;
        firstColumn = false;
        lastRow = false;
      }

      out.println("</TR>");

      if(!more) {
        firstRow = false;
      }
    }

    out.println("</TABLE>");
  }

  /**
   * Write a html source to file.
   */
  protected void writeHTMLSource(PrintWriter out, PainterPaintable obj,
                                 HTMLSource source) {
    // Writes HTML markup in a fixed-size, one-cell table using the element's font face, size
    // class, bold and italic. A fragment paintable shows only the part of the HTML that
    // HTMLPresenter.getFragment returns for its y offset and bounds.
    Font font = obj.getElement().getFont();
    Color foreground = obj.getForeground();
    Color background = obj.getBackground();
    Rectangle bounds = obj.getBounds();
    String html = source.getHTML();

    if(obj.isFragment()) {
      int yoff = obj.getYOffset();

      HTMLPresenter presenter = new HTMLPresenter();

      presenter.setFont(font);
      html = presenter.getFragment(html, yoff + 1, bounds.width,
                                   bounds.height);
    }

    out.println("<table width=" + bounds.width * xratio +
                " height=" + bounds.height * yratio +
                " CELLSPACING=\"0\" CELLPADDING=\"0\"" +
                " border=\"0\"><TR><TD ");

    // Black foregrounds and white backgrounds are left out.
    if(foreground != null &&
       !foreground.equals(Color.black)) {
      out.print(" FGCOLOR=\"#" +
                Tool.colorToHTMLString(foreground) + "\"");
    }

    if(background != null &&
       !background.equals(Color.white)) {
      out.print(" BGCOLOR=\"#" +
                Tool.colorToHTMLString(background) + "\"");
    }

    out.print(" VALIGN=TOP ALIGH=LEFT class=size" +
              getFontSizeID(getFontSize(font.getSize())) + ">");

    out.print("<font face=\"" + font.getFontName() + "\">");

    if(font.isBold()) {
      out.print("<B>");
    }

    if(font.isItalic()) {
      out.print("<I>");
    }

    out.println(html);

    if(font.isBold()) {
      out.println("</B>");
    }

    if(font.isItalic()) {
      out.println("</I>");
    }

    out.println("</font></TD></TR></table>");
  }

  /**
   * Write a table cell without css borders.
   */
  protected void writeCell(PrintWriter out, TablePaintable tobj,
                           TableLens table, int row, int col,
                           Hashtable spanned, boolean underline,
                           boolean hotspot, boolean toc, int object) {
    // Writes one plain TD for a table cell. A span is honoured only where it starts, or where the
    // region's first row or column cuts it. It is clipped to the region and reduced by hidden
    // columns and rows, adjusting the Rectangle from the span map in place. Cells already covered
    // by an earlier span write nothing.
    Font font = table.getFont(row, col);
    ReportElement elem = tobj.getElement();
    Rectangle span = tobj.getSpanMap().get(row, col);
    Rectangle region = tobj.getTableRegion();
    int hcol = 0;
    int hrow = 0;

    // When the region does not start right after the headers, keys in spanned are shifted by the
    // header counts; both writeCell variants use the same keys.
    if(region.x != table.getHeaderColCount()) {
      hcol = table.getHeaderColCount();
    }

    if(region.y != table.getHeaderRowCount()) {
      hrow = table.getHeaderRowCount();
    }

    if(span != null && (span.x == 0 || col == region.x) &&
       (span.y == 0 || row == region.y)) {
      // A span 3 wide at column 5, in a region covering columns 0 to 6, is cut to 2, and to 1 if
      // column 6 has width 0.
      span.width = Math.min(span.width, region.x + region.width - col);
      span.height = Math.min(span.height, region.y + region.height - row);
      int hidden = 0;

      // hidden columns are not counted in the span
      for(int i = 0; i < span.width; i++) {
        int c = col + i;

        if((c >= 0 && c < table.getHeaderColCount() ||
            c >= region.x && c < region.x + region.width) &&
           tobj.getColWidth(c) == 0) {
          hidden++;
        }
      }

      span.width -= hidden;
      hidden = 0;

      for(int i = 0; i < span.height; i++) {
        int r = row + i;

        if((r >= 0 && r < table.getHeaderRowCount() ||
            r >= region.y && r < region.y + region.height) &&
           tobj.getRowHeight(r) == 0) {
          hidden++;
        }
      }

      span.height -= hidden;
    }
    else {
      span = null;
    }

    // spanned maps each covered cell to its negative offset from the span origin; the entries are
    // filled in when the origin is written.
    if(spanned.get(new Point(col - hcol, row - hrow)) != null) {
      return;
    }

    if(span != null && (span.width > 1 || span.height > 1)) {
      for(int i = 0; i < span.height; i++) {
        for(int j = 0; j < span.width; j++) {
          spanned.put(new Point(col - hcol + j, row - hrow + i),
                      new Point(-j, -i));
        }
      }

      out.print("<TD ROWSPAN=" + span.height + " COLSPAN=" + span.width + " "
                + getCellFontSpec(font, elem.getFont()));
    }
    else {
      out.print("<TD " + getCellFontSpec(font, elem.getFont()));
    }

    out.print(" style=\"line-height:" + getCellFontSize(font, elem.getFont()) + "pt\" ");
    Color bg;

    // A wide span takes its background from the column offset, otherwise from the row offset, so
    // covered cells use the origin's colour.
    if(span != null) {
      if(span.width > 1) {
        bg = table.getBackground(row, col + span.x);
      }
      else {
        bg = table.getBackground(row + span.y, col);
      }
    }
    else {
      bg = table.getBackground(row, col);
    }

    // The element background is the fallback, and white is not written.
    Color color = bg != null ? bg : tobj.getElement().getBackground();

    if(color != null && !color.equals(Color.white)) {
      out.print(" BGCOLOR=\"#" + Tool.colorToHTMLString(color) + "\"");
    }

    int align = tobj.getAlignment(row, col);

    if((align & 8) != 0) {
      out.print(" VALIGN=TOP");
    }
    else if((align & 0x10) != 0) {
      out.print(" VALIGN=MIDDLE");
    }
    else if((align & 0x20) != 0) {
      out.print(" VALIGN=BOTTOM");
    }

    if((align & 2) != 0) {
      out.print(" align=center");
    }
    else if((align & 4) != 0 || (align & 0x80) != 0) {
      out.print(" align=right");
    }

    if(!table.isLineWrap(row, col)) {
      out.print(" nowrap");
    }

    Rectangle bounds = tobj.getBounds();
    Bounds clip;

    // A span extending over more than one row uses the clipped cell bounds; other cells use their
    // print bounds.
    if(span != null && span.height - span.y > 1) {
      clip = tobj.getCellClip(row, col, span,
                              tobj.getCellBounds(row, col, false), 1f, 1f, false);
    }
    else {
      clip = tobj.getPrintBounds(row, col, false);
    }

    // The width is a percentage of the table width, so a 50-unit clip in a 200-unit table gives
    // 25.0%; the height is scaled by yratio.
    out.print(" WIDTH=\"" + (clip.width * 100f / bounds.width) + "%\"" +
              " Height=" + (clip.height * yratio) + ">");

    if(underline) {
      out.print("<U>");
    }

    writeCellContent(out, tobj, table, row, col, clip);

    if(underline) {
      out.print("</U>");
    }

    // Writing the anchor clears the pending flag, so only one cell gets it.
    if(hotspot) {
      out.println("<A name='findTarget'></A>");
      tabSea = false;
    }

    if(toc) {
      out.println("<a name='target" + object + "_" + row + "'></a>");
      tocSea = false;
    }

    out.println("</TD>");
  }

  /**
   * Write a table cell using css borders.
   */
  protected void writeCell(PrintWriter out, TablePaintable tobj,
                           TableLens table, int row, int col,
                           Hashtable spanned, boolean underline,
                           boolean firstRow, boolean firstCol,
                           boolean lastRow, boolean lastCol,
                           boolean hotspot, boolean toc, int object) {
    // Writes one TD with per-side CSS borders. A cell always writes its own right and bottom
    // borders. It writes top and left borders on the first row or column, or where the neighbour
    // above or to the left lies in a span whose border there is 0. Spans are clipped as in the
    // plain variant.
    Rectangle region = tobj.getTableRegion();
    int hcol = 0;
    int hrow = 0;
    int rowSpan = 1;

    if(region.x != table.getHeaderColCount()) {
      hcol = table.getHeaderColCount();
    }

    if(region.y != table.getHeaderRowCount()) {
      hrow = table.getHeaderRowCount();
    }

    if(spanned.get(new Point(col - hcol, row - hrow)) != null) {
      return;
    }

    Font font = table.getFont(row, col);
    ReportElement elem = tobj.getElement();
    Rectangle span = tobj.getSpanMap().get(row, col);
    // spanTop and spanLeft tell whether this cell writes the span: at the span origin, or at the
    // region's first row or column.
    boolean spanTop = span != null && (span.y == 0 || row == region.y);
    boolean spanLeft = span != null && (span.x == 0 || col == region.x);

    if(span != null && !spanTop) {
      spanTop = false;

      // For a span starting above, spanTop becomes true if any row from the span origin down to
      // the row above this one has a non-zero height.
      for(int i = 0; i < -span.y; i++) {
        if(tobj.getRowHeight(row + span.y + i) > 0) {
          spanTop = true;
          break;
        }
      }
    }

    // Covered cells are recorded before hidden columns and rows are subtracted, so they cover the
    // whole clipped span.
    if(spanTop && spanLeft) {
      span.width = Math.min(span.width, region.x + region.width - col);
      span.height = Math.min(span.height, region.y + region.height - row);
      rowSpan = span.height;

      for(int i = 0; i < span.height; i++) {
        for(int j = 0; j < span.width; j++) {
          spanned.put(new Point(col - hcol + j, row - hrow + i),
                      new Point(-j, -i));
        }
      }

      int hidden = 0;

      // hidden columns are not counted in the span
      for(int i = 0; i < span.width; i++) {
        int c = col + i;

        if((c >= 0 && c < table.getHeaderColCount() ||
            c >= region.x && c < region.x + region.width) &&
           tobj.getColWidth(c) == 0) {
          hidden++;
        }
      }

      span.width -= hidden;
      hidden = 0;

      for(int i = 0; i < span.height; i++) {
        int r = row + i;

        if((r >= 0 && r < table.getHeaderRowCount() ||
            r >= region.y && r < region.y + region.height) &&
           tobj.getRowHeight(r) == 0) {
          hidden++;
        }
      }

      span.height -= hidden;
    }
    else {
      span = null;
    }

    String top = "";
    String bottom = "";
    String left = "";
    float bottomWidth = 0;
    int extraCols = 0;

    if(span != null) {
      extraCols = span.width - 1;
    }

    // The first written row takes its top border from the paintable's border above row 0.
    if(firstRow) {
      top = getBorderStyle2(tobj.getRowBorder(-1, col), "top",
                            table.getRowBorderColor(-1, col));
    }
    else {
      // On later rows a top border is written only when the cell above belongs to a span starting
      // further left whose own row border is 0.
      Point pt = (Point) spanned.get(new Point(col - hcol, row - hrow - 1));

      if(pt != null && pt.x < 0 &&
         table.getRowBorder(row + pt.y - 1, col + pt.x) == 0) {
        top = getBorderStyle2(table.getRowBorder(row - 1, col), "top",
                              table.getRowBorderColor(row - 1, col));
      }
    }

    // Left borders follow the same rule, using the cell to the left.
    if(firstCol) {
      left = getBorderStyle2(tobj.getColBorder(row, -1), "left",
                             table.getColBorderColor(row, -1));
    }
    else {
      Point pt = (Point) spanned.get(new Point(col - hcol - 1, row - hrow));

      if(pt != null && pt.y < 0 &&
         table.getColBorder(row + pt.y, col + pt.x - 1) == 0) {
        left = getBorderStyle2(table.getColBorder(row, col - 1), "left",
                               table.getColBorderColor(row, col - 1));
      }
    }

    // The last row merges the table's last row border with this row's, falling back to the last
    // row's colour, and keeps the line width for the height correction below.
    if(lastRow && table.getRowCount() > 0) {
      int lstyle = Util.mergeLineStyle(
        table.getRowBorder(table.getRowCount() - 1, col),
        table.getRowBorder(row, col));
      Color color = Util.mergeColor(
        table.getRowBorderColor(table.getRowCount() - 1, col),
        table.getRowBorderColor(row, col));

      if(color == null) {
        color = table.getRowBorderColor(table.getRowCount() - 1, col);
      }

      bottom = getBorderStyle2(lstyle, "bottom", color);
      bottomWidth = Common.getLineWidth(lstyle);
    }
    else {
      // The bottom border comes from the span's last row. It is left out when the cell below is
      // spanned, more rows follow, and that row has zero height.
      int lrow = row + rowSpan - 1;
      boolean border = true;
      Point pt = (Point) spanned.get(new Point(col - hcol, row - hrow + 1));

      if(pt != null && pt.y < 0 && table.moreRows(lrow) &&
         table.getRowHeight(lrow) == 0) {
        border = false;
      }

      if(border) {
        int lstyle = table.getRowBorder(lrow, col);
        bottom = getBorderStyle2(lstyle, "bottom",
                                 table.getRowBorderColor(lrow, col));
        bottomWidth = Common.getLineWidth(lstyle);
      }
    }

    String right;

    // The last column takes the table's last column border. Otherwise the border is that of the
    // span's last column, moved past zero-width columns when the cell to the right is covered by a
    // span.
    if(lastCol) {
      right = getBorderStyle2(table.getColBorder(row, table.getColCount() - 1),
                              "right",
                              table.getColBorderColor(row, table.getColCount() - 1));
    }
    else {
      int lcol = col + extraCols;
      int skip = 0;
      Point pt = (Point) spanned.get(new Point(col - hcol + 1, row - hrow));

      // skip the hidden columns after a span
      if(pt != null && pt.x < 0) {
        while(skip + lcol + 1 < table.getColCount() &&
              table.getColWidth(lcol + skip + 1) == 0) {
          skip++;
        }
      }

      int rcol = lcol + skip;
      right = getBorderStyle2(table.getColBorder(row, rcol), "right",
                              table.getColBorderColor(row, rcol));
    }

    Bounds clip;

    if(span != null && span.height - span.y >= 1) {
      clip = tobj.getCellClip(row, col, span,
                              tobj.getCellBounds(row, col, false), 1f, 1f, false);
    }
    else {
      clip = tobj.getPrintBounds(row, col, false);
    }

    String paddingStyle = "";
    Insets insets = null;
    TableLens lens = tobj.getTable();

    // Cell insets from the lens take precedence; the paintable padding is used when the lens has
    // none.
    if(lens != null) {
      insets = lens.getInsets(row, col);
    }

    if(insets == null) {
      insets = tobj.getPadding();
    }

    if(insets != null) {
      paddingStyle = "padding-top: " + insets.top + "px;" +
        "padding-bottom: " + insets.bottom + "px;" +
        "padding-left: " + insets.left + "px;" +
        "padding-right: " + insets.right + "px;";
    }

    String fontVariant = "";
    Font cfont = table.getFont(row, col);
    double colw = tobj.getColWidth(col);

    if(tobj.isSortOnHeader()) {
      colw += sortOnHeaderWidth;
    }

    String width = "";
    Object value = tobj.getValue(row, col);
    boolean larger = true;

    // An empty cell uses the smaller of its own font and the element font, so element 10 and cell
    // 14 give 10. When either font is null, larger stays true and the element font is used.
    if(tobj.getElement().getFont() != null && font != null) {
      larger = tobj.getElement().getFont().getSize() < font.getSize();
    }

    Font cellFont = value == null ?
      (larger ? tobj.getElement().getFont() : font) : font;

    // Cells holding HTML presenters get an explicit WIDTH equal to the column width, widened by
    // the sort marker width when sorting on header.
    if(value instanceof PresenterPainter &&
       ((PresenterPainter) value).getPresenter() instanceof HTMLPresenter) {
      width = "WIDTH=" + colw + " ";
    }

    if(cfont != null) {
      if((cfont.getStyle() & StyleConstants.SMALLCAPS) != 0) {
        fontVariant += "font-variant:small-caps;";
      }
    }
    else if(elem.getFont() != null && (elem.getFont().getStyle() & StyleConstants.SMALLCAPS) != 0) {
      fontVariant += "font-variant:small-caps;";
    }

    String lineHeight = "line-height:" +
      getCellFontSize(cellFont, elem.getFont()) + "pt;";
    String cellStyle = getCellStyle(top + left + bottom + right +
                                    paddingStyle + fontVariant + lineHeight);

    if(span != null && (span.width > 1 || span.height > 1)) {
      out.print("<TD " + width + cellStyle + "ROWSPAN=" + span.height +
                " COLSPAN=" + span.width + " " +
                getCellFontSpec(cellFont, elem.getFont()));
    }
    else {
      out.print("<TD " + width + cellStyle +
                getCellFontSpec(cellFont, elem.getFont()));
    }

    Color bg;

    if(span != null) {
      if(span.width > 1) {
        bg = table.getBackground(row, col + span.x);
      }
      else {
        bg = table.getBackground(row + span.y, col);
      }
    }
    else {
      bg = table.getBackground(row, col);
    }

    Color color = bg != null ? bg : tobj.getElement().getBackground();

    // Unlike the plain variant, this variant writes white backgrounds too.
    if(color != null) {
      out.print(" BGCOLOR=\"#" + Tool.colorToHTMLString(color) + "\"");
    }

    int align = tobj.getAlignment(row, col);

    if((align & 8) != 0) {
      out.print(" VALIGN=TOP");
    }
    else if((align & 0x10) != 0) {
      out.print(" VALIGN=MIDDLE");
    }
    else if((align & 0x20) != 0) {
      out.print(" VALIGN=BOTTOM");
    }

    if((align & 2) != 0) {
      out.print(" align=center");
    }
    else if((align & 4) != 0 || (align & 0x80) != 0) {
      out.print(" align=right");
    }

    // Header rows of a table sorted on header are also written nowrap.
    if(!table.isLineWrap(row, col) ||
       tobj.isSortOnHeader() && row < table.getHeaderRowCount()) {
      out.print(" nowrap");
    }

    // Thick bottom borders add their width less half a pixel to the height. A 3 pixel border adds
    // 2.5, so a clip height of 20 at yratio 1.2 gives HEIGHT=27.
    float extra = Math.max(bottomWidth - 0.5f, 0);
    out.print(" HEIGHT=" + Math.round(Math.round(clip.height * yratio) + extra) + ">");

    if(underline) {
      out.print("<U>");
    }

    writeCellContent(out, tobj, table, row, col, clip);

    if(underline) {
      out.print("</U>");
    }

    if(hotspot) {
      out.println("<A name='findTarget'></A>");
      tabSea = false;
    }

    if(toc) {
      out.println("<a name='target" + object + "_" + row + "'></a>");
      tocSea = false;
    }

    out.println("</TD>");
  }

  /**
   * Get the style attribute of a table cell.
   */
  protected String getCellStyle(String style) {
    // Hook for subclasses to change the cell style attribute; callers append the next attributes
    // directly after it, relying on the trailing space.
    return " Style=\"" + style + "\" ";
  }

  /**
   * Write the content of a table cell.
   */
  protected void writeCellContent(PrintWriter out, TablePaintable tobj,
                                  TableLens table, int row, int col,
                                  Bounds bounds) {
    // Writes a cell's content inside an alignment span. A hyperlink may first be opened by
    // writeCellSpecialTag. The content is a component or image rendered as an IMG, HTML markup, a
    // painter image or laid-out text, or &nbsp; when the cell is empty.
    Object value = tobj.getValue(row, col);
    String endTag = writeCellSpecialTag(out, tobj, row, col, value);
    Color fg = table.getForeground(row, col);
    Color bg = table.getBackground(row, col);
    int align = tobj.getAlignment(row, col);
    Font font = table.getFont(row, col);
    boolean wrap = table.isLineWrap(row, col);
    Rectangle span = tobj.getSpanMap().get(row, col);

    // a cell covered by a span shows the value of the span cell
    if(value == null && span != null) {
      Rectangle span0 = tobj.getSpanMap().get(row + span.y, col + span.x);

      // Only spans with a non-negative column offset qualify, and only when the upward offset is
      // at most one and a half times the origin's span height; with a span height of 4, up to 6
      // rows above are accepted.
      if(span.x >= 0 &&
         (span.y >= 0 || -span.y <= span0.height + span0.height / 2)) {
        value = tobj.getValue(span.y < 0 ? row + span.y : row,
                              span.x < 0 ? col + span.x : col);
      }
    }

    // Missing colours and a missing font fall back to the element's.
    if(fg == null) {
      fg = tobj.getElement().getForeground();
    }

    if(bg == null) {
      bg = tobj.getElement().getBackground();
    }

    if(font == null) {
      font = tobj.getElement().getFont();
    }

    // Bit 1 gives class left, bit 2 center, and bit 4 or 0x80 right.
    if((align & 1) != 0) {
      out.print("<span class=left>");
    }
    else if((align & 2) != 0) {
      out.print("<span class=center>");
    }
    else if((align & 4) != 0) {
      out.print("<span class=right>");
    }
    else if((align & 0x80) != 0) {
      out.print("<span class=right>");
    }

    if(value instanceof Component) {
      writePainter(out, new ComponentPainter((Component) value), fg, bg,
                   getPageBackground(tobj.getElement()), null, null);
    }
    else if(value instanceof Image) {
      writePainter(out, new ImagePainter((Image) value), fg, bg,
                   getPageBackground(tobj.getElement()), null, null);
    }
    else if(value instanceof HTMLSource) {
      out.println(((HTMLSource) value).getHTML());
    }
    else if(value instanceof PresenterPainter &&
            ((PresenterPainter) value).getPresenter() instanceof HTMLPresenter) {
      PresenterPainter painter = (PresenterPainter) value;
      Object obj = painter.getObject();

      if(obj != null) {
        // Inside a span, only the fragment of the HTML that lies in the visible clip, measured
        // inside the cell insets, is written.
        if(span != null) {
          HTMLPresenter presenter = (HTMLPresenter) painter.getPresenter();
          Bounds cbounds = new Bounds(tobj.getCellBounds(row, col, false));
          Bounds clip = tobj.getCellClip(row, col, span, cbounds, 1f, 1f, false);
          Insets insets = tobj.getTable().getInsets(row, col);

          if(insets != null) {
            cbounds.x += insets.left;
            cbounds.y += insets.top;
            cbounds.width -= insets.left + insets.right;
            cbounds.height -= insets.top + insets.bottom;
          }

          float y = clip != null ? clip.y - cbounds.y : 0;
          float h = clip != null ? clip.height : cbounds.height;
          presenter.setFont(font);
          obj = presenter.getFragment(obj, y, cbounds.width, h);
        }

        out.println(obj);
      }
    }
    else if(value instanceof Painter) {
      Dimension size = new Dimension((int) bounds.width, (int) bounds.height);
      Dimension psize;

      // Fill presenters get the cell size, scaled by the ratios for header, shadow and button
      // presenters. Other painters use their preferred size capped to the cell, so 300 by 20 in a
      // 120 by 18 cell becomes 120 by 18.
      if(value instanceof PresenterPainter &&
         ((PresenterPainter) value).getPresenter().isFill()) {
        psize = new Dimension(size.width, size.height);
        Presenter presenter = ((PresenterPainter) value).getPresenter();

        if(presenter instanceof HeaderPresenter ||
           presenter instanceof ShadowPresenter ||
           presenter instanceof ButtonPresenter) {
          psize = new Dimension((int) (size.width * xratio),
                                (int) (size.height * yratio));
        }
      }
      else {
        psize = ((Painter) value).getPreferredSize();
        psize.width = Math.min(psize.width, size.width);
        psize.height = Math.min(psize.height, size.height);
      }

      writePainter(out, (Painter) value, fg, bg,
                   getPageBackground(tobj.getElement()), null, psize);
    }
    else if(value != null) {
      // Text is laid out with the web font in the cell bounds minus insets; the bounds are cloned
      // so the caller's clip is not changed.
      Bounds cbounds = (Bounds) bounds.clone();
      Bounds clip = span == null ? null :
        tobj.getCellClip(row, col, span, cbounds, 1f, 1f, false);
      Insets insets = tobj.getTable().getInsets(row, col);

      if(insets != null) {
        cbounds.x += insets.left;
        cbounds.y += insets.top;
        cbounds.width -= insets.left + insets.right;
        cbounds.height -= insets.top + insets.bottom;
      }

      Font webFont = getWebFont(font);
      TablePaintable.CellText ctext = tobj.getCellText(row, col, value,
        cbounds, align, true, webFont, null, span, clip, 1f, 1f);

      if(ctext != null) {
        // drop the lines that do not fit in a non-wrapping cell
        if(span == null && !wrap) {
          float lh = Common.getHeight(webFont, null);
          // A text height of 40 with a line height of 13 keeps round(3.08), that is 3 lines.
          int lines = Math.round(ctext.getBounds().height / lh);

          if(lines < ctext.getLines().size()) {
            ctext.getLines().setSize(lines);
          }
        }

        // Padding is taken off the width and height passed to getText, not off the layout bounds
        // above.
        Insets padding = tobj.getPadding();
        Bounds tbounds = new Bounds(cbounds);

        if(padding != null) {
          tbounds.width -= padding.left + padding.right;
          tbounds.height -= padding.top + padding.bottom;
        }

        // Non-wrapping text passes a width limit 6 units larger than the padded width; wrapping
        // text passes a height limit 1 unit larger.
        if(!wrap) {
          writeText(out, ctext.getText("\n", tbounds.width + 6f, 0.0, webFont),
                    webFont, fg);
        }
        else {
          writeText(out, ctext.getText("\n", 0.0, tbounds.height + 1f, webFont),
                    webFont, fg);
        }
      }
    }
    else {
      out.print("&nbsp;");
    }

    out.println("</span>");

    if(endTag != null) {
      out.println(endTag);
    }
  }

  /**
   * Calculate the ratios if using logical point.
   */
  private void calculateFontFactors() {
    // Fits size' = fontcoeff * size ^ fontexp by least squares on the logarithms of three points:
    // (14, 14*fontratio), (16, 16*fontratio) and (48, 48*lfontratio). With the defaults 0.9 and
    // 0.75, the exponent is about 0.845 and the coefficient about 1.37, so 48 maps to about 36.
    // Equal ratios set the factors that leave sizes unchanged.
    if(lfontratio == fontratio) {
      fontcoeff = 1;
      fontexp = 1;
    }
    else {
      double[][] data = {{14, 14 * fontratio}, {16, 16 * fontratio},
                         {48, lfontratio * 48}};
      double xlny = 0;
      double xlnx = 0;
      double ylnx = 0;
      double xlnx2 = 0;
      int n = 3;

      for(int i = 0; i < n; i++) {
        double lnx = Math.log(data[i][0]);
        double lny = Math.log(data[i][1]);

        xlny += lnx * lny;
        xlnx += lnx;
        ylnx += lny;
        xlnx2 += Math.pow(lnx, 2);
      }

      fontexp = ((n * xlny) - (xlnx * ylnx)) / ((n * xlnx2) - Math.pow(xlnx, 2));
      fontcoeff = Math.exp((ylnx - fontexp * xlnx) / n);
    }
  }

  /**
   * Roundoff number to 2 decimal places
   * @param nbr number to round
   * @return rounded number
   */
  protected float roundFloat(double nbr) {
    // Truncates toward zero rather than rounding, so 10.876 gives 10.87.
    return (float) ((int) (nbr * 100) / 100.0);
  }

  /**
   * Calculate font size.
   * @param size the size in point
   * @return the calculated font size
   */
  protected float getFontSize(double size) {
    // Sizes below 14 scale linearly by fontratio; from 14 up the fitted curve applies. With the
    // defaults, 12 gives 10.8 and 48 gives about 36. When both ratios are equal, the scale is
    // linear everywhere.
    double rsize = size;

    if(lfontratio == fontratio) {
      rsize = fontratio * size;
    }
    else {
      rsize = size < 14 ? fontratio * size :
        fontcoeff * Math.pow(size, fontexp);
    }

    return roundFloat(rsize);
  }

  /**
   * Get the id of a font size, used in the size style class name.
   */
  protected int getFontSizeID(float size) {
    // Sizes become class IDs by truncating to hundredths, so 10.8 gives 1080 and sizes closer than
    // 0.01 can share a class.
    return (int) (size * 100);
  }

  /**
   * Get font specification associated with the table cell.
   */
  protected String getCellFontSpec(Font prim, Font secon) {
    // With both fonts null, the class is size1000, built from the unconverted 10.
    float size = 10f;

    if(prim != null) {
      size = getFontSize(prim.getSize());
    }
    else if(secon != null) {
      size = getFontSize(secon.getSize());
    }

    return "class=size" + getFontSizeID(size);
  }

  /**
   * Calculate the font size of a table cell.
   * @param prim the primary font
   * @param secon the font used if the primary font is null
   * @return the calculated font size
   */
  protected float getCellFontSize(Font prim, Font secon) {
    float size = 10f;

    if(prim != null) {
      size = getFontSize(prim.getSize());
    }
    else if(secon != null) {
      size = getFontSize(secon.getSize());
    }

    return size;
  }

  /**
   * Get the css font style of the given font.
   */
  protected String getFontStyle(Font font) {
    // Generic fallback families follow the mapped family name; the size uses the same conversion
    // and unit as the style classes.
    StringBuffer prop = new StringBuffer(
      "font-family: " + getFontName(font) + ", verdana, arial, helvetica, " +
      "sans-serif; ");

    prop.append("font-size: " +
                getFontSize(font.getSize()) + fontPt + ";");

    if((font.getStyle() & Font.BOLD) != 0) {
      prop.append("font-weight: bold;");
    }

    if((font.getStyle() & Font.ITALIC) != 0) {
      prop.append("font-style: italic;");
    }

    if((font.getStyle() & StyleConstants.SMALLCAPS) != 0) {
      prop.append("font-variant: small-caps;");
    }

    return prop.toString();
  }

  /**
   * Get the css name of this font.
   */
  protected String getFontName(Font font) {
    String fname = font.getName();
    Object val = fontnames.get(fname.toLowerCase());
    return val == null ? fname : (String) val;
  }

  /**
   * Get the css style of a border side.
   */
  protected String getBorderStyle2(int style, String side, Color color) {
    // Returns a CSS fragment for one side with style, optional colour and width, where the width
    // is the line width rounded up, in px. The cache key combines style, side and RGB, so the same
    // border reuses one string for as long as the writer lives.
    String key = style + side;

    if(color != null) {
      key = key + color.getRGB();
    }

    String css = (String) stylecache.get(key);

    if(css != null) {
      return css;
    }

    StringBuffer buf = new StringBuffer("border-" + side + "-style: " +
                                        getBorderStyle(style) + "; ");

    if(color != null) {
      buf.append("border-" + side + "-color: #" +
                 Tool.colorToHTMLString(color) + "; ");
    }

    int w = (int) Math.ceil(Common.getLineWidth(style));
    buf.append(" border-" + side + "-width: " + w + "px;");
    css = buf.toString();
    stylecache.put(key, css);

    return css;
  }

  /**
   * Get the css border style name of a line style.
   */
  protected String getBorderStyle(int style) {
    // Styles not listed here become solid; 4114 is HEAVY_DOT. Each name ends with a space.
    String str;

    switch(style) {
    case 0:
      str = "none ";
      break;
    case StyleConstants.THIN_LINE:
      str = "solid ";
      break;
    case StyleConstants.MEDIUM_LINE:
      str = "solid ";
      break;
    case StyleConstants.THICK_LINE:
      str = "solid ";
      break;
    case StyleConstants.DOT_LINE:
      str = "dotted ";
      break;
    case 4114:
      str = "dotted ";
      break;
    case StyleConstants.DASH_LINE:
      str = "dashed ";
      break;
    case StyleConstants.MEDIUM_DASH:
      str = "dashed ";
      break;
    case StyleConstants.LARGE_DASH:
      str = "dashed ";
      break;
    case StyleConstants.DOUBLE_LINE:
      str = "double ";
      break;
    case StyleConstants.RAISED_3D:
      str = "ridge ";
      break;
    case StyleConstants.DOUBLE_3D_RAISED:
      str = "outset ";
      break;
    case StyleConstants.LOWERED_3D:
      str = "groove ";
      break;
    case StyleConstants.DOUBLE_3D_LOWERED:
      str = "inset ";
      break;
    default:
      str = "solid ";
      break;
    }

    return str;
  }

  /**
   * Builds one StyleFont per source font with the mapped family name and the same style and size,
   * cached in webfonts. Underline and strikeline styles are kept only when the source is a
   * StyleFont.
   */
  private Font getWebFont(Font primary) {
    Font webfont = (Font) webfonts.get(primary);

    if(webfont == null) {
      webfont = new StyleFont(getFontName(primary),
        primary.getStyle(), primary.getSize(),
        primary instanceof StyleFont ?
          ((StyleFont) primary).getUnderlineStyle() : 0,
        primary instanceof StyleFont ?
          ((StyleFont) primary).getStrikelineStyle() : 0);
      webfonts.put(primary, webfont);
    }

    return webfont;
  }

  /**
   * Write a text to html.
   */
  protected void writeText(PrintWriter out, TextPaintable text,
                           Object str, Font secondaryFont, Color fg) {
    // Multi-line text is broken into lines that fit the paintable's bounds, using secondaryFont's
    // metrics, and joined with the literal \<br\> marker. Other text is written unchanged.
    String txt = str.toString();

    if(text.isMultiLine()) {
      Rectangle bounds = text.getBounds();
      int style = text.getAlignment();
      FontMetrics fm = Common.getFontMetrics(secondaryFont);
      float lh = Common.getHeight(secondaryFont, fm);
      // lighten is true when the bounds are taller than one line plus 5; without it, each line is
      // cut again at Util.breakLine's break point for the bounds width.
      boolean lighten = bounds.height > lh + 5;
      Vector lines = Common.processText(txt, new Bounds(bounds),
                                        style, lighten, secondaryFont,
                                        new Bounds(), new Vector(),
                                        0, fm);

      StringBuffer lineBuf = new StringBuffer();
      float lineSum = 0;

      for(int i = 0; i < lines.size(); i++) {
        int[] startEnd = (int[]) lines.elementAt(i);

        if(i > 0) {
          lineBuf.append("\\<br\\>");
        }

        String substr = txt.substring(startEnd[0], startEnd[1]);

        if(!lighten) {
          int ul = Util.breakLine(substr, bounds.width, secondaryFont, false);
          substr = (ul < 0 ? substr : substr.substring(0, ul));
        }

        lineBuf.append(substr);
        lineSum += lh;

        // With a line height of 14 and bounds 40 high, the check after the third line gives 42
        // plus 7, which reaches 40, so three lines are kept.
        if(lineSum + lh / 2 >= bounds.height) {
          break;
        }
      }

      txt = lineBuf.toString();
    }

    writeText(out, txt, secondaryFont, fg);
  }

  /**
   * Write additional code before the hyperlink text.
   */
  protected void writeTextHyperlinkBegin(PrintWriter out,
                                         TextPaintable text) {
  }

  /**
   * Write additional code after the hyperlink text.
   */
  protected void writeTextHyperlinkEnd(PrintWriter out, TextPaintable text) {
  }

  /**
   * Write the html for the text.
   */
  protected void writeText(PrintWriter out, Object obj, Font font,
                           Color fg) {
    // Wraps text in a FONT tag with colour and face, plus nested B, I, U, STRIKE, SUP and SUB tags
    // for the font style bits. Closing tags are prepended to afterString so they close in reverse
    // order. Empty text is written as &nbsp;, and null writes nothing.
    if(obj == null) {
      return;
    }

    String afterString = "";
    String str = obj.toString(); // might contains special char

    if(font != null || fg != null) {
      out.print("<FONT ");

      if(fg != null) {
        out.print("COLOR=\"#" + Tool.colorToHTMLString(fg) + "\" ");
      }

      if(font != null) {
        out.print("FACE=\"" + getFontName(font) + "\">");
        afterString = "</FONT>" + afterString;

        if((font.getStyle() & Font.BOLD) != 0) {
          out.print("<B>");
          afterString = "</B>" + afterString;
        }

        if((font.getStyle() & Font.ITALIC) != 0) {
          out.print("<I>");
          afterString = "</I>" + afterString;
        }

        if((font.getStyle() & StyleConstants.UNDERLINE) != 0) {
          out.print("<U>");
          afterString = "</U>" + afterString;
        }

        if((font.getStyle() & StyleConstants.STRIKETHROUGH) != 0) {
          out.print("<STRIKE>");
          afterString = "</STRIKE>" + afterString;
        }

        if((font.getStyle() & StyleConstants.SUPERSCRIPT) != 0) {
          out.print("<SUP>");
          afterString = "</SUP>" + afterString;
        }

        if((font.getStyle() & StyleConstants.SUBSCRIPT) != 0) {
          out.print("<SUB>");
          afterString = "</SUB>" + afterString;
        }

        // ALLCAPS changes the text itself before it is encoded.
        if((font.getStyle() & StyleConstants.ALLCAPS) != 0) {
          str = str.toUpperCase();
        }
      }
      else {
        out.print(">");
        afterString = "</FONT>" + afterString;
      }
    }

    String html = str.length() == 0 ? "&nbsp;" :
      Tool.encodeHTML(str, true);

    out.println(html + afterString);
  }

  /**
   * Get the special tag of the component, or null if it has none.
   */
  protected String getElementSpecialTag(Paintable component) {
    return null;
  }

  /**
   * Get the special tag of the painter, or null if it has none.
   */
  protected String getPainterSpecialTag(PainterPaintable component) {
    return null;
  }

  /**
   * Write additional code before the cell content.
   */
  protected String writeCellSpecialTag(PrintWriter out, TablePaintable table,
                                       int row, int col, Object value) {
    // Opens an anchor around the cell content when the cell has a hyperlink, and returns the
    // closing tag that writeCellContent writes after it; null means no tag.
    Hyperlink.Ref hyperlink = table.getHyperlink(row, col);

    if(hyperlink != null) {
      out.print("<a href='" + Util.createURL(hyperlink) + "'>");
      return "</a>";
    }

    return null;
  }

  /**
   * Check if the output is archived.
   */
  public boolean isArchived() {
    return false;
  }

  /**
   * Write an image and return the name of the generated image.
   */
  protected abstract String writeImage(Image img);

  /**
   * Get the URI of an image.
   */
  protected abstract String getImageURI(String imagesrc);

  /**
   * Write a page, with positioned region.
   */
  public void writePage(PrintWriter out) {
    // Writes the page as an outer table carrying the page size and background, around an inner
    // table built from the layout matrix. An empty, uncovered cell whose column or row has no
    // sized cell yet gets an explicit width and height. Other empty cells use postProcess's
    // colspan markers, and Integer.MIN_VALUE cells write nothing. Occupied cells get the divArea
    // ID and spans before writePaintable finishes the tag.
    int percentH = (int) (page.getPageDimension().height * yratio);
    int percentW = (int) (page.getPageDimension().width * xratio);

    prepareShapes();

    out.println("<TABLE HEIGHT=" + percentH +
                " WIDTH=" + percentW +
                " BORDER=0 CELLSPACING=0 CELLPADDING=0");

    Object pagebg2 = getPageBG();

    if(pagebg2 instanceof Color) {
      out.print(
        " BGCOLOR=#" + Tool.colorToHTMLString((Color) pagebg2));
    }
    else if(pagebg2 instanceof Image) {
      String imagesrc = writeImage((Image) pagebg2);

      out.print(" background=\"" + getImageURI(imagesrc) + "\"");

      if(page.getBackgroundLayout() == StylePage.BACKGROUND_CENTER) {
        out.print(" style=\"{background-repeat: no-repeat; " +
                  "background-color: white;" +
                  "background-position: center;}\"");
      }
    }

    out.println("><TR><TD valign=top>");

    // The inner table's width is the last column cut line, in HTML pixels.
    int tableWidth = ((Number) xv.get(xv.size() - 1)).intValue();
    out.print("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0"
              + " WIDTH=" + tableWidth + ">");

    BitSet colset = new BitSet();
    BitSet rowset = new BitSet();

    for(int i = 0; i < matrix.length; i++) {
      out.println("<TR>");

      for(int j = 0; j < matrix[i].length; j++) {
        if(matrix[i][j] < 0) {
          if(spanmap.get(new Point(j, i)) == null) {
            if(!colset.get(j) || !rowset.get(i)) {
              Dimension dim = getCellSize(xv, yv, i, j);

              out.print("<TD WIDTH=" + dim.width
                        + " HEIGHT=" + dim.height
                        + " style=\"font-size:1\">&nbsp;</TD>");
              // Once a column and a row are marked, later empty cells lying in both carry no size.
              colset.set(j);
              rowset.set(i);
            }
            else if(matrix[i][j] > Integer.MIN_VALUE) {
              if(matrix[i][j] < -1) {
                out.print("<TD colspan=" + -matrix[i][j] + "></TD>");
              }
              else {
                out.print("<TD></TD>");
              }
            }
          }
        }
        else {
          // writeFormStart receives the paintable index before each occupied cell.
          writeFormStart(out, matrix[i][j]);
          out.print("<TD nowrap ID=\"divArea" + getPrefix() + pn + "_" +
                    matrix[i][j] + "\"");

          if(spans[i][j] != null &&
             (spans[i][j].width > 1 || spans[i][j].height > 1)) {
            out.print(" COLSPAN=" + spans[i][j].width +
                      " ROWSPAN=" + spans[i][j].height);
          }

          if(!colset.get(j) || !rowset.get(i)) {
            Dimension dim = getCellSize(xv, yv, i, j);
            out.print(" width=" + dim.width +
                      " height=" + dim.height);
          }

          out.print(" valign=top ");
          writePaintable(out, matrix[i][j]);
          out.println("</TD>");
        }
      }

      out.println("</TR>");
    }

    writeFormEnd(out);

    out.println("</TABLE>");
    out.println("</TD></TR></TABLE>");
  }

  /**
   * @return the background, may be Color, Image or null.
   */
  protected Object getPageBG() {
    return pagebg;
  }

  /**
   * Write a begin form tag.
   */
  protected void writeFormStart(PrintWriter writer, int row) {
  }

  /**
   * Write an end form tag.
   */
  protected void writeFormEnd(PrintWriter writer) {
  }

  /**
   * Encode a parameter.
   */
  protected String encodeParameter(Object val) {
    return val.toString();
  }

  /**
   * Write a section.
   */
  protected void writeSection(PrintWriter writer, SectionPaintable obj) {
    // Writes a section as a table with one row per visible band, each laid out by writeContainer.
    // A band wholly inside an earlier underlay band is skipped and counted in offset. The next
    // band then merges its top border with the bottom border of the band before the skipped ones.
    for(int i = 0; i < containerVec.size(); i++) {
      Vector vec = (Vector) containerVec.elementAt(i);
      Object parent = vec.elementAt(0);

      if(obj == parent) {
        obj.getBounds();

        double height = 0;

        for(int k = 0; k < obj.getSectionBandCount(); k++) {
          Rectangle box = obj.getSectionBandBounds(k);

          if(box.height > 0) {
            // The table height is the sum of band heights, each scaled and rounded down, so bands
            // 30 and 20 high give 36 plus 24, that is 60.
            height += Math.floor(box.height * yratio);
          }
        }

        writer.println("<table width=\"100%\" height=" + height +
                       " CELLSPACING=\"0\" CELLPADDING=\"0\"" + " border=\"0\">");

        Rectangle underlay = null;
        int offset = 0;

        for(int k = 0; k < obj.getSectionBandCount(); k++) {
          Rectangle box = obj.getSectionBandBounds(k);

          if(box.height <= 0 || box.width <= 0) {
            continue;
          }

          if(underlay != null && underlay.contains(box)) {
            offset++;
            continue;
          }

          if(obj.isUnderlay(k)) {
            underlay = box;
            offset = 0;
          }

          int[] border = new int[] {obj.getTopBorder(k), obj.getLeftBorder(k),
            obj.getBottomBorder(k), obj.getRightBorder(k)};

          Color[] color = new Color[] {obj.getTopBorderColor(k), obj.
            getLeftBorderColor(k), obj.getBottomBorderColor(k), obj.
            getRightBorderColor(k)};

          if(k > 0) {
            // merge with the bottom border of the previous band
            border[0] = Common.mergeLineStyle(border[0],
              obj.getBottomBorder(k - 1 - offset));
            color[0] = Util.mergeColor(color[0],
              obj.getBottomBorderColor(k - 1 - offset));
          }

          // Every band but the last drops its bottom border, because the following band's top
          // border carries the merged line.
          if(k < obj.getSectionBandCount() - 1) {
            border[2] = 0;
            color[2] = null;
          }

          Color bg = obj.getBackground(k);

          writer.print("<tr>");

          writeContainer(writer, box, obj, vec, bg, border[0],
                         border[1], border[2], border[3], color[0], color[1],
                         color[2], color[3], null, k, false);

          writer.print("</tr>");
        }

        writer.println("</table>");
      }
    }
  }

  /**
   * Write a grid.
   */
  protected void writeGrid(PrintWriter writer, GridPaintable obj) {
    // Writes a grid as a table: a width row of its columns plus a zero-width column, then one row
    // per grid row from getTopRow. A cell is written at a span origin, or on the top row for a
    // span starting above it. Each written row ends with a zero-width cell carrying the row
    // height.
    for(int i = 0; i < containerVec.size(); i++) {
      Vector vec = (Vector) containerVec.elementAt(i);
      Object parent = vec.elementAt(0);

      if(obj == parent) {
        Rectangle bounds = obj.getBounds();

        writer.println("<table width=" + (bounds.width * xratio) +
                       " height=" + (bounds.height * yratio) +
                       " CELLSPACING=\"0\" CELLPADDING=\"0\"" +
                       " border=\"0\">");

        writer.print("<tr>");

        for(int c = 0; c < obj.getColCount(); c++) {
          writer.print("<td width=" + obj.getColWidth(c) * xratio + "></td>");
        }

        writer.println("<td width=0></td>");

        writer.println("</tr>");

        for(int r = obj.getTopRow(); r < obj.getTopRow() +
              obj.getRowCount(); r++) {
          boolean openrow = false;

          for(int c = 0; c < obj.getColCount(); c++) {
            Rectangle span = obj.getCellSpan(r, c);

            if((span == null || span.y == 0 || r == obj.getTopRow()) &&
               (span == null || span.x == 0)) {
              if(!openrow) {
                writer.print("<tr>");
                openrow = true;
              }

              Rectangle rect = obj.getCellBounds(r, c);
              Insets border = obj.getCellBorder(r, c);

              if(border == null) {
                border = new Insets(0, 0, 0, 0);
              }

              int left = border.left;
              int top = border.top;
              int right = border.right;
              int bottom = border.bottom;
              Color clr = obj.getCellBorderColor(r, c);
              Object bg = obj.getCellBackground(r, c);
              Dimension bgSize = obj.getCellBackgroundSize(r, c);
              int layout = obj.getCellBackgroundLayout(r, c);

              // scroll trim top part
              if(span != null && span.y < 0 && r == obj.getTopRow()) {
                // A span 3 rows high that starts 1 row above the top row is written 2 rows high;
                // the Rectangle from getCellSpan is changed in place.
                span.height += span.y;
              }

              writeContainer(writer, rect, obj, vec, bg, top, left,
                             bottom, right, clr, clr, clr, clr, span, -1, true,
                             layout, bgSize);
            }
          }

          if(openrow) {
            writer.println("<td width=0 height=" +
                           (obj.getRowHeight(r) * yratio) +
                           "></td>");
            writer.print("</tr>");
          }
        }

        writer.println("</table>");
      }
    }
  }

  // --- layout control -------------------------------------------------

  /**
   * Find the first container that contains a paintable. Also adds the
   * paintable to the container vector if register is true.
   */
  private Paintable findContainer(int idx, boolean register) {
    // Returns the container a paintable lies in, searching the registered containers from last to
    // first. A container skips itself and everything registered after it, so only a container
    // registered earlier can hold it. Paintables in a section, and grids, accept only section
    // parents. Grids must fit exactly; other paintables may overlap the edge by 1.
    Paintable obj = page.getPaintable(idx);
    Rectangle box = obj.getBounds();
    boolean allow_less_than = !(obj instanceof GridPaintable);
    boolean isParent = obj instanceof SectionPaintable ||
      obj instanceof GridPaintable;
    boolean parentOnly = ((BasePaintable) obj).isInSection() ||
      obj instanceof GridPaintable;
    boolean needParent = !isParent;

    for(int i = containerVec.size() - 1; i >= 0; i--) {
      Vector vec = (Vector) containerVec.elementAt(i);
      Paintable par = (Paintable) vec.elementAt(0);

      if(isParent && par == obj) {
        needParent = true;
        continue;
      }

      if(parentOnly && !(par instanceof SectionPaintable)) {
        continue;
      }

      Rectangle rect = par.getBounds();

      if(needParent && contains(rect, box, allow_less_than ? 1 : 0)) {
        if(register) {
          vec.add(new Integer(idx));
        }

        return par;
      }
    }

    return null;
  }

  /**
   * Write a container html.
   */
  private void writeContainer(PrintWriter writer, Rectangle rect,
                              Paintable parent, Vector vec,
                              Object bg, int top, int left, int bottom,
                              int right, Color topClr, Color leftClr,
                              Color bottomClr, Color rightClr,
                              Rectangle span, int row, boolean tableBg) {
    // Same as the full form with no background layout and no background size.
    writeContainer(writer, rect, parent, vec, bg, top, left, bottom,
                   right, topClr, leftClr, bottomClr, rightClr, span, row, tableBg,
                   -1, null);
  }

  /**
   * Write a container html.
   */
  private void writeContainer(PrintWriter writer, Rectangle rect,
                              Paintable parent, Vector vec,
                              Object bg, int top, int left, int bottom,
                              int right, Color topClr, Color leftClr,
                              Color bottomClr, Color rightClr,
                              Rectangle span, int row, boolean tableBg,
                              int layout, Dimension bgSize) {
    // Lays out a container's registered paintables as a sub-grid inside one TD, in unscaled
    // coordinates that are scaled on output. For a section band (row 0 or more), a bottom-anchored
    // band moves down by its advance, and visible separators add right borders to paintables
    // ending at them. The background becomes a colour, an image, or, when the page has shapes, an
    // image with borders and shapes drawn in.
    Vector seps = new Vector();
    HashMap splitMap = new HashMap();
    HashMap vecMap = new HashMap();
    boolean rowat = false;
    SectionPaintable stable = null;

    if(row >= 0) {
      stable = (SectionPaintable) parent;
      SectionBand shead = stable.getSectionBand(row);
      rowat = shead == null ? false : shead.isAtBottom();

      // This moves the caller's Rectangle.
      if(rowat) {
        rect.setLocation(rect.x, rect.y + (int) stable.getAdvance(row));
      }

      for(int i = 0; i < stable.getSeparatorCount(row); i++) {
        int sepBTop = stable.getSeparatorBorder(row, i);

        if(sepBTop == 0) {
          continue;
        }

        // Separator positions are stored as absolute x values so they can be compared with the
        // paintable right edges below.
        Integer key = new Integer(rect.x + stable.getSeparatorPosition(row, i));
        seps.add(key);
        splitMap.put(key, new Object[] {
          new Integer(sepBTop), stable.getSeparatorColor(row, i)});
      }
    }

    Vector xv = new Vector();
    Vector yv = new Vector();
    Vector vec2 = new Vector();

    xv.addElement(new Integer(rect.x));
    yv.addElement(new Integer(rect.y));
    xv.addElement(new Integer(rect.x + rect.width));
    yv.addElement(new Integer(rect.y + rect.height));
    vec2.addElement(vec.elementAt(0));

    int srow = stable == null ? -1 : stable.getRow(row);

    for(int i = 1; i < vec.size(); i++) {
      int idx = ((Integer) vec.elementAt(i)).intValue();
      Paintable paintable = page.getPaintable(idx);
      int r0 = -1;

      // In a band, paintables from another row of the section are skipped unless the band is an
      // underlay.
      if(stable != null && srow >= 0 &&
         paintable instanceof BasePaintable &&
         (r0 = ((BasePaintable) paintable).getRow()) >= 0 &&
         r0 != srow &&
         !stable.isUnderlay(row)) {
        continue;
      }

      // containers always have one corresponding element
      if(paintable.getElement() == null &&
         !(paintable instanceof GridPaintable)) {
        continue;
      }

      Rectangle box = paintable.getBounds();

      if(!(box.width != 0 && box.height != 0)) {
        continue;
      }
      else if(!contains(rect, box, 1)) {
        continue;
      }

      // Only paintables whose container, as found by findContainer, is this parent are placed
      // here.
      Paintable container = findContainer(idx, false);

      // For grid cells, paintables that belong to a section are left out.
      if(tableBg && container instanceof SectionPaintable) {
        continue;
      }
      else if(parent != null && parent != container) {
        continue;
      }

      int[] r = new int[2];
      int[] c = new int[2];

      r[0] = box.y;
      r[1] = box.y + box.height;
      c[0] = box.x;
      c[1] = box.x + box.width;

      // Separators do not snap to existing cut lines.
      adjust(xv, yv, c, r, !(paintable instanceof SeparatorPaintable));
      vec2.addElement(vec.elementAt(i));

      // paintables ending at a separator get the separator border
      for(int j = 0; j < seps.size(); j++) {
        Integer off = (Integer) seps.get(j);
        int off2 = off.intValue();

        if(Math.abs(box.x + box.width - off2) < 1) {
          Object val = splitMap.get(off);
          vecMap.put(vec.elementAt(i), val);
        }
      }
    }

    int[][] matrix = null;
    Dimension[][] mspans = null;
    // From here on vec holds only the placed paintables, with the container still first.
    vec = vec2;

    matrix = new int[yv.size() - 1][xv.size() - 1];
    mspans = new Dimension[yv.size() - 1][xv.size() - 1];
    Hashtable spanmap = new Hashtable();

    for(int i = 0; i < matrix.length; i++) {
      for(int j = 0; j < matrix[i].length; j++) {
        matrix[i][j] = -1;
      }
    }

    for(int i = 1; i < vec.size(); i++) {
      int idx = ((Integer) vec.elementAt(i)).intValue();
      Rectangle box = page.getPaintable(idx).getBounds();
      int r1 = find(yv, box.y, 0, true);
      int c1 = find(xv, box.x, 0, true);
      int r2 = find(yv, box.y + box.height, r1, false);
      int c2 = find(xv, box.x + box.width, c1, false);
      int rowSpan = r2 - r1;
      int colSpan = c2 - c1;

      matrix[r1][c1] = ((Integer) vec.elementAt(i)).intValue();

      if(rowSpan > 0 || colSpan > 0) {
        mspans[r1][c1] = new Dimension(colSpan, rowSpan);

        for(int m = 0; m < rowSpan; m++) {
          for(int n = 0; n < colSpan; n++) {
            if(m > 0 || n > 0) {
              Point pt = new Point(c1 + n, r1 + m);
              spanmap.put(pt, "");
            }
          }
        }
      }
    }

    postProcess(matrix);

    writer.print("<td valign=" + (rowat ? "bottom" : "top"));

    if(span != null) {
      if(span.height > 1) {
        writer.print(" rowspan=" + span.height);
      }

      if(span.width > 1) {
        writer.print(" colspan=" + span.width);
      }
    }

    writer.print(">");

    double ww0 = rect.width * xratio;
    double hh0 = rect.height * yratio;
    boolean percent = false;

    // A section band gets a fixed scaled width; a grid cell fills its cell, and its columns are
    // sized by percentage below.
    if(row >= 0) {
      writer.print("<table width=" + ww0 + " height=" + hh0 +
                   " CELLSPACING=0 CELLPADDING=0");
    }
    else {
      writer.print("<table width=100% height=" + hh0 +
                   " CELLSPACING=0 CELLPADDING=0");
      percent = true;
    }

    // The image is transparent only for sections. It is filled with the band colour, the page
    // colour or white, and then gets the background image, the borders when not in CSS mode, and
    // every page shape.
    if(shapesVec.size() > 0 && (int) ww0 > 0 && (int) hh0 > 0) {
      Image img = Tool.createImage((int) ww0, (int) hh0,
                                   parent instanceof SectionPaintable);
      Graphics g = img.getGraphics();

      Object pageColor = page.getBackground();

      if(bg != null && (bg instanceof Color)) {
        g.setColor((Color) bg);
      }
      else if(pageColor != null && pageColor instanceof Color) {
        g.setColor((Color) pageColor);
      }
      else {
        g.setColor(Color.white);
      }

      g.fillRect(0, 0, (int) ww0, (int) hh0);

      g.translate(xoffset, yoffset);

      if(bg != null && (bg instanceof Image)) {
        paintBg(g, rect, bg, layout);
      }

      if(!isTableCSS()) {
        if(top != 0) {
          drawBorder(g, top, topClr, (float) ww0, (float) hh0, B_TOP);
        }

        if(left != 0) {
          drawBorder(g, left, leftClr, (float) ww0, (float) hh0, B_LEFT);
        }

        if(right != 0) {
          drawBorder(g, right, rightClr, (float) ww0, (float) hh0, B_RIGHT);
        }

        if(bottom != 0) {
          drawBorder(g, bottom, bottomClr, (float) ww0, (float) hh0, B_BOTTOM);
        }
      }

      // Shapes are drawn in page coordinates scaled by drawShape, so the container's scaled origin
      // is subtracted first.
      g.translate((int) (-rect.x * xratio), (int) (-rect.y * yratio));

      for(int i = 0; i < shapesVec.size(); i++) {
        drawShape(g, (ShapePaintable) shapesVec.elementAt(i));
      }

      String imagesrc = writeImage(img);
      writer.print(" background=\"" + getImageURI(imagesrc) + "\"");
      g.dispose();
    }
    else if(bg instanceof Color) {
      writer.print(" bgcolor=#" + Tool.colorToHTMLString((Color) bg));
    }
    else if(bg instanceof Image) {
      String imagesrc = null;

      // Layout 1 writes the image as it is. Other layouts render it into a container-sized image,
      // resized to bgSize first when one is given, and tiled or centred by paintBg.
      if(layout == 1) {
        imagesrc = writeImage((Image) bg);
      }
      else {
        Image img = Tool.createImage((int) ww0, (int) hh0, false);
        Graphics g = img.getGraphics();

        Object pageColor = page.getBackground();

        if(bg != null && (bg instanceof Color)) {
          g.setColor((Color) bg);
        }
        else if(pageColor != null && pageColor instanceof Color) {
          g.setColor((Color) pageColor);
        }
        else {
          g.setColor(Color.white);
        }

        g.fillRect(0, 0, (int) ww0, (int) hh0);

        g.translate(xoffset, yoffset);

        Image bgimage = (Image) bg;

        if(bgimage instanceof MetaImage) {
          bgimage = ((MetaImage) bgimage).getImage();
        }

        if(bgSize != null && bgimage != null) {
          boolean transparentM = false;
          Image bg_image3 = Tool.createImage(
            (int) bgSize.getWidth(), (int) bgSize.getHeight(), transparentM);
          Graphics bg_g3 = bg_image3.getGraphics();

          bg_g3.setColor(null);
          bg_g3.fillRect(0, 0, (int) bgSize.getWidth(),
                         (int) bgSize.getHeight());

          bg_g3.drawImage(bgimage, 0, 0,
                          (int) bgSize.getWidth(),
                          (int) bgSize.getHeight(), null);
          bg_g3.dispose();
          bgimage = bg_image3;
        }

        paintBg(g, rect, bgimage, layout);

        if(!isTableCSS()) {
          if(top != 0) {
            drawBorder(g, top, topClr, (float) ww0, (float) hh0, B_TOP);
          }

          if(left != 0) {
            drawBorder(g, left, leftClr, (float) ww0, (float) hh0, B_LEFT);
          }

          if(right != 0) {
            drawBorder(g, right, rightClr, (float) ww0, (float) hh0, B_RIGHT);
          }

          if(bottom != 0) {
            drawBorder(g, bottom, bottomClr, (float) ww0, (float) hh0, B_BOTTOM);
          }
        }

        imagesrc = writeImage(img);
        g.dispose();
      }

      writer.print(" background=\"" + getImageURI(imagesrc) + "\"");
    }

    // In CSS mode, non-zero borders become style properties instead of being drawn.
    if(isTableCSS()) {
      writer.print(" style=\"");

      if(top != 0) {
        writer.print(getBorderStyle2(top, "top", topClr));
      }

      if(left != 0) {
        writer.print(getBorderStyle2(left, "left", leftClr));
      }

      if(right != 0) {
        writer.print(getBorderStyle2(right, "right", rightClr));
      }

      if(bottom != 0) {
        writer.print(getBorderStyle2(bottom, "bottom", bottomClr));
      }

      writer.println("\">");
    }
    else {
      writer.println(">");
    }

    BitSet colset = new BitSet();
    BitSet rowset = new BitSet();

    // A sizing row of zero-height cells is written first only when every cell in the grid row is
    // occupied. Widths are rounded, so 100 becomes 130 with xratio 1.3.
    for(int i = 0; i < matrix.length; i++) {
      StringBuffer buf = new StringBuffer();
      boolean empty = false;

      buf.append("<tr>");

      for(int j = 0; j < matrix[i].length; j++) {
        if(matrix[i][j] < 0) {
          empty = true;
          break;
        }

        Dimension dim = getCellSize(xv, yv, i, j);
        buf.append("<TD WIDTH =" + (int) ((dim.width * xratio) + 0.5)
                   + " HEIGHT=" + 0 + "></TD>");
      }

      if(!empty) {
        buf.append("</tr>");
        writer.println(buf.toString());
      }

      writer.println("<tr>");

      for(int j = 0; j < matrix[i].length; j++) {
        Object[] border = null;
        String s = "";

        // vecMap holds the separator border for paintables ending at a separator, written as the
        // right border of their cell.
        border = (Object[]) vecMap.get(new Integer(matrix[i][j]));

        if(border != null) {
          s = " style=\"" + getBorderStyle2(((Integer) border[0]).intValue(),
                                            "right", (Color) border[1]) + "\"";
        }

        if(matrix[i][j] < 0) {
          if(spanmap.get(new Point(j, i)) == null) {
            if(!colset.get(j) || !rowset.get(i)) {
              Dimension dim = getCellSize(xv, yv, i, j);

              writer.print("<TD WIDTH=" + (dim.width * xratio)
                           + " HEIGHT=" + (dim.height * yratio)
                           + s
                           + "></TD>");
              colset.set(j);
              rowset.set(i);
            }
            else if(matrix[i][j] > Integer.MIN_VALUE && matrix[i][j] < -1) {
              writer.print("<TD colspan=" + -matrix[i][j] + "></TD>");

              for(int ii = 0; ii < -matrix[i][j]; ii++) {
                colset.set(j + ii);
                rowset.set(i);
              }
            }
            else {
              writer.print("<TD></TD>");
            }
          }
        }
        else {
          writeFormStart(writer, matrix[i][j]);

          boolean spannedW = false;
          boolean spannedH = false;

          writer.print("<td nowrap ID=\"divArea" + getPrefix() + pn + "_"
                       + matrix[i][j] + "\"" + s);

          if(mspans[i][j] != null &&
             (mspans[i][j].width > 1 || mspans[i][j].height > 1)) {
            writer.print(" COLSPAN=" + mspans[i][j].width
                         + " ROWSPAN=" + mspans[i][j].height);
            spannedW = mspans[i][j].width > 1;
            spannedH = mspans[i][j].height > 1;
          }

          if(!colset.get(j) || !rowset.get(i)) {
            Dimension dim = getCellSize(xv, yv, i, j);

            // Percent widths use integer division of the unscaled sizes, so 50 of 200 gives 25%.
            // Directions covered by a span carry no size.
            if(percent) {
              writer.print((spannedW ? "" : (" width=" +
                              (dim.width * 100) / rect.width + "% ")) +
                           (spannedH ? "" : (" height=" +
                              (dim.height * yratio))));
            }
            else {
              writer.print((spannedW ? "" : (" width=" + dim.width * xratio)) +
                           (spannedH ? "" : (" height=" + dim.height * yratio)));
            }
          }

          Paintable object = page.getPaintable(matrix[i][j]);
          ReportElement elem = object.getElement();
          // The default vertical alignment is top. Tabs take the element alignment and multi-line
          // text its own; bit 0x40 is read as bottom for tabs and as middle for text.
          int align = 8;

          if(object instanceof TabPaintable) {
            align = elem.getAlignment();

            if((align & 0x40) != 0) {
              align = 0x20;
            }
          }
          else if(object instanceof TextPaintable) {
            TextPaintable textpaint = (TextPaintable) object;

            if(textpaint.isMultiLine()) {
              align = textpaint.getAlignment();

              if((align & 0x40) != 0) {
                align = 0x10;
              }
            }
          }

          if((align & 0x20) != 0) {
            writer.print(" valign=bottom ");
          }
          else if((align & 0x10) != 0) {
            writer.print(" valign=middle ");
          }
          else {
            writer.print(" valign=top ");
          }

          writePaintable(writer, matrix[i][j]);
          writer.print("</td>");
        }
      }

      writer.println("</tr>");
    }

    writer.println("</table></td>");
  }

  /**
   * Draw a shape scaled by the html ratios.
   */
  protected void drawShape(Graphics g, ShapePaintable obj) {
    // Scales the graphics by the HTML ratios for one shape, then undoes the scale with the inverse
    // factors.
    Graphics2D g2 = (Graphics2D) g;
    g2.scale(xratio, yratio);
    obj.paint(g);
    g2.scale(1 / xratio, 1 / yratio);
  }

  /**
   * Draw a border for a container.
   */
  protected void drawBorder(Graphics g, int border, Color color,
                            float width, float height, int pos) {
    // Draws one side of a container border along the edge of a width by height area; the far sides
    // sit one rounded-up line width inside the edge.
    float adjust = Common.getLineAdjustment(g);
    float w = (float) Math.ceil(Common.getLineWidth(border));
    float x2 = width - w;
    float y2 = height - w;

    Color obg = g.getColor();
    g.setColor(color);

    switch(pos) {
    case B_TOP:
      Common.drawHLine(g, 0 + adjust, 0, x2, border, 0, border);
      break;
    case B_BOTTOM:
      Common.drawHLine(g, y2 + adjust, 0, x2 + adjust, border, border, 0);
      break;
    case B_LEFT:
      Common.drawVLine(g, adjust, 0, y2, border, 0, border);
      break;
    case B_RIGHT:
      Common.drawVLine(g, x2 + adjust, 0, y2 + adjust, border, border, 0);
      break;
    default:
      break;
    }

    g.setColor(obg);
  }

  /**
   * @param g graphics
   * @param bounds the bounds of the area to paint bg, the area may not have
   *               bg color filled
   */
  public void paintBg(Graphics g, Rectangle bounds, Object bgobj,
                      int layout) {
    // Tiles the image from the top-left across the scaled bounds, clipped to them; layout 2 draws
    // one copy centred. For 100 by 50 bounds with the default ratios and a 40 by 40 image, tiling
    // draws 8 copies, and centring places one at 45, 10. The original clip is restored afterwards.
    int x = 0;
    int y = 0;
    int w = (int) (bounds.width * xratio);
    int h = (int) (bounds.height * yratio);
    Image img = (Image) bgobj;

    if(img instanceof MetaImage) {
      img = ((MetaImage) img).getImage();
    }

    if(img == null) {
      return;
    }

    // The image must be loaded before its width and height are read.
    Tool.waitForImage(img);

    Shape rect = g.getClip();
    g.clipRect(x, y, w, h);

    int iw = img.getWidth(null);
    int ih = img.getHeight(null);

    switch(layout) {
    case 2:
      // center in bounds
      x = (w - iw) / 2 + x;
      y = (h - ih) / 2 + y;
      w = iw;
      h = ih;
      break;
    default:
      break;
    }

    if(iw > 0 && ih > 0) {
      for(int r = x; r < x + w; r += iw) {
        for(int i = y; i < y + h; i += ih) {
          g.drawImage(img, r, i, iw, ih, null);
        }
      }
    }

    g.setClip(rect);
  }

  // --- layout algorithm -----------------------------------------------

  /**
   * Adjust the two vectors to include the bounds.
   */
  private static void adjust(Vector xv, Vector yv, int[] c, int[] r,
                             boolean alignEdges) {
    // Inserts each edge into the sorted cut-line vectors. Each vector is scanned from its largest
    // value down, and the edge goes after the first smaller value, or at the front when none is
    // smaller. With alignEdges, an edge 0 to 4 past a column line, or 0 to 2 past a row line,
    // reuses that line. With xv [0,130], 132 adds nothing and 140 gives [0,130,140].
    int j;

    for(int i = 0; i < c.length; i++) {
      int co = 0;

      for(j = xv.size() - 1; j >= 0; j--) {
        co = ((Integer) xv.elementAt(j)).intValue();

        if(alignEdges && (c[i] - co >= 0) && (c[i] - co < 5)) {
          break;
        }

        if(c[i] - co > 0) {
          xv.insertElementAt(new Integer(c[i]), j + 1);
          break;
        }
      }

      if(j < 0) {
        xv.insertElementAt(new Integer(c[i]), 0);
      }
    }

    for(int i = 0; i < r.length; i++) {
      int ro = 0;

      for(j = yv.size() - 1; j >= 0; j--) {
        ro = ((Integer) yv.elementAt(j)).intValue();

        if(alignEdges && (r[i] - ro >= 0) && (r[i] - ro <= 2)) {
          break;
        }

        if(r[i] - ro > 0) {
          yv.insertElementAt(new Integer(r[i]), j + 1);
          break;
        }
      }

      if(j < 0) {
        yv.insertElementAt(new Integer(r[i]), 0);
      }
    }
  }

  /**
   * Break wide cells into smaller cells.
   */
  private static void breakCells(Vector xv, Vector yv, int max) {
    int mctri = 0;

    if(xv.size() > 1) {
      mctri = ((Integer) xv.elementAt(1)).intValue() -
        ((Integer) xv.elementAt(0)).intValue();
    }

    for(int i = 2; i < xv.size(); i++) {
      int prev = ((Integer) xv.elementAt(i - 1)).intValue();
      int trial = ((Integer) xv.elementAt(i)).intValue() - prev;

      if(trial <= mctri) {
        mctri = trial;
      }
      else {
        int ntri = trial / (trial / mctri);
        ntri = Math.max(max, ntri);
        int empty = (trial - mctri) / ntri;

        for(int j = 0; j < empty - 1; j++) {
          prev += ntri;
          // The index moves past each inserted line so the outer loop continues after the new
          // lines.
          xv.insertElementAt(new Integer(prev), i++);
        }
      }
    }
  }

  /**
   * Get the cell size.
   */
  Dimension getCellSize(Vector cols, Vector rows, int r, int c) {
    // The cell's width and height are the gaps between the neighbouring cut lines at c and r.
    Dimension size = new Dimension();
    size.width = ((Integer) cols.elementAt(c + 1)).intValue() -
      ((Integer) cols.elementAt(c)).intValue();
    size.height = ((Integer) rows.elementAt(r + 1)).intValue() -
      ((Integer) rows.elementAt(r)).intValue();

    return size;
  }

  /**
   * Find the index of the vector representing the row/col position.
   */
  private static int find(Vector vec, int pos, int from, boolean stopAtRight) {
    // Returns the index of the nearest line at or before pos, scanning from from and stopping at
    // the first line beyond pos. With stopAtRight the last line is not considered, so a start edge
    // always has a cell to its right. With [0,40,80,120], pos 40 gives 1, and pos 120 without
    // stopAtRight gives 3; a pos before every line returns from.
    int onro = Integer.MAX_VALUE;
    int r = from;

    for(int i = from; i < (stopAtRight ? vec.size() - 1 : vec.size()); i++) {
      int onr2 = ((Number) vec.elementAt(i)).intValue();
      int onpos = pos - onr2;

      if(onpos >= 0 && onpos < onro) {
        r = i;
        onro = onpos;
      }

      if(pos < onr2) {
        break;
      }
    }

    return r;
  }

  /**
   * Check if a rectangle is contained in another rectangle, using only
   * left, right and top. Under certain usage, the bottom may overlap
   * to take into account roundoff error or the overlap on page break.
   */
  private static boolean contains(Rectangle p, Rectangle p1, int ol) {
    // With ol 1, a 10 by 10 child at the parent's corner is tested as 9 wide and 8 high, so it
    // fits a 10 by 10 parent. A child taller than 3 times ol may instead be tested shifted down by
    // ol.
    return p.contains(p1.x, p1.y, p1.width - 1, Math.max(1, p1.height - ol * 2)) ||
      (p1.height > ol * 3 && p.contains(p1.x, p1.y + ol, p1.width - 1, p1.height));
  }

  /**
   * Paints a tab's fill style as a horizontal line along the bottom of its area, after clearing
   * the area to a transparent colour.
   */
  public static class TabPainter implements Painter {
    public TabPainter(TabPaintable tab) {
      paintable = tab;
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
      int fill = paintable.getFill();
      float y1 = y + h - Common.getLineWidth(fill);
      // clear the region with a transparent color
      g.setColor(new Color(255, 255, 255, 0));
      g.fillRect(x, y, w, h);
      g.setColor(paintable.getElement().getForeground());
      Common.drawHLine(g, y1, x, x + w, fill, 0, 0);
    }

    public Dimension getPreferredSize() {
      Rectangle b = paintable.getBounds();
      return new Dimension(b.width, b.height);
    }

    public boolean isScalable() {
      return true;
    }

    private TabPaintable paintable;
  }

  /**
   * Get the horizontal adjustment of the page background.
   */
  protected int getXAdjustment() {
    // Subclasses return an offset that is scaled by xratio and subtracted from the x translation
    // used when writeStyles renders the page background.
    return 0;
  }

  /**
   * Zoom applied to the text-box bounds passed to TextPainter.processText.
   */
  public double getZoom() {
    return 1;
  }

  /**
   * Get the colors for an element. If the color is not set for current element,
   * search up the heirachy for the color. It will searches section and page.
   */
  protected Color getElementBackground(ReportElement elem) {
    // Falls back from the element background to its parent when the element is in a section, then
    // to the report background when that is a Color, then to getPageBackground, and finally to
    // white, so the result is never null.
    Color color = elem.getBackground();

    if(color == null && elem instanceof BaseElement) {
      BaseElement current = (BaseElement) elem;

      // situation of band/column being anchored
      if(current.isInSection() && current.getParent() instanceof BaseElement) {
        current = (BaseElement) current.getParent();
      }

      if(current.getBackground() != null) {
        color = current.getBackground();
      }
      else if(current.getReport() != null &&
              current.getReport().getBackground() != null &&
              (current.getReport().getBackground() instanceof Color)) {
        color = (Color) current.getReport().getBackground();
      }
    }

    if(color == null) {
      color = getPageBackground(elem);
    }

    return color != null ? color : Color.white;
  }

  /**
   * Get the page's background color.
   */
  protected Color getPageBackground(ReportElement elem) {
    // Uses the background of the element's section band, looking through a cube element parent;
    // otherwise uses pagebg when it is a Color. Can return null, for example once writeStyles has
    // replaced pagebg with an image.
    Color pbg = null;

    if(elem instanceof BaseElement) {
      Object parent = ((BaseElement) elem).getParent();

      if(parent instanceof CubeElement) {
        parent = ((BaseElement) parent).getParent();
      }

      if(parent != null && parent instanceof SectionBand) {
        pbg = ((SectionBand) parent).getBackground();
      }
    }

    if(pbg == null && pagebg != null && (pagebg instanceof Color)) {
      pbg = (Color) pagebg;
    }

    return pbg;
  }

  /**
   * Side codes understood by drawBorder.
   */
  protected static final int B_TOP = 1;
  protected static final int B_BOTTOM = 2;
  protected static final int B_LEFT = 3;
  protected static final int B_RIGHT = 4;

  protected StylePage page;
  protected Object pagebg;
  /**
   * Transparent page-sized image that writeStyles creates alongside the rendered background.
   */
  protected Image shapeImg;
  protected int pn;
  /**
   * CSS unit for font sizes; it becomes px when logical sizes are switched off.
   */
  protected String fontPt = "pt";
  /**
   * Extent of table sort marker, where sort markers are used inside cell.
   */
  protected int sortOnHeaderWidth = 0;

  /**
   * Default HTML pixels per report unit horizontally, overridden by html.ratio.x.
   */
  protected double xratio = 1.3;
  protected double yratio = 1.2;
  /**
   * Font scale below size 14, and the target ratio at 14 and 16 for the fitted curve; lfontratio
   * sets the target at 48.
   */
  protected double fontratio = 0.9;
  protected double lfontratio = 0.75;
  /**
   * Horizontal scale used for table widths.
   */
  protected double tableratio = 1.3;
  protected int yoffset = 0;
  protected int xoffset = 0;
  protected boolean scaleimage = false;
  /**
   * Selected option index for each form.name, filled in as choices are written.
   */
  protected Map sidxmap = new Hashtable();
  protected Vector shapesVec = new Vector();
  protected boolean shapesPrepared = false;
  /**
   * Request properties; writePainter reads User-Agent from them.
   */
  protected Properties inserts = new Properties();

  /**
   * Page grid of paintable indexes from layoutPage, with negative values from postProcess marking
   * empty cells.
   */
  private int[][] matrix;
  private Dimension[][] spans;
  /**
   * Points (column,row) of page grid cells covered by a span, other than the span origin.
   */
  private Hashtable spanmap = new Hashtable();
  /**
   * Sorted column and row cut lines in HTML pixels, both starting at 0.
   */
  private Vector xv = new Vector();
  private Vector yv = new Vector();
  /**
   * One Vector per section or grid: the container first, then the Integer indexes that
   * findContainer registered.
   */
  private Vector containerVec = new Vector();
  /**
   * Number of the next image map.
   */
  private int currmap = 1;
  private Hashtable stylecache = new Hashtable();
  private boolean cssTable = true;

  /**
   * Pending findTarget and table-of-contents anchors for the row being written.
   */
  private boolean tabSea = false;
  private boolean tocSea = false;
  private double fontexp = 1;
  private double fontcoeff = 1;
  /**
   * Scaled painter copies, keyed by the original paintable.
   */
  private Hashtable scaledpts = new Hashtable();
  private Hashtable webfonts = new Hashtable();
}
