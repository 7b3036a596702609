package fendato.report.internal;

import fendato.report.CompositeLens;
import fendato.report.Context;
import fendato.util.Catalog;

import java.io.Serializable;

/**
 * EmptyContainer, for report with no content.
 *
 */
public class EmptyContainer implements CompositeLens, Serializable {
   /**
    * Get next element.
    */
   @Override
   public Object nextElement(Context context) {
      // Yields the painter once, then null until reset is called.
      return idx++ == 0 ? painter : null;
   }

   /**
    * Rewind the iterator to the beginning.
    */
   @Override
   public void reset() {
      idx = 0;
   }

   private int idx = 0;

   private EmptyPainter painter = new EmptyPainter(
      Catalog.getCatalog().getString("Container Area"), -1000, 20);
}
