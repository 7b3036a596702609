/*
 * Supplies the row height of a separator item as its line width from Common.getLineWidth, rounded
 * up to whole units.
 */
package fendato.report.io;

import fendato.report.internal.Common;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.SeparatorPaintable;
import fendato.report.io.excel.PaintableInfo;

/**
 * PaintableInfo for BufferedReport Separator.
 *
 */
class SeperatorPaintableInfo extends PaintableInfo {
   public SeperatorPaintableInfo(IndexedEnumeration items, 
      int start, int length, int colspan) 
   {
      super(items, start, length, colspan);
    }

   @Override
   protected int getHeight0() {
      SeparatorPaintable p = (SeparatorPaintable) getPaintable();
      // Rounding up keeps thin lines from vanishing: a width of 0.5 gives height 1, while 2.0
      // stays 2.
      return (int) Math.ceil(Common.getLineWidth(p.getStyle()));
   }
}
