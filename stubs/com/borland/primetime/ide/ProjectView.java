/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.ide;

import com.borland.primetime.node.Project;

import java.util.Vector;

/**
 * The project pane of a browser.
 */
public class ProjectView {
   /**
    * Register a provider of the project pane's context actions.
    */
   public static void registerContextActionProvider(ContextActionProvider provider) {
      providers.addElement(provider);
   }

   /**
    * Get the registered providers of context actions.
    */
   public static ContextActionProvider[] getContextActionProviders() {
      ContextActionProvider[] arr = new ContextActionProvider[providers.size()];

      providers.copyInto(arr);
      return arr;
   }

   ProjectView(Browser browser) {
      this.browser = browser;
   }

   /**
    * Get the project open in the pane, null if none.
    */
   public Project getActiveProject() {
      return browser.getActiveProject();
   }

   private static Vector providers = new Vector();
   private Browser browser;
}
