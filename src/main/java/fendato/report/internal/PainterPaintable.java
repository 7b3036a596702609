package fendato.report.internal;

import fendato.report.Hyperlink;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The paintable of a painter element (image, chart, text box, form field):
 * it paints the element's painter in its area of the page. A painter that
 * is larger than the area left on a page is split: each page gets a
 * paintable that shows the part of the painting at its offset.
 */
public class PainterPaintable extends BasePaintable {
   /**
    * Create an empty paintable, read back with parseXML.
    */
   public PainterPaintable() {
   }

   /**
    * Create an empty paintable of an element, read back with parseXML.
    */
   protected PainterPaintable(ReportElement elem) {
      this.elem = elem;
   }

   /**
    * Create a paintable of a painter.
    * @param x the x position on the page.
    * @param y the y position on the page.
    * @param w the width of the area on the page.
    * @param h the height of the area on the page.
    * @param size the size of the whole painting in pixels.
    * @param lw the width the painting is laid out in, before rotation.
    * @param lh the height the painting is laid out in, before rotation.
    * @param elem the element.
    * @param painter the painter.
    * @param xoff the x offset of the area in the painting.
    * @param yoff the y offset of the area in the painting.
    * @param rotation the rotation of the painting in degrees (0, 90, 180,
    * 270), counter-clockwise.
    */
   public PainterPaintable(float x, float y, float w, float h, Dimension size, int lw,
                           int lh, ReportElement elem, Painter painter, int xoff, int yoff,
                           int rotation) {
      super(elem);

      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.size = size;
      this.lw = lw;
      this.lh = lh;
      this.painter = painter;
      this.xoff = xoff;
      this.yoff = yoff;
      this.rotation = rotation;

      if(elem != null) {
         fg = elem.getForeground();
         bg = elem.getBackground();
      }

      processHyperlink();
   }

   /**
    * Set the hyperlinks of the painter from its element. Called once the
    * paintable is created.
    */
   protected void processHyperlink() {
   }

   /**
    * Get the painter.
    */
   public Painter getPainter() {
      return painter;
   }

   /**
    * Get the painter ready to paint this paintable.
    */
   public Painter preparePainter() {
      return painter;
   }

   /**
    * Get the report of the element.
    */
   public ReportSheet getReport() {
      return elem instanceof BaseElement ? ((BaseElement) elem).getReport() : null;
   }

   /**
    * Get the size of the whole painting.
    */
   public Dimension getDimension() {
      return size;
   }

   /**
    * Get the x offset of this paintable's area in the painting.
    */
   public int getXOffset() {
      return xoff;
   }

   /**
    * Get the y offset of this paintable's area in the painting.
    */
   public int getYOffset() {
      return yoff;
   }

   /**
    * Get the rotation of the painting in degrees.
    */
   public int getRotation() {
      return rotation;
   }

   /**
    * Check if this paintable shows only a part of the painting.
    */
   public boolean isFragment() {
      return xoff != 0 || yoff != 0 || size != null &&
         (size.width > Math.round(w) || size.height > Math.round(h));
   }

   /**
    * Check if the painting is shown as it is: not rotated, not split and at
    * its own size.
    */
   public boolean isIdentityTransform() {
      return rotation == 0 && !isFragment() && size != null &&
         size.width == Math.round(w) && size.height == Math.round(h);
   }

   /**
    * Get the foreground color.
    */
   public Color getForeground() {
      return fg;
   }

   /**
    * Get the background color, null for none.
    */
   public Color getBackground() {
      return bg;
   }

   /**
    * Get the bounds on the page.
    */
   @Override
   public Rectangle getBounds() {
      return new Rectangle((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h));
   }

   /**
    * Move the paintable on the page.
    */
   @Override
   public void setLocation(Point loc) {
      x = loc.x;
      y = loc.y;
   }

   /**
    * Set the area of the paintable; a paintable read from XML takes its
    * position and size (the whole painting) from it.
    */
   @Override
   public void setFrame(Rectangle bounds) {
      super.setFrame(bounds);

      if(size == null && bounds != null) {
         x = bounds.x;
         y = bounds.y;
         w = bounds.width;
         h = bounds.height;
         size = bounds.getSize();
      }
   }

   /**
    * Get the hyperlink of the whole painting.
    */
   @Override
   public Hyperlink.Ref getHyperlink() {
      return link;
   }

   /**
    * Set the hyperlink of the whole painting.
    */
   public void setHyperlink(Hyperlink.Ref link) {
      this.link = link;
   }

   /**
    * Set the drill hyperlinks of the whole painting.
    */
   public void setDrillHyperlinks(Hyperlink.Ref[] links) {
      this.dlinks = links;
   }

   /**
    * Get the hyperlinks of the whole painting: the hyperlink, then the
    * drill hyperlinks.
    */
   public Hyperlink.Ref[] getHyperlinks() {
      int n = (link == null ? 0 : 1) + (dlinks == null ? 0 : dlinks.length);
      Hyperlink.Ref[] refs = new Hyperlink.Ref[n];
      int i = 0;

      if(link != null) {
         refs[i++] = link;
      }

      for(int k = 0; dlinks != null && k < dlinks.length; k++) {
         refs[i++] = dlinks[k];
      }

      return refs;
   }

