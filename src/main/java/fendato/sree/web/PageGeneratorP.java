/*
 * Renders one report page as absolutely positioned HTML: startPaintableStyle and the page-style
 * methods write CSS rules keyed by div ids, and writePage writes the matching divs, tables and
 * images for each paintable by index. Sections become stacked bordered bands whose shared edges
 * are merged into one line. Grids become HTML tables, with per-cell context-menu divs at compose
 * time. Backgrounds that need shapes or images are drawn by drawContainerBG, and only section ones
 * are cached in bgmap. State carries between calls: startPaintableStyle records section bounds and
 * the lowest paintable edge, which shape filtering and the footer position read, and two id sets
 * give repeated grid cell ids the same suffix sequence in the styles and in the divs.
 */
package fendato.sree.web;

import fendato.report.Paintable;
import fendato.report.StylePage;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.Common;
import fendato.report.internal.DateComboPainterPaintable;
import fendato.report.internal.GridPaintable;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.SeparatorPaintable;
import fendato.report.internal.ShapePaintable;
import fendato.report.internal.TOCElementDef;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.Util;
import fendato.sree.PageLocation;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SearchInfo;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Per-instance state in the fields at the end (sectionBounds, bgmap, gridStyles, gridDivs, bottom)
 * only grows across calls and is never cleared in this class.
 */
class PageGeneratorP extends PageGenerator {
   /**
    * Create a page generator.
    */
   public PageGeneratorP(Object engine, StylePage page, int pn,
                         RepletRepository rep, String servlet, String prefix,
                         Properties inserts, String rtype, String baseurl,
                         Principal user, int instance, SearchInfo sinfo) {
      super(engine, page, pn, rep, servlet, prefix, inserts, rtype, baseurl,
            user, instance, sinfo);
   }

