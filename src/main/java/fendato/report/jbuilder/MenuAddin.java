package fendato.report.jbuilder;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.wizard.WizardManager;

import fendato.util.Catalog;

/**
 * The report designer's menus in JBuilder: the new-template wizard, and the
 * Insert and Section menus of the designer's commands (the report server's
 * add-in fills them), in the Edit menu.
 */
public class MenuAddin {
   /**
    * Register the wizard and the menus (OpenTools entry point). It does
    * nothing unless the install key is valid.
    */
   public static void initOpenTool(byte majorVersion, byte minorVersion) {
      if(majorVersion != 4 ||
         !SRInstallKey.getSRInstallKey(Browser.getActiveBrowser()).isValidKey())
      {
         return;
      }

      WizardManager.registerWizardAction(NewTemplateWizard.WIZARD_StyleReport);
      Browser.addStaticBrowserListener(new GlobalBrowserListener());
      JBuilderMenu.GROUP_Edit.add(GROUP_SR_Insert2);
      JBuilderMenu.GROUP_Edit.add(GROUP_SR_Section1);
   }

   /**
    * Enable a group of project commands only while a project is open.
    */
   public static void disableGroup(Browser context, ActionGroup group) {
      group.setEnabled(context != null && context.getActiveProject() != null);
   }

   /** The Insert menu of the designer. */
   public static final ActionGroup GROUP_SR_Insert2 =
      new ActionGroup(Catalog.getString("Insert"));
   /** The form controls of the Insert menu. */
   public static final ActionGroup GROUP_SR_Insert_Control =
      new ActionGroup(Catalog.getString("Form Control"));
   /** The Section menu of the designer. */
   public static final ActionGroup GROUP_SR_Section1 =
      new ActionGroup(Catalog.getString("Section"));
   /** The Insert menu of the Section menu. */
   public static final ActionGroup GROUP_SR_Section_Insert =
      new ActionGroup(Catalog.getString("Insert"));
   /** The form controls of the section's Insert menu. */
   public static final ActionGroup GROUP_SR_Section_Insert1 =
      new ActionGroup(Catalog.getString("Form Control"));
}
