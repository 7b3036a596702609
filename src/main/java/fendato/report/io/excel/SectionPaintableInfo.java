package fendato.report.io.excel;

import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.SectionPaintable;

/**
 * SectionPaintableInfo is used to wrap a paintable in a SectionPaintable.
 *
 */
public class SectionPaintableInfo extends PaintableInfo implements Cloneable {
   /**
    * Constructor.
    * @param ptIdx the section paintable index.
    * @param sidx the section band index.
    */
   public SectionPaintableInfo(IndexedEnumeration cache, int pageIdx, int ptIdx,
                               int sidx, int xbase0) {
      super(cache, pageIdx, ptIdx, xbase0);
      // The wrapped paintable is itself the section paintable, so both indices point to it.
      this.sptIdx = ptIdx;
      bandIdx = (short) sidx;
   }

   protected int getHeight0() {
      // Only this band's height is used, not the whole section paintable's.
      return (int)((SectionPaintable) getPaintable()).getHeight(bandIdx);
   }
}
