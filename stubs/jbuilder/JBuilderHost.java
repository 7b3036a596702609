/*
 * An example of the IDE's part, where JBuilder (which no registry serves)
 * would host the report designer's add-ins: it opens a JBuilder window (the
 * stand-in of com.borland) on a project folder, starts the add-ins as
 * JBuilder starts the OpenTools its manifests name, and runs the New
 * gallery's template wizard and an insert command on the template, where
 * the add-ins registered them.
 */
package jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.wizard.WizardAction;
import com.borland.primetime.wizard.WizardManager;

import fendato.util.Catalog;

import java.io.File;

import javax.swing.Action;

/**
 * Runs the add-ins as JBuilder would.
 */
public class JBuilderHost {
   /**
    * The OpenTools of the add-ins, as their manifests' OpenTools entries
    * would name them.
    */
   public static final String[] OPENTOOLS = {
      "fendato.report.jbuilder.MenuAddin", "fendato.report.jbuilder.StyleReportFileNode",
      "fendato.sree.jbuilder.MenuAddin2", "fendato.sree.jbuilder.ToolbarAddin2",
      "fendato.sree.jbuilder.RepletFileNode"};

   /**
    * Open a JBuilder window on a project folder and start the add-ins:
    * initOpenTool(4, 0) of each, as JBuilder calls it in its last
    * activation phase. Each add-in registers its menus, wizards and node
    * types only where its install key is valid.
    */
   public static Browser start(File dir) throws Exception {
      Browser browser = new Browser();

      browser.setActiveProject(new JBProject(dir));
      browser.setSize(800, 600);
      browser.setVisible(true);

      for(int i = 0; i < OPENTOOLS.length; i++) {
         Class.forName(OPENTOOLS[i]).getMethod("initOpenTool", byte.class, byte.class).
            invoke(null, Byte.valueOf((byte) 4), Byte.valueOf((byte) 0));
      }

      return browser;
   }

   /**
    * File > New > StyleReport Template: run the template wizard, where an
    * add-in put it in the New gallery.
    * @return false if no add-in registered it.
    */
   public static boolean newTemplate(Browser browser) {
      WizardAction[] wizards = WizardManager.getWizardActions();

      for(int i = 0; i < wizards.length; i++) {
         if(Catalog.getString("StyleReport Template").equals(wizards[i].getValue(Action.NAME))) {
            wizards[i].actionPerformed(browser);
            return true;
         }
      }

      return false;
   }

   /**
    * Choose an insert command of the designer (the item of its name, such as
    * Button, in the menus that the add-ins added to the Edit menu) on the
    * template open in the window.
    * @return false if no add-in added such an item.
    */
   public static boolean insert(Browser browser, String item) {
      BrowserAction action = find(JBuilderMenu.GROUP_Edit, Catalog.getString(item));

      if(action != null) {
         action.actionPerformed(browser);
      }

      return action != null;
   }

   /**
    * Find the item of a name in a menu and its sub-menus.
    */
   private static BrowserAction find(ActionGroup group, String item) {
      for(int i = 0; i < group.getActionCount(); i++) {
         Action action = group.getAction(i);
         BrowserAction found = action instanceof ActionGroup ?
            find((ActionGroup) action, item) : null;

         if(found != null) {
            return found;
         }
         else if(item.equals(action.getValue(Action.NAME)) && action instanceof BrowserAction) {
            return (BrowserAction) action;
         }
      }

      return null;
   }

   /**
    * File > Save: save the node open in the window.
    */
   public static void save(Browser browser) throws Exception {
      ((FileNode) browser.getActiveNode()).save();
   }

   /**
    * JBuilderHost PROJECTDIR: start the add-ins on a project, make a new
    * template, insert a button into it and save it, with the wizard and the
    * command that the add-ins registered.
    */
   public static void main(String[] args) throws Exception {
      Browser browser = start(new File(args[0]));

      if(!newTemplate(browser) || !insert(browser, "Button")) {
         System.out.println("The add-ins offer no template wizard or insert command.");
         System.exit(1);
      }

      save(browser);
      System.exit(0);
   }
}
