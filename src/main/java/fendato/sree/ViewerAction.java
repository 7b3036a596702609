package fendato.sree;

import java.io.Serializable;
import java.security.Principal;

/**
 * Whenever a button is created, a ViewerAction object may optionally be created.
 * This action will be executed after the hyperlink is clicked. Even if the
 * hyperlink is a simple hyperlink to a simple web page, an action can still be
 * specified.
 */
public interface ViewerAction extends Serializable {
   /**
    * Get the path of an icon for this operation (e.g. "north.gif").
    */
   public String getIconResource();

   /**
    * Get the label of this button (e.g. Up One Level).
    */
   public String getLabel();

   /**
    * Return if this action is visible on the pop-up menu.
    */
   public boolean isVisible(Object context, Principal principal,
			    RepletRepository repository);

   /**
    * Get the parameters that must be set by the user before this button is
    * pressed.
    */
   public RepletParameters getParameters();

   /**
    * This method performs the desired operation.
    */
   public RepletCommand actionPerformed(Object parent,
					RepletRepository repository,
					Replet replet,
					RepletRequest request);
}
