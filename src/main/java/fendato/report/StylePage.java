package fendato.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import fendato.report.internal.SectionPaintable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A laid out page of a report: the page size and the paintables on it, a
 * background (a color or an image) and properties the layout keeps with
 * the page.
 */
public class StylePage implements Serializable, StyleConstants {
   /**
    * Stretch a background image over the page.
    */
   public static final int BACKGROUND_FILL = 0;
   /**
    * Tile a background image over the page.
    */
   public static final int BACKGROUND_TILE = 1;
   /**
    * Center a background image on the page.
    */
   public static final int BACKGROUND_CENTER = 2;

   /**
    * Create a page of a size in pixels at 72 pixels per inch.
    */
   public StylePage(Dimension size) {
      this(size, 72);
   }

   /**
    * Create a page of a size in pixels.
    * @param res the pixels per inch.
    */
   public StylePage(Dimension size, int res) {
      this.size = size;
      this.res = res;
   }

   /**
    * Get the page size in pixels.
    */
   public Dimension getPageDimension() {
      return size;
   }

   /**
    * Set the page size.
    */
   public void setPageDimension(Dimension size) {
      this.size = size;
   }

   /**
    * Get the pixels per inch.
    */
   public int getPageResolution() {
      return res;
   }

   /**
    * Set the page orientation, StyleConstants.PORTRAIT or LANDSCAPE.
    */
   public void setOrientation(int orient) {
      this.orient = orient;
   }

   /**
    * Get the page orientation.
    */
   public int getOrientation() {
      return orient;
   }

   /**
    * Add a paintable at the end.
    */
   public synchronized void addPaintable(Paintable pt) {
      items.addElement(pt);
   }

   /**
    * Insert a paintable.
    */
   public synchronized void insertPaintable(int idx, Paintable pt) {
      items.insertElementAt(pt, idx);
   }

   /**
    * Remove a paintable.
    */
   public synchronized void removePaintable(int idx) {
      items.removeElementAt(idx);
   }

   /**
    * Remove all paintables.
    */
   public synchronized void removeAllPaintables() {
      items.removeAllElements();
   }

   /**
    * Get a paintable.
    */
   public Paintable getPaintable(int idx) {
      return (Paintable) items.elementAt(idx);
   }

   /**
    * Get the number of paintables.
    */
   public int getPaintableCount() {
      return items.size();
   }

   /**
    * Get the paintable of the section that printed a band on this page.
    * @param band the section band.
    * @return the section paintable, null if the band is not on this page.
    */
   public SectionPaintable getSectionPaintable(SectionBand band) {
      for(int i = 0; i < getPaintableCount(); i++) {
         if(getPaintable(i) instanceof SectionPaintable) {
            SectionPaintable sp = (SectionPaintable) getPaintable(i);

            for(int j = 0; j < sp.getSectionBandCount(); j++) {
               if(sp.getSectionBand(j) == band) {
                  return sp;
               }
            }
         }
      }

      return null;
   }

   /**
    * Mark the page as completely laid out and wake up the threads waiting
    * for it.
    */
   public synchronized void complete() {
      completed = true;
      notifyAll();
   }

   /**
    * Check if the page is completely laid out.
    */
   public boolean isCompleted() {
      return completed;
   }

   /**
    * Set the background: a Color or an Image, null for none.
    */
   public void setBackground(Object bg) {
      this.bg = bg;
   }

   /**
    * Get the background: a Color or an Image, null for none.
    */
   public Object getBackground() {
      return bg;
   }

   /**
    * Set how a background image is laid out: BACKGROUND_FILL,
    * BACKGROUND_TILE or BACKGROUND_CENTER.
    */
   public void setBackgroundLayout(int layout) {
      this.bglayout = layout;
   }

   /**
    * Get how a background image is laid out.
    */
   public int getBackgroundLayout() {
      return bglayout;
   }

   /**
    * Set the size of a background image, null for its own size.
    */
   public void setBackgroundSize(Dimension bgsize) {
      this.bgsize = bgsize;
   }

   /**
    * Get the size of a background image, null for its own size.
    */
   public Dimension getBackgroundSize() {
      return bgsize;
   }

   /**
    * Get a page property.
    */
   public Object getProperty(String name) {
      return props.get(name);
   }

   /**
    * Set a page property, null removes it.
    */
   public void setProperty(String name, Object val) {
      if(val == null) {
         props.remove(name);
      }
      else {
         props.put(name, val);
      }
   }

