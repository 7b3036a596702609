package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.SectionBand;
import fendato.report.StyleConstants;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * The paintable of a section element on a page: the bands the section
 * printed on the page (headers, a content band per row, footers), each with
 * its bounds, background, borders and vertical separators. The elements in
 * the bands have paintables of their own.
 */
public class SectionPaintable extends BasePaintable {
   /**
    * Create the paintable of a section element, without bands.
    */
   public SectionPaintable(ReportElement elem) {
      super(elem);
   }

   /**
    * Add a band printed on the page.
    * @param band the band.
    * @param bounds the bounds of the band on the page.
    * @param row the table row the band is printed for, -1 for none.
    * @param advance how far the contents of a band kept at the bottom are
    * moved down.
    * @param footer true for a footer band.
    */
   public void addSectionBand(SectionBand band, Rectangle bounds, int row, float advance,
                              boolean footer) {
      bands.addElement(new BandInfo(band, new Rectangle(bounds), row, advance, footer));
   }

   /**
    * Add a vertical separator line to a band.
    * @param idx the index of the band.
    * @param x the position of the line from the left of the band.
    * @param style the line style.
    * @param color the line color, null for black.
    */
   public void addSeparator(int idx, int x, int style, Color color) {
      band(idx).seps.addElement(new Object[] {Integer.valueOf(x), Integer.valueOf(style), color});
   }

   /**
    * Get the number of bands on the page.
    */
   public int getSectionBandCount() {
      return bands.size();
   }

   /**
    * Get a band.
    */
   public SectionBand getSectionBand(int idx) {
      return band(idx).band;
   }

   /**
    * Get the bounds of a band on the page.
    */
   public Rectangle getSectionBandBounds(int idx) {
      return new Rectangle(band(idx).bounds);
   }

   /**
    * Get the height of a band on the page.
    */
   public float getHeight(int idx) {
      return band(idx).bounds.height;
   }

   /**
    * Get the table row a band is printed for, -1 for none.
    */
   public int getRow(int idx) {
      return band(idx).row;
   }

   /**
    * Get how far the contents of a band kept at the bottom are moved down.
    */
   public float getAdvance(int idx) {
      return band(idx).advance;
   }

   /**
    * Check if a band lies under the bands that follow it.
    */
   public boolean isUnderlay(int idx) {
      SectionBand band = getSectionBand(idx);
      return band != null && band.isUnderlay();
   }

   /**
    * Get the last footer band on the page with a height, null if none.
    */
   public SectionBand getLastVisibleFooter() {
      for(int i = bands.size() - 1; i >= 0; i--) {
         BandInfo info = band(i);

         if(info.footer && info.bounds.height > 0) {
            return info.band;
         }
      }

      return null;
   }

   /**
    * Get the background of a band, null for none.
    */
   public Color getBackground(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? null : band.getBackground();
   }

   /**
    * Get the top border style of a band.
    */
   public int getTopBorder(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? StyleConstants.NO_BORDER : band.getTopBorder();
   }

   /**
    * Get the left border style of a band.
    */
   public int getLeftBorder(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? StyleConstants.NO_BORDER : band.getLeftBorder();
   }

   /**
    * Get the bottom border style of a band.
    */
   public int getBottomBorder(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? StyleConstants.NO_BORDER : band.getBottomBorder();
   }

   /**
    * Get the right border style of a band.
    */
   public int getRightBorder(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? StyleConstants.NO_BORDER : band.getRightBorder();
   }

   /**
    * Get the top border color of a band, null for black.
    */
   public Color getTopBorderColor(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? null : band.getTopBorderColor();
   }

   /**
    * Get the left border color of a band, null for black.
    */
   public Color getLeftBorderColor(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? null : band.getLeftBorderColor();
   }

   /**
    * Get the bottom border color of a band, null for black.
    */
   public Color getBottomBorderColor(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? null : band.getBottomBorderColor();
   }

   /**
    * Get the right border color of a band, null for black.
    */
   public Color getRightBorderColor(int idx) {
      SectionBand band = getSectionBand(idx);
      return band == null ? null : band.getRightBorderColor();
   }

