/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.actions;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;

import java.util.Vector;

import javax.swing.Action;

/**
 * A group of actions (and groups) shown together in a menu or toolbar.
 */
public class ActionGroup extends BrowserAction {
   public ActionGroup(String name) {
      super(name, '\0');
   }

   /**
    * Add an action at the end of the group.
    */
   public void add(Action action) {
      actions.addElement(action);
   }

   /**
    * Insert an action at a position of the group.
    */
   public void add(int index, Action action) {
      actions.insertElementAt(action, Math.min(index, actions.size()));
   }

   /**
    * Remove an action from the group.
    */
   public void remove(Action action) {
      actions.removeElement(action);
   }

   /**
    * Get the number of actions of the group.
    */
   public int getActionCount() {
      return actions.size();
   }

   /**
    * Get an action of the group.
    */
   public Action getAction(int index) {
      return (Action) actions.elementAt(index);
   }

   /**
    * A group does nothing when chosen; its actions do.
    */
   public void actionPerformed(Browser context) {
   }

   /**
    * Update the state of the group before its menu is shown.
    */
   public void update(Browser context) {
   }

   private Vector actions = new Vector();
}
