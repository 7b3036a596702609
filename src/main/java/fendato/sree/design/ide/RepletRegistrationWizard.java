package fendato.sree.design.ide;

import fendato.report.design.ide.SRProject;
import fendato.report.ReportLog;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SecurityEngine;
import fendato.sree.viewer.ContentPane;
import fendato.sree.viewer.RequestPane;
import fendato.util.Catalog;
import fendato.widget.STree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Replet registration wizard. This is a step by step wizard to
 * help user register a replet.
 */
public class RepletRegistrationWizard extends JPanel {
   /**
    * No options for registration.
    */
   public static final int NONE = 0;
   /**
    * Register as a Replet.
    */
   public static final int REPLET = 1;
   /**
    * Register as a TemplateReplet.
    */
   public static final int TEMPLATE = 0x10;
   /**
    * Register as a prototype.
    */
   public static final int PROTOTYPE = 0x100;

   /**
    * Replet registration pane.
    * @param replet the replet name
    * @param tree replet tree in tree panel
    * @param type register replet type
    * @param project the project associated with the replet
    */
   public RepletRegistrationWizard(String replet, 
                                   STree tree, int type,
                                   SRProject2 project) 
      throws Exception 
   {
      // The constructor's type is the replet's kind (REPLET, TEMPLATE, PROTOTYPE, or NONE for a
      // new entry).
      this.replet = replet;
      this.type = type;
      this.project = project;
      // A replet counts as new when no kind flags are given (NONE) or no tree is passed, so no
      // existing settings are loaded and nothing is removed from the registry.
      this.newReplet = type == 0 || tree == null;
      // An empty tree stands in for a missing one, so this field is never null.
      this.tree = (tree == null) ? new STree() : tree;

      // The project environment is set up before the registry and security engine are fetched
      // below.
      SRProject2.initEnv(((SRProject) project).getProjectRoot());

      this.registry = RepletRegistry.getRegistry();
      this.engine = SecurityEngine.getSecurity();

      init();
   }

   /**
    * Initialize the ui.
    */
   private void init() {
      // add ui components
      setLayout(new BorderLayout());
      add(folder = new JTabbedPane(), BorderLayout.CENTER);
      folder.add(repletPane = new RepletPane(
         project, type == NONE || !newReplet), Catalog.getString("Replet"));

      // add permission pane if there is a security provider
      if(engine.getSecurityProvider() != null) {
         // The permission pane exists only when a security provider is present. Otherwise permPane
         // stays null, so every use of it is guarded by the same provider check.
         folder.add(permPane =
            new RepletPermissionPane(engine.getSecurityProvider() 
               instanceof FileSecurityProvider, 
               engine.getUsers(), engine.getRoles()),
            Catalog.getString("Permissions"));
      }

      // add parameter pane
      folder.add(initParamPane = new RequestPane(null, new ContentPane()),
         Catalog.getString("Initialization Parameters"));
      folder.add(defParamPane = new RequestPane(null, new ContentPane()),
         Catalog.getString("Default Parameters"));

      add(cmdPanel = new JPanel(), BorderLayout.SOUTH);

      // add buttons
      cmdPanel.add(backB = new JButton("<<" + Catalog.getString("Back")));
      backB.addActionListener(backListener);
      cmdPanel.add(nextB = new JButton(
         Catalog.getString("Next") + ">>"));
      nextB.addActionListener(nextListener);
      cmdPanel.add(new JLabel("     "));
      cmdPanel.add(finishB = new JButton(Catalog.getString("Finish")));
      finishB.addActionListener(finishListener);
      cmdPanel.add(cancelB = new JButton(Catalog.getString("Cancel")));
      cancelB.addActionListener(cancelListener);

      // set states in controls
      setReplet();
      // This runs after setReplet so the Finish button reflects the values just loaded into the
      // replet pane.
      updateEnabledState();

      // Changing tabs re-runs updateEnabledState.
      folder.addChangeListener(folderListener);
   }

   /**
    * Set states from current replet.
    */
   private void setReplet() {
      // populate name, group, desc
      repletPane.setReplet(replet, type, newReplet, registry);

      // A new replet has no stored permission or parameters to load.
      if(!newReplet) {
         // populate permission
         if(engine.getSecurityProvider() != null) {
            String id = ((type & REPLET) > 0) ? registry.getRepletClass(replet) :
               registry.getTemplate(replet);

            permPane.setPermission(engine.getPermission(id));
         }

         // populate parameter
         RepletRequest request = registry.getDefaultRequest(replet);

         // A null request leaves the parameter pane at its initial state.
         if(request != null) {
            defParamPane.setRepletRequest(request);
         }

         request = registry.getInitRequest(replet);

         if(request != null) {
            initParamPane.setRepletRequest(request);
         }
      }
   }

