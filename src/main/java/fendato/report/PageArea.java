package fendato.report;

import fendato.report.internal.Common;
import fendato.util.Catalog;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * PageArea specifies the layout of a page. It contains elements such as a table
 * etc. It has a border box and a container to place the elements.
 */
public class PageArea implements Serializable, Cloneable {
   /**
    * Create a page area.
    */
   public PageArea(Rectangle rect) {
      this.rect = rect;
   }

   /**
    * Create a page area.
    */
   public PageArea(double x, double y, double width, double height) {
      this(x, y, width, height, false);
   }

   /**
    * Create a page area.
    */
   public PageArea(double x, double y, double width, double height,
                   boolean relative) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.relative = relative;
   }

   /**
    * Set the border of this page area. The values of the border come from
    * <tt>Border</tt>.
    * @param border border combination
    * @see fendato.report.Border
    * @see fendato.report.Report
    */
   public void setBorder(int border) {
      this.border = border;

      // Insets may have been set to null through setInsets.
      if(insets == null) {
         insets = new Insets(0, 0, 0, 0);
      }

      // Each inset side is raised to at least the border line width, rounded up, plus 2. For
      // example, a 1.5 width gives w = 2, so the minimum is 4. Insets are only ever raised here,
      // never lowered.
      int w = (int) Math.ceil(Common.getLineWidth(border));

      // make sure the insets is larger than the border
      insets.top = Math.max(insets.top, w + 2);
      insets.left = Math.max(insets.left, w + 2);
      insets.bottom = Math.max(insets.bottom, w + 2);
      insets.right = Math.max(insets.right, w + 2);
   }

   /**
    * Get the border of this page.
    */
   public int getBorder() {
      return border;
   }

   /**
    * Set the color of the border.
    */
   public void setBorderColor(Color bcolor) {
      this.bcolor = bcolor;
   }

   /**
    * Get the color of the border.
    */
   public Color getBorderColor() {
      return bcolor;
   }

   /**
    * Set the insets of this page area. It is the internal
    * spacing between border and the contents.
    */
   public void setInsets(Insets insets) {
      this.insets = insets;
   }

   /**
    * Get the insets of this to indicate the inside spacing.
    */
   public Insets getInsets() {
      return this.insets;
   }

   /**
    * Set the relative(% based) or absolute size.
    */
   public void setRelative(boolean relative) {
      this.relative = relative;
   }

   /**
    * Return true if the size is based on the percentage.
    */
   public boolean isRelative() {
      return relative;
   }

   /**
    * Set the fixed container to contains fixed elements.
    */
   public void setElements(FixedContainer container) {
      this.container = container;

      // div area cannot flow to next page
      if(container != null) {
         flow = false;
      }
   }

   /**
    * Get the fixed container of this page.
    */
   public FixedContainer getElements() {
      return container;
   }

   /**
    * Set if this area can flow to next page when it's full.
    */
   public void setFlow(boolean flow) {
      this.flow = flow;
   }

   /**
    * Return true if this area flows to next page when it's full.
    */
   public boolean isFlow() {
      return flow;
   }

   /**
    * Set if this area should be repeated in all pages.
    */
   public void setRepeat(boolean repeat) {
      this.repeat = repeat;
   }

   /**
    * Return true if this area is to be repeated in all pages.
    */
   public boolean isRepeat() {
      return this.repeat;
   }

   /**
    * Get X position relative to parent.
    */
   public double getX() {
      return x;
   }

   /**
    * Get Y position relative to parent.
    */
   public double getY() {
      return y;
   }

   /**
    * Get the width.
    */
   public double getWidth() {
      return width;
   }

   /**
    * Get the height.
    */
   public double getHeight() {
      return height;
   }

   /**
    * Set the bounds.
    */
   public void setBounds(Rectangle bounds, Rectangle reference) {
      // Pixel bounds become inches measured from the reference origin, at 72 per inch. For
      // example, bounds.x 144 with reference.x 72 gives x = 1.0. The rect set by the constructor
      // is cleared, so getBounds uses these bounds.
      this.relative = false;
      this.rect = null;

      this.x = (double) (bounds.x - reference.x) / 72.0;
      this.y = (double) (bounds.y - reference.y) / 72.0;
      this.width = (double) bounds.width / 72.0;
      this.height = (double) bounds.height / 72.0;
   }

   /**
    * Get the bounds of this element.
    */
   public Rectangle getBounds(Rectangle parent) {
      // A rectangle given to the constructor wins over x, y, width, height and the relative flag.
      if(rect != null) { // absolute size specified?
         return new Rectangle(rect);
      }

      Rectangle crect = new Rectangle(parent);

      // Relative values are fractions of the parent. For example, x = 0.5 with a parent width of
      // 600 puts the area 300 to the right of the parent origin.
      if(relative) {
         crect.x += (int) Math.round(x * parent.width);
         crect.y += (int) Math.round(y * parent.height);
         crect.width = (int) Math.round(width * parent.width);
         crect.height = (int) Math.round(height * parent.height);
      }
      else { // default to absolute size
         // Absolute values are inches, offset from the parent origin at 72 per inch. For example,
         // width 2.0 gives 144.
         crect.x += (int) Math.round(x * 72.0);
         crect.y += (int) Math.round(y * 72.0);
         crect.width = (int) Math.round(width * 72.0);
         crect.height = (int) Math.round(height * 72.0);
      }

      return crect;
   }

   /**
    * Get the rect for printing. It's real bounds minus the insets.
    */
   public Rectangle getPrintArea(Rectangle parent) {
      Rectangle crect = getBounds(parent);

      if(insets != null) {
         crect.x += insets.left;
         crect.y += insets.top;
         // Width or height goes negative when the insets exceed the bounds.
         crect.width -= insets.left + insets.right;
         crect.height -= insets.top + insets.bottom;
      }

      return crect;
   }

   /**
    * Convert this object to a string.
    */
   public String toString() {
      Catalog catalog = Catalog.getCatalog();
      return catalog.getString("Page Area") + " [" + catalog.getString("Flow:")
         + (flow ? catalog.getString("true") : catalog.getString("false")) +
         "," + catalog.getString("Repeat:") + (repeat ? catalog.getString("true") :
         catalog.getString("false")) + "]";
   }

   /**
    * Clone the object.
    */
   public Object clone() {
      try {
         // super.clone is shallow, so the clone shares the rect and color objects with
         // this area. Only the insets and container are cloned separately.
         PageArea area = (PageArea) super.clone();

         if(insets != null) {
            area.insets = (Insets) insets.clone();
         }

         if(container != null) {
            area.container = (FixedContainer) container.clone();
         }

         return area;
      }
      catch(Exception e) {
         // Any failure, including from cloning the container, yields null.
         return null;
      }
   }

   // original xy and size
   public double x, y;
   public double width, height;
   private boolean relative = false; // relative size?
   private int border = 0; // compound border
   private Insets insets = new Insets(0, 0, 0, 0); // space from border to container
   private Rectangle rect; // for supporting absolute size
   private boolean flow = true; // flow to next page when this page is full?
   private boolean repeat = true; // repeat this area on all pages?
   private Color bcolor = Color.black;
   private FixedContainer container; // contains elements
}
