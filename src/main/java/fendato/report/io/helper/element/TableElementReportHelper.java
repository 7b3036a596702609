/*
 * Builds a TableElementDef for a ReportSheet from a table XML element, then fills the cell-level
 * attributes of its DefaultTableLens. read starts from a 5x5 placeholder lens and applies the
 * element and table attributes. It then lets a "Table" child replace the lens, collects
 * onClickRange points, and reads the width properties last. readTableCell overrides the superclass
 * cell reader: it sets width, borders, insets, span, alignment, font and colors, then stores an
 * embedded Image as the cell object or hands the cell to the superclass.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StyleFont;
import fendato.report.internal.TableElementDef;
import fendato.report.io.helper.ImageHelper;
import fendato.report.lens.DefaultTableLens;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableElementReportHelper extends TableElementHelper {
   public TableElementReportHelper() {
   }

   @Override
   public Object read(Element elem, Object context) throws Exception {
      ReportSheet sheet = (ReportSheet)context;
      Element e = elem;
      // The 5x5 lens only gives the def a table to hold until a "Table" child replaces it through
      // setTable; without such a child the placeholder stays.
      DefaultTableLens table = new DefaultTableLens(5, 5);
      TableElementDef tdef = new TableElementDef(sheet, table);
      setElementAttributes(tdef, elem, sheet);
      readProperties(tdef, elem);
      readTableDefProperties(tdef, e);
      // Collects onClickRange points in document order; a child with a missing or non-integer Col
      // or Row is logged and skipped, and the rest of the read goes on.
      Vector rangeVec = new Vector();
      NodeList children = elem.getChildNodes();

      for(int i = 0; i < children.getLength(); ++i) {
         if(children.item(i) instanceof Element) {
            Element elem2 = (Element)children.item(i);

            // Each Table child replaces the lens set before it, so when there are several the last
            // one wins.
            if(elem2.getTagName().equals("Table")) {
               tdef.setTable((DefaultTableLens)readTableLens(elem2));
            }
            else if(elem2.getTagName().equals("onClickRange")) {
               try {
                  // The point holds the column in x and the row in y, e.g. Col="2" Row="4" gives
                  // Point(2, 4).
                  rangeVec.addElement(new Point(Integer.parseInt(Tool.getAttribute(
                     elem2, "Col")), Integer.parseInt(Tool.getAttribute(elem2, "Row"))));
               }
               catch(Exception ex) {
                  ReportLog.print(ex, ReportLog.ERROR);
               }
            }
         }
      }

      // setOnClickRange is called only when at least one point parsed, so with no valid ranges the
      // def keeps whatever range it already had.
      if(rangeVec.size() > 0) {
         Point[] rrange = new Point[rangeVec.size()];
         rangeVec.copyInto(rrange);
         tdef.setOnClickRange(rrange);
      }

      // Runs after the child loop, so any lens installed by a Table child is already in place.
      readTableWidthProperties(tdef, elem);
      return tdef;
   }

   @Override
   protected void readTableCell(DefaultTableLens table, int r, int c, Element elem) throws Exception {
      String value;

      // A Width of "0" is stored as Integer.MAX_VALUE, while "-0" parses to 0 but fails the string
      // check and is stored as a literal 0: "0" gives MAX_VALUE, "-0" gives 0, "120" gives 120.
      if((value = Tool.getAttribute(elem, "Width")) != null) {
         int w = Integer.parseInt(value);

         if(w == 0 && !value.equals("-0")) {
            table.setColWidth(c, Integer.MAX_VALUE);
         }
         else {
            table.setColWidth(c, w);
         }
      }

      // The Row0 attributes target row index -1 at this cell's column, and the Col0 attributes
      // target column index -1 at this cell's row, apart from the cell's own RowBorder and
      // ColBorder set below.
      if((value = Tool.getAttribute(elem, "Row0BorderColor")) != null) {
         // Colors are one decimal integer passed to Color(int), which reads it as RGB, e.g.
         // "16711680" gives red.
         table.setRowBorderColor(-1, c, new Color(Integer.parseInt(value)));
      }

      if((value = Tool.getAttribute(elem, "Row0Border")) != null) {
         table.setRowBorder(-1, c, Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "Col0BorderColor")) != null) {
         table.setColBorderColor(r, -1, new Color(Integer.parseInt(value)));
      }

      if((value = Tool.getAttribute(elem, "Col0Border")) != null) {
         table.setColBorder(r, -1, Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "RowBorderColor")) != null) {
         table.setRowBorderColor(r, c, new Color(Integer.parseInt(value)));
      }

      if((value = Tool.getAttribute(elem, "RowBorder")) != null) {
         table.setRowBorder(r, c, Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "ColBorderColor")) != null) {
         table.setColBorderColor(r, c, new Color(Integer.parseInt(value)));
      }

      if((value = Tool.getAttribute(elem, "ColBorder")) != null) {
         table.setColBorder(r, c, Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "Insets")) != null) {
         // Insets is four comma-separated integers in the Insets constructor order top, left,
         // bottom, right, e.g. "1,2,3,4".
         String[] borders = Tool.split(value, ',');
         table.setInsets(r, c, new Insets(Integer.parseInt(borders[0]), Integer.parseInt(borders[1]), Integer
            .parseInt(borders[2]), Integer.parseInt(borders[3])));
      }

      if((value = Tool.getAttribute(elem, "Span")) != null) {
         // Span is written as two integers around an 'x', the first becoming the Dimension width,
         // e.g. "3x2" gives Dimension(3, 2).
         String[] span = Tool.split(value, 'x');
         table.setSpan(r, c, new Dimension(Integer.parseInt(span[0]), Integer.parseInt(span[1])));
      }

      if((value = Tool.getAttribute(elem, "Alignment")) != null) {
         table.setAlignment(r, c, Integer.parseInt(value));
      }

      if((value = Tool.getAttribute(elem, "Font")) != null) {
         table.setFont(r, c, StyleFont.decode(value));
      }

      if((value = Tool.getAttribute(elem, "LineWrap")) != null) {
         // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
         // false.
         table.setLineWrap(r, c, Boolean.valueOf(value).booleanValue());
      }

      if((value = Tool.getAttribute(elem, "Foreground")) != null) {
         table.setForeground(r, c, new Color(Integer.parseInt(value)));
      }

      if((value = Tool.getAttribute(elem, "Background")) != null) {
         table.setBackground(r, c, new Color(Integer.parseInt(value)));
      }

      // getElementsByTagName searches all descendants, not only direct children, and only the
      // first Image found is used; when one exists the superclass value read is skipped for this
      // cell.
      NodeList imgs = elem.getElementsByTagName("Image");

      if(imgs.getLength() > 0) {
         Element elem2 = (Element)imgs.item(0);
         // The helper is looked up with the inherited reportVersion and reportType, and the cast
         // throws if the lookup returns another helper type.
         ImageHelper imghelper = (ImageHelper)getReportHelper(elem2, reportVersion,
                                                              reportType);

         Image img = (Image)imghelper.read(elem2, null);
         table.setObject(r, c, img);
      }
      else {
         super.readTableCell(table, r, c, elem);
      }
   }
}
