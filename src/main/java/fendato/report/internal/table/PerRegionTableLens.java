package fendato.report.internal.table;

import fendato.report.TableLens;

import java.awt.Rectangle;

/**
 * A table whose values depend on the part of it printed on a page, such as
 * page totals. The writers of a page give it the region they print.
 */
public interface PerRegionTableLens extends TableLens {
   /**
    * Set the region of the table (columns x.., rows y..) printed now.
    */
   public void setRegion(Rectangle region);
}
