package fendato.uql.builder;

import java.util.EventListener;

/**
 * RemoveListener is told when an item is removed in the query builder.
 */
public interface RemoveListener extends EventListener {
   /**
    * Called after an item is removed.
    */
   public void actionPerformed(RemoveEvent event);
}