   /**
    * Get the number of vertical separators of a band.
    */
   public int getSeparatorCount(int idx) {
      return band(idx).seps.size();
   }

   /**
    * Get the position of a separator from the left of its band.
    */
   public int getSeparatorPosition(int idx, int sep) {
      return ((Integer) separator(idx, sep)[0]).intValue();
   }

   /**
    * Get the line style of a separator.
    */
   public int getSeparatorBorder(int idx, int sep) {
      return ((Integer) separator(idx, sep)[1]).intValue();
   }

   /**
    * Get the color of a separator, null for black.
    */
   public Color getSeparatorColor(int idx, int sep) {
      return (Color) separator(idx, sep)[2];
   }

   /**
    * Find the band an area of the page lies in: the band whose bounds
    * contain the area's top left corner.
    * @return the band index, -1 if the area is in no band.
    */
   public int findSectionBandIndex(Rectangle area) {
      for(int i = 0; i < bands.size(); i++) {
         if(band(i).bounds.contains(area.x, area.y)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Get the bounds of the bands on the page.
    */
   @Override
   public Rectangle getBounds() {
      Rectangle all = null;

      for(int i = 0; i < bands.size(); i++) {
         Rectangle b = band(i).bounds;
         all = all == null ? new Rectangle(b) : all.union(b);
      }

      return all == null ? new Rectangle() : all;
   }

   /**
    * Move the bands on the page.
    */
   @Override
   public void setLocation(Point loc) {
      Rectangle all = getBounds();

      for(int i = 0; i < bands.size(); i++) {
         band(i).bounds.translate(loc.x - all.x, loc.y - all.y);
      }
   }

   /**
    * Paint the backgrounds, borders and separators of the bands.
    */
   @Override
   public void paint(Graphics g) {
      Color ocolor = g.getColor();

      for(int i = 0; i < bands.size(); i++) {
         Rectangle b = band(i).bounds;
         Color bg = getBackground(i);

         if(b.width <= 0 || b.height <= 0) {
            continue;
         }

         if(bg != null) {
            g.setColor(bg);
            g.fillRect(b.x, b.y, b.width, b.height);
         }
      }

      for(int i = 0; i < bands.size(); i++) {
         Rectangle b = band(i).bounds;

         if(b.width <= 0 || b.height <= 0) {
            continue;
         }

         float x2 = b.x + b.width;
         float y2 = b.y + b.height;
         int bottom = getBottomBorder(i);
         int right = getRightBorder(i);

         g.setColor(color(getTopBorderColor(i)));
         Common.drawHLine(g, b.y, b.x, x2, getTopBorder(i), 0, 0);
         g.setColor(color(getBottomBorderColor(i)));
         Common.drawHLine(g, y2 - Common.getLineWidth(bottom), b.x, x2, bottom, 0, 0);
         g.setColor(color(getLeftBorderColor(i)));
         Common.drawVLine(g, b.x, b.y, y2, getLeftBorder(i), 0, 0);
         g.setColor(color(getRightBorderColor(i)));
         Common.drawVLine(g, x2 - Common.getLineWidth(right), b.y, y2, right, 0, 0);

         for(int k = 0; k < getSeparatorCount(i); k++) {
            g.setColor(color(getSeparatorColor(i, k)));
            Common.drawVLine(g, b.x + getSeparatorPosition(i, k), b.y, y2,
                             getSeparatorBorder(i, k), 0, 0);
         }
      }

      g.setColor(ocolor);
   }

   private static Color color(Color color) {
      return color == null ? Color.black : color;
   }

   private BandInfo band(int idx) {
      return (BandInfo) bands.elementAt(idx);
   }

   private Object[] separator(int idx, int sep) {
      return (Object[]) band(idx).seps.elementAt(sep);
   }

   /**
    * A band printed on the page.
    */
   private static class BandInfo implements java.io.Serializable {
      BandInfo(SectionBand band, Rectangle bounds, int row, float advance, boolean footer) {
         this.band = band;
         this.bounds = bounds;
         this.row = row;
         this.advance = advance;
         this.footer = footer;
      }

      SectionBand band;
      Rectangle bounds;
      int row;
      float advance;
      boolean footer;
      Vector seps = new Vector();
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

   private Vector bands = new Vector();
}
