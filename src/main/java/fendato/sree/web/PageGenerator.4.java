package fendato.sree.web;
import fendato.report.Hyperlink;
import fendato.report.LinkedShapePainter;
import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.RadioButtonElement;
import fendato.report.ReportElement;
import fendato.report.TableLens;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.BindingInfo;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.GridPaintable;
import fendato.report.internal.HTMLWriter;
import fendato.report.internal.LinkedShapePainterPaintable;
import fendato.report.internal.MapPainterPaintable;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.RadioButtonPainter;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.SeparatorPaintable;
import fendato.report.internal.TabPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.TextPainter;
import fendato.sree.PageLocation;
import fendato.sree.SreeLog;
import fendato.util.OrderedMap;
import fendato.util.Tool;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This class writes a page to a print writer in HTML, extending the
 * basic HTML writer to support hyperlinks.
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PageGenerator extends HTMLWriter
{
   /**
    * A LinkedShapeCommand has, for example, "url(123)',
    * 'enter(123)' and 'exit(123)'.
    */
   protected static class LinkedShapeCommand {
      /**
       * The linked command.
       */
      public String cmd;

      /**
       * The mouse enter command.
       */
      public String entercmd;

      /**
       * The mouse exit command.
       */
      public String exitcmd;

      /**
       * The mouse over/alt command.
       */
      public String altcmd;

      public String toString() {
         return "LinkedShapeCommand[url:" + cmd + ", enter: " + entercmd +
            ", exit:" + exitcmd + ", alt:" + altcmd + "]";
      }
   }

   protected PageLocation highlighted;
   // Kept sorted in pageLocationComp order for the binary search in writePaintable.
   protected ArrayList highlights = new ArrayList();
   // Maps an ElemLoc to an Integer menu number used in the "mt"/"menu" script names.
   protected Hashtable menumap = new Hashtable();
   protected CommandMap linkmap = new CommandMap();
   protected CommandMap entermap = new CommandMap();
   protected CommandMap exitmap = new CommandMap();
   protected Hashtable imgmapmap = new Hashtable();
   protected DHTMLPage dhtml;
   private int currmap = 1; // number for the next image map
   private boolean needSetFocus = true; // indicates need to set focus to first form field.
   
   // The caller has opened an element tag. This method adds attributes, closes it with ">", then
   // writes the paintable's content.
   protected void writePaintable(PrintWriter writer, int idx)
   {
      // Paintables that are not BasePaintable only get the tag closed.
      if(!(page.getPaintable(idx) instanceof BasePaintable)) {
         writer.println(">");
         return;
      }

      BasePaintable p = (BasePaintable) page.getPaintable(idx);
      ReportElement elem = p.getElement();

      // Element-less paintables write no link. Only grids get content.
      if(elem == null) {
         writer.println(">");

         if(p instanceof GridPaintable) {
            writeGrid(writer, (GridPaintable) p);
         }

         return;
      }

      String name = elem.getFullName();
      ElemLoc loc = new ElemLoc(name);
      ElemLoc loc2 = new ElemLoc(name);

      // set index for text/painter. row/index for table body cell

      if(!(p instanceof TablePaintable) && !(p instanceof LinkedShapePainterPaintable)) {
         // Text and painter links are keyed by paintable index and bound row. Tables and
         // linked-shape painters key per cell or data point instead, so they keep the element-only
         // location.
         loc2.x = idx;

         if(p.getUserObject() instanceof BindingInfo) {
            loc2.y = ((BindingInfo) p.getUserObject()).getRow();
         }
      }

      String llink = getLink(p, loc2);
      String ttip = getToolTip(p, loc2);
      String enter = entermap.get(loc2);
      String exit = exitmap.get(loc2);
      Map imgmap = (Map) imgmapmap.get(name);
      // Names the map written later as "map" + currmap. currmap only advances after that MAP is
      // written, so both refer to the same name.
      String usemap = (imgmap == null && !(p instanceof LinkedShapePainterPaintable)) ?
            null : ("#" + getPrefix() + "map" + currmap);
      boolean textbox = false;

      if(p instanceof TextPaintable) {
         TextPaintable tobj = (TextPaintable) p;
         int align = tobj.getAlignment();

         // Alignment bit 2 gives center; bits 4 or 0x80 give right. Anything else falls back to
         // the default alignment.
         if((align & 2) != 0) {
            writer.print(" align=center");
         }
         else if((align & 4) != 0 ||
                 (align & 0x80) != 0)
         {
            writer.print(" align=right");
         }

         writer.print(" " + getCellFontSpec(tobj.getFont(), null));
      }
      else if(p instanceof PainterPaintable) {
         PainterPaintable pp = (PainterPaintable) p;
         Painter painter = pp.getPainter();

         if(painter instanceof TextPainter &&
            ((TextPainter) painter).getShape() == 1 &&
            pp.getRotation() == 0)
         {
            textbox = true;
         }
      }

      boolean high = highlighted != null && highlighted.getPageIndex() == pn &&
         highlighted.getPaintableIndex() == idx;
      // binarySearch is only valid if highlights stays sorted in pageLocationComp order. Otherwise
      // a highlighted paintable may not get its dotted border.
      boolean highall = highlighted != null && Collections.binarySearch(highlights,
         new PageLocation(pn, idx), pageLocationComp) >= 0;
      boolean reslink = false;
      boolean extraTD = false;

      if(p instanceof TablePaintable) {
         writer.print(">");
      }
      else {
         if(high) {
            writer.print(" style=\"border: 2px dotted #cc3333;\">");
            // Named anchor for the current find hit, so the page can scroll to it.
            writer.println("<a name='findTarget'></a>");
         }
         else if(highall) {
            writer.print(" style=\"border: 1px dotted #cc3333;\">");
         }
         else {
            writer.print(">");
         }

         if(p instanceof TextPaintable) {
            TextPaintable tobj = (TextPaintable) p;
            int align = tobj.getAlignment() & 0x78;
            // A nested one-cell table is only added for text inside a section that has a vertical
            // alignment bit set (mask 0x78). A plain cell attribute does not align such text
            // vertically.
            extraTD = align != 0 && tobj.getElement() instanceof BaseElement &&
               ((BaseElement) tobj.getElement()).isInSection();

            // need to set up extra TD to handle vertical alignment correctly

            if(extraTD) {
               writer.print("<table width=\"100%\" height=\"100%\" cellpadding=\"0\" " +
                  "cellspacing=\"0\" border=\"0\"><tr><td " +
                  getCellFontSpec(tobj.getFont(), null) + " style=\"vertical-align: ");

               if(align == 64) {
                  writer.print("baseline;");
               }
               else if(align == 32) {
                  writer.print("bottom;");
               }
               else if(align == 16) {
                  writer.print("middle;");
               }
               else {
                  writer.print("top;");
               }

               // Horizontal bits (mask 0x87) are reapplied inside the nested cell.
               align = tobj.getAlignment() & 0x87;

               if(align != 0) {
                  writer.print("  text-align: ");

                  if(align == 2) {
                     writer.print("center;");
                  }
                  else if(align == 4 ||
                     align == 128) {
                     writer.print("right;");
                  }
                  else {
                     writer.print("left;");
                  }
               }

               writer.print("\">");
            }
         }

         if(!(p instanceof LinkedShapePainterPaintable)) {
            String target = null;
            boolean flag = true;

            if(p instanceof TextPaintable) {
               String text = ((TextPaintable) p).getText();
               // No anchor is written for null, empty or single-space text.
               flag = text != null && text.length() != 0 && !" ".equals(text);
            }

            if((p instanceof TextPaintable) && ((TextPaintable) p).getGroupLevel() >= 0 ||
               (p instanceof PainterPaintable) && ((PainterPaintable) p).getGroupLevel() >= 0)
            {
               // Grouped items get a named target built from the paintable index.
               target = "target" + idx + "_0";
            }

            if(flag) {
               StringBuffer sb = new StringBuffer();
               reslink = writeA(sb, loc2, llink, enter, exit, target, ttip, usemap);
               writer.print(sb.toString());
            }
         }
      }

      if(p instanceof PainterPaintable) {
         Painter painter = ((PainterPaintable) p).getPainter();

         // set page to focus to first form field
         if(painter instanceof FieldPainter && needSetFocus) {
            try {
               String iname = ((FieldPainter) painter).getName();
               String form = getPrefix() + ((FieldPainter) painter).getForm();
               String value;

               if(painter instanceof RadioButtonPainter) {
                  // Radio buttons share their group name, so the first element of the group gets
                  // focus.
                  RadioButtonElement radio = (RadioButtonElement) elem;
                  // No focus is taken inside a dashboard, and a missing element is ignored by the
                  // script's own try/catch.
                  value = "if(!window.inDashboard){try {document." + form + ".elements['" + radio.getGroup() +
                     "'][0].focus(); } catch(ex) {}}\n";
               }
               else {
                  value = "if(!window.inDashboard){try {document." + form + ".elements['" +
                          iname + "'].focus(); } catch(ex) {}}\n";
               }

               dhtml.writeScript("\n");
               dhtml.writeScript(value);
            }
            catch(Exception ex) {
               SreeLog.print(ex, 4);
            }

            needSetFocus = false;
         }

         if(textbox) {
            String link = null;

            if(llink != null) {
               link = "<a href='javascript: " + llink + "' ";

               if(ttip != null) {
                  // Backslashes are stripped from the tooltip before it goes into the title
                  // attribute.
                  link += "title=\"" + Tool.replaceAll(ttip, "\\", "") + "\" ";
               }

               link += ">";
            }

            TextPainter spainter = (TextPainter) painter;
            Color fg = ((PainterPaintable) p).getForeground();
            Color bg = ((PainterPaintable) p).getBackground();

            writeTextBox(writer, (PainterPaintable) p, spainter, elem, link, fg, bg);
         }
         else if((p instanceof LinkedShapePainterPaintable) &&
            usemap != null && (xratio != 1 || yratio != 1))
         {
            LinkedShapePainterPaintable pp =
               (LinkedShapePainterPaintable) getScaledPainterPaintable(p);
            pp.getHyperlink();

            // Without per-area links, each area takes its single hyperlink. Otherwise all links of
            // an area are combined and a tooltip is added.
            if(!hasLinks(pp)) {
               Enumeration iter = pp.getHyperlinkAreas();

               if(iter.hasMoreElements()) {
                  imgmap = new OrderedMap();

                  while(iter.hasMoreElements()) {
                     Shape shape = (Shape) iter.nextElement();
                     Hyperlink.Ref rlink = pp.getHyperlink(shape);

                     if(rlink == null) {
                        continue;
                     }

                     LinkedShapeCommand cmds = (LinkedShapeCommand)
                        imgmap.get(shape);

                     if(cmds == null) {
                        cmds = new LinkedShapeCommand();
                     }

                     cmds.cmd = getCommand(rlink);
                     imgmap.put(shape, cmds);
                  }
               }
            }
            else {
               Enumeration iter = pp.getHyperlinkAreas();

               if(iter.hasMoreElements()) {
                  imgmap = new OrderedMap();
                  ArrayList areas = new ArrayList();

                  while(iter.hasMoreElements()) {
                     areas.add(iter.nextElement());
                  }

                  // Ellipse areas are sorted by ascending area so smaller circles come before
                  // larger ones in the MAP. A browser picks the first matching AREA, so a small
                  // circle inside a big one stays clickable. The sort runs only when the first
                  // area is an Ellipse2D, and non-ellipse pairs compare as equal.
                  if(areas.size() > 0 && areas.get(0) instanceof Ellipse2D) {
                     Collections.sort(areas, new Comparator() {
                        public int compare(Object p1, Object p2) {
                           if(p1 instanceof Ellipse2D && p2 instanceof Ellipse2D) {
                              Ellipse2D ep1 = (Ellipse2D) p1;
                              Ellipse2D ep2 = (Ellipse2D) p2;
                              double v = ep1.getHeight() * ep1.getWidth();
                              v -= ep2.getHeight() * ep2.getWidth();
                              // Reduces the area difference to its sign, since casting a small
                              // fractional difference straight to int would give 0. Areas 6 and 10
                              // give v = -4, so -1.
                              return (v == 0) ? 0 : (int)(v / Math.abs(v));
                           }

                           return 0;
                        }
                     });
                  }

                  for(int i = 0; i < areas.size(); i++) {
                     Shape shape = (Shape) areas.get(i);
                     Hyperlink.Ref[] rlinks = pp.getHyperlinks(shape);
                     LinkedShapeCommand cmds = (LinkedShapeCommand) imgmap.get(shape);

                     if(cmds == null) {
                        cmds = new LinkedShapeCommand();
                     }

                     String tt = getToolTip(rlinks);

                     if(tt != null) {
                        cmds.altcmd = tt;
                     }

                     cmds.cmd = getCommand(rlinks);
                     imgmap.put(shape, cmds);
                  }
               }
            }

            writePainter(writer, (PainterPaintable) p, idx, usemap);
         }
         else {
            writePainter(writer, (PainterPaintable) p, idx, usemap);
         }

         if(p instanceof LinkedShapePainterPaintable) {
            // get paintable to use for coordinates. the scaled paintable if scaled
            Paintable np = p;

            // Coordinates come from the scaled paintable when scaled. Names and offsets still come
            // from p.
            if(xratio != 1 || yratio != 1) {
               np = getScaledPainterPaintable(p);
            }

            LinkedShapePainter lsp = (LinkedShapePainter)
               ((PainterPaintable) np).getPainter();
            int items = 0;

            for(int i = 0; i < lsp.getDatasetCount(); i++) {
               for(int j = 0; j < lsp.getDatasetSize(); j++) {
                  Object data = lsp.getData(i, j);
                  Shape[] shapes = lsp.getShapes(i, j);

                  if(imgmap == null) {
                     imgmap = new OrderedMap();
                  }

                  if(shapes != null) {
                     // Data point locations use x = index within the dataset and y = dataset
                     // index. The eloc variant is the key used for menumap.
                     ElemLoc iloc = new ElemLoc(p.getElement().getFullName(), new Point(j, i));
                     ElemLoc eloc = new ElemLoc(p.getElement().getFullName(), new Point(j, i), true);
                     String cmd = linkmap.get(iloc);

                     if(cmd != null) {
                        // replace the location in the link command with the right one
                        int index = cmd.indexOf("&loc=");

                        if(index > 0) {
                           int index2 = cmd.indexOf("\"", index);

                           if(index2 > index) {
                              cmd = cmd.substring(0, index) + "&loc=" +
                                 iloc + cmd.substring(index2);
                           }
                        }

                        for(int k = 0; k < shapes.length; k++) {
                           LinkedShapeCommand cmds = (LinkedShapeCommand)
                              imgmap.get(shapes[k]);

                           if(cmds == null) {
                              cmds = new LinkedShapeCommand();
                           }

                           cmds.cmd = cmd;
                           imgmap.put(shapes[k], cmds);
                        }
                     }

                     String tip = getToolTip(np, iloc);
                     enter = entermap.get(iloc);
                     exit = exitmap.get(iloc);

                     // Falls back to the data value as tooltip.
                     if(tip == null && data != null) {
                        tip = data.toString();
                     }

                     // A per-point menu is used only when the paintable has no hyperlink of its
                     // own. items counts these points, so the whole-image menu below is then
                     // skipped.
                     if(menumap.get(eloc) != null &&
                        ((PainterPaintable) np).getHyperlink() == null)
                     {
                        int menu = ((Integer) menumap.get(eloc)).intValue();
                        items++;

                        String mouseover = "mt" + menu + ".showAt(event, menu" +
                           menu + ");";
                        String mouseout = "mt" + menu + ".exited();";

                        for(int k = 0; k < shapes.length; k++) {
                           LinkedShapeCommand cmds = (LinkedShapeCommand)
                              imgmap.get(shapes[k]);

                           if(cmds == null) {
                              cmds = new LinkedShapeCommand();
                           }

                           cmds.altcmd = tip;
                           cmds.entercmd = mouseover;
                           cmds.exitcmd = mouseout;
                           imgmap.put(shapes[k], cmds);
                        }
                     }
                     else if(tip != null && menumap.get(eloc) == null) {
                        for(int k = 0; k < shapes.length; k++) {
                           LinkedShapeCommand cmds = (LinkedShapeCommand)
                              imgmap.get(shapes[k]);

                           if(cmds == null) {
                              cmds = new LinkedShapeCommand();
                           }

                           cmds.altcmd = tip;
                           cmds.entercmd = enter;
                           cmds.exitcmd = exit;
                           imgmap.put(shapes[k], cmds);
                        }
                     }
                  }
               }
            }

            writer.flush();
            writer.println("<MAP name=\"" + getPrefix() + "map" +
                           currmap + "\">");

            if(imgmap == null) {
               imgmap = new OrderedMap();
            }

            // shape areas are not written for map painters
            for(Iterator it = imgmap.keySet().iterator();
               it.hasNext() && !(p instanceof MapPainterPaintable);)
            {
               Shape shape = (Shape) it.next();
               LinkedShapeCommand cmds = (LinkedShapeCommand) imgmap.get(shape);
               String cmd = cmds.cmd;
               enter = cmds.entercmd;
               exit = cmds.exitcmd;
               String alt = cmds.altcmd;

               if(cmd != null) {
                  cmd = "javascript: " + cmd;
               }

               // Rectangle areas are shifted from painter coordinates into image coordinates by
               // the paintable offsets, and clipped at the left and top edges. For example, x = 5,
               // width = 20 with xoffset = 10 becomes x = 0, width = 15. The Rectangle key in
               // imgmap is changed in place. Other shapes are written unchanged.
               if(shape instanceof Rectangle) {
                  int xoffset = ((PainterPaintable) p).getXOffset();
                  int yoffset = ((PainterPaintable) p).getYOffset();
                  Rectangle rect = (Rectangle) shape;

                  if(rect.x < xoffset) {
                     rect.width -= xoffset - rect.x;
                     rect.x = 0;
                  }
                  else {
                     rect.x -= xoffset;
                  }

                  if(rect.y < yoffset) {
                     rect.height -= yoffset - rect.y;
                     rect.y = 0;
                  }
                  else {
                     rect.y -= yoffset;
                  }

                  // out of bounds
                  if(rect.x < 0 || rect.y < 0 ||
                     rect.width <= 0 || rect.height <= 0)
                  {
                     shape = null;
                  }
                  else {
                     shape = rect;
                  }
               }

               if(shape != null) {
                  writeMap(writer, shape, cmd, enter, exit, alt, false);
               }
            }

            // A single area covering the whole image is written when no shape areas exist or the
            // element itself has a menu. Its link and tooltip are the element-level ones.
            if(imgmap.size() == 0 || menumap.get(loc) != null) {
               Rectangle bounds = np.getBounds();
               String mouseover = null;
               String mouseout = null;
               String cmd = llink;

               if(cmd != null) {
                  cmd = "javascript: " + cmd;
               }

               if(menumap.get(loc) != null && items == 0) {
                  int menu2 = ((Integer) menumap.get(loc)).intValue();

                  mouseover = "mt" + menu2 + ".showAt(event, menu" + menu2 + ");";
                  mouseout = "mt" + menu2 + ".exited();";
               }

               writeMap(writer, new Rectangle(0, 0, bounds.width, bounds.height),
                        cmd, mouseover, mouseout, ttip, false);
            }

            writer.println("</MAP>");
            // Advanced only after a MAP element, so every image map on the page gets a distinct
            // name.
            currmap++;
         }
      }
      else if(p instanceof SeparatorPaintable) {
         writeSeparator(writer, (SeparatorPaintable) p);
      }
      else if(p instanceof SectionPaintable) {
         writeSection(writer, (SectionPaintable) p);
      }
      else if(p instanceof TablePaintable) {
         TableLens table = ((TablePaintable) p).getTable();

         if(high) {
            // A highlighted table passes the hit row so only that row is marked, not the whole
            // table.
            writeTable(writer, (TablePaintable) p, table, idx, highlighted.getRow());
         }
         else {
            writeTable(writer, (TablePaintable) p, table, idx, -1);
         }
      }
      else if(p instanceof TabPaintable) {
         writeTab(writer, (TabPaintable) p);
      }
      else if(p instanceof TextPaintable) {
         TextPaintable tobj = (TextPaintable) p;
         String text = tobj.getClippedText();

         if((tobj.getFont().getStyle() & 0x400) != 0) {
            text = text.toUpperCase();
         }

         writeText(writer, tobj, text, tobj.getFont(), tobj.getForeground());

         writer.println("<table border=0 width=100% cellpadding=0 cellspacing=0>" +
                        "<tr><td></td></tr></table>");
      }

      // The anchor is closed before the nested table because it was opened inside that table.
      if(reslink) {
         writer.println("</a>");
      }

      if(extraTD) {
         writer.print("</td></tr></table>");
      }
   }

   /**
    * Check if the painter has links.
    */
   private boolean hasLinks(LinkedShapePainterPaintable pp) {
      // True when the paintable has its own link or any area has at least one link. The scan stops
      // at the first area with links.
      Hyperlink.Ref link = pp.getHyperlink();
      Enumeration iter = pp.getHyperlinkAreas();
      int rlinks = -1;

      while(iter.hasMoreElements()) {
         rlinks = pp.getHyperlinks((Shape) iter.nextElement()).length;

         if(rlinks > 0) {
            break;
         }
      }

      return link != null || rlinks > 0;
   }


   protected void writeTextHyperlinkBegin(PrintWriter writer,
                                          TextPaintable p)
   {
      // Keyed by element name only, unlike writePaintable's indexed location.
      ElemLoc loc = new ElemLoc(p.getElement().getFullName());
      String llink = getLink(p, loc);
      String ttip = getToolTip(p, loc);
      String enter = (String) entermap.get(loc);
      String exit = (String) exitmap.get(loc);

      if(llink != null) {
         // Unlike writePaintable, the "javascript: " prefix is added here before writeA.
         llink = "javascript: " + llink;
      }

      StringBuffer sb = new StringBuffer();
      writeA(sb, loc, llink, enter, exit, null, ttip, null);
      writer.print(sb.toString());
   }

   protected void writeTextHyperlinkEnd(PrintWriter writer, TextPaintable p) {
      writer.print("</a>");
   }
}
