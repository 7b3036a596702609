/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.wizard;

import com.borland.primetime.ide.Browser;

/**
 * The IDE's side of a running wizard.
 */
public interface WizardHost {
   /**
    * Get the browser the wizard runs in.
    */
   public Browser getBrowser();
}
