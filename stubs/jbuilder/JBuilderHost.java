/*
 * An example of the IDE's part, where JBuilder (which no registry serves)
 * would host the report designer's add-ins: it opens a JBuilder window (the
 * stand-in of com.borland) on a project folder, starts the add-ins as
 * JBuilder starts the OpenTools its manifests name, and runs the New
 * gallery's template wizard and an insert command on the template.
 */
package jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.FileNode;

import fendato.report.design.action.DesignAction;
import fendato.report.jbuilder.BrowserActionWrapper;
import fendato.sree.jbuilder.NewTemplateWizard2;

import java.io.File;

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
    * File > New > StyleReport Template: run the template wizard.
    */
   public static void newTemplate(Browser browser) {
      NewTemplateWizard2.WIZARD_StyleReport.actionPerformed(browser);
   }

   /**
    * Choose an insert command of the designer (by its action class, as
    * MenuAddin2 puts it in the Insert menu) on the template open in the
    * window.
    */
   public static void insert(Browser browser, String action) throws Exception {
      new BrowserActionWrapper(DesignAction.findAction(Class.forName(action)),
                               BrowserActionWrapper.MENU_ITEM).actionPerformed(browser);
   }

   /**
    * File > Save: save the node open in the window.
    */
   public static void save(Browser browser) throws Exception {
      ((FileNode) browser.getActiveNode()).save();
   }

   /**
    * JBuilderHost PROJECTDIR: start the add-ins on a project, make a new
    * template, insert a button into it and save it.
    */
   public static void main(String[] args) throws Exception {
      Browser browser = start(new File(args[0]));

      newTemplate(browser);
      insert(browser, "fendato.report.design.action.ButtonAction");
      save(browser);
      System.exit(0);
   }
}
