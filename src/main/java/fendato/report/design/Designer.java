package fendato.report.design;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.XSessionManager;
import fendato.report.composition.WorksheetEngine;
import fendato.report.composition.WorksheetService;
import fendato.report.internal.DesignRuntime;
import fendato.report.internal.DesignSession;
import fendato.report.j2d.PreviewPane2D;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.builder.XBuildView;
import fendato.util.Catalog;
import fendato.util.gui.ConfigDialog;
import fendato.util.gui.DesignEnv;
import fendato.util.gui.ReportFileFilter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.help.CSH;
import javax.help.HelpSet;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The report designer: the main window holding the report templates being
 * edited (DesignFrame) and their previews. It opens and saves templates,
 * previews them with the report engine of this VM and edits the designer
 * settings (ConfigDialog). Subclasses change the preview and the design
 * runtime.
 */
public class Designer extends JFrame {
   /**
    * The cursor shown while a report is generated.
    */
   protected static final Cursor waithand =
      Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

   /**
    * Create a designer (of the given class), initialize it, show it and
    * open the templates named on the command line. Closing it saves the
    * settings and ends the program.
    * @param args the command line; arguments naming files are opened.
    * @param cls the designer class, with a constructor without arguments.
    */
   public static void run(String[] args, Class cls) {
      try {
         Designer designer = (Designer) cls.getDeclaredConstructor().newInstance();

         designer.init();
         designer.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
               DesignEnv.save();
               System.exit(0);
            }
         });
         designer.pack();
         designer.setVisible(true);

         for(int i = 0; i < args.length; i++) {
            if(new File(args[i]).isFile()) {
               designer.open(args[i]);
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Check if this designer is the report server's (Style Report Enterprise
    * Edition): its designer, fendato.sree.design.Designer2, is installed.
    * The IDE add-ins then add the server's commands.
    */
   public static boolean isSree() {
      try {
         Class.forName("fendato.sree.design.Designer2");
         return true;
      }
      catch(Throwable ex) {
         return false;
      }
   }

   /**
    * Get the listener that shows the help of the component an action comes
    * from, null if the designer help set (designer.hs on the class path)
    * is not installed.
    */
   public static synchronized ActionListener getCSHelpListener() {
      if(helpListener == null) {
         try {
            java.net.URL url = HelpSet.findHelpSet(
               Designer.class.getClassLoader(), "designer");

            if(url != null) {
               HelpSet hs = new HelpSet(Designer.class.getClassLoader(), url);
               helpListener = new CSH.DisplayHelpFromSource(hs.createHelpBroker());
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      return helpListener;
   }

   /**
    * Create a designer window.
    * @param title the window title.
    */
   public Designer(String title) {
      super(title);

      JMenuBar menubar = new JMenuBar();
      JMenu file = new JMenu(catalog.getString("File"));

      file.add(createItem("Open", new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = createChooser();

            if(chooser.showOpenDialog(Designer.this) == JFileChooser.APPROVE_OPTION) {
               open(chooser.getSelectedFile().getPath());
            }
         }
      }));
      file.add(saveMI = createItem("Save", new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            save(getCurrentFrame(), false);
         }
      }));
      file.add(saveAsMI = createItem("Save As", new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            save(getCurrentFrame(), true);
         }
      }));
      file.add(previewMI = createItem("Preview", new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            DesignFrame frame = getCurrentFrame();

            preview(frame.getTitle(), getPreviewReport(frame), frame);
         }
      }));
      file.addSeparator();
      file.add(createItem("Options", new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if(ConfigDialog.show(Designer.this) && runtime != null) {
               runtime.restart();
            }
         }
      }));
      file.addSeparator();
      file.add(createItem("Exit", new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dispose();
         }
      }));
      menubar.add(file);
      setJMenuBar(menubar);

      desktop.setPreferredSize(new Dimension(800, 600));
      getContentPane().add(desktop, BorderLayout.CENTER);
      getContentPane().add(status, BorderLayout.SOUTH);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setEnabled();
   }

   /**
    * Initialize the designer after it is created: make its design runtime
    * the runtime of the system.
    */
   protected void init() {
      runtime = getDesignRuntime();
      DesignRuntime.setRuntime(runtime);
   }

   /**
    * Get the design runtime of this designer.
    */
   protected DesignRuntime getDesignRuntime() {
      return new DesignerRuntime(this);
   }

   /**
    * Open a template in a new window.
    * @return the window, null if the template could not be read (the user
    * is told why).
    */
   public DesignFrame open(String file) {
      try {
         DesignFrame frame = DesignFrame.open(file);

         addWindow(frame.getTitle(), frame);
         return frame;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         JOptionPane.showMessageDialog(this, ex.toString(),
            catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
         return null;
      }
   }

   /**
    * Save the template of a window, asking for a file if it has none or
    * if asked to.
    * @return true if the template was saved.
    */
   public boolean save(DesignFrame frame, boolean ask) {
      String file = frame.getFileName();

      if(file == null || ask) {
         JFileChooser chooser = createChooser();

         if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return false;
         }

         file = chooser.getSelectedFile().getPath();

         if(!file.toLowerCase().endsWith(".srt")) {
            file += ".srt";
         }
      }

      try {
         frame.save(file);
         setStatus(catalog.getString("Saved") + ": " + file);
         return true;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         JOptionPane.showMessageDialog(this, ex.toString(),
            catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
         return false;
      }
   }

   /**
    * Preview a report with the report engine of this VM: its data is
    * queried and its pages are shown in a window of the designer.
    * @param title the title of the preview window.
    * @param report the report to run, a copy of the template.
    * @param designframe the window of the template.
    */
   protected void preview(String title, ReportSheet report,
                          DesignFrame designframe) {
      try {
         refreshReportData(report);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         JOptionPane.showMessageDialog(this, ex.toString(),
            catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
      }

      PreviewPane2D pane = new PreviewPane2D();
      JInternalFrame frame = new JInternalFrame(title, true, true, true, true);

      frame.getContentPane().add(pane, BorderLayout.CENTER);
      pane.print(report);
      addWindow(title, frame);
      setEnabled();
   }

   /**
    * Get the report a preview runs: a copy of the template of the window,
    * so that running it leaves the template as it is.
    */
   protected ReportSheet getPreviewReport(DesignFrame designframe) {
      return (ReportSheet) designframe.getReport().clone();
   }

   /**
    * Run the queries of a report, filling its elements with data.
    */
   protected void refreshReportData(ReportSheet report) throws Exception {
      XSessionManager.getSessionManager().execute(report);
   }

   /**
    * Add a window (a template or a preview) to the designer and show it.
    */
   public void addWindow(String title, JInternalFrame frame) {
      int n = desktop.getAllFrames().length % 6;
      Dimension size = desktop.getSize();

      frame.setTitle(title);
      frame.setBounds(n * 20, n * 20, Math.max(400, size.width * 3 / 4),
                      Math.max(300, size.height * 3 / 4));
      frame.addInternalFrameListener(new InternalFrameAdapter() {
         public void internalFrameActivated(InternalFrameEvent e) {
            setEnabled();
         }

         public void internalFrameClosed(InternalFrameEvent e) {
            if(e.getInternalFrame() == current) {
               current = null;
            }

            setEnabled();
         }
      });
      desktop.add(frame);
      frame.setVisible(true);
      showFrame(frame);
   }

   /**
    * Bring a window of the designer to the front and select it.
    */
   public void showFrame(JInternalFrame frame) {
      try {
         frame.setIcon(false);
         frame.setSelected(true);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      frame.toFront();
   }

   /**
    * Get the template window last selected, null if none is open.
    */
   public DesignFrame getCurrentFrame() {
      JInternalFrame frame = desktop.getSelectedFrame();

      if(frame instanceof DesignFrame) {
         current = (DesignFrame) frame;
      }

      return current;
   }

   /**
    * Enable the commands that need a template window when one is open.
    */
   public void setEnabled() {
      boolean on = getCurrentFrame() != null;

      saveMI.setEnabled(on);
      saveAsMI.setEnabled(on);
      previewMI.setEnabled(on);
   }

   /**
    * Show a message in the status bar.
    */
   public void setStatus(String message) {
      status.setText(message == null ? " " : message);
   }

   private JMenuItem createItem(String label, ActionListener listener) {
      JMenuItem item = new JMenuItem(catalog.getString(label));

      item.addActionListener(listener);
      return item;
   }

   private JFileChooser createChooser() {
      JFileChooser chooser = new JFileChooser(
         DesignEnv.getProperty("user.registry.directory", "."));

      chooser.setFileFilter(new ReportFileFilter("srt",
         catalog.getString("Report Template")));
      return chooser;
   }

   /**
    * The design runtime of a designer: it answers the design-time calls of
    * the engine (the current report, its file and selection, the session
    * and worksheet service) from the designer.
    */
   public static class DesignerRuntime extends DesignRuntime {
      /**
       * Create the runtime of a designer.
       */
      public DesignerRuntime(Designer designer) {
         this.designer = designer;
         addActionListener(reprinter);
      }

      /**
       * Restart the sessions, so that the queries are read again.
       */
      public void restart() {
         XSessionManager.restart();
      }

      /**
       * Get the design session the designer binds its elements with.
       */
      public XSessionManager getSessionManager() {
         try {
            return DesignSession.getDesignSession();
         }
         catch(RemoteException ex) {
            throw new RuntimeException(ex);
         }
      }

      /**
       * Get the query builder; this designer has none.
       */
      public XBuildView getBuilder() {
         return null;
      }

      /**
       * Show a message in the status bar of the designer.
       */
      public void setStatus(String message) {
         designer.setStatus(message);
      }

      /**
       * Select or unselect an element of the current template.
       */
      public void setSelected(Object obj, boolean selected) {
         DesignFrame frame = designer.getCurrentFrame();

         if(frame != null) {
            frame.getSelected().removeElement(obj);

            if(selected) {
               frame.getSelected().addElement(obj);
            }
         }
      }

      /**
       * Check if an element of the current template is selected.
       */
      public boolean isSelected(Object obj) {
         DesignFrame frame = designer.getCurrentFrame();

         return frame != null && frame.getSelected().contains(obj);
      }

      /**
       * Enable the commands of the designer for its windows.
       */
      public void setEnabled() {
         designer.setEnabled();
      }

      /**
       * Get the user the designer runs as; none unless a subclass logs in.
       */
      public Principal getPrincipal() {
         return null;
      }

      /**
       * Get the template of the current window, null if none.
       */
      public ReportSheet getCurrentReport() {
         DesignFrame frame = designer.getCurrentFrame();

         return frame == null ? null : frame.getReport();
      }

      /**
       * Get the file of the current template, null if none.
       */
      public String getFileName() {
         DesignFrame frame = designer.getCurrentFrame();

         return frame == null ? null : frame.getFileName();
      }

      /**
       * Get the worksheet service over the local asset repository.
       */
      public synchronized WorksheetService getWorksheetService() {
         if(wsservice == null) {
            wsservice = new WorksheetEngine(AssetUtil.getAssetRepository(false));
         }

         return wsservice;
      }

      /**
       * Get the design view of the current template, null if none.
       */
      public DesignView getDesignView() {
         DesignFrame frame = designer.getCurrentFrame();

         return frame == null ? null : frame.getDesignView();
      }

      /**
       * Open a template (a file name or File) in the designer.
       * @return true if the report is opened.
       */
      public boolean open(Object report) throws FileNotFoundException {
         File file = report instanceof File ? (File) report :
            new File(String.valueOf(report));

         if(!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
         }

         return designer.open(file.getPath()) != null;
      }

      private Designer designer;
      private WorksheetService wsservice;
      // lays the current template out again when its data or elements
      // changed (held here: a runtime holds its listeners weakly)
      private ActionListener reprinter = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            DesignFrame frame = designer.getCurrentFrame();

            if(frame != null && DATA_CHANGED.equals(e.getActionCommand())) {
               frame.reprint(null);
            }
         }
      };
   }

   private static ActionListener helpListener;
   private Catalog catalog = Catalog.getCatalog();
   private JDesktopPane desktop = new JDesktopPane();
   private JLabel status = new JLabel(" ");
   private DesignRuntime runtime;
   private DesignFrame current;
   private JMenuItem saveMI;
   private JMenuItem saveAsMI;
   private JMenuItem previewMI;
}
