package fendato.report.filter;

import fendato.report.TableFilter;
import fendato.report.event.TableChangeEvent;
import fendato.report.event.TableChangeListener;

import java.io.Serializable;

/**
 * Makes a filter compute its result again when its table changes.
 */
public class DefaultTableChangeListener implements TableChangeListener, Serializable {
   /**
    * Create a listener for a filter.
    */
   public DefaultTableChangeListener(TableFilter filter) {
      this.filter = filter;
   }

   /**
    * Invalidate the filter.
    */
   @Override
   public void tableChanged(TableChangeEvent event) {
      filter.invalidate();
   }

   private TableFilter filter;
}
