package fendato.report.io.excel;

import fendato.util.Comparer;

import java.util.Comparator;

/**
 * Orders palette colors (ColorElem) by their RGB value.
 */
public class ColorElemComparer implements Comparer, Comparator {
   @Override
   public int compare(Object obj1, Object obj2) {
      return Integer.compare(((ColorElem) obj1).getColorValue(),
                             ((ColorElem) obj2).getColorValue());
   }
}