   /**
    * Create a replet from the settings in the different panes.
    */
   private boolean populateReplet() {
      // An invalid replet pane or permission pane returns false before anything is removed, so
      // the wizard stays open and the registry is untouched.
      if(!repletPane.isValid() ||
         engine.getSecurityProvider() != null && !permPane.verify())
      {
         return false;
      }

      // The old entry and any prototype under the old name are dropped first. The name may have
      // changed in the pane, and the entry is registered again under the new name below.
      if(!newReplet) {
         registry.remove(replet);
         registry.removePrototype(replet);
      }

      // populate name, group, desc
      replet = repletPane.getRepletName();
      // The kind flags are separate bits. REPLET takes precedence and excludes the others.
      // TEMPLATE and PROTOTYPE may both be set (0x110), which registers both.
      type = repletPane.getRepletType();

      String clazz = repletPane.getRepletClass();
      String desc = repletPane.getRepletAlias();
      String group = repletPane.getRepletLayout();
      boolean visible = repletPane.isRepletVisible();

      RepletRequest defRequest = defParamPane.getRepletRequest("create");
      RepletRequest initRequest = initParamPane.getRepletRequest("init");

      // register replet
      if((type & REPLET) > 0) {
         registry.register(replet, clazz, desc, null, group, initRequest,
                           defRequest);
      }
      else {
         // register template
         if((type & TEMPLATE) > 0) {
            // A template is registered under the TemplateReplet class, and the class name from the
            // pane is recorded as its template.
            registry.register(replet, "fendato.sree.TemplateReplet", desc,
                              null, group, initRequest, defRequest);
            registry.setTemplate(replet, clazz);
         }

         // register prototype
         if((type & PROTOTYPE) > 0) {
            registry.registerPrototype(replet, desc, null, group,
                                       initRequest, defRequest, clazz);
         }
      }

      // Visibility is applied whatever kind was registered.
      registry.setVisible(replet, visible);

      // populate permission
      if(engine.getSecurityProvider() != null) {
         engine.setPermission(clazz, permPane.getPermission());
      }
      else {
         // Without a security provider, the permission is set to null.
         engine.setPermission(clazz, null);
      }

      // On a save failure the error is logged and false keeps the wizard open.
      try {
         registry.save();
         return true;
      }
      catch(Exception e) {
         ReportLog.print(e);
         return false;
      }
   }

   /**
    * Close by closing parent window.
    */
   private void closeWizard() {
      // Walks up the parents to the first Window and disposes of it. If there is no enclosing
      // window, nothing happens.
      for(Component comp = this; comp != null; comp = comp.getParent()) {
         if(comp instanceof Window) {
            ((Window)comp).dispose();
            break;
         }
      }
   }

   /**
    * Update enabling of controls.
    */
   protected void updateEnabledState() {
      int idx = folder.getSelectedIndex();

      // Back is disabled on the first tab and Next on the last. For example, with four tabs and
      // index 3 selected, only Back is enabled.
      backB.setEnabled(idx > 0);
      nextB.setEnabled(idx < folder.getTabCount() - 1);
      finishB.setEnabled(repletPane.isValid());

      // always enable all tabs
      for(int i = 0; i < folder.getTabCount(); i++) {
         // Since every tab stays enabled, the Back and Next loops always stop at the adjacent tab.
         folder.setEnabledAt(i, true);
      }
   }

   /**
    * Event handler. Switch to previous tab if available.
    */
   private ActionListener backListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         for(int i = folder.getSelectedIndex() - 1; i >= 0;i--) {
            if(folder.isEnabledAt(i)) {
               folder.setSelectedIndex(i);
               break;
            }
         }
      }
   };

   /**
    * Event handler. Switch to next tab if available.
    */
   private ActionListener nextListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         for(int i = folder.getSelectedIndex() + 1; i < folder.getTabCount();
             i++) {
            if(folder.isEnabledAt(i)) {
               folder.setSelectedIndex(i);
               break;
            }
         }
      }
   };

   /**
    * Event handler. Commit changes and close current window.
    */
   private ActionListener finishListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         if(populateReplet()) {
            closeWizard();
         }
      }
   };

   /**
    * Event handler. Close wizard window.
    */
   private ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         closeWizard();
      }
   };

   /**
    * Event handler. Update controls when folder selection changed.
    */
   private ChangeListener folderListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
         updateEnabledState();
      }
   };

   /**
    * Get replet name.
    */
   public String getRepletName() {
      return repletPane.getRepletName();
   }

   private int type = NONE;
   private String replet = null;
   private SRProject2 project = null;
   private STree tree = null;
   private boolean newReplet;

   private RepletRegistry registry = null;
   private SecurityEngine engine = null;

   private JTabbedPane folder;
   private RepletPane repletPane;
   private RepletPermissionPane permPane;
   private RequestPane initParamPane, defParamPane;
   private JPanel cmdPanel;
   private JButton backB, nextB, finishB, cancelB;

}