   /**
    * Write the page to an output writer.
    */
   public void writePage(PrintWriter out) {
      // Parameter-sheet flag passed to getOnMouseDown for plain paintables; it stays false when
      // the engine query throws, after the error is logged.
      boolean params = false;
      // Runs before the loop because drawContainerBG, called below for section bands and grid
      // cells, reads the inherited shapesVec.
      prepareShapes();

      try {
         params = engine.isParameterSheet(id);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // The paintable index i is part of every div id written here, pairing each div with the CSS
      // rule startPaintableStyle wrote for the same index.
      for(int i = 0; i < page.getPaintableCount(); i++) {
         Paintable e = page.getPaintable(i);

         if(e instanceof SectionPaintable) {
            SectionPaintable se = (SectionPaintable) e;
            int pwidth = se.getBounds().width;
            // tw carries the next band's top border between iterations, so for band j > 0 the top
            // edge tw0 is the value set on the previous pass, possibly already merged with that
            // band's bottom.
            int tw = 0;

            for(int j = 0; j < se.getSectionBandCount(); j++) {
               int tw0 = j > 0 ? tw : se.getTopBorder(j);
               int lw0 = se.getLeftBorder(j);
               int rw = se.getRightBorder(j);
               int tw2 = se.getBottomBorder(j);
               Color bg = se.getBackground(j);
               Rectangle sbounds = se.getSectionBandBounds(j);
               Color tc = se.getTopBorderColor(j);
               Color bc = se.getBottomBorderColor(j);

               // When this band's bottom and the next band's top are both set, they are merged
               // into the next band's top and this band's bottom and its color are dropped, so the
               // shared edge is drawn once; e.g. band 0 bottom and band 1 top both non-zero gives
               // band 0 no bottom and band 1 a merged top.
               if(j < se.getSectionBandCount() - 1) {
                  tw = se.getTopBorder(j + 1);

                  if(tw2 != 0 && tw != 0) {
                     tw = Util.mergeLineStyle(tw2, tw);
                     tw2 = 0;
                     bc = null;
                  }
               }

               // A later band's top color is merged with the previous band's bottom color,
               // matching the merged line style.
               if(tw0 != 0) {
                  tc = j > 0 ? Util.mergeColor(tc, se.getBottomBorderColor(j -1)) :
                     tc;
               }

               // A bottom border still set on a non-last band means the next top was 0; its color
               // is merged with the next band's top color anyway.
               if(tw2 != 0) {
                  bc =  j < se.getSectionBandCount() - 1 ?
                     Util.mergeColor(bc, se.getTopBorderColor(j + 1)) : bc;
               }

               // The last band also takes on the bottom border and bottom color of the last
               // visible footer.
               if(j == se.getSectionBandCount() - 1 &&
                  se.getLastVisibleFooter() != null)
               {
                  tw2 = Common.mergeLineStyle(tw2,
                     se.getLastVisibleFooter().getBottomBorder());
                  bc = Util.mergeColor(bc,
                     se.getLastVisibleFooter().getBottomBorderColor());
               }

               // Gives an image URI only when shapes exist or the background is an Image;
               // otherwise null, and the band is then written only if it has a border or a color.
               String bguri = drawContainerBG(se, j, sbounds, bg,
                  -1, true, tw0, lw0, tw2, rw, tc,
                  se.getLeftBorderColor(j), bc, se.getRightBorderColor(j));

               if(tw0 != 0 || lw0 != 0 || tw2 != 0 || rw != 0 ||
                  bguri != null || bg != null)
               {
                  int sheight = (int) se.getHeight(j);

                  // Zero-height bands other than the last produce nothing, and the continue also
                  // skips that band's separators.
                  if(sheight == 0 && j < se.getSectionBandCount() - 1) {
                     continue;
                  }

                  // The b plus band index suffix pairs this div with the band rule written in
                  // startPaintableStyle, which supplies the position; the table below supplies the
                  // scaled size.
                  String divId = "divArea" + getPrefix() + pn + "_" +
                     i + "b" + j;

                  out.println("<div id=\"" + divId + "\">");
                  writeSectionBorder(tw0, lw0, tw2, rw, bg, j, pwidth * xratio,
                                     sheight * yratio, out, bguri);
                  out.println("</div>");
               }

               // Separators that are the Color.white constant or have border 0 are skipped here
               // and in startPaintableStyle, so divs and rules line up; each is a table of width 1
               // with the separator border passed as its right edge.
               for(int i0 = 0; i0 < se.getSeparatorCount(j); i0++) {
                  if(se.getSeparatorColor(j, i0) == Color.white ||
                     se.getSeparatorBorder(j, i0) == 0)
                  {
                     continue;
                  }

                  int childheight = (int) se.getHeight(j);
                  out.println("<div id=\"divArea" + getPrefix() + pn + "_" +
                              i + "b" + j + "s" + i0 + "\">");
                  writeSectionBorder(0, 0, 0, se.getSeparatorBorder(j, i0),
                                     null, 0, 1.0, childheight * yratio, out, null);
                  out.println("</div>");
               }
            }

            // At compose time a placeholder div named with the element ID is added; its shaded
            // box, grown by one unit on each side, comes from the rule written in
            // startPaintableStyle.
            if(isComposeTime()) {
               String id = "divArea" + getPrefix() + pn + "__" + e.getElement().getID();
               out.println("<div id=\"" + id + "\"" +
                           getMenuTag(e, id) + ">");
               out.print("<table cellpadding=0><tr><td valign=top>");
               out.print("</td></tr></table>");
               out.println("</div>");
            }
         }
         else if(e instanceof GridPaintable) {
            // add grid paintable, grid as table
            out.println("<div id=\"divArea" + getPrefix() + pn + "_" + i + "\">");
            GridPaintable grid = (GridPaintable) e;
            out.print("<table CELLSPACING=\"0\" CELLPADDING=\"0\" border=\"0\">");

            // Only rows from getTopRow through getTopRow + getRowCount - 1 are written.
            for(int row = grid.getTopRow();
                row < grid.getTopRow() + grid.getRowCount(); row++)
            {
               out.print("<tr>");

               for(int col = 0; col < grid.getColCount(); col++) {
                  Rectangle span = grid.getCellSpan(row, col);

                  // A spanned cell is written only if it is the span's anchor (x and y offsets 0),
                  // or if it sits in the first written row with x offset 0, which starts a span
                  // whose anchor row lies before getTopRow; other covered cells are left to
                  // rowspan and colspan.
                  if(span != null && !((span.y == 0 ||
                        row == grid.getTopRow()) && span.x == 0))
                  {
                     continue;
                  }

                  // A missing border means no border on any side.
                  Insets sin = grid.getCellBorder(row, col);

                  if(sin == null) {
                     sin = new Insets(0, 0, 0, 0);
                  }

                  int lw = sin.left;
                  int tw = sin.top;
                  int rw = sin.right;
                  int bw = sin.bottom;
                  Color tc = grid.getCellBorderColor(row, col);
                  Object bg = grid.getCellBackground(row, col);
                  Rectangle bounds = grid.getCellBounds(row, col);
                  int layout = grid.getCellBackgroundLayout(row, col);

                  float width = bounds.width;
                  float height = bounds.height;

                  // Cell size excludes the border line widths, since the borders come from the
                  // style attribute.
                  width -= Common.getLineWidth(lw) + Common.getLineWidth(rw);
                  height -= Common.getLineWidth(tw) + Common.getLineWidth(bw);

                  out.print("<td width=\"" + getW((int) width) + "\" height=\"" +
                            getH((int) height) + "\"");

                  // For a span carried in from an earlier row, y is negative and is added to the
                  // height; e.g. height 3 with y -1 gives rowspan 2, the rows left from this row
                  // on. This changes the Rectangle returned by getCellSpan.
                  if(span != null && span.y < 0 &&
                     row == grid.getTopRow())
                  {
                     span.height += span.y;
                  }

                  if(span != null) {
                     if(span.height > 1) {
                        out.print(" rowspan=" + span.height);
                     }

                     if(span.width > 1) {
                        out.print(" colspan=" + span.width);
                     }
                  }

                  // Grid cells pass no section and no borders; the URI is non-null only when
                  // shapes exist or bg is an Image, and it is never cached because sect is null.
                  String bguri = drawContainerBG(null, -1, bounds, bg, layout,
                                                 false, 0, 0, 0, 0, null, null,
                                                 null, null);

                  if(bguri != null) {
                     out.print(" background=\"" + bguri + "\"");
                  }
                  else if(bg instanceof Color) {
                     out.print(" bgcolor=#" + Tool.colorToHTMLString((Color) bg));
                  }

                  // Writes the style attribute and the closing bracket of the td tag, so it must
                  // stay the last attribute written for the cell.
                  writeGridBorder(tw, lw, bw, rw, tc, out);

                  out.println("&nbsp;" + "</td>");
               }

               // A zero-width trailing cell in each row carries that row's height.
               out.println("<td width=0 height=" + getH(grid.getRowHeight(row)) +
                           ">" + "</td>");
               out.print("</tr>");
            }

            out.println("</table>");
            out.println("</div>");

            // add div for menu
            if(isComposeTime()) {
               // Menu divs are placed by the #divGrid rules from startPaintableStyle, which walk
               // rows and columns in the same order with the same suffix scheme, so the nth div
               // with an id matches the nth rule.
               for(int row = grid.getTopRow();
                   row < grid.getTopRow() + grid.getRowCount(); row++)
               {
                  for(int col = 0; col < grid.getColCount(); col++) {
                     int right = col;
                     int bottom = row;

                     // The right-click target adds the cell's span offsets to its own row and
                     // column.
                     if(grid.getCellSpan(row, col) != null) {
                        right += grid.getCellSpan(row, col).x;
                        bottom += grid.getCellSpan(row, col).y;
                     }

                     String id0 = "divGrid" + row + "_" + col;
                     String id = id0;
                     int suffix = -1;

                     // Repeated ids get a counter suffix: the first divGrid2_3 stays plain, the
                     // next becomes divGrid2_3_0, then divGrid2_3_1; gridDivs covers every grid
                     // written by this instance.
                     while(gridDivs.contains(id)) {
                        suffix++;
                        id = id0 + "_" + suffix;
                     }

                     out.print("<div id=\"" + id + "\"");
                     gridDivs.add(id);

                     // Only a div with an unsuffixed id gets the context menu, so for a repeated
                     // cell position only the first occurrence responds.
                     if(suffix < 0) {
                        out.print(" oncontextmenu=\" try {" +
                           "showPopupMenu('[" + bottom + "," + right + "]', " +
                           "'" + rtype + "', '', false, " +
                           "event, true); } catch(ex) {}\"");
                     }

                     out.print(">");

                     out.print("</div>");
                  }
               }
            }
         }
         else {
            // Any other paintable becomes a DIV whose id matches the rule opened for it in
            // startPaintableStyle.
            String rid = "divArea" + getPrefix() + pn + "_" + i;

            // At compose time elements inside a section get an extra divBorder div, styled as a
            // light one-unit box by startPaintableStyle.
            if(isComposeTime() && e.getElement() instanceof BaseElement &&
               ((BaseElement) e.getElement()).isInSection())
            {
               out.print("<DIV ID=\"divBorder" + getPrefix() + pn + "_" + i +
                         "\">&nbsp;</DIV>");
            }

            // The form start comes before each DIV; the form end is written once after the loop.
            writeFormStart(out, i);
            // The opening tag is left without its closing bracket so the mouse-down handler can be
            // appended; that handler is omitted under the admin servlet.
            out.print("<DIV ID=\"" + rid + "\"");

            if(!SUtil.isAdminServlet()) {
               out.print(getOnMouseDown(e, rid, params));
            }

            writePaintable(out, i);
            out.println("</DIV>");
         }
      }

      writeFormEnd(out);
   }

   private void writeGridBorder(int tw, int lw, int bw, int rw, Color tc,
                                PrintWriter writer)
   {
      // Light gray line with the fixed style value, used only at compose time for sides that have
      // no border.
      Color gridBorderC = new Color(0xc0, 0xc0, 0xc0);
      int gridBorderW = 4145;

      // All four real sides use the single color tc.
      writer.print(" style=\"");

      if(tw != 0) {
         writer.print(getBorderStyle2(tw, "top", tc));
      }
      else if(isComposeTime()) {
         writer.print(getBorderStyle2(gridBorderW, "top", gridBorderC));
      }

      if(lw != 0) {
         writer.print(getBorderStyle2(lw, "left", tc));
      }
      else if(isComposeTime()) {
         writer.print(getBorderStyle2(gridBorderW, "left", gridBorderC));
      }

      if(rw != 0) {
         writer.print(getBorderStyle2(rw, "right", tc));
      }
      else if(isComposeTime()) {
         writer.print(getBorderStyle2(gridBorderW, "right", gridBorderC));
      }

      if(bw != 0) {
         writer.print(getBorderStyle2(bw, "bottom", tc));
      }
      else if(isComposeTime()) {
         writer.print(getBorderStyle2(gridBorderW, "bottom", gridBorderC));
      }

      writer.println("\">");
   }

   /**
    * Draw the background of a container.
    */
   private String drawContainerBG(SectionPaintable sect, int band,
               Rectangle bounds, Object bg, int layout, boolean sect0,
               int tw, int lw, int bw, int rw, Color tc, Color lc, Color bc,
               Color rc)
   {
      // Builds a key from band, size, background, layout, borders, colors and, only while
      // shapesVec is non-empty, this container's shapes; a hit in bgmap is returned as stored.
      Vector shapes = getContainerShapes(bounds, sect == null);
      ContainerBGKey key = new ContainerBGKey(band, bounds.height, bounds.width,
                                              bg, layout, sect0, tw, lw, bw, rw,
                                              tc, lc, bc, rc,
                                              shapesVec.size() > 0 ? shapes : null);
      String bguri = (String) bgmap.get(key);

      if(bguri != null) {
         return bguri;
      }

      // The canvas is one pixel larger than the scaled bounds; e.g. width 100 at xratio 1.5 gives
      // 151.
      double width = bounds.width * xratio + 1;
      double height = bounds.height * yratio + 1;

      // need to draw shapes?
      if(shapesVec.size() > 0) {
         // Any shape on the page sends every container through this branch, even one whose own
         // shape list is empty; the canvas is filled with the background color first.
         Image img = Tool.createImage((int) width, (int) height, sect0);
         Graphics g = img.getGraphics();

         prepareImg(g, bg, (int) width, (int) height);

         if(bg != null && bg instanceof Image) {
            paintBg(g, bounds, bg, layout);
         }

         // Borders are painted into the image for grid cells always, and for sections only when
         // table CSS is off; with table CSS they are left to the CSS rules.
         if(!isTableCSS() && sect0 || !sect0) {
            // The last drawBorder argument picks the side as paired here: 1 top, 3 left, 4 right,
            // 2 bottom.
            if(tw != 0) {
               drawBorder(g, tw, tc, (float) width, (float) height, 1);
            }

            if(lw != 0) {
               drawBorder(g, lw, lc, (float) width, (float) height, 3);
            }

            if(rw != 0) {
               drawBorder(g, rw, rc, (float) width, (float) height, 4);
            }

            if(bw != 0) {
               drawBorder(g, bw, bc, (float) width, (float) height, 2);
            }
         }

         // Shapes carry page coordinates, so the origin moves to the container's scaled top-left
         // before drawing.
         g.translate((int) (-bounds.x * xratio), (int) (-bounds.y * yratio));

         for(int i = 0; i < shapes.size(); i++) {
            drawShape(g, (ShapePaintable) shapes.elementAt(i));

            // For grid cells each drawn shape is removed from the local list and i is stepped back
            // onto the element that moved into place; shapesVec itself is not touched.
            if(sect == null) {
               shapes.removeElementAt(i);
               i--;
            }
         }

         g.dispose();

         String img2 = writeImage(img);

         // Only section images are cached; grid cell images are written again on each call.
         if(sect != null) {
            bgmap.put(key, img2);
         }

         return getImageURI(img2);
      }
      else if(bg instanceof Image) {
         String img;

         // Layout 1 writes the background image unchanged; other layouts paint it onto a canvas of
         // the container's scaled size.
         if(layout == 1) {
            img = writeImage((Image) bg);
         }
         else {
            Image img2 = Tool.createImage((int) width, (int) height, false);
            Graphics g = img2.getGraphics();

            prepareImg(g, bg, (int) width, (int) height);
            paintBg(g, bounds, bg, layout);
            img = writeImage(img2);
            g.dispose();
         }

         if(sect != null) {
            bgmap.put(key, img);
         }

         return getImageURI(img);
      }
      else {
         return null;
      }
   }

   /**
    * Key type for bgmap; equality compares every field, colors and background by equals, and shape
    * lists as same-size lists where each shape of one is contained in the other, so order does not
    * matter.
    */
   private class ContainerBGKey {
      public ContainerBGKey(int bandIdx, int height, int width,
                            Object bg, int layout, boolean sect0,
                            int tw, int lw, int bw, int rw,
                            Color tc, Color lc, Color bc, Color rc,
                            Vector shapes)
      {
         this.bandIdx = bandIdx;
         this.height = height;
         this.width = width;
         this.bg = bg;
         this.layout = layout;
         this.sectionShape = sect0;
         this.topB = tw;
         this.leftB = lw;
         this.bottomB = bw;
         this.rightB = rw;
         this.topC = tc;
         this.leftC = lc;
         this.bottomC = bc;
         this.rightC = rc;
         this.shapes = shapes;
      }

      public boolean equals(Object obj) {
         ContainerBGKey key = (ContainerBGKey) obj;

         if(key.bandIdx == bandIdx && key.height == height && key.width == width
            && key.layout == layout && key.sectionShape == sectionShape
            && key.topB == topB && key.leftB == leftB && key.bottomB == bottomB
            && key.rightB == rightB &&
            (key.bg == null ? bg == null : key.bg.equals(bg)) &&
            (key.topC == null ? topC == null : key.topC.equals(topC)) &&
            (key.leftC == null ? leftC == null : key.leftC.equals(leftC)) &&
            (key.bottomC == null ? bottomC == null : key.bottomC.equals(bottomC)) &&
            (key.rightC == null ? rightC == null : key.rightC.equals(rightC)))
         {
            // Both null means neither key carried shapes; one null and one not never match.
            if(key.shapes == null && shapes == null) {
               return true;
            }

            if(key.shapes != null && shapes != null &&
               key.shapes.size() == shapes.size())
            {
               for(Iterator iter = key.shapes.iterator(); iter.hasNext();) {
                  if(!shapes.contains(iter.next())) {
                     return false;
                  }
               }

               return true;
            }

            return false;
         }

         return false;
      }

      public int hashCode() {
         // Sums the fields with fixed numbers for nulls; shapes and sectionShape are left out,
         // which still keeps equal keys at equal hashes.
         return bandIdx + height + width + (bg != null ? bg.hashCode() : 101) +
            layout + topB + leftB + bottomB + rightB +
            (topC != null ? topC.hashCode() : 201) +
            (leftC != null ? leftC.hashCode() : 301) +
            (bottomC != null ? bottomC.hashCode() : 401) +
            (rightC != null ? rightC.hashCode() : 501);
      }

      int bandIdx = 0;
      int height = 0;
      int width = 0;
      Object bg = null;
      int layout = 0;
      boolean sectionShape = false;
      int topB = 0;
      int leftB = 0;
      int bottomB = 0;
      int rightB = 0;
      Color topC = null;
      Color leftC = null;
      Color bottomC = null;
      Color rightC = null;
      Vector shapes = null;
   }

   /**
    * Get all the shapes inside a container.
    */
   private Vector getContainerShapes(Rectangle bounds, boolean topshape) {
      // With topshape (grid cells) bounds are ignored and every shape not fully inside a recorded
      // section is returned; otherwise every shape intersecting the bounds is. sectionBounds holds
      // only sections already styled by startPaintableStyle.
      Vector shapes = new Vector();

      for(int i = 0; i < shapesVec.size(); i++) {
         ShapePaintable shape = (ShapePaintable) shapesVec.get(i);
         Rectangle sbounds = shape.getBounds();

         if(topshape) {
            boolean inSection = false;

            for(int j = 0; j < sectionBounds.size(); j++) {
               if(((Rectangle) sectionBounds.get(j)).contains(sbounds)) {
                  inSection = true;
                  break;
               }
            }

            if(!inSection) {
               shapes.add(shape);
            }
         }
         else if(bounds.intersects(sbounds)) {
            shapes.add(shape);
         }
      }

      return shapes;
   }

   /**
    * Prepare an image.
    */
   private Graphics prepareImg(Graphics g, Object bg, int width, int height) {
      // Fill color is bg if it is a Color, else the page background if it is a Color, else white;
      // the whole canvas is filled and the same Graphics returned.
      Object pgbg = page.getBackground();

      if(bg != null && bg instanceof Color) {
         g.setColor((Color) bg);
      }
      else if(pgbg != null && pgbg instanceof Color) {
         g.setColor((Color) pgbg);
      }
      else {
         g.setColor(Color.white);
      }

      g.fillRect(0, 0, width, height);
      return g;
   }

   /**
    * Write the border for a section.
    */
   private void writeSectionBorder(int tw, int lw, int bw, int rw, Object bg,
                                   int band, double width, double height,
                                   PrintWriter out, String bguri)
   {
      // In table-CSS mode the table never gets an HTML border or bgcolor, only a background image;
      // otherwise border is 1 when any side is set, and bgcolor is used when there is no image.
      boolean border = tw != 0 || lw != 0 || bw != 0 || rw != 0;
      String tag = " border=";

      if(isTableCSS()) {
         tag += "0";

         if(bguri != null) {
            tag = tag + " background=\"" + bguri + "\"";
         }
      }
      else {
         tag += border ? "1" : "0";

         if(bguri != null) {
            tag = tag + " background=\"" + bguri + "\"";
         }
         else if(bg instanceof Color) {
            tag = tag + " bgcolor=#" + Tool.colorToHTMLString((Color) bg);
         }
      }

      // subtract the border widths from the table size
      float addX = Common.getLineWidth(lw) + Common.getLineWidth(rw);
      // addY starts at -1, making the table one unit taller than height, unless there is a border
      // with non-zero top plus bottom line width; an image background and the 0x2000 bit in bw
      // each add one more. E.g. height 50, no border, no image gives 51.0.
      float addY = -1f;

      if(border && Common.getLineWidth(tw) + Common.getLineWidth(bw) != 0) {
         addY = Common.getLineWidth(tw) + Common.getLineWidth(bw);
      }

      if(bguri != null) {
         addY++;
      }

      if((bw & 0x2000) != 0) {
         addY++;
      }

      // Sizes are doubles and print with a decimal; e.g. width 100.0 with left and right line
      // widths 1 gives width=98.0.
      out.println("<table width=" + (width - addX) +" height=" + (height - addY) +
                   tag + " cellspacing=0 cellpadding=0" + ">" +
                   "<tr>" + "<td>" + "</td></tr>" + "</table>");
   }

   /**
    * Write style sheets.
    */
   protected void writeStyles(PrintWriter out) {
      // The footer sits 30 units below bottom, the lowest paintable edge recorded by
      // startPaintableStyle before this call, and spans the page width less pwadj.
      super.writeStyles(out);

      // footer style
      out.println("#divFooter {position: absolute; top: " +
         getY(bottom + 30) + "; z-index: 1; width: " +
         getW(page.getPageDimension().width - pwadj) + ";}");
   }

   /**
    * Write the style sheets for page paintables.
    */
   protected void writePageStyles(PrintWriter out) {
      super.writePageStyles(out);

      int psw = page.getPageDimension().width - pwadj;
      int psh = page.getPageDimension().height;
      int toff = 0;

      // A left or top toolbar moves the page layer down 24px.
      if((dhtml.getToolbarLocation() & 1) != 0 ||
         (dhtml.getToolbarLocation() & 8) != 0)
      {
         toff = 24;
      }

      // page style
      out.println();
      out.print("#divEntire {position: absolute; left:0px; top:" + toff +
                "px ;" + "width:" +
                getW(psw) +
                "; height:" + getH(psh) +
                "; z-index:" + "0;");

      if(pagebg instanceof Color) {
         out.print("background-color:#" +
                   Tool.colorToHTMLString((Color) pagebg) + ";");
         out.print("layer-background-color:#" +
                   Tool.colorToHTMLString((Color) pagebg) + ";");
      }
      else if(pagebg instanceof Image) {
         // The page image is written and pagebg is cleared, so a later call on this generator
         // writes no page background.
         String img = writeImage((Image) pagebg);

         pagebg = null;

         // The image.type property, default png, is replaced by jpeg for non-IE agents; the URL
         // asks the servlet for the written file with bg=true.
         String type = SreeEnv.getProperty("image.type", "png");
         String agent = inserts.getProperty("User-Agent");

         if(!SUtil.isIE(agent)) {
            type = "jpeg";
         }

         img = servlet + SUtil.getConcat(servlet) + "op=ImageFile&name=" +
               Tool.encodeURL(img) + "&ImageType=" + type + "&bg=true";

         String scale =
            SreeEnv.getProperty("html.image.scale", "false");

         // When html.image.scale is true the image is scaled to the layer; otherwise layout 1
         // tiles it, layout 2 centers it once, and other layouts add no repeat rule.
         if(scale.equals("true")) {
            out.print("background-size: 100%;");
            out.print("background-origin: content;");
         }
         else {
            switch(page.getBackgroundLayout()) {
            case 1:
               out.print("background-repeat: repeat;");
               break;
            case 2:
               out.print("background-repeat: no-repeat;");
               out.print("background-position: center;");
               break;
            default:
               break;
            }
         }

         out.print("background-image: URL(" + img + ");" +
            "background-color: white;" +
            "layer-background-image:URL(" + img + ");");
      }

      // Closes the divEntire rule whichever background branch ran.
      out.println("}");

      // dhtml style
      out.println("#divSheet {position: absolute; left:0px; top:0px;width:" +
                  getW(psw) +
                  "; height:" + getH(psh) +
                  "; z-index:" + "0;}");

      int dleft = 0;
      int dtop = 0;

      // Each toolbar bit writes the rule for its div: 1 left, 8 top, 0x20 bottom, 4 right, the
      // last placed 45 units from the page's right edge; the ids match those from
      // writeToolBarStart.
      if((dhtml.getToolbarLocation() & 1) != 0) {
         out.println("#divToolbarLeft {position: absolute; left:0; " +
         "width: 45px; top:" + getY(dtop) + "; z-index: 2; }");
      }

      if((dhtml.getToolbarLocation() & 8) != 0) {
         // toolbar position style
         out.println("#divToolbarTop {position: absolute; left:0; " +
                     "top:" + getY(dtop) + "; z-index: 2; }");
      }

      if((dhtml.getToolbarLocation() & 0x20) != 0) {
         out.println("#divToolbarBottom {position: absolute; left:0; " +
                     "bottom:" + getY(dtop) + "; z-index: 2;  }");
      }

      if((dhtml.getToolbarLocation() & 4) != 0) {
         out.println("#divToolbarRight {position: absolute; left:" +
                     getX(psw - 45) + "; " + "top:" + getY(dtop) +
                     "; z-index: 2; }");
      }
   }

   /**
    * Write the tags for starting of a toolbar.
    * @param page the dhtml page.
    * @param app toolbar location name.
    */
   protected void writeToolBarStart(DHTMLPage page, String app) {
      // The div id is divToolbar plus the side name, so Top and Bottom pick up the rules written
      // in writePageStyles.
      page.writeToolbarStart("<div id=\"divToolbar" + app + "\">", app);
   }

   /**
    * Write the tags for ending of a toolbar.
    * @param page the dhtml page.
    * @param app toolbar location name.
    */
   protected void writeToolBarEnd(DHTMLPage page, String app) {
      page.writeToolbarEnd("</div>", app);
   }

   /**
    * Write the toolbar started by writeToolBarStart.
    * @param page dhtml page context.
    * @param id toolbar id.
    */
   protected void writeToolBar(DHTMLPage page, String id) throws IOException {
      // 40 is 8 plus 32, the top and bottom bits, so both bars are written; 8 alone writes top, 32
      // alone bottom, and any other value writes nothing here.
      if(page.getToolbarLocation() == 40) {
         super.writeToolBarStart(page.getToolbarStartWriter("Top"));
         writeToolBar(page, id, "Top");
         super.writeToolBarEnd(page.getToolbarEndWriter("Top"));
         super.writeToolBarStart(page.getToolbarStartWriter("Bottom"), true);
         writeToolBar(page, id, "Bottom");
         super.writeToolBarEnd(page.getToolbarEndWriter("Bottom"), true);
      }
      else if(page.getToolbarLocation() == 8) {
         super.writeToolBarStart(page.getToolbarStartWriter("Top"));
         writeToolBar(page, id, "Top");
         super.writeToolBarEnd(page.getToolbarEndWriter("Top"));
      }
      else if(page.getToolbarLocation() == 32) {
         super.writeToolBarStart(page.getToolbarStartWriter("Bottom"));
         writeToolBar(page, id, "Bottom");
         super.writeToolBarEnd(page.getToolbarEndWriter("Bottom"));
      }
   }

   private void writeToolBar(DHTMLPage page, String id, String side)
      throws IOException
   {
      // The side name is set before anything is written, and super.writeToolBar is called because
      // calling the override with two arguments would land back in this class.
      page.setToolbarLocationName(side);
      writeToolBarStart(page, side);
      super.writeToolBar(page, id);
      writeToolBarEnd(page, side);
   }

   /**
    * Write the start tag for the paintable.
    * @param out the destination writer
    * @param idx the index of the paintable
    */
   protected void startPaintableStyle(PrintWriter out, int idx, Paintable e) {
      // Copies the bounds so the shifts below leave the paintable's own rectangle unchanged.
      Rectangle bounds = new Rectangle(e.getBounds());

      // Separators move up 3 outside a TOC; inside one they move up 9, plus under IE half the gap
      // between line height and ascent, e.g. line height 14 and ascent 10 gives 11.
      if(e instanceof SeparatorPaintable) {
         if(!(((BaseElement) e.getElement()).getParent() instanceof
             TOCElementDef))
         {
            bounds.y -= 3;
         }
         else if(SUtil.isIE(inserts.getProperty("User-Agent"))) {
            Font font = e.getElement().getFont();
            FontMetrics fm = Common.getFontMetrics(font);
            float lineheight = Common.getHeight(font, fm);
            float ascent = Common.getAscent(font);
            int adj = 9 + (int) ((lineheight - ascent) / 2);
            bounds.y -= adj;
         }
         else {
            bounds.y -= 9;
         }
      }

      if(e instanceof TextPaintable) {
         // add an extra pixel to width
         bounds.width++;
      }

      if(e instanceof SectionPaintable) {
         SectionPaintable se = (SectionPaintable) e;
         int tw = 0;
         // Recorded for getContainerShapes and isPageBackground to tell which shapes lie in
         // sections.
         sectionBounds.add(bounds.clone());

         for(int j = 0; j < se.getSectionBandCount(); j++) {
            int tw0 = j > 0 ? tw : se.getTopBorder(j);
            int lw0 = se.getLeftBorder(j);
            int rw = se.getRightBorder(j);
            int tw2 = se.getBottomBorder(j);
            Color bg = se.getBackground(j);
            // Unlike writePage, tc here starts as the bottom border color and is merged with the
            // next band's top color or the footer's bottom color.
            Color tc = se.getBottomBorderColor(j);
            double y = se.getHeight(j);

            if(j == se.getSectionBandCount() - 1 &&
               se.getLastVisibleFooter() != null)
            {
               tw2 = Common.mergeLineStyle(tw2,
                  se.getLastVisibleFooter().getBottomBorder());
               tc = Util.mergeColor(tc,
                  se.getLastVisibleFooter().getBottomBorderColor());

               // no background for an empty footer
               if(y == 0) {
                  bg = null;
               }
            }
            else if(j < se.getSectionBandCount() - 1) {
               tc = Util.mergeColor(tc, se.getTopBorderColor(j + 1));
            }

            // Same merge as in writePage, so the rules and the divs agree on which band draws a
            // shared edge.
            if(j < se.getSectionBandCount() - 1) {
               tw = se.getTopBorder(j + 1);

               if(tw2 != 0 && tw != 0) {
                  tw = Util.mergeLineStyle(tw2, tw);
                  tw2 = 0;
               }
            }

            // y is reused: after the empty-footer test it becomes the band's top position.
            y = se.getSectionBandBounds(j).y;

            out.print("#divArea" + getPrefix() + pn + "_" + idx + "b" + j +
                      " {position: absolute; top: " + getY((int) y) +
                      "; left: " + getX(bounds.x) + "; margin: 0; padding: 0;"
                      );

            if(bg != null) {
               out.print(" Background-Color: #" + Tool.colorToHTMLString(bg) + ";");
            }

            if(tw0 != 0) {
               Color c0 = se.getTopBorderColor(j);
               c0 = j > 0 ?
                  Util.mergeColor(c0, se.getBottomBorderColor(j - 1)) : c0;
               out.print(getSectionBorder(tw0, "top", c0));
            }

            if(lw0 != 0) {
               out.print(getBorderStyle2(lw0, "left",se.getLeftBorderColor(j)));
            }

            if(tw2 != 0) {
               out.print(getSectionBorder(tw2, "bottom", tc));
            }

            if(rw != 0) {
               out.print(getBorderStyle2(rw, "right",se.getRightBorderColor(j)));
            }

            out.println("z-index: 1 ; }");
            int x = bounds.x;

            // Separator rules sit at the band top and at bounds.x plus the separator position,
            // skipped under the same test as in writePage.
            for(int i0 = 0; i0 < se.getSeparatorCount(j); i0++) {
               int start2 = se.getSeparatorPosition(j, i0);
               start2 += bounds.x;

               if(se.getSeparatorColor(j, i0) == Color.white ||
                  se.getSeparatorBorder(j, i0) == 0)
               {
                  continue;
               }

               out.print("#divArea" + getPrefix() + pn + "_" + idx + "b" +
                  j + "s" + i0 + " {position: absolute; top: " +
                  getY((int) y) + "; left: " + getX(start2) +
                  "; margin: 0; padding: 0;");

               out.print(getBorderStyle2(se.getSeparatorBorder(j, i0), "left",
                  se.getSeparatorColor(j, i0)));

               out.println("z-index: 1 ; }");
            }
         }

         Rectangle sbounds = new Rectangle(bounds);

         // add some edge for shadow
         if(isComposeTime()) {
            // E.g. x 10 and width 100 become x 9 and width 102.
            sbounds.x--;
            sbounds.y--;
            sbounds.width += 2;
            sbounds.height += 2;
         }

         out.println("#divArea" + getPrefix() + pn + "__" +
            e.getElement().getID() + " {position: absolute; top: " +
            getY(sbounds.y) + "; left: " + getX(sbounds.x) + "; height:" +
            getH(sbounds.height) + "; width: " + getW(sbounds.width) +
            "; background-color:#dde5dd; z-index:0;}");
      }
      else if(e instanceof GridPaintable) {
         GridPaintable grid = (GridPaintable) e;
         Rectangle sbounds = new Rectangle(bounds);

         // generate grid id
         for(int row = grid.getTopRow(); row < grid.getTopRow() + grid.getRowCount(); row++) {
            for(int col = 0; col < grid.getColCount(); col++) {
               String id0 = "#divGrid" + row + "_" + col;
               String id = id0;
               int suffix = -1;

               // Same suffix scheme as gridDivs in writePage, with the # included in the stored
               // id.
               while(gridStyles.contains(id)) {
                  suffix++;
                  id = id0 + "_" + suffix;
               }

               gridStyles.add(id);
               out.println(id + " {position: absolute; top: " +
                  getY(sbounds.y + grid.getY(row) - grid.getY(0)) +
                  "; left: " + getX(sbounds.x + grid.getX(col) -
                  grid.getX(0)) + "; width: " +
                  getW(grid.getColWidth(col)) + "; height: " +
                  getH(grid.getRowHeight(row)) + "; z-index:0;}");
            }
         }
      }

      if(e instanceof BasePaintable) {
         // html.toolbar.height, default 0, shifts every element down; parseInt throws if the
         // property is not an integer.
         int toh = Integer.parseInt(SreeEnv.getProperty(
            "html.toolbar.height", "0"));
         String y = getY(bounds.y + toh);
         String x = getX(bounds.x);
         String width = getW(bounds.width);
         // Height is written one unit less than the bounds.
         String height = getH(bounds.height - 1);
         // use default width for combobox to be easy to be selected
         int defW = 180;

         // Date combos narrower than 180 are widened to 180.
         if((e instanceof DateComboPainterPaintable) && bounds.width < defW) {
            width = getW(defW);
         }

         if(e instanceof TextPaintable) {
            float w = bounds.width;
            // ishigh matches the current highlight exactly; inhigh binary-searches highlights with
            // pageLocationComp, so that list must be sorted by the same comparator; both need
            // highlighted to be non-null.
            boolean ishigh = highlighted != null &&
               highlighted.getPageIndex() == pn &&
               highlighted.getPaintableIndex() == idx;
            boolean inhigh = highlighted != null &&
               Collections.binarySearch(highlights, new PageLocation(pn, idx),
                                         pageLocationComp) >= 0;

            if(SUtil.isIE(inserts.getProperty("User-Agent")) &&
               (ishigh || inhigh))
            {
               // widen highlighted text in IE
               w += 4;
            }

            // add some pixel more for italic to ensure the italic text can
            // be fully in the acceptable region
            if((e.getElement().getFont().getStyle() &
                java.awt.Font.ITALIC) != 0)
            {
               // E.g. 100 wide, highlighted under IE and italic: (100 + 4) * 1.08 = 112.32,
               // written as 112.
               w *= 1.08f;
            }

            width = getW((int) w);
         }

         if(isComposeTime() && e.getElement() instanceof BaseElement &&
            ((BaseElement) e.getElement()).isInSection())
         {
            out.println("#divBorder" + getPrefix() + pn + "_" + idx +
              " {position: absolute; top: " + y + "; left: " + x +
              "; width: " + width + "; height: " + height +
              "; border-width: 1; border-style: solid" +
              "; border-color: #eee; " +
              "font-size: 2; z-index: 0}");
         }

         // Writes the opening of the element's rule without a closing brace; height is added only
         // for elements inside a section.
         out.print("#divArea" + getPrefix() + pn + "_" + idx +
               " {position: absolute; top: " + y + "; left: " + x +
               "; width: " + width + "; ");

         if(e.getElement() instanceof BaseElement &&
            ((BaseElement) e.getElement()).isInSection())
         {
            out.print("height: " + height + ";");
         }
      }

      // Every paintable raises bottom to its adjusted lower edge, which writeStyles uses for the
      // footer.
      bottom = Math.max(bottom, bounds.y + bounds.height);
   }

   /**
    * At compose time a missing section edge gets the fixed style 4145 in black; otherwise the
    * given style and color are used.
    */
   protected String getSectionBorder(int tw0, String pos, Color tc) {
      if(isComposeTime() && tw0 == 0) {
         return getBorderStyle2(4145, pos, Color.black);
      }
      else {
         return getBorderStyle2(tw0, pos, tc);
      }
   }

   protected String getBorderWidth(int width) {
      // Values with the 0x1000 bit carry a thickness in their low four bits, e.g. 0x1003 gives
      // 3pt; all others give 1pt.
      if((width & 0x1000) != 0) {
         int thickness = (width & 0xf);
         return thickness + "pt";
      }
      else {
         return "1pt";
      }
   }

   /**
    * Lowest bottom edge seen by startPaintableStyle; it only grows.
    */
   int bottom = 0;

   protected int getSectionImageWidth() {
      return 13;
   }

   protected int getSectionImageHeight() {
      return 14;
   }

   /**
    * A shape counts as page background when it has a container and overlaps any recorded section
    * bounds.
    */
   protected boolean isPageBackground(ShapePaintable shape) {
      Rectangle sbounds = shape.getBounds();

      for(int i = 0; i < sectionBounds.size(); i++) {
         if(sbounds.intersects((Rectangle) sectionBounds.get(i)) &&
            shape.getContainer() != null)
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Bounds of each section styled so far, in startPaintableStyle order.
    */
   private Vector sectionBounds = new Vector();
   /**
    * Section background image names by ContainerBGKey; grid cell images are never stored.
    */
   private Map bgmap = new HashMap();
   /**
    * Ids used by grid CSS rules and by grid divs, kept apart so each repeats the same suffix
    * sequence.
    */
   private Set gridStyles = new HashSet();
   private Set gridDivs = new HashSet();
}
