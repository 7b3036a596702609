package fendato.util;

import java.util.EventListener;

/**
 * A listener told when an item is renamed.
 */
public interface RenameListener extends EventListener {
   /**
    * Called when an item was renamed.
    */
   public void valueChanged(RenameEvent event);
}
