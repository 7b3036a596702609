package fendato.report;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A band of a section: a fixed container of a height (inches) printed once for a group header,
 * a row of the content or a group footer. An element of the band may be bound to a column of the
 * section's table.
 */
public class SectionBand extends FixedContainer {
   /**
    * A vertical line drawn at the right of an element of the band.
    */
   public static class Separator implements Serializable, Cloneable {
      /**
       * Create a separator.
       * @param x the position of the line in the band (points).
       * @param style the line style, 0 for none.
       * @param color the line color.
       */
      public Separator(int x, int style, Color color) {
         this.x = x;
         this.style = style;
         this.color = color;
      }

      /**
       * Get the position of the line.
       */
      public int getX() {
         return x;
      }

      /**
       * Set the position of the line.
       */
      public void setX(int x) {
         this.x = x;
      }

      /**
       * Get the line style.
       */
      public int getStyle() {
         return style;
      }

      /**
       * Set the line style.
       */
      public void setBorder(int style) {
         this.style = style;
      }

      /**
       * Get the line color.
       */
      public Color getColor() {
         return color;
      }

      /**
       * Set the line color.
       */
      public void setColor(Color color) {
         this.color = color;
      }

      @Override
      public Object clone() {
         try {
            return super.clone();
         }
         catch(CloneNotSupportedException ex) {
            return null;
         }
      }

      private int x;
      private int style;
      private Color color;
   }

   /**
    * Add a shape drawn in the band.
    * @param shape the shape, in the band's coordinates.
    */
   public void addShape(PageLayout.Shape shape) {
      shapes.addElement(shape);
   }

   /**
    * Create a band of a report.
    */
   public SectionBand(ReportSheet report) {
      super(report);
   }

   /**
    * Add an element at its bounds with a separator at its right.
    */
   public void addElement(ReportElement elem, Rectangle bounds, Separator sep) {
      addElement(elem, bounds);
      seps.setElementAt(sep, seps.size() - 1);
   }

   @Override
   public void addElement(ReportElement elem, Rectangle bounds) {
      super.addElement(elem, bounds);
      seps.addElement(null);

      if(elem instanceof fendato.report.internal.BaseElement) {
         ((fendato.report.internal.BaseElement) elem).setInSection(true);
      }
   }

   @Override
   public void removeElement(int idx) {
      ReportElement elem = getElement(idx);

      super.removeElement(idx);
      seps.removeElementAt(idx);

      if(elem.getID() != null) {
         binding.remove(elem.getID());
      }
   }

   @Override
   public void removeAllElements() {
      super.removeAllElements();
      seps.removeAllElements();
      binding.clear();
   }

   /**
    * Add a text bound to a column.
    * @param column the column, or null for a text not bound.
    * @param text the text.
    * @param bounds the bounds in the band.
    * @return the id of the text element.
    */
   public String addText(String column, String text, Rectangle bounds) {
      return add(new fendato.report.internal.TextElementDef(getReport(), text), column, bounds);
   }

   /**
    * Add a text box bound to a column.
    * @param column the column, or null for a text not bound.
    * @param text the text.
    * @param border the border line style.
    * @param align the alignment of the text in the box.
    * @param bounds the bounds in the band.
    * @return the id of the text box element.
    */
   public String addTextBox(String column, String text, int border, int align,
                            Rectangle bounds)
   {
      fendato.report.internal.TextBoxElementDef box = new fendato.report.internal.TextBoxElementDef(
         getReport(), new fendato.report.lens.DefaultTextLens(text));

      box.setBorder(border);
      box.setTextAlignment(align);
      return add(box, column, bounds);
   }

   /**
    * Add a table.
    * @return the id of the table element.
    */
   public String addTable(TableLens table, Rectangle bounds) {
      return add(new fendato.report.internal.TableElementDef(getReport(), table), null, bounds);
   }

   private String add(ReportElement elem, String column, Rectangle bounds) {
      if(getReport() != null) {
         elem.setID(getReport().getNextID(elem.getType()));
      }

      addElement(elem, bounds);

      if(column != null) {
         setBinding(elem.getID(), column);
      }

      return elem.getID();
   }

