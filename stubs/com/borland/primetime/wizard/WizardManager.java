/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.wizard;

import java.util.Vector;

/**
 * The wizards of the IDE's New gallery.
 */
public class WizardManager {
   /**
    * Add a wizard to the New gallery.
    */
   public static void registerWizardAction(WizardAction action) {
      actions.addElement(action);
   }

   /**
    * Get the wizards of the New gallery.
    */
   public static WizardAction[] getWizardActions() {
      WizardAction[] arr = new WizardAction[actions.size()];

      actions.copyInto(arr);
      return arr;
   }

   private static Vector actions = new Vector();
}
