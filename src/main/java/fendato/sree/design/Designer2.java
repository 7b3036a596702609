/*
 * Runs the report designer with previews generated by an analytic engine instead of only in the
 * designer's own process. To preview, the design is written to a temporary template file,
 * registered as a replet under a name derived from that file's path, created and generated on a
 * background thread, and shown in a preview frame. A single lazily created engine is shared by the
 * previews, the login and the designer runtime's registry view. Preview frames regenerate when
 * they are reactivated after the design has changed, and they can save their request parameters
 * back into the design frame for the next preview.
 */
package fendato.sree.design;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.design.DesignFrame;
import fendato.report.design.Designer;
import fendato.report.internal.DesignRuntime;
import fendato.report.internal.MapElementDef;
import fendato.report.io.Builder;
import fendato.sree.ClientInfo;
import fendato.sree.RepletCommand;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.SUtil;
import fendato.sree.script.SreeScriptExt;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityModule;
import fendato.sree.viewer.DefaultRequestDialog;
import fendato.sree.viewer.ViewFrame;
import fendato.sree.viewer.ViewerPane;
import fendato.uql.corba.CorbaHandler;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.DesignEnv;
import fendato.util.gui.GuiTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.Principal;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.tree.TreeModel;

/**
 * Extension of report designer that previews reports through an analytic
 * engine.
 */
public class Designer2 extends Designer {
   /**
    * Toolbar icons for the preview options toggle; they stay null if loading fails, because the
    * failure is only logged.
    */
   static Image iconExpand;
   static Image iconCollapse;

   static {
      try {
         iconExpand = Tool.getImage(Designer.class, "images/previewOption.gif");
         iconCollapse = Tool.getImage(Designer.class, "images/previewOption2.gif");
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.WARNING);
      }

      // Copies the license key from the designer settings into the server settings at class load;
      // init sets it again after reloading the server settings.
      String key = DesignEnv.getProperty("license.key");