   /**
    * Get the separator at the right of an element, or null.
    */
   public Separator getVSeparator(int idx) {
      return idx < seps.size() ? (Separator) seps.elementAt(idx) : null;
   }

   /**
    * Set the separator at the right of an element.
    */
   public void setVSeparator(int idx, Separator sep) {
      seps.setElementAt(sep, idx);
   }

   /**
    * Get the column an element is bound to, or null.
    */
   public String getBinding(String id) {
      return id == null ? null : (String) binding.get(id);
   }

   /**
    * Bind an element to a column; a null column removes the binding.
    */
   public void setBinding(String id, String column) {
      if(column == null) {
         binding.remove(id);
      }
      else {
         binding.put(id, column);
      }
   }

   /**
    * Get the value of an element of the band: the data of a bound element, or null.
    */
   public Object getValue(String id) {
      ReportElement elem = getElement(id);

      return elem instanceof fendato.report.internal.TextBased ?
         ((fendato.report.internal.TextBased) elem).getData() : null;
   }

   /**
    * Get the height in inches.
    */
   public float getHeight() {
      return height;
   }

   /**
    * Set the height in inches.
    */
   public void setHeight(float height) {
      this.height = height;
   }

   /**
    * Check if the band is printed.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set whether the band is printed.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Get the background color.
    */
   public Color getBackground() {
      return background;
   }

   /**
    * Set the background color.
    */
   public void setBackground(Color background) {
      this.background = background;
   }

   /**
    * Check if the band is left out when all its bound elements are empty.
    */
   public boolean isSuppressBlank() {
      return suppressBlank;
   }

   /**
    * Set whether the band is left out when all its bound elements are empty.
    */
   public void setSuppressBlank(boolean suppress) {
      this.suppressBlank = suppress;
   }

   /**
    * Check if the band shrinks to the height of its contents.
    */
   public boolean isShrinkToFit() {
      return shrinkToFit;
   }

   /**
    * Set whether the band shrinks to the height of its contents.
    */
   public void setShrinkToFit(boolean shrink) {
      this.shrinkToFit = shrink;
   }

   /**
    * Check if the band is printed under the bands that follow it.
    */
   public boolean isUnderlay() {
      return underlay;
   }

   /**
    * Set whether the band is printed under the bands that follow it.
    */
   public void setUnderlay(boolean underlay) {
      this.underlay = underlay;
   }

   /**
    * Check if a page break comes before the band.
    */
   public boolean isPageBefore() {
      return pageBefore;
   }

   /**
    * Set whether a page break comes before the band.
    */
   public void setPageBefore(boolean pageBefore) {
      this.pageBefore = pageBefore;
   }

   /**
    * Check if a page break comes after the band.
    */
   public boolean isPageAfter() {
      return pageAfter;
   }

   /**
    * Set whether a page break comes after the band.
    */
   public void setPageAfter(boolean pageAfter) {
      this.pageAfter = pageAfter;
   }

   /**
    * Check if a group header band is printed again at the top of each page.
    */
   public boolean isRepeatHeader() {
      return repeatHeader;
   }

   /**
    * Set whether a group header band is printed again at the top of each page.
    */
   public void setRepeatHeader(boolean repeat) {
      this.repeatHeader = repeat;
   }

   /**
    * Get the top border style.
    */
   public int getTopBorder() {
      return borders[0];
   }

   /**
    * Set the top border style.
    */
   public void setTopBorder(int style) {
      borders[0] = style;
   }

   /**
    * Get the left border style.
    */
   public int getLeftBorder() {
      return borders[1];
   }

   /**
    * Set the left border style.
    */
   public void setLeftBorder(int style) {
      borders[1] = style;
   }

   /**
    * Get the bottom border style.
    */
   public int getBottomBorder() {
      return borders[2];
   }

   /**
    * Set the bottom border style.
    */
   public void setBottomBorder(int style) {
      borders[2] = style;
   }

   /**
    * Get the right border style.
    */
   public int getRightBorder() {
      return borders[3];
   }

