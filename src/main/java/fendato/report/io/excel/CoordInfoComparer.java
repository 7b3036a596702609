package fendato.report.io.excel;

import fendato.util.Comparer;

import java.util.Comparator;

/**
 * Orders grid lines (CoordInfo) by their pixel position.
 */
public class CoordInfoComparer implements Comparer, Comparator {
   @Override
   public int compare(Object obj1, Object obj2) {
      return Integer.compare(((CoordInfo) obj1).getInPixel(),
                             ((CoordInfo) obj2).getInPixel());
   }
}
