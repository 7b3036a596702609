package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.util.Tool;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * This class implements the TabElement painter.
 */
public class TabPaintable extends BasePaintable {
   /**
    * Position and size are kept in printer coordinates as floats. They are truncated to ints only
    * when bounds or the location are reported.
    */
   float x, y, w, h;
   int fill;
   /**
    * Transient, so a deserialized instance has no marker and draws nothing when fill is 0 until
    * setTabMarker is called again.
    */
   transient Image tabMarker;

   /**
    * Creates a new paintable.
    */
   public TabPaintable() {
      this(0, 0, 0, 0, 0, null);
   }

   /**
    * Creates a new paintable.
    * @param x the x position of the tab in printer coordinates.
    * @param y the y position of the tab in printer coordinates.
    * @param w the width of the tab in printer coordinates.
    * @param h the height of the tab in printer coordinates.
    * @param fill the fill style. If 0, a tab marker is drawn.
    */
   public TabPaintable(float x, float y, float w, float h, int fill,
		       ReportElement elem) {
      super(elem);
      this.w = w;
      this.h = h;
      this.x = x;
      this.y = y;
      this.fill = fill;
   }

   /**
    * Set the image that is drawn when there is no fill.
    */
   public void setTabMarker(Image tabMarker) {
      this.tabMarker = tabMarker;
   }

   /**
    * Paint the line to the graphics context.
    */
   public void paint(Graphics g) {
      g.setColor(elem.getForeground());

      if(fill != 0) {
	 // Places the fill line just above the bottom of the font's line height, raised by the line
	 // width plus one.
	 Common.drawHLine(g, y + Common.getHeight(elem.getFont(), null) -
            Common.getLineWidth(fill) - 1, x, x + w, fill, 0, 0);
      }
      else if(tabMarker != null) {
         int cw = tabMarker.getWidth(null);
         int ch = tabMarker.getHeight(null);
	 // Centres the marker in the tab. For example, w 40 and marker width 16 put it at x + 12.
	 g.drawImage(tabMarker, (int)(x + (w - cw) / 2),
		     (int)(y + (h - ch) / 2), null);
      }
   }

   /**
    * Get the bounds of the paintable in printer coordinates.
    */
   public Rectangle getBounds() {
      return new Rectangle((int)x, (int)y, (int)w, (int)h);
   }

   /**
    * Set the location of this paintable.
    */
   public void setLocation(Point p) {
      this.x = p.x;
      this.y = p.y;
   }

   /**
    * Get the location of this paintable.
    */
   public Point getLocation() {
      return new Point((int)x, (int)y);
   }

   /**
    * Get the fill style.
    */
   public int getFill() {
      return fill;
   }

   private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      in.defaultReadObject();
      // Only a minimal element is restored, enough to supply foreground and font when painting.
      elem = new BaseElement();
      ((BaseElement)elem).readObjectMin(in);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      ((BaseElement)elem).writeObjectMin(out);
   }

   /**
    * Write to XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<TabElement ");
      writer.print(" FillStyle=\"" + fill + "\"");
      writer.print(" X=\"" + x + "\" Y=\"" + y + "\"");
      writer.print(" Width=\"" + w + "\" Height=\"" + h + "\" ");
      writeAttributes(writer);
      writeProperties(writer);
      writer.println("</TabElement>");
   }

   /**
    * Parse the XML tree structure created by this class.
    */
   public void parseXML(Element root) throws Exception {
      elem = new BaseElement();
      ((BaseElement) elem).setType("Tab");

      String attr;

      // Attributes missing from the XML leave the current field values unchanged.
      if((attr = Tool.getAttribute(root, "FillStyle")) != null) {
         fill = Integer.parseInt(attr);
      }

      if((attr = Tool.getAttribute(root, "X")) != null) {
         x = Double.valueOf(attr).floatValue();
      }

      if((attr = Tool.getAttribute(root, "Y")) != null) {
         y = Double.valueOf(attr).floatValue();
      }

      if((attr = Tool.getAttribute(root, "Width")) != null) {
         w = Double.valueOf(attr).floatValue();
      }

      if((attr = Tool.getAttribute(root, "Height")) != null) {
         h = Double.valueOf(attr).floatValue();
      }

      parseAttributes(root);
   }
}