   /**
    * Paint the background on a graphics scaled by ratios.
    */
   public void paintBg(Graphics g, double xratio, double yratio) {
      int w = (int) (size.width * xratio);
      int h = (int) (size.height * yratio);

      if(bg instanceof Color) {
         Color ocolor = g.getColor();
         g.setColor((Color) bg);
         g.fillRect(0, 0, w, h);
         g.setColor(ocolor);
      }
      else if(bg instanceof Image) {
         Image img = (Image) bg;
         int iw = bgsize != null ? bgsize.width : img.getWidth(null);
         int ih = bgsize != null ? bgsize.height : img.getHeight(null);
         iw = (int) (iw * xratio);
         ih = (int) (ih * yratio);

         if(iw <= 0 || ih <= 0) {
            return;
         }

         switch(bglayout) {
         case BACKGROUND_TILE:
            for(int y = 0; y < h; y += ih) {
               for(int x = 0; x < w; x += iw) {
                  g.drawImage(img, x, y, iw, ih, null);
               }
            }
            break;
         case BACKGROUND_CENTER:
            g.drawImage(img, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
            break;
         default:
            g.drawImage(img, 0, 0, w, h, null);
         }
      }
   }

   /**
    * Paint the page: the background, then the paintables in order.
    */
   public void print(Graphics g) {
      paintBg(g, 1, 1);

      for(int i = 0; i < getPaintableCount(); i++) {
         Graphics g2 = g.create();

         try {
            getPaintable(i).paint(g2);
         }
         finally {
            g2.dispose();
         }
      }
   }

   /**
    * Write the page as XML: its size and orientation, and each paintable
    * that can be written, with its class and bounds.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<StylePage width=\"" + size.width + "\" height=\"" + size.height +
                     "\" resolution=\"" + res + "\" orientation=\"" + orient + "\">");

      for(int i = 0; i < getPaintableCount(); i++) {
         Paintable pt = getPaintable(i);

         if(pt instanceof XMLSerializable) {
            java.io.StringWriter buf = new java.io.StringWriter();
            PrintWriter out = new PrintWriter(buf);

            ((XMLSerializable) pt).writeXML(out);
            out.flush();

            // a paintable that has no XML form is left out
            if(buf.getBuffer().length() == 0) {
               continue;
            }

            Rectangle b = pt.getBounds();

            writer.println("<Paintable class=\"" + pt.getClass().getName() + "\" x=\"" + b.x +
                           "\" y=\"" + b.y + "\" width=\"" + b.width + "\" height=\"" +
                           b.height + "\">");
            writer.print(buf);
            writer.println("</Paintable>");
         }
      }

      writer.println("</StylePage>");
   }

   /**
    * Read the page written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      String val;

      size = new Dimension(Integer.parseInt(Tool.getAttribute(elem, "width")),
                           Integer.parseInt(Tool.getAttribute(elem, "height")));

      if((val = Tool.getAttribute(elem, "resolution")) != null) {
         res = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "orientation")) != null) {
         orient = Integer.parseInt(val);
      }

      items.removeAllElements();
      NodeList list = Tool.getChildNodesByTagName(elem, "Paintable");

      for(int i = 0; i < list.getLength(); i++) {
         Element pelem = (Element) list.item(i);
         Paintable pt = (Paintable) Class.forName(Tool.getAttribute(pelem, "class"))
            .getDeclaredConstructor().newInstance();
         Rectangle b = new Rectangle(Integer.parseInt(Tool.getAttribute(pelem, "x")),
                                     Integer.parseInt(Tool.getAttribute(pelem, "y")),
                                     Integer.parseInt(Tool.getAttribute(pelem, "width")),
                                     Integer.parseInt(Tool.getAttribute(pelem, "height")));
         NodeList children = pelem.getChildNodes();

         for(int k = 0; k < children.getLength(); k++) {
            if(children.item(k) instanceof Element) {
               ((XMLSerializable) pt).parseXML((Element) children.item(k));
               break;
            }
         }

         // the paintables take their area from the page (setFrame of the
         // element paintables), else their position
         try {
            pt.getClass().getMethod("setFrame", Rectangle.class).invoke(pt, b);
         }
         catch(NoSuchMethodException ex) {
            pt.setLocation(new Point(b.x, b.y));
         }

         items.addElement(pt);
      }
   }

   private Dimension size;
   private int res;
   private int orient = PORTRAIT;
   private Vector items = new Vector();
   private Object bg;
   private int bglayout = BACKGROUND_FILL;
   private Dimension bgsize;
   private Hashtable props = new Hashtable();
   private transient boolean completed;
}
