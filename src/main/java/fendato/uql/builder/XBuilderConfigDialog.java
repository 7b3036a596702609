package fendato.uql.builder;

import fendato.report.design.Designer;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.ConfigDialog;
import fendato.util.gui.DesignEnv;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

public class XBuilderConfigDialog extends ConfigDialog {
   public XBuilderConfigDialog(Component owner) {
      super(owner);
   }

   /**
    * Create a config dialog and show the dialog.
    * @param owner the parent of the dialog.
    * @return <tt>true</tt> if the dialog is dismissed with OK, <tt>false</tt>
    * other wise.
    */
   public static boolean show(Component owner) {
      ConfigDialog dialog = new XBuilderConfigDialog(owner);

      // Saving DesignEnv in the dialog's action listener persists the edited settings. Without it,
      // changes stay in memory only.
      dialog.setActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            DesignEnv.save();
         }
      });

      Tool.show(dialog);
      return dialog.isOK();
   }

   /**
    * Create a config dialog and show the dialog.
    * @param owner the parent of the dialog.
    * @param select the initial selected tab
    * @return <tt>true</tt> if the dialog is dismissed with OK, <tt>false</tt>
    * other wise.
    */
   public static boolean showAtFront(Component owner, int select, String bundle) {
      ConfigDialog dialog = new XBuilderConfigDialog(owner);
      // The starting tab is chosen before the dialog is shown.
      dialog.bringToFront(select, bundle);

      dialog.setActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            DesignEnv.save();
         }
      });

      Tool.show(dialog);
      return dialog.isOK();
   }

   /**
    * Get the name of the application.
    * @return the name of the application to display on the dialog.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Data Modeler");
   }

   /**
    * Check if show the help button.
    * @return <tt>true</tt> to show help, <tt>false</tt> otherwise.
    */
   public boolean isShowHelp() {
      // The help button appears only when Designer has a help listener set.
      return Designer.getCSHelpListener() != null;
   }

   /**
    * Get the config properties.
    */
   protected Properties getProperties() {
      Properties props = super.getProperties();
      // The modeler keeps its classpath in the system property but exposes it under the
      // "fendato.classpath" key, so the shared Classpath pane can edit it. The key is only added
      // when the property is set.
      String cp = System.getProperty("data.modeler.classpath");

      if(cp != null) {
	 props.put("fendato.classpath", cp);
      }

      return props;
   }

   /**
    * Set the config properties.
    */
   protected void setProperties(Properties props) {
      super.setProperties(props);
      // This is the reverse mapping of getProperties. A missing key leaves the current system
      // property unchanged rather than clearing it.
      String cp = (String) props.get("fendato.classpath");
      
      if(cp != null) {
	 System.setProperty("data.modeler.classpath", cp);
      }
   }

   /**
    * Get the name of the lax file.
    */
   public String getLaxFile() {
      return "modeler.lax";
   }

   /**
    * Get the panes to show in the dialog.
    */
   public Object[][] getPanes() {
      // Each pane carries a distinct power-of-two number (1, 2, 4, 8).
      return new Object[][] {
         {"General", new QueryGeneralPane(), new Integer(1)},
         {"Registry", new QueryRegistryPane(), new Integer(2)},
         {"License", new LicenseKeyPane(), new Integer(4)},
         {"Classpath", new ClasspathPane(), new Integer(8)}
      };
   }

   /**
    * General pane.
    */
   protected class QueryGeneralPane extends GeneralPane {
      /**
       * Check if show a section to edit report properties.
       */
      protected boolean showReportProperties() {
         // The Data Modeler hides the report properties section.
         return false;
      }
   }

    /**
     * Registry pane.
     */
   protected class QueryRegistryPane extends RegistryPane {
      /**
       * Check if show a section to edit report properties.
       */
      protected boolean showReportProperties() {
         return false;
      }
   }
}
