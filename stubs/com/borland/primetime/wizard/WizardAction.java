/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.wizard;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;

import javax.swing.Icon;

/**
 * The New gallery's action that starts a wizard.
 */
public abstract class WizardAction extends BrowserAction {
   /**
    * @param largeIcon the icon in the gallery.
    * @param gallery true to show it in the New gallery.
    */
   public WizardAction(String text, char mnemonic, String shortDescription, Icon smallIcon,
                       Icon largeIcon, boolean gallery)
   {
      super(text, mnemonic, shortDescription, smallIcon);
      putValue("LargeIcon", largeIcon);
   }

   /**
    * Create the wizard this action starts.
    */
   protected abstract Wizard createWizard();

   /**
    * Start a new wizard in a browser.
    */
   public void actionPerformed(final Browser browser) {
      createWizard().invokeWizard(new WizardHost() {
         public Browser getBrowser() {
            return browser;
         }
      });
   }
}
