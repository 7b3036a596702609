package fendato.util.team;

import java.util.EventListener;

/**
 * A listener told when the locks of a repository change.
 */
public interface LockChangeListener extends EventListener {
   /**
    * Called when locks changed.
    */
   public void lockChanged(LockChangeEvent event);
}
