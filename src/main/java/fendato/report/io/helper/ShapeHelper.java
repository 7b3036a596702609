/*
 * Turns a Shape DOM element into a PageLayout line, rectangle or oval chosen by its type
 * attribute, then applies the shared color and style attributes. Each reader fills only the
 * coordinates present in the element, so absent ones keep the shape's defaults. An unknown type
 * yields null, which PageLayoutHelper stores in its shape array as it is.
 */
package fendato.report.io.helper;

import fendato.report.PageLayout;
import fendato.util.Tool;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Report shape reader helper.
 * 
 */
public class ShapeHelper extends ReportHelper {
   /**
    * Read shape from DOM element.
    * @param elem DOM node element.
    * @param obj container object.
    * @return Object.
    */
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      PageLayout.Shape shape = null;
      String type = Tool.getAttribute(elem, "type");

      // The type attribute must be present, since a missing one makes equals throw; a value that
      // is present but not recognized simply leaves shape null.
      if(type.equals("line")) {
         shape = readLine(elem);
      }
      else if(type.equals("rectangle")) {
         shape = readRectangle(elem);
      }
      else if(type.equals("oval")) {
         shape = readOval(elem);
      }

      if(shape != null) {
         String att;

         // Without a color attribute the color is set to null outright rather than left at the
         // shape's default. A present value is a packed RGB integer for java.awt.Color, so
         // 16711680 gives red.
         if((att = Tool.getAttribute(elem, "color")) != null) {
            shape.setColor(new Color(Integer.parseInt(att)));
         }
         else {
            shape.setColor(null);
         }

         if((att = Tool.getAttribute(elem, "style")) != null) {
            shape.setStyle(Integer.parseInt(att));
         }
      }

      return shape;
   }

   private PageLayout.Shape readLine(Element elem) {
      String att;
      PageLayout.Line line = new PageLayout.Line();

      if((att = Tool.getAttribute(elem, "x1")) != null) {
         line.setX1(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "y1")) != null) {
         line.setY1(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "x2")) != null) {
         line.setX2(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "y2")) != null) {
         line.setY2(Double.valueOf(att).doubleValue());
      }

      // location is read only when isArrow is present, and isArrow counts as true only for the
      // exact lowercase string "true".
      if((att = Tool.getAttribute(elem, "isArrow")) != null) {
         line.setArrow("true".equals(att));
         if((att = Tool.getAttribute(elem, "location")) != null) {
            line.setArrowLocation(Integer.parseInt(att));
         }
      }

      return line;
   }

   private PageLayout.Shape readRectangle(Element elem) {
      String att;
      PageLayout.Rectangle rec = new PageLayout.Rectangle();

      // The rectangle and oval readers use the same x, y, width, height and fill attributes, and
      // fill uses the same packed RGB integer as color.
      if((att = Tool.getAttribute(elem, "x")) != null) {
         rec.setX(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "y")) != null) {
         rec.setY(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "width")) != null) {
         rec.setWidth(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "height")) != null) {
         rec.setHeight(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "fill")) != null) {
         rec.setFillColor(new Color(Integer.parseInt(att)));
      }

      return rec;
   }

   private PageLayout.Shape readOval(Element elem) {
      String att;
      PageLayout.Oval oval = new PageLayout.Oval();

      if((att = Tool.getAttribute(elem, "x")) != null) {
         oval.setX(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "y")) != null) {
         oval.setY(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "width")) != null) {
         oval.setWidth(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "height")) != null) {
         oval.setHeight(Double.valueOf(att).doubleValue());
      }

      if((att = Tool.getAttribute(elem, "fill")) != null) {
         oval.setFillColor(new Color(Integer.parseInt(att)));
      }

      return oval;
   }
}