   /**
    * Get the hyperlinks at a point of the painting (relative to the
    * paintable's position). A plain painter has no links of its own parts.
    */
   public Hyperlink.Ref[] getHyperlinks(Point pt) {
      return new Hyperlink.Ref[0];
   }

   /**
    * Get the areas of the painting that have hyperlinks of their own, none
    * for a plain painter.
    */
   public Enumeration getHyperlinkAreas() {
      return java.util.Collections.emptyEnumeration();
   }

   /**
    * Paint the painter in its area.
    */
   @Override
   public void paint(Graphics g) {
      Painter painter = preparePainter();

      if(painter == null) {
         return;
      }

      Shape oclip = g.getClip();
      Color ocolor = g.getColor();
      Font ofont = g.getFont();

      g.clipRect((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h));
      paint(g, painter, w, h);
      g.setClip(oclip);
      g.setColor(ocolor);
      g.setFont(ofont);
   }

   /**
    * Paint the background and the painting.
    */
   protected void paint(Graphics g, Painter painter, float w, float h) {
      paintBg(g, painter, w, h);
      paintFg(g, painter, w, h);
   }

   /**
    * Fill the area with the background color.
    */
   protected void paintBg(Graphics g, Painter painter, float w, float h) {
      Color bg = getBackground();

      if(bg != null) {
         g.setColor(bg);
         Common.fillRect(g, x, y, w, h);
      }
   }

   /**
    * Paint the painting: at its size, moved by the offsets and rotated.
    */
   protected void paintFg(Graphics g, Painter painter, float w, float h) {
      Dimension psize = size;

      if(psize == null || !painter.isScalable() && rotation == 0 && !isFragment()) {
         psize = painter.getPreferredSize();
      }

      if(psize == null) {
         psize = new Dimension((int) w, (int) h);
      }

      Font font = elem == null ? null : elem.getFont();

      if(font != null) {
         g.setFont(font);
      }

      g.setColor(fg == null ? Color.black : fg);

      if(rotation != 0 && g instanceof Graphics2D) {
         Graphics2D g2 = (Graphics2D) g.create();
         boolean swap = rotation == 90 || rotation == 270;
         int pw = swap ? psize.height : psize.width;
         int ph = swap ? psize.width : psize.height;

         g2.translate(x - xoff + pw / 2.0, y - yoff + ph / 2.0);
         g2.rotate(-Math.toRadians(rotation));
         painter.paint(g2, -psize.width / 2, -psize.height / 2, psize.width, psize.height);

         if(g2 != g) {
            g2.dispose();
         }
      }
      else {
         painter.paint(g, (int) x - xoff, (int) y - yoff, psize.width, psize.height);
      }
   }

   /**
    * Write the hyperlink of the painting.
    */
   protected void writeHyperlink(PrintWriter writer) {
      if(link != null) {
         writer.print("<link Link=\"" + escape(link.getLink()) + "\" LinkType=\"" +
            link.getLinkType() + "\"");

         if(link.getTargetFrame() != null) {
            writer.print(" TargetFrame=\"" + escape(link.getTargetFrame()) + "\"");
         }

         writer.println(">");
         Enumeration names = link.getParameterNames();

         while(names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object val = link.getParameter(name);
            writer.println("<param name=\"" + escape(name) + "\"><![CDATA[" +
               (val == null ? "" : cdata(Tool.toString(val))) +
               "]]></param>");
         }

         writer.println("</link>");
      }
   }

   /**
    * Read the hyperlink written by writeHyperlink.
    */
   protected void parseHyperlink(Element root) throws Exception {
      Element lelem = Tool.getChildNodeByTagName(root, "link");

      if(lelem == null) {
         return;
      }

      Hyperlink hlink = new Hyperlink(Tool.getAttribute(lelem, "Link"),
         Integer.parseInt(Tool.getAttribute(lelem, "LinkType")));
      hlink.setTargetFrame(Tool.getAttribute(lelem, "TargetFrame"));
      link = new Hyperlink.Ref(hlink);
      NodeList params = Tool.getChildNodesByTagName(lelem, "param");

      for(int i = 0; i < params.getLength(); i++) {
         Element pelem = (Element) params.item(i);
         link.setParameter(Tool.getAttribute(pelem, "name"), Tool.getValue(pelem));
      }
   }

   private void readObject(ObjectInputStream in)
      throws ClassNotFoundException, IOException
   {
      in.defaultReadObject();
      // a minimal element, as TabPaintable restores it: its id, type, font and colors
      elem = new BaseElement();
      ((BaseElement) elem).readObjectMin(in);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      (elem instanceof BaseElement ? (BaseElement) elem : new BaseElement()).writeObjectMin(out);
   }

   /**
    * The x position on the page.
    */
   protected float x;
   /**
    * The y position on the page.
    */
   protected float y;
   /**
    * The width of the area on the page.
    */
   protected float w;
   /**
    * The height of the area on the page.
    */
   protected float h;
   /**
    * The painter.
    */
   protected Painter painter;
   private Dimension size;
   private int lw, lh;
   private int xoff, yoff;
   private int rotation;
   private Color fg, bg;
   private Hyperlink.Ref link;
   private Hyperlink.Ref[] dlinks;
}
