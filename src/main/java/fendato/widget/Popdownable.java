package fendato.widget;

/**
 * A component with a popup that MouseGrabber closes when the mouse is
 * pressed outside of it.
 */
public interface Popdownable {
   /**
    * Close the popup.
    */
   public void popdown();
}
