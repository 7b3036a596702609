/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.wizard;

/**
 * A wizard with a title and no pages of its own.
 */
public class BasicWizard implements Wizard {
   /**
    * Set the title of the wizard's dialog.
    */
   public void setWizardTitle(String title) {
      this.title = title;
   }

   /**
    * Get the title of the wizard's dialog.
    */
   public String getWizardTitle() {
      return title;
   }

   public WizardPage invokeWizard(WizardHost host) {
      return null;
   }

   private String title;
}
