/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.ui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * A dialog of the IDE, optionally centred on its owner.
 */
public class DefaultDialog extends JDialog {
   public DefaultDialog(Component owner, String title, boolean modal) {
      this(owner, title, modal, false);
   }

   /**
    * @param helpButton true to show a help button (not shown here).
    */
   public DefaultDialog(Component owner, String title, boolean modal, boolean helpButton) {
      super(owner instanceof Window ? (Window) owner :
            owner == null ? null : SwingUtilities.getWindowAncestor(owner),
            title, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
   }

   /**
    * Centre the dialog on its owner when it is shown.
    */
   public void setAutoCenter(boolean center) {
      this.center = center;
   }

   /**
    * Show the dialog (setVisible(true) comes here too).
    */
   @SuppressWarnings("deprecation")
   public void show() {
      if(center) {
         setLocationRelativeTo(getOwner());
      }

      super.show();
   }

   private boolean center;
}
