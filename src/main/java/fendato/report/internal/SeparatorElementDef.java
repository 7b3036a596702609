package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.SeparatorElement;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.SeparatorElementInfo;
import fendato.util.Catalog;

/**
 * This element is used to print a separator line.
 */
public class SeparatorElementDef extends BaseElement implements SeparatorElement {
   /**
    * Create a separator element.
    * @param sheet the sheet to which the component will be added
    * @param style line style (the Common defined types).
    */
   public SeparatorElementDef(ReportSheet sheet, int style) {
      super(sheet, true);
      // Both setters recompute height, so after the second call height reflects the final style
      // and advance whichever default the first call saw.
      setSeparatorAdvance(sheet.sepadv);
      setStyle(style);
   }

   /**
    * Create the element info.
    */
   @Override
   protected ElementInfo createElementInfo() {
      return new SeparatorElementInfo();
   }

   /**
    * Get the style of the separator line.
    * @return the style (Common.THICK_LINE etc).
    */
   public int getStyle() {
      return ((SeparatorElementInfo) einfo).getStyle();
   }

   /**
    * Set the style of the separator line.
    * @param style line style (Common.THICK_LINE etc) of the line.
    */
   public void setStyle(int style) {
      ((SeparatorElementInfo) einfo).setStyle(style);
      // Height is the line thickness rounded up plus the advance, e.g. a line width of 1.5 with
      // advance 4 gives 2 + 4 = 6.
      height = (int) Math.ceil(Common.getLineWidth(getStyle())) +
         getSeparatorAdvance();
   }

   /**
    * Get the advance of the separator.
    * @return separator advance.
    */
   public int getSeparatorAdvance() {
      return ((SeparatorElementInfo) einfo).getSeparatorAdvance();
   }

   /**
    * Set the advance of the separator.
    * @param sepadv separator advance.
    */
   public void setSeparatorAdvance(int sepadv) {
      ((SeparatorElementInfo) einfo).setSeparatorAdvance(sepadv);
      height = (int) Math.ceil(Common.getLineWidth(getStyle())) +
         getSeparatorAdvance();
   }

   /**
    * Return the preferred size of the element.
    */
   @Override
   public Size getPreferredSize() {
      // The preferred width is a fixed 200; only the height follows style and advance.
      return new Size(200, height);
   }

   /**
    * Print this element on the specified band in the sheet.
    * @param band the band to hold this element.
    * @param sheet the sheet on which this element is printed.
    * @return true - Ok, false - overflow.
    */
   @Override
   public boolean print(StylePage band, ReportSheet sheet) {
      super.print(band, sheet);

      // An invisible element adds no paintable and does not advance the sheet.
      if(!checkVisible()) {
       return false;
      }

      // Inside a section the advance is left out of the space taken on the sheet, though the
      // paintable still receives the full advance.
      int adv = isInSection() ? 0 : getSeparatorAdvance();
      // The line starts at the print head offset by the print box origin and spans the whole print
      // box width.
      SeparatorPaintable sp = new SeparatorPaintable(sheet.printHead.x +
         sheet.printBox.x, sheet.printHead.y + sheet.printBox.y,
         sheet.printBox.width, getStyle(), getSeparatorAdvance(), this);
      band.addPaintable(sp);
      // This overwrites the cached height, so getPreferredSize reports the section-adjusted value
      // until a setter runs again.
      height = (int) Math.ceil(Common.getLineWidth(getStyle())) + adv;
      sheet.advance(0, height);
      return false;
   }

   /**
    * Return a string representation of this element.
    */
   @Override
   public String toString() {
      return getID() + " [" +
         Catalog.getCatalog().getString(getType()) + ": " +
         Common.getLineStyleName(getStyle()) + "]";
   }

   /**
    * Get the element type.
    * @return the element type.
    */
   @Override
   public String getType() {
      return "Separator";
   }

   /**
    * This default holds only until the constructor's setters replace it.
    */
   private int height = 5;
}
