package fendato.sree.security;

import java.util.EventListener;

/**
 * Interface for event listeners that listen to user and group changes.
 *
 */
public interface AuthenticationChangeListener extends EventListener {
   /**
    * Called when user or group is changed.
    */
   public void authenticationChanged(AuthenticationChangeEvent event);
}
