package fendato.report.jbuilder;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserIcons;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.wizard.BasicWizard;
import com.borland.primetime.wizard.Wizard;
import com.borland.primetime.wizard.WizardAction;
import com.borland.primetime.wizard.WizardHost;
import com.borland.primetime.wizard.WizardPage;

import fendato.report.ReportSheet;
import fendato.report.design.DesignView;
import fendato.report.design.Designer;
import fendato.util.Catalog;

import java.io.File;

import javax.swing.ImageIcon;

/**
 * The New gallery's wizard of a report template: it asks for the type of
 * the report (JBReportTypeDialog) and makes the report. With the report
 * server installed (Designer.isSree), its wizard and dialog are the
 * server's (NewTemplateWizard2, JBReportTypeDialog2), which save and
 * register the template.
 */
public class NewTemplateWizard extends BasicWizard {
   /**
    * The New gallery's action of the wizard, enabled while a project is
    * open.
    */
   public static final WizardAction WIZARD_StyleReport = new WizardAction(
      Catalog.getString("StyleReport Template"), 'T',
      Catalog.getString("Create a New \"StyleReport\" Template"), BrowserIcons.ICON_BLANK,
      new ImageIcon(DesignView.class.getResource("images/report32.gif")), true)
   {
      public void update(Object object) {
         Browser browser = Browser.findBrowser(object);

         setEnabled(browser != null && browser.getActiveProject() != null);
      }

      protected Wizard createWizard() {
         return Designer.isSree() ?
            (Wizard) create("fendato.sree.jbuilder.NewTemplateWizard2") :
            new NewTemplateWizard();
      }
   };

   /**
    * Ask for the report type and make the report.
    * @return null: the wizard runs in its own dialog.
    */
   public WizardPage invokeWizard(WizardHost host) {
      setWizardTitle(Catalog.getString("Create a New \"StyleReport\" Template"));
      dialog = Designer.isSree() ?
         (JBReportTypeDialog) create("fendato.sree.jbuilder.JBReportTypeDialog2") :
         new JBReportTypeDialog();
      dialog.pack();
      dialog.setLocationRelativeTo(host.getBrowser());
      dialog.setVisible(true);
      report = dialog.getReport();
      return null;
   }

   /**
    * Add the node of a file to the open project and open it: a report
    * template node for a template, else the node of the file's type.
    */
   public Node createNode(Url url) {
      Browser browser = Browser.getActiveBrowser();
      Project project = browser.getActiveUserProject();
      Node node = null;

      if(url.getFile().toLowerCase().endsWith(".srt")) {
         try {
            node = new StyleReportFileNode(project, project, url);
         }
         catch(DuplicateNodeException ex) {
            // the project has the node already
         }
      }

      if(node == null) {
         node = project.getNode(url);
         node.setParent(project);
      }

      browser.setActiveNode(node, true);
      return node;
   }

   /**
    * Add the node of a file (its path) to the open project and open it.
    */
   public void createNode(String argStr) {
      createNode(new Url(new File(argStr)));
   }

   /**
    * Get the report made, null if the wizard was cancelled.
    */
   public ReportSheet getReport() {
      return report;
   }

   /**
    * Create an object of the report server's add-in by its class name.
    */
   private static Object create(String cls) {
      try {
         return Class.forName(cls).getDeclaredConstructor().newInstance();
      }
      catch(Exception ex) {
         throw new IllegalStateException(ex);
      }
   }

   /**
    * The report type dialog of the last run.
    */
   protected JBReportTypeDialog dialog;
   private ReportSheet report;
}
