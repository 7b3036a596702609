package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.SpaceElement;
import fendato.report.StylePage;
import fendato.util.Catalog;

import java.awt.FontMetrics;
import java.awt.Rectangle;

/**
 * SpaceElementDef, the component to hold space.
 */
public class SpaceElementDef extends BaseElement implements SpaceElement {
   /**
    * Contructor.
    * @param sheet the page sheet.
    * @param pixels number of pixels.
    */
   public SpaceElementDef(ReportSheet sheet, int pixels) {
      super(sheet, false);
      this.pixels = pixels;
   }

   /**
    * Is this element a flow control. For instance, flowContents and pageBreak
    * are flow control elements.
    * @return true if is flow control.
    */
   @Override
   public boolean isFlowControl() {
      // Returning true marks this element as flow control.
      return true;
   }

   /**
    * Get the preferred size of the component.
    * @return the preferred size of the component.
    */
   @Override
   public Size getPreferredSize() {
      FontMetrics fm = Common.getFontMetrics(getFont());
      // The preferred width is the pixel count, and the height is one line of the element's font.
      return new Size(pixels,  Common.getHeight(getFont(), fm));
   }

   /**
    * Print the flow control component to a style page.
    * @param band the page to which the component is added.
    * @param sheet the report sheet.
    * @return true if finished.
    */
   @Override
   public boolean print(StylePage band, ReportSheet sheet) {
      super.print(band, sheet);

      if(!checkVisible()) {
       return false;
      }

      // Zero pixels takes no vertical space. Otherwise the height is one font line plus spacing
      // regardless of pixels, e.g. pixels 10, font height 14 and spacing 2 give a 10x16 box.
      int height = (pixels == 0) ? 0 : (int)Common.getHeight(getFont(), null) +
         getSpacing();
      Rectangle rect = new Rectangle((int) (sheet.printHead.x + sheet.printBox.x),
                                     (int) (sheet.printHead.y + sheet.printBox.y),
                                     pixels, height);
      // At design time the paintable draws a dotted marker; otherwise it paints nothing.
      SpacePaintable vp = new SpacePaintable(this, rect,
                                             sheet.isDesignTime());
      band.addPaintable(vp);
      // The sheet moves by the pixel width horizontally and by the computed height vertically.
      sheet.advance(pixels, height);
      return false;
   }

   /**
    * Get the space.
    * @return the space (pixel).
    */
   public int getSpace() {
      return pixels;
   }

   /**
    * Set the space.
    * @param pixels the space (pixel).
    */
   public void setSpace(int pixels) {
      // This takes effect on the next print; nothing is recomputed here.
      this.pixels = pixels;
   }

   /**
    * Get the string representation.
    */
   @Override
   public String toString() {
      return getID() + " [" +
         Catalog.getCatalog().getString(getType()) + ": " + pixels + "]";
   }

   /**
    * Get the element type.
    * @return the element type.
    */
   @Override
   public String getType() {
      return "Space";
   }

   private int pixels;
}