   /**
    * Set the right border style.
    */
   public void setRightBorder(int style) {
      borders[3] = style;
   }

   /**
    * Get the top border color.
    */
   public Color getTopBorderColor() {
      return bcolors[0];
   }

   /**
    * Set the top border color.
    */
   public void setTopBorderColor(Color color) {
      bcolors[0] = color;
   }

   /**
    * Get the left border color.
    */
   public Color getLeftBorderColor() {
      return bcolors[1];
   }

   /**
    * Set the left border color.
    */
   public void setLeftBorderColor(Color color) {
      bcolors[1] = color;
   }

   /**
    * Get the bottom border color.
    */
   public Color getBottomBorderColor() {
      return bcolors[2];
   }

   /**
    * Set the bottom border color.
    */
   public void setBottomBorderColor(Color color) {
      bcolors[2] = color;
   }

   /**
    * Get the right border color.
    */
   public Color getRightBorderColor() {
      return bcolors[3];
   }

   /**
    * Set the right border color.
    */
   public void setRightBorderColor(Color color) {
      bcolors[3] = color;
   }

   /**
    * Create a copy with copies of the elements, bindings and separators.
    */
   /**
    * Check if the band is collapsed (hidden until expanded).
    */
   public boolean isCollapsed() {
      return collapsed;
   }

   /**
    * Collapse the band: it isn't printed until expanded.
    */
   public void collapse() {
      collapsed = true;
   }

   /**
    * Expand a collapsed band.
    */
   public void expand() {
      collapsed = false;
   }

   /**
    * Check if the band (a footer) is printed at the bottom of the page.
    */
   public boolean isAtBottom() {
      return atBottom;
   }

   /**
    * Set whether the band (a footer) is printed at the bottom of the page.
    */
   public void setAtBottom(boolean atBottom) {
      this.atBottom = atBottom;
   }

   /**
    * Check if the band is kept on one page with the band after it.
    */
   public boolean isKeepTogether() {
      return keepTogether;
   }

   /**
    * Set whether the band is kept on one page with the band after it.
    */
   public void setKeepTogether(boolean keep) {
      this.keepTogether = keep;
   }

   /**
    * Check if the band is kept from standing alone at the bottom of a page.
    */
   public boolean isOrphanControl() {
      return orphanControl;
   }

   /**
    * Set whether the band is kept from standing alone at the bottom of a page.
    */
   public void setOrphanControl(boolean orphan) {
      this.orphanControl = orphan;
   }

   /**
    * Check if the band may be split over two pages.
    */
   public boolean isBreakable() {
      return breakable;
   }

   /**
    * Set whether the band may be split over two pages.
    */
   public void setBreakable(boolean breakable) {
      this.breakable = breakable;
   }

   @Override
   public Object clone() {
      SectionBand band = (SectionBand) super.clone();

      if(band != null) {
         band.binding = (Hashtable) binding.clone();
         band.seps = new Vector();

         for(int i = 0; i < seps.size(); i++) {
            Separator sep = (Separator) seps.elementAt(i);
            band.seps.addElement(sep == null ? null : sep.clone());
         }

         band.shapes = (Vector) shapes.clone();
         band.borders = borders.clone();
         band.bcolors = bcolors.clone();
      }

      return band;
   }

   @Override
   public String toString() {
      return "SectionBand[" + getElementCount() + ", " + height + "]";
   }

   private float height = 0.25f;
   private boolean visible = true;
   private Color background;
   private boolean suppressBlank = false;
   private boolean shrinkToFit = false;
   private boolean underlay = false;
   private boolean pageBefore = false;
   private boolean pageAfter = false;
   private boolean repeatHeader = false;
   private boolean collapsed = false;
   private boolean atBottom = false;
   private boolean keepTogether = false;
   private boolean orphanControl = false;
   private boolean breakable = false;
   private int[] borders = new int[4];
   private Color[] bcolors = new Color[4];
   private Hashtable binding = new Hashtable();
   private Vector seps = new Vector();
   private Vector shapes = new Vector();
}
