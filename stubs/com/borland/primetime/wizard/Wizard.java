/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.wizard;

/**
 * A wizard of the IDE's New gallery.
 */
public interface Wizard {
   /**
    * Start the wizard.
    * @return its first page, null if it shows none (it ran on its own).
    */
   public WizardPage invokeWizard(WizardHost host);
}
