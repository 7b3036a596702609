/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * The IDE window: its open project and the node active in it.
 */
public class Browser extends JFrame {
   /**
    * Get the browser last created or activated.
    */
   public static Browser getActiveBrowser() {
      return active;
   }

   /**
    * Get the browser of an object (a component, or the browser itself):
    * here the active one.
    */
   public static Browser findBrowser(Object obj) {
      return obj instanceof Browser ? (Browser) obj : active;
   }

   /**
    * Add a listener to the nodes activated in every browser.
    */
   public static void addStaticBrowserListener(BrowserListener listener) {
      listeners.addElement(listener);
   }

   /**
    * Create a browser; it becomes the active browser.
    */
   public Browser() {
      super("JBuilder");
      active = this;
   }

   /**
    * Get the open project, null if none.
    */
   public Project getActiveProject() {
      return project;
   }

   /**
    * Get the open user project (the open project here).
    */
   public Project getActiveUserProject() {
      return project;
   }

   /**
    * Open a project.
    */
   public void setActiveProject(Project project) {
      this.project = project;
   }

   /**
    * Get the project pane.
    */
   public ProjectView getProjectView() {
      return view;
   }

   /**
    * Get the node open in the content pane, null if none.
    */
   public Node getActiveNode() {
      return node;
   }

   /**
    * Open a node in the content pane and tell the listeners.
    */
   public void setActiveNode(Node node, boolean requestFocus) {
      this.node = node;

      for(int i = 0; i < listeners.size(); i++) {
         ((BrowserListener) listeners.elementAt(i)).browserNodeActivated(this, node);
      }
   }

   private static Browser active;
   private static Vector listeners = new Vector();
   private ProjectView view = new ProjectView(this);
   private Project project;
   private Node node;
}
