package fendato.report.io.excel;

import fendato.util.Comparer;

import java.util.Comparator;

/**
 * Orders paintable infos top to bottom, then left to right
 * (PaintableInfo.compareTo).
 */
public class PaintableInfoComparer implements Comparer, Comparator {
   @Override
   public int compare(Object obj1, Object obj2) {
      return ((PaintableInfo) obj1).compareTo((PaintableInfo) obj2);
   }
}
