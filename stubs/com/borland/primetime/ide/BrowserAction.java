/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.ide;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action of the IDE, performed on a browser (the IDE window).
 */
public abstract class BrowserAction extends AbstractAction {
   public BrowserAction(String text, char mnemonic) {
      this(text, mnemonic, text, null);
   }

   public BrowserAction(String text, char mnemonic, String shortDescription, Icon icon) {
      super(text, icon);
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic)));
      putValue(Action.SHORT_DESCRIPTION, shortDescription);
   }

   /**
    * Perform the action on a browser.
    */
   public abstract void actionPerformed(Browser browser);

   /**
    * Perform the action on the browser of the event's source.
    */
   public void actionPerformed(ActionEvent e) {
      actionPerformed(Browser.findBrowser(e.getSource()));
   }

   /**
    * Update the state of the action before it is shown.
    * @param source the browser or component showing it.
    */
   public void update(Object source) {
   }
}