      if(key != null) {
         SreeEnv.setProperty("license.key", key);
      }
   }
   
   /**
    * Create a default report designer.
    */
   public Designer2() {
      // Takes its title from the catalog, so the title follows the active catalog's translation.
      this(Catalog.getCatalog().getString("Report Designer"));
   }

   /**
    * Create a report designer with the given title and preferred size.
    */
   public Designer2(String title, int width, int height) {
      this(title);

      setPreferredSize(new Dimension(width, height));
   }

   /**
    * Create a report designer with the given title.
    */
   public Designer2(String title) {
      // The scripting extension is initialized on a separate thread so that building the designer
      // does not wait for it.
      super(title);

      // load SreeScriptExt in another thread
      new GroupedThread() {
         public void run() {
            SreeScriptExt.init();
         }
      }.start();
   }

   protected DesignRuntime getDesignRuntime() {
      // Supplies the runtime that links the designer to the shared analytic engine's replet
      // registry.
      return new Designer2Runtime();
   }

   /**
    * Perform initialization.
    */
   protected void init() {
      // The home directory defaults to the working directory; both the designer environment and
      // the sree.properties path are resolved against it.
      String home = DesignEnv.getProperty("sree.home", ".");
      String key = DesignEnv.getProperty("license.key");
      DesignEnv.replaceHome(home);

      // register olap connectors if the component is available
      if(Tool.isComponentAvailable("Olap")) {
         XUtil.registerOlapConnectors();
      }

      try {
         // Clears the server settings and reloads them from the home directory; if loading fails
         // the error is logged and super.init still runs with whatever settings remain.
         SreeEnv.clear(false);
         SreeEnv.init(home + "/sree.properties");
         SreeEnv.setProperty("sree.home", home);

         if(key != null) {
            SreeEnv.setProperty("license.key", key);
         }

         // Passes the designer's query preview row limit and timeout on to the server settings.
         SreeEnv.setProperty("query.preview.maxrow",
            DesignEnv.getProperty("query.preview.maxrow"));
         SreeEnv.setProperty("query.preview.timeout",
            DesignEnv.getProperty("query.preview.timeout"));
      }
      catch(IOException ex) {
         SreeLog.print("Unable to load sree.properties: " + ex.getMessage(),
               SreeLog.ERROR);
      }

      super.init();
   }

   /**
    * Preview the report.
    */
   protected void preview(String title, ReportSheet report,
                          final DesignFrame designframe) {
      // use in-vm report engine?
      Boolean vmexec = DesignEnv.getBoolean("preview.use.server");

      // Only an explicit false runs the in-VM preview; if the setting is missing, it falls through
      // to the engine preview below.
      if(vmexec != null && !vmexec.booleanValue()) {
         // initialize the scope for the report
         int mode = report.getReportMode();
         // Initializes the script scope while the report is in design mode, then restores the
         // caller's mode before the inherited preview runs.
         report.setReportMode(ReportSheet.DESIGN_MODE);
         SreeScriptExt.getScriptExt().initDesignScope(report);
         report.setReportMode(mode);

         super.preview(title, report, designframe);
         return;
      }

      try {
         // A null principal means the login was cancelled or did not succeed, so the preview is
         // silently abandoned.
         SRPrincipal principal = (SRPrincipal) getPrincipal();

         if(principal == null) {
            return;
         }

         KeyRing.setPrincipal(Thread.currentThread(), principal);

         // create a temporary file for the report
         final File tempFile = File.createTempFile("report", ".srt");
         // The template file lives only as long as the JVM and is rewritten in place whenever the
         // preview refreshes.
         tempFile.deleteOnExit();

         writeReport(tempFile, report);

         String frameTitle = designframe.getTitle();

         if(frameTitle == null || frameTitle.length() == 0) {
            frameTitle = title;
         }

         String template = tempFile.getAbsolutePath();
         // Putting the absolute temp path into the replet name gives each preview its own registry
         // entry.
         final String repletName = "__ANALYTIC_REPORT__" + template;

         final RepletRegistry registry = getEngine().getRegistry(repletName,
            principal);
         registry.register(repletName, SUtil.getRepletClass(), null, null,
            "default", null, null);

         registry.setTemplate(repletName, template);

         final ViewerPane uip = getViewerPane(designframe);
         final RepletRepository engine = getEngine();
         uip.setRepletRepository(engine);

         RepletRequest createParms = null;
         // If the engine cannot create the replet, the exception thrown below is only logged by
         // the outer catch, and no frame is opened.
         Object id = engine.createReplet(repletName, principal, 2000);
         final Object currentId = id;

         if(id == null) {
            throw new Exception(Catalog.getCatalog().getString(
               "viewer.viewerPane.reportNotFoundParam", repletName));
         }

         Object req = null;

         // copy the saved parameters if any
         if(designframe.getParameters() instanceof RepletRequest) {
            // Saved parameters from an earlier preview are cloned and reused, and the parameter
            // sheet is turned off so the user is not asked again.
            createParms = (RepletRequest) ((RepletRequest) designframe.getParameters()).clone();
            engine.disableParameterSheet(id);
         }
         else if(createParms == null) {
            // get parameter for dynamic create if any
            RepletParameters params = engine.getRepletParameters(id, "create");

            // Because && binds tighter than ||, an empty "create" request is used when there are
            // no parameters, or when none is visible and no custom dialog class is set; otherwise
            // the dialog is shown.
            if(params == null || params.getVisibleParameterCount() <= 0 &&
                  params.getRequestDialogClass() == null) {
               createParms = new RepletRequest("create");
            }
            else {
               createParms = DefaultRequestDialog.showDialog(
                  Common2D.findWindow(this), params, engine, id);
            }
         }

         uip.setPrincipal(principal);

         // A null request here means the parameter dialog returned nothing, so no preview frame is
         // created.
         if(createParms != null) {
            final ViewFrame pane = uip.createViewFrame(frameTitle, engine);
            final RepletRequest frameReq = createParms;
            pane.setReport(report);
            addWindow(frameTitle, pane);
            // setEnabled in Designer, it should be run once a window is added
            setEnabled();

            pane.addInternalFrameListener(new InternalFrameListener() {
               public void internalFrameOpened(InternalFrameEvent e) {
               }

               // Closing destroys the replet created when the frame opened and clears the
               // registry; a failure to destroy is logged only at debug level.
               public void internalFrameClosing(InternalFrameEvent e) {
                  RepletRepository engine1 = getEngine();

                  try {
                     if(engine1 != null) {
                        engine1.destroy(currentId, 2000);
                     }
                  }
                  catch(Exception ex) {
                     SreeLog.print(ex, SreeLog.DEBUG);
                  }

                  RepletRegistry.clear();
               }

               public void internalFrameClosed(InternalFrameEvent e) {
                  showFrame(designframe);
               }

               // Time of the design state last previewed, starting at the moment the listener was
               // made; for example, with last = 1000 and a design modified at 1500, the next
               // activation regenerates and sets last to 1500, and a later activation without
               // further edits does nothing.
               long last = System.currentTimeMillis();
               // Replet currently shown in this frame, replaced on each refresh.
               Object id = currentId;

               public void internalFrameIconified(InternalFrameEvent e) {
               }

               public void internalFrameDeiconified(InternalFrameEvent e) {
               }

               public void internalFrameActivated(InternalFrameEvent e) {
                  // The cast holds because getViewerPane always returns a ViewerPane2, whose
                  // createViewFrame builds a PreviewViewFrame.
                  if(designframe.getLastModified() <= last ||
                        !((PreviewViewFrame) pane).isRefreshOnChange()) {
                     return;
                  }

                  last = designframe.getLastModified();

                  try {
                     ReportSheet pages = getPreviewReport(designframe);
                     RepletRepository engine = getEngine();
                     writeReport(tempFile, pages);

                     // The previous replet is passed to preview, which destroys it only after the
                     // new one has been generated, so the frame never points at a destroyed
                     // replet.
                     Object oid = id;
                     id = engine.createReplet(repletName, (Principal) principal,
                        2000);
                     preview(pane, id, frameReq, oid);
                  }
                  catch(Exception ex) {
                     ReportLog.print(ex, ReportLog.ERROR);
                  }
               }

               public void internalFrameDeactivated(InternalFrameEvent e) {
               }
            });

            pane.addPropertyChangeListener("map", new PropertyChangeListener()
            {
               // Copies the zoom level and view position of a map changed in the preview onto the
               // design element with the same ID, then marks the design changed and reprints that
               // element; maps with no design counterpart are ignored.
               public void propertyChange(PropertyChangeEvent evt) {
                  ReportSheet report = designframe.getReport();
                  MapElementDef e = (MapElementDef) evt.getNewValue();
                  e = (MapElementDef) report.getElement(e.getID());

                  if(e != null) {
                     e.setZoomLevel(((MapElementDef) evt.getNewValue()).getZoomLevel());
                     e.setViewPosition(
                        ((MapElementDef) evt.getNewValue()).getViewPosition());
                     designframe.setChanged(true);
                     designframe.reprint(e);
                  }
               }
            });

            preview(pane, id, frameReq, null);
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Generates the replet on a daemon thread, then binds the frame to it; the glass pane shows a
    * wait cursor until the finally block resets it, whether or not generation succeeds.
    */
   private void preview(final ViewFrame pane, final Object id, final RepletRequest req, final Object oldid) {
      // create the sheet asynchronously
      new GroupedThread() {
         {
            // run as a daemon thread
            setDaemon(true);
         }

         public void run() {
            try {
               RepletCommand cmd = null;
               RepletRepository engine = getEngine();
               pane.getRootPane().getGlassPane().setCursor(waithand);
               pane.getRootPane().getGlassPane().setVisible(true);

               try {
                  // A RepletException carrying a RepletCommand is not treated as a failure: the
                  // command is kept and run after the frame is reprinted, and any other exception
                  // is rethrown to be logged.
                  engine.generateReplet(id, req);
               }
               catch(RepletException ex) {
                  Object reply = ex.getInfo();

                  if(reply instanceof RepletCommand) {
                     cmd = (RepletCommand) reply;
                  }
                  else {
                     throw ex;
                  }
               }

               // The frame takes its replet id, event mask, event handler and request from the new
               // replet before reprinting, so events reach the replet that is shown.
               pane.setRepletID(id);
               pane.setEventMask(engine.getEventMask(id));
               pane.setEventHandler(engine.getEventHandler(id));
               pane.setRepletRequest(req);
               pane.reprint();

               if(cmd != null) {
                  pane.process(cmd);
               }

               if(oldid != null) {
                  engine.destroy(oldid, 2000);
               }
            }
            catch(Throwable ex) {
               // Throwable is caught so that no failure on this thread leaves the wait cursor
               // showing.
               ReportLog.print(ex, ReportLog.ERROR);
            }
            finally {
               pane.getRootPane().getGlassPane().setCursor(Cursor.
                  getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               pane.getRootPane().getGlassPane().setVisible(false);
            }
         }
      }.start();
   }

   /**
    * Write the report to a file.
    */
   private void writeReport(File file, ReportSheet report) throws Exception {
      // Opens the target file before refreshing data, so the file is truncated even if the refresh
      // later fails.
      OutputStream stream = new FileOutputStream(file);

      // refresh the data in report mode 1, then restore the original mode
      int mode = report.getReportMode();
      report.setReportMode(ReportSheet.DESIGN_MODE);

      try {
         // A failed data refresh is logged, and the report is still written with whatever data it
         // holds.
         refreshReportData(report);
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      // The caller's mode is restored before writing, so the file holds the report in its original
      // mode.
      report.setReportMode(mode);

      Builder builder = Builder.getBuilder(1, stream);
      builder.write(report);
      stream.flush();
      stream.close();
   }

   /**
    * One viewer pane is shared by every preview and is re-pointed at the design frame being
    * previewed.
    */
   private ViewerPane getViewerPane(DesignFrame designframe) {
      if(viewerPane != null) {
         viewerPane.setDesignFrame(designframe);
         return viewerPane;
      }

      return viewerPane = new ViewerPane2(designframe);
   }

   /**
    * Get the principal used for report/data retrieval.
    */
   private Principal getPrincipal() throws Exception {
      // The local host address goes into the anonymous principal made when security is not used.
      String list = InetAddress.getLocalHost().getHostAddress();
      // Security is used only when both preview.use.security and preview.use.server are "true"; a
      // missing setting counts as false here.
      boolean mode = DesignEnv.getProperty("preview.use.security", "false")
         .equals("true") && DesignEnv.getProperty("preview.use.server", "false")
         .equals("true");
      // By default the logged-in user is cached in currUser and reused, so later previews skip the
      // login.
      boolean save = DesignEnv.getProperty("preview.save.security", "true")
         .equals("true");
      Principal user = null;

      if(mode && SecurityEngine.getSecurity().getSecurityProvider() != null) {
         if(save && currUser != null) {
            user = currUser;
         }
         else {
            // A null from login, whether from cancelling or from failing every attempt, makes this
            // method return null.
            user = (SRPrincipal) login(save);

            if(user == null) {
               return null;
            }

            if(save) {
               currUser = user;
            }
         }
      }

      if(user == null) {
         // Without security, the principal is built from the OS user name and local address, with
         // empty arrays and a zero value.
         user = new SRPrincipal(
            new ClientInfo(System.getProperty("user.name"), list),
            new String[0], new String[0], 0);
      }

      return user;
   }

   // log in through the security module, allowing up to three attempts
   private Principal login(boolean save) throws Exception {
      Principal user = null;
      // The security module shows its login through the named dialog class and checks credentials
      // against the shared engine.
      SecurityModule smodule = SecurityModule. getSecurityModule(
         this, getEngine(), "fendato.sree.viewer.SecurityDialog");
      String name = DesignEnv.getProperty("preview.security.user");
      String password = DesignEnv.getProperty("preview.security.password");

      if(name != null) {
         smodule.setDefaultUser(name);

         if(password != null) {
            // The stored password is kept hashed in the designer settings and unhashed only to
            // prefill the login.
            smodule.setDefaultPassword(Tool.unhashPassword(password));
         }
      }

      // A cancelled login returns at once; a failed one falls through to the retry loop below.
      if(smodule.login()) {
         user = smodule.getPrincipal();
      }
      else if(smodule.isCancelled()) {
         return null;
      }

      // save password
      if(save && (user instanceof SRPrincipal)) {
         // The password is read from the principal's properties and stored hashed, so the next
         // login can be prefilled.
         password = ((SRPrincipal) user).getProperty("password");

         if(password != null) {
            DesignEnv.setProperty("preview.security.password",
                                  Tool.hashPassword(password));
         }
      }

      // 3 times chance to get it right
      for(int i = 1; user == null && i < 3; i++) {
         if(GuiTool.showConfirmDialog(this, catalog.getString("viewer.userID.invalid"),
            catalog.getString("Invalid user"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) ==
               JOptionPane.OK_OPTION)
         {
            if(smodule.login()) {
               user = smodule.getPrincipal();
            }
            else if(smodule.isCancelled()) {
               return null;
            }
         }
         else {
            return null;
         }
      }

      if(user == null) {
         GuiTool.showMessageDialog(this, catalog.getString(
            "designer.designer2.previewWithoutSecurity"),
            Catalog.getCatalog().getString("Login Failed"),
            JOptionPane.WARNING_MESSAGE);
      }
      else {
         // A successful login stores the user name so that later logins are prefilled with it.
         DesignEnv.setProperty("preview.security.user", user.getName());
      }

      return user;
   }

   private AnalyticEngine getEngine() {
      // Created and initialized once, on first use; every later call returns the same engine.
      if(analyticEngine == null) {
         analyticEngine = new AnalyticEngine();
         analyticEngine.init();
      }

      return analyticEngine;
   }

   protected class Designer2Runtime extends Designer.DesignerRuntime {
      /**
       * Registry view of the engine's replets, used as the link tree model and as the source of
       * the replet folders.
       */
      RegistryInfo reginfo;

      public Designer2Runtime() {
         super(Designer2.this);

         // The registry info is obtained through a static accessor and given the shared engine
         // before any use.
         reginfo = RegistryInfo.getRegistryInfo();
         reginfo.setRepletRepository(Designer2.this.getEngine());
      }

      public void restart() {
         // The registry is restarted before the inherited restart so that it reflects the engine's
         // current state.
         restartRegistry();
         super.restart();
      }

      public void restartRegistry() {
         reginfo = RegistryInfo.getRegistryInfo();
         reginfo.setRepletRepository(Designer2.this.getEngine());
         reginfo.restart();
      }

      public TreeModel getLinkModel(ReportSheet report) {
         // Records the report being linked and returns the registry info itself as the tree model.
         reginfo.setCurrentReport(report);
         return reginfo;
      }

      public String[] getRepletFolders() {
         return reginfo.getRepletFolders();
      }

      public Principal getPrincipal() {
         // Any failure while getting the principal, including the host lookup, yields null instead
         // of an exception.
         try {
            return Designer2.this.getPrincipal();
         }
         catch(Exception ex) {
            return null;
         }
      }
   }

   /**
    * Run the report designer.
    */
   public static void main(String[] args) {
      // Exits with status 0 when the Report component is unavailable.
      if(!Tool.isComponentAvailable("Report")) {
         System.out.println(Catalog.getCatalog().
                            getString("designer.common.invalid.component"));
         System.exit(0);
      }

      Catalog.setCatalogGetter(DesignEnv.getCatalogGetter());

      // register corba handler
      for(int i = 0; i < args.length; i++) {
         // CORBA is initialized once, with all arguments, if any argument starts with -ORB.
         if(args[i].startsWith("-ORB")) {
            CorbaHandler.init(args, null);
            break;
         }
      }

      DesignEnv.setInstance(Designer2.class.getName());
      Designer.run(args, Designer2.class);
   }

   /**
    * Extended to redirect eventhandler.
    */
   class ViewerPane2 extends ViewerPane {
      public ViewerPane2(DesignFrame designframe) {
         // The label only satisfies the constructor; status text goes to the designer through
         // showStatus.
         super(new JLabel("status")); // dummy status
         this.designframe = designframe;
      }

      public ViewFrame createViewFrame(String title, RepletRepository engine)
      {
         // Frames are PreviewViewFrames so that they carry the options toolbar and a link to the
         // design frame, and the pane listens to their frame events.
         ViewFrame frame = new PreviewViewFrame(title, engine, this,
                                                designframe);
         frame.addInternalFrameListener(this);
         return frame;
      }

      /**
       * Replets run from a preview open as their own designer windows with an "Execute: " title
       * prefix and are selected; a null frame is passed back unchanged.
       */
      public ViewFrame showReplet(String name, RepletRequest req) {
         ViewFrame frame = super.showReplet(name, req);

         if(frame == null) {
            return null;
         }

         frame.setTitle("Execute: " + frame.getTitle());
         Designer2.this.addWindow("Execute: " + name, frame);

         try {
            frame.setSelected(true);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }

         return frame;
      }

      /**
       * Returning the designer as the parent routes events from the pane up to the designer.
       */
      public Container getParent() {
         // redirect event handling to the designer
         return Designer2.this;
      }

      public void showStatus(String s) {
         Designer2.this.setStatus(s);
      }

      /**
       * Lets the shared pane be reused for another design frame; later frames are linked to this
       * one.
       */
      public void setDesignFrame(DesignFrame designframe) {
         this.designframe = designframe;
      }

      private DesignFrame designframe;
   }

   class PreviewViewFrame extends ViewFrame {
      public PreviewViewFrame(String title,RepletRepository engine, ViewerPane pane,
            DesignFrame designframe) {
         // Fields are assigned after super returns, so initComponents is also called here in case
         // getToolbar ran before designframe was set.
         super(title, engine, pane);
         this.engine = engine;
         this.designframe = designframe;
         initComponents();
      }

      /**
       * Wraps the inherited toolbar with a toggle icon on the left and a hidden options panel
       * holding the Save Parameters and Refresh on Change boxes.
       */
      protected Component getToolbar() {
         JPanel pnl = new JPanel();
         Component comp = super.getToolbar();
         Catalog catalog = Catalog.getCatalog();

         pnl.setLayout(new BorderLayout(0, 0));
         opPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
         opB = new JLabel(new ImageIcon(iconExpand));
         saveParamCB = new JCheckBox(catalog.getString("Save Parameters"));
         refreshCB = new JCheckBox(catalog.getString("Refresh on Change"));

         // Refresh on Change starts selected, so edits are previewed on reactivation by default.
         refreshCB.setSelected(true);
         opPnl.add(saveParamCB);
         opPnl.add(refreshCB);
         opPnl.setVisible(false);

         pnl.add(opB, BorderLayout.WEST);
         pnl.add(opPnl, BorderLayout.CENTER);
         pnl.add(comp, BorderLayout.EAST);

         // Calls initComponents because the widgets exist only from this point.
         initComponents();
         return pnl;
      }

      public boolean isRefreshOnChange() {
         return refreshCB.isSelected();
      }

      /**
       * Does nothing until both the design frame and the toolbar widgets exist, and removes the
       * listeners before adding them so that a second call does not register them twice.
       */
      private void initComponents() {
         if(designframe == null || opB == null) {
            return;
         }

         opB.removeMouseListener(showOptionsListener);
         saveParamCB.removeActionListener(saveParamListener);
         refreshCB.removeActionListener(refreshOnListener);
         // The Save Parameters box is checked when the design frame already holds saved
         // parameters.
         saveParamCB.setSelected((designframe.getParameters() != null));

         opB.addMouseListener(showOptionsListener);
         saveParamCB.addActionListener(saveParamListener);
         refreshCB.addActionListener(refreshOnListener);
      }

      MouseListener showOptionsListener = new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            // Toggles the options panel and swaps the icon to match its new visibility.
            opPnl.setVisible(!opPnl.isVisible());
            opB.setIcon(new ImageIcon(opPnl.isVisible() ? iconCollapse : iconExpand));
         }
      };

      ActionListener refreshOnListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // currently not used
         }
      };

      ActionListener saveParamListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Checking the box saves the replet's default request into the design frame, and the
            // next preview reuses it without asking; unchecking clears it so the next preview asks
            // again.
            if(saveParamCB.isSelected()) {
               Object id = getRepletID();

               try {
                  RepletContext ctx = engine.getRepletContext(id);

                  if(ctx != null) {
                     designframe.setParameters(ctx.getDefaultRequest());
                  }
                  else {
                     // Without a replet context there is nothing to save, so the box is unchecked
                     // with the listener detached to avoid firing this handler again.
                     saveParamCB.removeActionListener(saveParamListener);
                     saveParamCB.setSelected(false);
                     saveParamCB.addActionListener(saveParamListener);
                  }
               }
               catch(Exception ex) {
                  SreeLog.print(ex, SreeLog.WARNING);
               }
            }
            else {
               designframe.setParameters(null);
            }
         }
      };

      private DesignFrame designframe;
      private RepletRepository engine;
      private JPanel opPnl;
      private JCheckBox saveParamCB;
      private JCheckBox refreshCB;
      private JLabel opB;
   }

   /**
    * Catalog used for the login and confirmation messages.
    */
   private Catalog catalog = Catalog.getCatalog();
   private AnalyticEngine analyticEngine;
   /**
    * User cached after a successful login when preview.save.security is on.
    */
   private Principal currUser = null;
   private ViewerPane2 viewerPane;

   private static final int ORACLE_IDX = 1;
   private static final int DB2_IDX = 4;
   private static final int SQLSERVER_IDX = 7;
}
