/*
 * Builds a modal tabbed dialog that loads designer settings into a set of panes, checks them when
 * OK is pressed, and writes the accepted values back to DesignEnv, ReportEnv, DBConfig and the
 * running class loader. The constructor takes the pane table from getPanes(), adds each pane as a
 * tab, and fills every pane from getProperties(). On OK, setConfigInfo asks each pane, in tab
 * order, to write into one shared Properties. The first pane that refuses keeps the dialog open on
 * its tab; otherwise setProperties applies the result and a bit mask of changed panes is kept.
 * Subclasses change the tab set, captions and help through overridable hooks.
 */
package fendato.util.gui;

import fendato.report.LibManager;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.XSessionManager;
import fendato.report.design.Designer;
import fendato.report.internal.KeyUtil;
import fendato.report.internal.StyleCore;
import fendato.uql.XFactory;
import fendato.util.AbstractIndexedStorage;
import fendato.util.Catalog;
import fendato.util.DBIndexedStorage;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.dataspace.DBDataSpace;
import fendato.util.db.DBConfig;
import fendato.util.team.LockRepository;
import fendato.util.team.TeamClient;
import fendato.util.internal.JTextField2;
import fendato.util.internal.NumField;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Configuration dialog.
 *
 * This is the base class for configuration dialogs. Other dialogs can
 * extend this class to add more panes or remove panes and change the caption
 * of the whole dialog.
 */
public class ConfigDialog extends JDialog {
   /**
    * Show the dialog at the front with specified pane and message.
    */
   public static boolean showAtFront(Component parent, int paneid,
                                     String message) {
      // The constructor has already selected the registry tab, so this second bringToFront moves
      // to the requested pane. Panes that display messages also show the given text. isOK is read
      // right after Tool.show returns, so it is true only if OK passed validation before then.
      ConfigDialog dialog = new ConfigDialog(parent);

      dialog.bringToFront(paneid, message);
      Tool.show(dialog);
      return dialog.isOK();
   }

   /**
    * Show the content.
    * @return true if ok is pressed.
    */
   public static boolean show(Component parent) {
      // Opens on the registry tab, which the constructor selects by default. The result is false
      // for Cancel or for closing the window, because only okListener sets ok.
      ConfigDialog dialog = new ConfigDialog(parent);

      Tool.show(dialog);
      return dialog.isOK();
   }

   /**
    * Get the name used to show the dialog and set the caption.
    */
   public String getName() {
      // Returns an empty caption by default, so the title is a leading space plus the localized
      // Configuration text. Subclasses override it to supply their own caption, which also feeds
      // getConfigDialogName.
      return "";
   }

   /**
    * Get the name used in the pane messages, the default is getName().
    */
   public String getConfigDialogName() {
      return getName();
   }

   /**
    * Check if add help information, default is false.
    */
   public boolean isShowHelp() {
      return false;
   }

   /**
    * Create a default configure dialog.
    * @param parent the parent dialog used to locate this dialog.
    */
   public ConfigDialog(Component parent) {
      // Field initializers (catalog, buttons, tab folder, folderMap) run before this body, so okB
      // and folder already exist here. getPanes and getName are called from this constructor, so
      // overrides run before any subclass field is initialized and must not depend on such fields.
      super(Common2D.findFrame(parent));

      // The pane objects are created here. Their own field initializers call back into
      // getConfigDialogName and isShowHelp on this dialog.
      panes = getPanes();

      setModal(true);
      // Pressing Enter in a field triggers OK, which goes through the same setConfigInfo
      // validation as clicking the button.
      getRootPane().setDefaultButton(okB);
      setTitle(getName() + " " + catalog.getString("Configuration"));
      getContentPane().setLayout(new BorderLayout(5, 5));

      JPanel pane = new CommandPanel();

      pane.add(okB);
      pane.add(cancelB);
      getContentPane().add(pane, BorderLayout.SOUTH);

      folder.setPreferredSize(new Dimension(560, 330));
      // Must run before bringToFront, which finds the tab index through folderMap, and initFolders
      // is what fills folderMap.
      initFolders();

      getContentPane().add(folder, BorderLayout.CENTER);

      // Registry is the default tab. If an overriding getPanes omits it, getFolderIndex returns -1
      // and bringToFront falls back to the first tab.
      bringToFront(REGISTRY, null);
      okB.addActionListener(okListener);
      cancelB.addActionListener(cancelListener);

      // The same hook also decides whether each pane registers context help IDs on its controls.
      // The help button is only placed when it returns true.
      if(isShowHelp()) {
         JButton helpB = new JButton(Catalog.getCatalog().
            getString("Help"));
         helpB.addActionListener(Designer.getCSHelpListener());
         ((CommandPanel) pane).setHelpButton(helpB);
      }

      // Panes are filled last, after they sit in the folder, from a copy of the DesignEnv
      // properties with the file defaults added.
      populateProperties(getProperties());
   }

   /**
    * Bring the specified pane to front with additional information.
    * @param id the interested pane, REGISTRY, LICENSE, CLASSPATH
    * @param information a message to tell the use why to bring the pane to
    * front.
    */
   public void bringToFront(int id, String information) {
      // Looks up the tab index for the pane id. An id with no tab, for example 16 with the default
      // panes, selects index 0 instead of failing.
      int index = getFolderIndex(id);

      if(index == -1) {
         index = 0;
      }

      folder.setSelectedIndex(index);

      // The message goes to the pane at the chosen index. RegistryPane and LicenseKeyPane display
      // it; GeneralPane and ClasspathPane ignore it.
      if(information != null) {
         ((ConfigPane) panes[index][1]).setUserMessage(information);
      }
   }

   /**
    * Get the contents panes. Sub class can override this method to
    * add/remove panes.
    */
   public Object[][] getPanes() {
      // Each row is {catalog key for the tab title, component that is both a JPanel and a
      // ConfigPane, Integer id}. The id has two roles: it is the key bringToFront uses to find the
      // tab, and it is the bit OR-ed into changed. Ids in an override should therefore be distinct
      // powers of two.
      return new Object[][] {
         {"General",  new GeneralPane(), new Integer(LOOKANDFEEL) },
         {"Registry", new RegistryPane(), new Integer(REGISTRY) },
         {"License",  new LicenseKeyPane(), new Integer(LICENSE) },
         {"Classpath", new ClasspathPane(), new Integer(CLASSPATH) }
      };
   }

   /**
    * Set the ActionListener. Invoked when ok is pressed and validated.
    */
   public void setActionListener(ActionListener listener) {
      // Only one listener is kept. okListener calls it after setConfigInfo succeeds and before
      // dispose, passing the OK button's event.
      this.listener = listener;
   }

   /**
    * Check if ok button is pressed.
    * @return true if ok is pressed, false if ok is not pressed.
    */
   public boolean isOK() {
      return ok;
   }

   /**
    * Bit mask built by setConfigInfo from the ids of panes that reported isChanged. For example,
    * registry and license changing gives 2 | 4 = 6. It reflects only the last OK attempt and is 0
    * before any.
    */
   public int getChanged() {
      return changed;
   }

   protected Properties getProperties() {
      // Works on a clone so that the defaults added below do not reach DesignEnv unless
      // setProperties runs on OK.
      Properties props = (Properties) DesignEnv.getProperties().clone();

      String registry = DesignEnv.getProperty("query.registry.file");

      // A missing file setting defaults to a name under the user.dir property. With user.dir /work
      // and '/' as separator, this gives /work/query.xml; without user.dir, the path starts at
      // ".".
      if(registry == null) {
         registry = ReportEnv.getProperty("user.dir", ".") +
            File.separator + "query.xml";
      }

      props.put("query.registry.file", registry);

      registry = DesignEnv.getProperty("datasource.registry.file");

      if(registry == null) {
         registry = ReportEnv.getProperty("user.dir", ".")+ File.separator +
            "datasource.xml";
      }

      props.put("datasource.registry.file", registry);

      registry = DesignEnv.getProperty("stylereport.library.file");

      if(registry == null) {
         registry = ReportEnv.getProperty("user.dir", ".") +
            File.separator + "stylereport.srl";
      }

      props.put("stylereport.library.file", registry);

      registry = DesignEnv.getProperty("user.registry.directory");

      if(registry == null) {
         registry = ReportEnv.getProperty("user.dir", ".");
      }

      // The registry directory defaults to user.dir itself. RegistryPane.setConfig applies the
      // directory first and then overwrites its three file fields with the values above.
      props.put("user.registry.directory", registry);

      // Defaults to "true", which RegistryPane shows as a checked embed box.
      props.put("template.include.datasource",
         DesignEnv.getProperty("template.include.datasource", "true"));
      // The classpath pane starts from the running JVM's java.class.path, not from a stored
      // designer setting.
      props.put("fendato.classpath",
         System.getProperty("java.class.path", ""));

      return props;
   }

   protected void setProperties(Properties props) {
      // Every key the panes wrote is copied into DesignEnv. Keys no pane wrote keep their current
      // DesignEnv value.
      Enumeration names = props.keys();

      while(names.hasMoreElements()) {
         String name = (String) names.nextElement();

         DesignEnv.setProperty(name, props.getProperty(name));
      }

      // May be null when no pane wrote the directory. The value is passed as is to
      // KeyRing.setDefaultKey and to the sree.home property.
      String registry = (String) props.get("user.registry.directory");

      // Clears the factory, library and lock caches and restarts the session manager before the
      // registry paths are set in ReportEnv below.
      XFactory.clear();
      LibManager.clear();
      XSessionManager.restart();
      LockRepository.Center.clear();
      KeyRing.setDefaultKey(registry);
      DesignEnv.setProperty("sree.home", registry);

      // These keys are mirrored into ReportEnv as well as DesignEnv. Their values come straight
      // from props, so a key no pane wrote is passed as null.
      ReportEnv.setProperty("query.registry.file", (String)
         props.get("query.registry.file"));
      ReportEnv.setProperty("datasource.registry.file", (String)
         props.get("datasource.registry.file"));
      ReportEnv.setProperty("stylereport.library.file", (String)
         props.get("stylereport.library.file"));
      ReportEnv.setProperty("template.include.datasource", (String)
         props.get("template.include.datasource"));
      ReportEnv.setProperty("license.key", (String)
         props.get("license.key"));
      // update data modeling classpath
      String cp = (String) props.get("fendato.classpath");

      // Runs only when a pane wrote the classpath, which ClasspathPane does only when its list
      // differs from the loaded value.
      if(cp != null) {
         System.setProperty("data.modeler.classpath", cp);

         // The file named by getLaxFile() in the working directory is rewritten only if it already
         // exists; otherwise only the system property changes.
         File f = new File(System.getProperty("user.dir") + File.separator +
                          getLaxFile());

         if(f.exists()) {
            try {
               InputStream stream = new FileInputStream(f);
               Properties pr = new Properties();

               pr.load(stream);
               stream.close();

               // removeDuplicates splits on ';' and leaves a trailing ';', so "a;b;a" is stored as
               // "a;b;".
               pr.setProperty("lax.class.path", removeDuplicates(cp));

               PrintWriter writer = new PrintWriter(new FileWriter(f));
               Enumeration names2 = pr.propertyNames();

               while(names2.hasMoreElements()) {
                  String name = (String) names2.nextElement();
                  String value = pr.getProperty(name);
                  // Properties.load treats a backslash as an escape, so each one is doubled to
                  // read back unchanged: C:\lib is written as C:\\lib. Comments from the loaded
                  // file are not written back, and key order follows the Properties enumeration.
                  value = Tool.replaceAll(value, "\\", "\\\\");
                  writer.println(name + "=" + value);
               }

               writer.flush();
               writer.close();
            }
            catch(IOException ex) {
               // Read or write failures are only logged. The DesignEnv, ReportEnv and system
               // property updates above are already applied and the dialog still closes.
               ReportLog.print(ex, ReportLog.ERROR);
            }
         }
      }
   }

   /**
    * Remove duplicates, keep the order.
    */
   public static String removeDuplicates(String cp) {
      // Keeps the first occurrence of each ';'-separated entry in its original order and ends
      // every kept entry with ';'. StringTokenizer skips adjacent delimiters, so empty entries
      // vanish. Example: "x;;y;x" yields tokens x, y, x and returns "x;y;". An empty string
      // returns "".
      StringTokenizer tk = new StringTokenizer(cp, ";", false);
      String result = "";
      Vector vector = new Vector();

      while(tk.hasMoreElements()) {
         String str = tk.nextToken();

         // Matching is exact string equality, so "lib" and "lib/" are both kept.
         if(!vector.contains(str)) {
            vector.addElement(str);
         }
      }

      for(int i = 0; i < vector.size(); i++) {
         result = result + (String) vector.elementAt(i) + ";";
      }

      return result;
   }

   /**
    * Tab titles are looked up in the catalog by each row's first column. folderMap maps each id to
    * its tab index, which equals the row index because tabs are added in row order.
    */
   protected void initFolders() {
      for(int i = 0; i < panes.length; ++i) {
         ((JPanel) panes[i][1]).setBackground(getBackground());
         folder.add((JPanel) panes[i][1], catalog.getString((String) panes[i][0]));
         folderMap.put(panes[i][2], new Integer(i));
      }
   }

   /**
    * Every pane reads from the same Properties object. A pane that changed it here would affect
    * the panes after it.
    */
   protected void populateProperties(Properties props) {
      for(int i = 0; i < panes.length; i++) {
         ((ConfigPane) panes[i][1]).setConfig(props);
      }
   }

   /**
    * A new, empty Properties is shared by all panes in tab order, so a pane reading an old value
    * from it sees only what earlier panes wrote. The first pane whose getConfig returns false
    * stops the loop and is selected, later panes are not asked, and setProperties is skipped. Side
    * effects of earlier panes, such as RegistryPane saving DBConfig, are not undone.
    */
   protected boolean setConfigInfo() {
      boolean toClose = true;
      Properties props = new Properties();

      changed = 0;

      for(int i = 0; i < panes.length; i++) {
         if(!((ConfigPane) panes[i][1]).getConfig(props)) {
            toClose = false;
            folder.setSelectedIndex(i);
            break;
         }
         else {
            if(((ConfigPane) panes[i][1]).isChanged()) {
               // The pane id doubles as a bit. If General and Classpath both changed, changed
               // becomes 1 | 8 = 9.
               changed |= ((Integer) panes[i][2]).intValue();
            }
         }
      }

      if(toClose) {
         setProperties(props);
      }

      return toClose;
   }

   protected int getFolderIndex(int id) {
      // Integer keys compare by value, so a fresh Integer finds the entry stored by initFolders.
      Integer value = (Integer) folderMap.get(new Integer(id));

      return value == null ? -1: value.intValue();
   }

   /**
    * The dialog stays open when validation fails. ok is set before the external listener runs, so
    * that listener already sees isOK true.
    */
   ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         if(setConfigInfo()) {
            ok = true;

            if(listener != null) {
               listener.actionPerformed(e);
            }

            dispose();
         }
      }
   };

   /**
    * Cancel only disposes. ok keeps false, and nothing the panes hold is applied.
    */
   ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         dispose();
      }
   };

   /**
    * Name, relative to user.dir, of the properties file whose lax.class.path setProperties
    * rewrites. ClasspathPane disables its edit buttons when this file is absent.
    */
   public String getLaxFile() {
      return "temp.tmp";
   }

   private Catalog catalog = Catalog.getCatalog();
   private JButton okB = new JButton(catalog.getString("OK"));
   private JButton cancelB = new JButton(catalog.getString("Cancel"));
   private JTabbedPane folder = new JTabbedPane();
   private Hashtable folderMap = new Hashtable();
   /**
    * Rows of {title key, pane, Integer id} from getPanes. Row order is both the tab order and the
    * order in which setConfigInfo visits the panes.
    */
   protected Object[][] panes = null;
   private ActionListener listener = null;
   private boolean ok = false;
   private int changed = 0;
   /**
    * Pane ids. Each is a distinct bit so that setConfigInfo can OR them into changed.
    */
   public static final int LOOKANDFEEL = 1;
   public static final int REGISTRY = 2;
   public static final int LICENSE = 4;
   public static final int CLASSPATH = 8;

   /**
    * Contract between the dialog and each tab. setConfig loads the widgets from the properties.
    * getConfig writes into the output properties and returns false to keep the dialog open.
    * setUserMessage shows a reason passed to bringToFront. isChanged is read right after a
    * successful getConfig.
    */
   protected interface ConfigPane {
      public void setConfig(Properties props);
      public boolean getConfig(Properties props);
      public void setUserMessage(String message);
      public boolean isChanged();
   }

   /**
    * Edits the class path as a list of entries. On OK, changed entries are added to the running
    * system class loader when possible, and the joined list is recorded under fendato.classpath
    * for setProperties.
    */
   protected class ClasspathPane extends JPanel implements ConfigPane {
      public ClasspathPane() {
         this.setLayout(new BorderLayout(2, 2));
         this.add(new JLabel(caption), BorderLayout.NORTH);

         cpList = new JList<>(new DefaultListModel());
         this.add(new JScrollPane(cpList), BorderLayout.CENTER);

         CommandPanel cmdPanel = new CommandPanel(true);
         this.add(cmdPanel, BorderLayout.EAST);

         addJarB = new JButton(catalog.getString("Add JAR"));
         // Remembers the folder of the first chosen file in classpath.dir, so the next chooser
         // opens there. Every selected file is appended; the list accepts duplicates, which
         // updateClasspath later skips.
         addJarB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               JFileChooser fileChooser = new JFileChooser();
               FileFilter fileFilter = new ReportFileFilter(new String[] {"jar","zip"},
                                                            catalog.getString("Jar File"));
               fileChooser.addChoosableFileFilter(fileFilter);
               fileChooser.setCurrentDirectory(new File(
                  DesignEnv.getProperty("classpath.dir", ".")));
               fileChooser.setMultiSelectionEnabled(true);

               if(fileChooser.showOpenDialog(ConfigDialog.this) ==
                  JFileChooser.APPROVE_OPTION) {
                  File files[] = fileChooser.getSelectedFiles();

                  if(files.length != 0) {
                     DesignEnv.setProperty("classpath.dir", new File(files[0].getParent()).getAbsolutePath());
                  }

                  DefaultListModel model = (DefaultListModel) cpList.getModel();

                  for(int i = 0; i < files.length; i++) {
                     model.addElement(files[i].getAbsolutePath());
                  }
               }
            }
         });
         cmdPanel.add(addJarB);

         addDirB = new JButton(catalog.getString("Add Directory"));
         // Appends one directory's absolute path. Unlike Add JAR, it does not record the folder in
         // classpath.dir.
         addDirB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               JFileChooser fileChooser = new JFileChooser();
               fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

               if(fileChooser.showOpenDialog(ConfigDialog.this) ==
                  JFileChooser.APPROVE_OPTION) {
                  File f = fileChooser.getSelectedFile();
                  String path = f.getAbsolutePath();
                  DefaultListModel model = (DefaultListModel) cpList.getModel();
                  model.addElement(path);
               }
            }
         });
         cmdPanel.add(addDirB);

         // getSelectedIndices returns ascending indices, so removing from the last one down keeps
         // the rest valid. Removing [1, 3] front-first would shift row 3 to index 2 and delete the
         // wrong entry.
         final ActionListener deleteAction = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               DefaultListModel model = (DefaultListModel) cpList.getModel();
               int[] selected = cpList.getSelectedIndices();

               for(int i = selected.length - 1; i >= 0; i--) {
                  model.remove(selected[i]);
               }
            }
         };
         removeB = new JButton(catalog.getString("Delete"));
         removeB.addActionListener(deleteAction);
         // Common2D.setDeleteListener receives the same action, so the list's delete handling and
         // the Delete button remove the same rows.
         Common2D.setDeleteListener(cpList, deleteAction);
         cmdPanel.add(removeB);

         if(isShowHelp()) {
            CSH.setHelpIDString(addJarB, "popup.config.addjar");
            CSH.setHelpIDString(addDirB, "popup.config.adddir");
            CSH.setHelpIDString(removeB, "popup.config.remove");
         }
      }

      /**
       * The loaded path is deduplicated by removeDuplicates and then split on
       * File.pathSeparatorChar into list rows. cpString keeps the deduplicated form, and isChanged
       * compares the edited list against it.
       */
      public void setConfig(Properties props) {
         cpString = (String) props.get("fendato.classpath");
         cpString = removeDuplicates(cpString);

         String[] paths = Tool.split(cpString, File.pathSeparatorChar);
         DefaultListModel model = (DefaultListModel) cpList.getModel();

         // Rows are appended to the existing model rather than replacing it.
         for(int i = 0; i < paths.length; i++) {
            model.addElement(paths[i]);
         }

         File f = new File(System.getProperty("user.dir") +
                          File.separator + getLaxFile());

         // Without this file, setProperties would only update the system property, so adding and
         // removing are switched off; the list itself stays visible.
         if(!f.exists()) {
            addJarB.setEnabled(false);
            addDirB.setEnabled(false);
            removeB.setEnabled(false);
         }
      }

      /**
       * Never vetoes closing. When the list differs from the loaded string, the joined path is
       * written and applied to the running loader at once; if that fails, the user gets the
       * next-time message.
       */
      public boolean getConfig(Properties props) {
         if(isChanged()) {
            String cp = getClasspath();
            props.put("fendato.classpath", cp);

            if(!updateClasspath(cp)) {
               GuiTool.showMessageDialog(Common2D.findFrame(this), message);
            }
         }

         return true;
      }

      /**
       * Adds each existing file or directory as a URL to the system class loader by calling its
       * protected addURL method through reflection. Returns false when the system loader is not a
       * URLClassLoader or when any step throws; entries added before the failure stay added.
       */
      private boolean updateClasspath(String cp) {
         boolean result = true;
         ClassLoader loader = ClassLoader.getSystemClassLoader();

         if(loader instanceof URLClassLoader) {
            try {
               URLClassLoader urlloader = (URLClassLoader) loader;
               URL[] urls = urlloader.getURLs();
               String[] paths = Tool.split(removeDuplicates(cp),
                                           File.pathSeparator);
               Method addMethod = URLClassLoader.class.getDeclaredMethod(
                  "addURL", URL.class);
               addMethod.setAccessible(true);

               for(int i = 0; i < paths.length; i++) {
                  File f = new File(paths[i]);
                  boolean found = false;

                  // Missing paths are skipped silently and do not make the result false.
                  if(!f.exists()) {
                     continue;
                  }

                  URL newurl = f.toURL();

                  // don't add if already exists in classpath
                  for(int j = 0; j < urls.length; j++) {
                     if(newurl.equals(urls[j])) {
                        found = true;
                        break;
                     }
                  }

                  if(!found) {
                     addMethod.invoke(urlloader, newurl);
                  }
               }
            }
            catch(Exception ex) {
               result = false;
            }
         }
         else {
            result = false;
         }

         return result;
      }

      public void setUserMessage(String message) {
      }

      /**
       * Compares the list joined with File.pathSeparator against cpString as loaded. Any
       * difference in order, separator or a trailing separator counts as a change.
       */
      public boolean isChanged() {
         return !(getClasspath().equals(cpString));
      }

      /**
       * Joins the rows with File.pathSeparator and adds no trailing separator. Rows [a, b] give
       * "a;b" where the separator is ';', and an empty list gives "".
       */
      protected String getClasspath() {
         DefaultListModel model = (DefaultListModel) cpList.getModel();
         StringBuffer buff = new StringBuffer();

         for(int i = 0; i < model.size(); i++) {
            if(i > 0) {
               buff.append(File.pathSeparator);
            }
            buff.append((String) model.getElementAt(i));
         }

         return buff.toString();
      }

      private String cpString = null;
      private JList cpList = null;
      private JButton addJarB = null;
      private JButton addDirB = null;
      private JButton removeB = null;
      /**
       * Catalog text filled in with the dialog's display name. It is built when getPanes
       * constructs the pane, so getConfigDialogName must already work at that point.
       */
      private String caption = catalog.getString(
                             "config.dialog.classpathOnlyUsed",
                              ConfigDialog.this.getConfigDialogName());
      private String message = catalog.getString(
         "config.dialog.nextTimeClasspathEffect", getConfigDialogName());
   }

   /**
    * Holds the look-and-feel choice, the single-instance flag, the autosave settings and the
    * current report directory, along with a recent-directory list kept in ReportEnv.
    */
   protected class GeneralPane extends JPanel implements ConfigPane {
      public GeneralPane() {
         this.setLayout(new BorderLayout());
         Grid2Layout layout = new Grid2Layout(new Insets(5, 5, 5, 5));
         JPanel gpane = new JPanel();
         this.add(gpane, BorderLayout.NORTH);
         gpane.setLayout(layout);
         UIManager.LookAndFeelInfo[] infos =
            UIManager.getInstalledLookAndFeels();
         int size = 0;

         // When the version string compares at or above "1.3", the array gets one extra slot, so
         // Alloy keeps index 0 and the installed names fill the slots from the end backwards. With
         // installed [Metal, Nimbus], the list is [Alloy, Nimbus, Metal].
         if(System.getProperty("java.version").compareTo("1.3") < 0) {
            size = infos.length;
         }
         else {
            size = infos.length + 1;
         }

         String lafNames[] = new String[size];
         // Alloy is listed first
         lafNames[0] = "Alloy";

         for(int i = 0; i < infos.length; i++) {
            lafNames[lafNames.length - 1 - i] = infos[i].getName();
         }

         lafCB = new JComboBox<>(lafNames);
         lafCB.setLightWeightPopupEnabled(false);
         singleInstanceCB = new JCheckBox(catalog.getString("Single") + " " +
            ConfigDialog.this.getConfigDialogName() + " " +
            catalog.getString("Instance"));
         gpane.add(new JLabel(lookAndFeel + ":"),
            layout.at(0, 0, 1, 1, Grid2Layout.RIGHT));
         gpane.add(lafCB, layout.at(0, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(100));
         gpane.add(singleInstanceCB, layout.at(1, 1, 1, 1, Grid2Layout.LEFT));
         JPanel auto = new JPanel();
         auto.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
         autosaveCB = new JCheckBox(catalog.getString("Auto Save"));
         intervalTF = new NumField(4, true, false);
         auto.add(autosaveCB);
         auto.add(Box.createHorizontalStrut(5));
         auto.add(new JLabel(catalog.getString("Interval (minutes)") + ":"));
         auto.add(Box.createHorizontalStrut(3));
         auto.add(intervalTF);

         // When this hook returns false, the autosave row and the report directory controls are
         // not added, but getConfig still reads and writes their values.
         if(showReportProperties()) {
            gpane.add(auto, layout.at(2, 1, 1, 1, Grid2Layout.LEFT));

            gpane.add(new JLabel(reportDir + ":"),
               layout.at(3, 0, 1, 1, Grid2Layout.RIGHT));
            gpane.add(reportDirCB, layout.at(3, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(100));
            gpane.add(reportDirB, layout.at(4, 1, 1, 1, Grid2Layout.RIGHT));
            reportDirB.setFont(new Font("Dialog", Font.PLAIN, 10));
         }

         // Keeps the interval editable only while autosave is checked. setConfig applies the same
         // rule once on load.
         autosaveCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
               intervalTF.setEnabled(autosaveCB.isSelected());
            }
         });

         // Restores the recent report directories saved by setConfigDirectory, dropping empty
         // entries and paths that no longer exist.
         String dirs = ReportEnv.getProperty("designer.report.directories");

         if(dirs != null) {
            String[] dirNames = Tool.split(dirs, ';');

            for(int i = 0; i < dirNames.length; i++) {
               if(dirNames[i].length() > 0 && new File(dirNames[i]).exists()) {
                  reportDirMD.addElement(dirNames[i]);
               }
            }
         }

         reportDirB.addActionListener(reportDirListener);
         reportDirCB.addActionListener(reportDirSelListener);

         if(isShowHelp()) {
            CSH.setHelpIDString(lafCB, "popup.config.laf");
            CSH.setHelpIDString(singleInstanceCB, "popup.config.singleinst");
            CSH.setHelpIDString(autosaveCB, "popup.config.autosave");
            CSH.setHelpIDString(intervalTF, "popup.config.interval");
            CSH.setHelpIDString(reportDirCB, "popup.config.reportdir");
         }
      }

      /**
       * The look-and-feel defaults to Metal. This combo is not editable, so a name that is not in
       * lafNames leaves the selection unchanged.
       */
      public void setConfig(Properties props) {
         String lafName = props.getProperty("report.designer.laf", "Metal");
         lafCB.setSelectedItem(lafName);

         String si = props.getProperty("single.instance", "true");
         singleInstanceCB.setSelected(si.equals("true"));

         String autosave = (String) props.get("designer.autosave.enabled");

         if(autosave == null || autosave.equals("true")) {
            autosaveCB.setSelected(true);
         }

         intervalTF.setEnabled(autosaveCB.isSelected());

         // The interval is stored in milliseconds and shown in whole minutes: the default 300000
         // shows 5, and 90000 shows 1 because of integer division. An unparsable value is logged
         // and the default is kept.
         String to = (String) props.get("designer.autosave.interval");
         long interval = 300000; // 5 minutes

         if(to != null) {
            try {
               interval = Long.parseLong(to);
            }
            catch(Exception ex) {
               ReportLog.print("Invalid autosave interval: " + to, ReportLog.WARNING);
            }
         }

         intervalTF.setValue(interval / 60000);
         // Moves the stored report directory to the front of the recent list and selects it. A
         // null value leaves the combo as built.
         setConfigDirectory((String) props.get("designer.report.directory"));
      }

      /**
       * Moves the directory to the front of the recent list and saves at most the first 9 entries,
       * joined by ';', in ReportEnv. The selection listener is detached meanwhile because
       * setSelectedItem fires an action event that would call this method again. Example: choosing
       * C in [A, B, C] gives [C, A, B].
       */
      protected void setConfigDirectory(String config) {
         if(config == null) {
            return;
         }

         reportDirCB.removeActionListener(reportDirSelListener);

         reportDirMD.removeElement(config);
         reportDirMD.insertElementAt(config, 0);

         StringBuffer sb = new StringBuffer();

         for(int i = 0; i < Math.min(9, reportDirMD.getSize()); i++) {
            if(i > 0) {
               sb.append(";");
            }

            sb.append((String) reportDirMD.getElementAt(i));
         }

         ReportEnv.setProperty("designer.report.directories", sb.toString());

         reportDirCB.setSelectedItem(config);
         reportDirCB.addActionListener(reportDirSelListener);
      }

      /**
       * A look-and-feel change is detected against DesignEnv, not props. Only then is the new name
       * written and a message shown to the user.
       */
      public boolean getConfig(Properties props) {
         String oldLaf = DesignEnv.getProperty("report.designer.laf", "Metal");
         String lafStr = (String) lafCB.getSelectedItem();
         String oldReportDir = (String) props.get("designer.report.directory");

         if(lafStr != null && !lafStr.equals(oldLaf)) {
            changed = true;
            props.put("report.designer.laf", lafStr);
            GuiTool.showMessageDialog(Common2D.findFrame(this), lafChanged);
         }

         props.put("single.instance", "" + singleInstanceCB.isSelected());
         props.put("designer.autosave.enabled", autosaveCB.isSelected() + "");

         // Converts minutes to milliseconds, so 5 becomes 300000. Zero or negative input is raised
         // to 60000, one minute.
         long interval = intervalTF.longValue() * 60000;

         if(interval <= 0) {
            interval = 60000; // at least one minute
         }

         props.put("designer.autosave.interval", Long.toString(interval));

         // With no directory selected, the key is removed, and the pane counts as changed if props
         // held one. Otherwise the key is written only when it differs from the value already in
         // props.
         if(reportDirCB.getSelectedItem() == null) {
            props.remove("designer.report.directory");

            if(oldReportDir != null) {
               changed = true;
            }
         }
         else if(!reportDirCB.getSelectedItem().equals(oldReportDir)) {
            changed = true;
            props.put("designer.report.directory", reportDirCB.getSelectedItem());
         }

         return true;
      }

      public void setUserMessage(String message) {
      }

      /**
       * The flag is set by getConfig and nothing in this pane resets it to false.
       */
      public boolean isChanged() {
         return changed;
      }

      protected boolean showReportProperties() {
         return true;
      }

      /**
       * Picking a recent entry reorders the list through setConfigDirectory.
       */
      ActionListener reportDirSelListener = new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            setConfigDirectory((String) reportDirCB.getSelectedItem());
         }
      };

      /**
       * Starts at the current report directory or the working directory. The chosen path is
       * normalized to '/' separators before it is added, so C:\r becomes C:/r.
       */
      ActionListener reportDirListener = new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(Catalog.getCatalog().getString("Report Directory"));
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setSelectedFile(new File(
               ReportEnv.getProperty("designer.report.directory",
               System.getProperty("user.dir"))));

            if(fileChooser.showOpenDialog(
               Common2D.findFrame(GeneralPane.this)) ==
               JFileChooser.APPROVE_OPTION) {
               File f = fileChooser.getSelectedFile();
               String path = f.toString().replace('\\', '/');
               setConfigDirectory(path);
            }
         }
      };

      private boolean changed = false;
      private JComboBox lafCB;
      private JCheckBox singleInstanceCB;
      private JCheckBox autosaveCB;
      private DefaultComboBoxModel reportDirMD = new DefaultComboBoxModel<>();
      private NumField intervalTF;
      private JComboBox reportDirCB = new JComboBox<>(reportDirMD);
      private Catalog catalog = Catalog.getCatalog();
      private String lookAndFeel = catalog.getString("Look & Feel");
      private String lafChanged = catalog.getString(
         "config.dialog.lookSettingEffectNextTime");
      protected String reportDirString = catalog.getString("Select Report Directory");
      protected String reportDir = catalog.getString("Report Directory");
      protected final String msg_d = catalog.getString("config.dialog.specifyReportDic");
      private JButton reportDirB = new JButton(reportDirString);
   }

   /**
    * Chooses where registries live: a local directory, a database, or a remote team server, using
    * radio buttons over a card layout. It also edits DBConfig's connection settings, which
    * getConfig tests, saves and uses to set up database-backed storage.
    */
   protected class RegistryPane extends JPanel implements ConfigPane {
      public RegistryPane() {
         this.setLayout(new BorderLayout());

         JPanel pane = new JPanel();
         Grid2Layout layout = new Grid2Layout(new Insets(0, 1, 0, 1));
         pane.setLayout(layout);
         pane.add(localB, layout.at(0, 0, 1, 1));
         pane.add(databaseB, layout.at(0, 1, 1, 1));
         pane.add(remoteB, layout.at(0, 2, 1, 1));

         localB.addItemListener(itemListener);
         remoteB.addItemListener(itemListener);
         databaseB.addItemListener(itemListener);

         // The card names must match the ones used by itemListener and setConfig.
         cardpane.setLayout(card);
         cardpane.add(createLocalPane(), "local");
         cardpane.add(createDatabasePane(), "database");
         cardpane.add(createRemotePane(), "remote");
         card.show(cardpane, "local");
         JPanel ppane = new JPanel();
         ppane.setLayout(new BorderLayout(0, 0));
         ppane.add(pane, BorderLayout.NORTH);
         ppane.add(cardpane, BorderLayout.CENTER);
         this.add(ppane, BorderLayout.NORTH);

         // The group makes the three modes mutually exclusive.
         ButtonGroup group = new ButtonGroup();

         group.add(localB);
         group.add(databaseB);
         group.add(remoteB);

         // msgTA shows the database-registry text. It is visible while database mode is selected,
         // or after setUserMessage.
         msgTA.setEditable(false);
         msgTA.setBackground(this.getBackground());
         msgTA.setFont(new Font("Serif", Font.BOLD, 12));
         msgTA.setBorder(new EmptyBorder(5, 5, 5, 5));
         msgTA.setText(catalog.getString("report.config.database.registry"));
         msgTA.setVisible(false);
         this.add(msgTA, BorderLayout.CENTER);

         // Restores recent registry directories from DesignEnv, dropping empty entries and paths
         // that do not exist.
         String dirs = DesignEnv.getProperty("user.registry.directories");

         if(dirs != null) {
            String[] dirNames = Tool.split(dirs, ';');

            for(int i = 0; i < dirNames.length; i++) {
               if(dirNames[i].length() > 0 && new File(dirNames[i]).exists()) {
                  dirMD.addElement(dirNames[i]);
               }
            }
         }

         dirB.addActionListener(dirListener);
         dirCB.addActionListener(dirSelListener);

         if(isShowHelp()) {
            CSH.setHelpIDString(localB, "popup.config.local");
            CSH.setHelpIDString(remoteB, "popup.config.remote");
            CSH.setHelpIDString(databaseB, "popup.config.database");
            CSH.setHelpIDString(teamB, "popup.config.disablelock");
            CSH.setHelpIDString(queryTF, "popup.config.query");
            CSH.setHelpIDString(datasourceTF, "popup.config.ds");
            CSH.setHelpIDString(libTF, "popup.config.lib");
            CSH.setHelpIDString(dirCB, "popup.config.dir");
            CSH.setHelpIDString(embedDataSource, "popup.config.embeddb");
            CSH.setHelpIDString(urlCB, "popup.config.url");
            CSH.setHelpIDString(userTF, "popup.config.user");
            CSH.setHelpIDString(passwordTF, "popup.config.pwd");
         }

         // Fills the database types and then, for the selected type (or the first one if none is
         // selected), fills the driver and isolation-level lists.
         populateDatbaseMD();
      }

      protected JPanel createLocalPane() {
         JPanel p2 = new JPanel();

         p2.setBorder(new EtchedBorder(EtchedBorder.RAISED));

         Grid2Layout layout = new Grid2Layout(new Insets(2, 2, 2, 2));
         p2.setLayout(layout);
         p2.add(new JLabel(registryDir + ":"),
            layout.at(0, 0, 1, 1, Grid2Layout.RIGHT));
         p2.add(dirCB, layout.at(0, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(100));
         p2.add(dirB, layout.at(1, 1, 1, 1, Grid2Layout.RIGHT));
         dirB.setFont(new Font("Dialog", Font.PLAIN, 10));

         // When this hook returns false, the file fields and the locking checkbox are hidden.
         // getConfig still requires the fields to be non-empty, and setConfigDirectory fills them
         // from the chosen directory.
         if(showUQLDetail()) {
            p2.add(new JLabel(query + ":"),
               layout.at(2, 0, 1, 1, Grid2Layout.RIGHT));
            p2.add(queryTF, layout.at(2, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(100));
            p2.add(new JLabel(datasource + ":"),
               layout.at(3, 0, 1, 1, Grid2Layout.RIGHT));
            p2.add(datasourceTF, layout.at(3, 1, 1, 1,
                                           Grid2Layout.FILL_H).setWeightX(100));

            if(showReportProperties()) {
               p2.add(new JLabel(library + ":"),
                  layout.at(4, 0, 1, 1, Grid2Layout.RIGHT));
               p2.add(libTF, layout.at(4, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(100));
               p2.add(embedDataSource, layout.at(6, 1, 1, 1, Grid2Layout.LEFT));
            }

            p2.add(teamB, layout.at(7, 1, 1, 1, Grid2Layout.LEFT));
            queryTF.setEditable(false);
            datasourceTF.setEditable(false);
            libTF.setEditable(false);
         }

         return p2;
      }

      protected boolean showUQLDetail() {
         return true;
      }

      protected boolean showReportProperties() {
         return true;
      }

      protected JPanel createRemotePane() {
         JPanel p3 = new JPanel();

         p3.setBorder(new EtchedBorder(EtchedBorder.RAISED));

         Grid2Layout g3layout = new Grid2Layout(new Insets(2, 2, 2, 2));
         p3.setLayout(g3layout);
         p3.add(new JLabel(catalog.getString("Server URL") + ":"),
                g3layout.at(0, 0, 1, 1, Grid2Layout.RIGHT));
         p3.add(urlCB, g3layout.at(0, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(100));
         p3.add(new JLabel(catalog.getString("User") + ":"),
                g3layout.at(1, 0, 1, 1, Grid2Layout.RIGHT));
         p3.add(userTF, g3layout.at(1, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(80));
         p3.add(new JLabel(catalog.getString("Password") + ":"),
                g3layout.at(2, 0, 1, 1, Grid2Layout.RIGHT));
         p3.add(passwordTF, g3layout.at(2, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(80));
         g3layout.setGaps(new Insets(5, 1, 1, 1));
         p3.add(testB, g3layout.at(3, 1, 1, 1, Grid2Layout.RIGHT));
         p3.add(new JLabel(" "),
                g3layout.at(4, 0, 1, 2, Grid2Layout.FILL_H).setWeightY(100));
         testB.setFont(new Font("Dialog", Font.PLAIN, 10));
         testB.addActionListener(testListener);

         return p3;
      }

      protected JPanel createDatabasePane() {
         JPanel p4 = new JPanel();

         p4.setBorder(new EtchedBorder(EtchedBorder.RAISED));

         Grid2Layout g4layout = new Grid2Layout(new Insets(2, 2, 2, 2));
         p4.setLayout(g4layout);
         // The driver combo is editable, so a driver class that is not in the list can be typed
         // in.
         driverCB.setEditable(true);
         p4.add(new JLabel(catalog.getString("Database") + ":"),
                g4layout.at(0, 0, 1, 1, Grid2Layout.RIGHT));
         p4.add(databaseCB, g4layout.at(0, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(100));
         p4.add(new JLabel(catalog.getString("URL") + ":"),
                g4layout.at(1, 0, 1, 1, Grid2Layout.RIGHT));
         p4.add(urlTF, g4layout.at(1, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(80));
         p4.add(new JLabel(catalog.getString("Driver") + ":"),
                g4layout.at(2, 0, 1, 1, Grid2Layout.RIGHT));
         p4.add(driverCB, g4layout.at(2, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(80));
         p4.add(new JLabel(catalog.getString("User") + ":"),
                g4layout.at(3, 0, 1, 1, Grid2Layout.RIGHT).setWeightX(80));
         p4.add(dbUserTF, g4layout.at(3, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(80));
         p4.add(requiresLogin,
                g4layout.at(3, 2, 1, 1, Grid2Layout.FILL_H).setWeightX(40));
         p4.add(new JLabel(catalog.getString("Password") + ":"),
                g4layout.at(4, 0, 1, 1, Grid2Layout.RIGHT).setWeightX(80));
         p4.add(dbPasswordTF, g4layout.at(4, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(80));
         p4.add(new JLabel(catalog.getString("Default DB") + ":"),
                g4layout.at(5, 0, 1, 1, Grid2Layout.RIGHT).setWeightX(80));
         p4.add(defaultDBTF,
                g4layout.at(5, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(80));
         p4.add(new JLabel(catalog.getString("Isolation Level") + ":"),
                g4layout.at(6, 0, 1, 1, Grid2Layout.RIGHT).setWeightX(80));
         p4.add(levelCB, g4layout.at(6, 1, 1, 1, Grid2Layout.FILL_H).setWeightX(80));
         g4layout.setGaps(new Insets(10, 1, 1, 20));
         p4.add(resetB, g4layout.at(7, 1, 1, 1, Grid2Layout.RIGHT));
         p4.add(dbTestB, g4layout.at(7, 2, 1, 1, Grid2Layout.LEFT));
         resetB.addActionListener(resetListener);
         dbTestB.addActionListener(dbTestListener);
         databaseCB.addActionListener(dbTypeListener);
         requiresLogin.addActionListener(loginListener);

         return p4;
      }

      /**
       * Populate the database type model.
       */
      private void populateDatbaseMD() {
         String[] databases = dbConfig.getDatabaseTypes();

         for(int i = 0; i < databases.length; i++) {
            databaseMD.addElement(databases[i]);
         }

         String db = (String) databaseCB.getSelectedItem();
         db = db == null ? (String) databaseMD.getElementAt(0) : db;
         populateDriverMD(db);
         populateIsolationLevelMD(db);
      }

      private void populateIsolationLevelMD(String db) {
         levelMD.removeAllElements();

         String[] isolationLevel = dbConfig.getIsolationLevels(db);

         for(int i = 0; i < isolationLevel.length; i++) {
            levelMD.addElement(isolationLevel[i]);
         }
      }

      /**
       * Populate the driver list according to a specific database type.
       */
      private void populateDriverMD(String db) {
         // Replaces the list each time the database type changes, as driven by dbTypeListener.
         driverMD.removeAllElements();

         String[] drivers = dbConfig.getDriverNames(db);

         for(int i = 0; i < drivers.length; i++) {
            driverMD.addElement(drivers[i]);
         }
      }

      /**
       * setConfigDirectory runs first and derives the three file fields from the directory. The
       * explicit values from props then overwrite them.
       */
      public void setConfig(Properties props) {
         setConfigDirectory((String) props.get("user.registry.directory"));

         String text = (String) props.get("query.registry.file");

         queryTF.setText(text);

         text = (String) props.get("datasource.registry.file");
         datasourceTF.setText(text);

         text = (String) props.get("stylereport.library.file");
         libTF.setText(text);

         lurl = props.getProperty("team.remote.url", "http://localhost:8080/sree/team");
         luser = props.getProperty("team.remote.user", "admin");
         // The remote password is held in hashed form. lpass keeps that hash so getConfig and
         // testListener can tell whether the user typed a new password.
         lpass = props.getProperty("team.remote.pass", Tool.hashPassword("admin"));
         llocal = "true".equals(props.getProperty("team.resource.local", "true"));

         boolean lremote = "true".equals(props.getProperty("team.resource.remote", "false"));
         loff = "true".equals(props.getProperty("team.turn.off", "false"));
         // Database mode is read from DBConfig's dataspace.type, which getConfig sets to "1" or
         // "0".
         boolean ldatabase = "1".equals(dbConfig.get("dataspace.type", "0"));

         urlCB.setSelectedItem(lurl);
         userTF.setText(luser);
         passwordTF.setText(lpass);
         loadProperties();

         // Mode precedence is database, then local, then remote. If all three are false, no radio
         // button is selected and the local card shown by the constructor stays.
         if(ldatabase) {
            databaseB.setSelected(true);
            card.show(cardpane, "database");
         }
         else if(llocal) {
            localB.setSelected(true);
            card.show(cardpane, "local");
         }
         else if(lremote) {
            remoteB.setSelected(true);
            card.show(cardpane, "remote");
         }

         msgTA.setVisible(ldatabase);
         teamB.setSelected(loff);

         String ed = (String) props.get("template.include.datasource");

         embedDataSource.setSelected(ed == null || ed.equals("true"));
      }

      /**
       * Loads DBConfig into the database card and also serves as the Reset action. The type is
       * selected before the driver because selecting a type repopulates the driver list through
       * dbTypeListener. The password is unhashed for display and hashed again in getConfig.
       */
      public void loadProperties() {
         databaseCB.setSelectedItem(dbConfig.getDatabase());
         urlTF.setText(dbConfig.getURL());
         driverCB.setSelectedItem(dbConfig.getDriver());
         dbUserTF.setText(dbConfig.getUser());
         dbPasswordTF.setText(Tool.unhashPassword(dbConfig.getPassword()));
         defaultDBTF.setText(dbConfig.getDefaultDB());
         levelCB.setSelectedItem(dbConfig.getIsolationLevel());
         requiresLogin.setSelected("true".equals(dbConfig.getRequiresLogin()));

         // Only an explicit "false" disables the credential fields. A missing setting leaves them
         // enabled even though the checkbox is unchecked.
         if("false".equals(dbConfig.getRequiresLogin())) {
            dbPasswordTF.setEnabled(false);
            dbUserTF.setEnabled(false);
         }
         else {
            dbPasswordTF.setEnabled(true);
            dbUserTF.setEnabled(true);
         }
      }

      /**
       * Rejects empty file fields or a missing directory with the same message and keeps the
       * dialog open. In database mode, it first opens a JDBC connection with the typed settings
       * and vetoes on any failure.
       */
      public boolean getConfig(Properties props) {
         if(queryTF.getText().length() == 0) {
            GuiTool.showMessageDialog(Common2D.findFrame(this), msg_d);
            return false;
         }

         if(datasourceTF.getText().length() == 0) {
            GuiTool.showMessageDialog(Common2D.findFrame(this), msg_d);
            return false;
         }

         if(libTF.getText().length() == 0) {
            GuiTool.showMessageDialog(Common2D.findFrame(this), msg_d);
            return false;
         }

         if(dirCB.getSelectedItem() == null) {
            GuiTool.showMessageDialog(Common2D.findFrame(this), msg_d);
            return false;
         }

         String oldQuery = (String) props.get("query.registry.file");
         String oldDatasource = (String) props.get("datasource.registry.file");
         String oldLib = (String) props.get("stylereport.library.file");
         String oldDir = (String) props.get("user.registry.directory");
         String oldEmbed = (String) props.get("template.include.datasource");
         String newEmbed = embedDataSource.isSelected() + "";
         boolean ldatabase = "true".equals(props.getProperty("team.resource.database", "false"));
         boolean local = localB.isSelected();
         boolean remote = remoteB.isSelected();
         boolean database = databaseB.isSelected();
         boolean off = teamB.isSelected();
         String url2 = urlCB.getSelectedItem().toString().trim();
         String user2 = userTF.getText().trim();
         String pass2 = new String(passwordTF.getPassword()).trim();

         if(database) {
            try {
               Class.forName((String) driverCB.getSelectedItem()).newInstance();
               Connection conn = DriverManager.getConnection(urlTF.getText(),
                                                             dbUserTF.getText(),
                                                             new String(dbPasswordTF.getPassword()));
               String defaultDB = defaultDBTF.getText();

               // If the catalog is rejected as typed, it is retried wrapped in brackets. A second
               // failure falls to the outer catch and vetoes closing.
               if(!"".equals(defaultDB) && defaultDB != null) {
                  try {
                     conn.setCatalog(defaultDBTF.getText());
                  }
                  catch(Exception e) {
                     conn.setCatalog("[" + defaultDBTF.getText() + "]");
                  }
               }

               conn.close();
            }
            catch(Exception ex) {
               GuiTool.showMessageDialog(Common2D.findFrame(this), ex);
               return false;
            }
         }

         // Any difference in the files, directory, embed flag, local or off flags, or remote
         // credentials marks the pane as changed, and all of these keys are then rewritten
         // together.
         changed = !queryTF.getText().equals(oldQuery) ||
            !datasourceTF.getText().equals(oldDatasource) ||
            !libTF.getText().equals(oldLib) ||
            !dirCB.getSelectedItem().equals(oldDir) ||
            !oldEmbed.equals(newEmbed) ||
            local != llocal || off != loff ||
            !url2.equals(lurl) ||
            !user2.equals(luser) ||
            !pass2.equals(lpass);

         if(changed) {
            // An unchanged field still holds the stored hash and is written as is. A newly typed
            // password is hashed first, so the stored hash is not hashed again.
            if(!pass2.equals(lpass)) {
               pass2 = Tool.hashPassword(pass2);
            }

            props.put("team.remote.url", url2);
            props.put("team.remote.user", user2);
            props.put("team.remote.pass", pass2);
            // Database mode also records team.resource.local as true.
            props.put("team.resource.local", (local || database) + "");
            props.put("team.resource.remote", remote + "");
            props.put("report.config.database", database + "");
            props.put("team.turn.off", off + "");

            props.put("query.registry.file", queryTF.getText());
            props.put("datasource.registry.file", datasourceTF.getText());
            props.put("stylereport.library.file", libTF.getText());
            props.put("user.registry.directory", dirCB.getSelectedItem());
            props.put("template.include.datasource", newEmbed);
         }

         // Compares each database field with DBConfig using Tool.equals, with the password
         // compared in unhashed form. Any difference rewrites every field, storing the password
         // hashed.
         boolean flag = !Tool.equals(databaseCB.getSelectedItem(), dbConfig.getDatabase()) ||
            !Tool.equals(urlTF.getText(), dbConfig.getURL()) ||
            !Tool.equals(driverCB.getSelectedItem(), dbConfig.getDriver()) ||
            !Tool.equals(dbUserTF.getText(), dbConfig.getUser()) ||
            !Tool.equals(new String(dbPasswordTF.getPassword()), Tool.unhashPassword(dbConfig.getPassword())) ||
            !Tool.equals(defaultDBTF.getText(), dbConfig.getDefaultDB()) ||
            !Tool.equals(levelCB.getSelectedItem(), dbConfig.getIsolationLevel()) ||
            requiresLogin.isSelected() != "true".equals(dbConfig.getRequiresLogin()) ||
             database != ldatabase;

         if(flag) {
            dbConfig.setDatabase((String) databaseCB.getSelectedItem());
            dbConfig.setURL(urlTF.getText());
            dbConfig.setDriver((String) driverCB.getSelectedItem());
            dbConfig.setUser(dbUserTF.getText());
            dbConfig.setPassword(Tool.hashPassword(new String(dbPasswordTF.getPassword())));
            dbConfig.setDefaultDB(defaultDBTF.getText());
            dbConfig.setIsolationLevel((String) levelCB.getSelectedItem());
            dbConfig.setRequiresLogin(requiresLogin.isSelected() + "");
            props.put("team.resource.database", database + "");
         }

         // Database mode points DBConfig at the database data space and indexed storage, and sets
         // each up when isAvailable reports false. Errors here are only logged and do not veto.
         // The other modes restore file-based storage.
         if(database) {
            try {
               dbConfig.set("dataspace.class", "fendato.util.dataspace.DBDataSpace");
               dbConfig.set("dataspace.type", "1");

               DBDataSpace dataSpace = DataSpace.getDBDataSpace();

               if(!dataSpace.isAvailable()) {
                  dataSpace.setUp();
               }

               dbConfig.set("storage.class", "fendato.util.DBIndexedStorage");

               DBIndexedStorage storage = AbstractIndexedStorage.getDBIndexedStorage();

               if(!storage.isAvailable()) {
                  storage.setUp();
               }
            }
            catch(Exception ex) {
               ReportLog.print(ex, ReportLog.ERROR);
            }
         }
         else {
            dbConfig.set("dataspace.class", null);
            dbConfig.set("dataspace.type", "0");
            dbConfig.set("storage.class", "fendato.util.FileIndexedStorage");
         }

         // DBConfig is saved on every successful call, even when nothing changed. With the default
         // pane order, this happens before the license pane is validated.
         dbConfig.save();

         return true;
      }

      /**
       * Uses the same recent-list handling as GeneralPane, kept in DesignEnv under
       * user.registry.directories. It also derives the three registry files with '/' whatever the
       * platform: directory /r gives /r/query.xml, /r/datasource.xml and /r/stylereport.srl.
       */
      protected void setConfigDirectory(String config) {
         if(config == null) {
            return;
         }

         dirCB.removeActionListener(dirSelListener);

         dirMD.removeElement(config);
         dirMD.insertElementAt(config, 0);

         StringBuffer sb = new StringBuffer();

         for(int i = 0; i < Math.min(9, dirMD.getSize()); i++) {
            if(i > 0) {
               sb.append(";");
            }

            sb.append((String) dirMD.getElementAt(i));
         }

         DesignEnv.setProperty("user.registry.directories", sb.toString());

         queryTF.setText(config + "/query.xml");
         datasourceTF.setText(config + "/datasource.xml");
         libTF.setText(config + "/stylereport.srl");

         dirCB.setSelectedItem(config);
         dirCB.addActionListener(dirSelListener);
      }

      /**
       * Replaces the message text and shows it even outside database mode. itemListener hides it
       * again on the next mode change that does not end in database mode.
       */
      public void setUserMessage(String message) {
         msgTA.setText(message);
         msgTA.setVisible(true);
      }

      public boolean isChanged() {
         return changed;
      }

      ActionListener dirSelListener = new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            setConfigDirectory((String) dirCB.getSelectedItem());
         }
      };

      ActionListener dirListener = new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(Catalog.getCatalog().getString("Registry Directory"));
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setSelectedFile(new File(
               DesignEnv.getProperty("user.registry.directory",
               System.getProperty("user.dir"))));

            if(fileChooser.showOpenDialog(Common2D.findFrame(RegistryPane.this)) ==
               JFileChooser.APPROVE_OPTION) {
               File f = fileChooser.getSelectedFile();
               String path = f.toString().replace('\\', '/');
               setConfigDirectory(path);
            }
         }
      };

      /**
       * Fires for both the deselected and the selected button, but reads the current state each
       * time, so the last call shows the matching card.
       */
      ItemListener itemListener = new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if(localB.isSelected()) {
               card.show(cardpane, "local");
            }
            else if(remoteB.isSelected()) {
               card.show(cardpane, "remote");
            }
            else {
               card.show(cardpane, "database");
            }

            msgTA.setVisible(databaseB.isSelected());
         }
      };

      /**
       * Sends the user and password only when Requires Login is checked, otherwise empty strings;
       * getConfig passes both fields whatever the checkbox says. A failure shows the exception
       * text and returns. The connection is closed in finally either way.
       */
      ActionListener dbTestListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            String url = urlTF.getText().trim();
            String driver = driverCB.getSelectedItem().toString().trim();
            String user = "";
            String pass = "";

            if("true".equals("" +requiresLogin.isSelected())) {
               user = dbUserTF.getText().trim();
               pass = new String(dbPasswordTF.getPassword()).trim();
            }

            String defaultDB = defaultDBTF.getText().trim();
            Connection conn = null;

            try {
               Class.forName(driver).newInstance();
               conn = DriverManager.getConnection(url, user, pass);

               if(defaultDB.length() > 0) {
                  conn.setCatalog(defaultDB);
               }
            }
            catch(Exception ex) {
               GuiTool.showMessageDialog(Common2D.findFrame(RegistryPane.this),
                                         ex.toString(),
                                         catalog.getString("Information"),
                                         JOptionPane.INFORMATION_MESSAGE);
               return;
            }
            finally {
               if(conn != null) {
                  try {
                     conn.close();
                  }
                  catch(Exception ex) {
                     // ignore, the test result is already known
                  }
               }
            }

            GuiTool.showMessageDialog(Common2D.findFrame(RegistryPane.this),
                                 catalog.getString("report.config.dbReady"),
                                 catalog.getString("Information"),
                                 JOptionPane.INFORMATION_MESSAGE);
         }
      };

      /**
       * Mirrors the rule in loadProperties: unchecked disables the credential fields, checked
       * enables them.
       */
      ActionListener loginListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if("false".equals("" + requiresLogin.isSelected())) {
               dbPasswordTF.setEnabled(false);
               dbUserTF.setEnabled(false);
            }
            else {
               dbPasswordTF.setEnabled(true);
               dbUserTF.setEnabled(true);
            }
         }
      };

      /**
       * The driver and level lists follow the selected type. Replacing them discards any driver
       * text typed into the editable combo.
       */
      ActionListener dbTypeListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            String db = databaseCB.getSelectedItem().toString();
            populateDriverMD(db);
            populateIsolationLevelMD(db);
         }
      };

      ActionListener resetListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            loadProperties();
         }
      };

      /**
       * Builds a TeamClient from the current fields, hashing the password only if it differs from
       * the stored hash, the same way getConfig would save it. Checks isOK after construction and
       * again after sendReceive, and shows the client's error on either failure.
       */
      ActionListener testListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            String url2 = urlCB.getSelectedItem().toString().trim();
            String user2 = userTF.getText().trim();
            String pass2 = new String(passwordTF.getPassword()).trim();
            String host = "test";
            String ext = "";

            if(!pass2.equals(lpass)) {
               pass2 = Tool.hashPassword(pass2);
            }

            TeamClient client = new TeamClient(url2, user2, pass2, host, ext);
            String error;

            // connection is ok?
            if(!client.isOK()) {
               error = client.getError();
               GuiTool.showMessageDialog(Common2D.findFrame(RegistryPane.this), error,
                  catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
               return;
            }

            client.sendReceive();

            if(!client.isOK()) {
               error = client.getError();
               GuiTool.showMessageDialog(Common2D.findFrame(RegistryPane.this), error,
                  catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
               return;
            }
            else {
               GuiTool.showMessageDialog(Common2D.findFrame(RegistryPane.this),
                  catalog.getString("common.team.ready"),
                  catalog.getString("Information"),
                  JOptionPane.INFORMATION_MESSAGE);
            }
         }
      };

      private Catalog catalog = Catalog.getCatalog();
      private boolean changed = false;
      private CardLayout card = new CardLayout();
      private JPanel cardpane = new JPanel();
      private JRadioButton localB = new JRadioButton(catalog.getString("Local Registry"));
      private JRadioButton remoteB = new JRadioButton(catalog.getString("Remote Registry"));
      private JRadioButton databaseB = new JRadioButton(catalog.getString("Database Registry"));
      private JCheckBox teamB = new JCheckBox(catalog.getString("Disable locking"));
      private JTextField queryTF = new JTextField2(22);
      private JTextField datasourceTF = new JTextField2(22);
      private JTextField libTF = new JTextField2(22);
      private JTextArea msgTA = new JTextArea("");
      private DefaultComboBoxModel dirMD = new DefaultComboBoxModel<>();
      private DefaultComboBoxModel databaseMD = new DefaultComboBoxModel<>();
      private DefaultComboBoxModel driverMD = new DefaultComboBoxModel<>();
      private DefaultComboBoxModel levelMD = new DefaultComboBoxModel<>();
      private JComboBox dirCB = new JComboBox<>(dirMD);
      private JComboBox databaseCB = new JComboBox<>(databaseMD);
      private JComboBox driverCB = new JComboBox<>(driverMD);
      private JComboBox levelCB = new JComboBox<>(levelMD);
      private JCheckBox embedDataSource = new JCheckBox(catalog.getString("Embed data source in template"));
      private JCheckBox requiresLogin = new JCheckBox(catalog.getString("Requires Login"));
      private EditableComboBox urlCB = new EditableComboBox("team.remote.urls");
      private JTextField userTF = new JTextField(30);
      private JTextField urlTF =  new JTextField(30);
      private JTextField dbUserTF= new JTextField(30);
      private JTextField defaultDBTF = new JTextField(30);
      private JPasswordField passwordTF = new JPasswordField(30);
      private JPasswordField dbPasswordTF = new JPasswordField(30);
      private JButton resetB =  new JButton(catalog.getString("Reset"));
      private JButton testB =  new JButton(catalog.getString("Test Connection"));
      private JButton dbTestB =  new JButton(catalog.getString("Test Connection"));
      /**
       * Values loaded by setConfig and kept to detect changes in getConfig. lpass holds the
       * stored, hashed password.
       */
      private boolean llocal = true;
      private boolean loff = false;
      private String lurl = "";
      private String luser = "";
      private String lpass = "";
      private DBConfig dbConfig = DBConfig.getDBConfig();
      protected String dirString = catalog.getString("Select Registry Directory");
      protected String datasource = catalog.getString("designer.common.design.dataSourceRegistry");
      protected String query = catalog.getString("Query Registry");
      protected String library = catalog.getString("Style Report Library");
      protected String registryDir = catalog.getString("Registry Directory");
      protected String beanLibrary = catalog.getString("Bean Library");
      protected String configureFile = catalog.getString("Configure File");
      protected final String msg_d = catalog.getString("config.dialog.specifyRegistryDic");
      private JButton dirB = new JButton(dirString);
  }

   /**
    * Edits the license key, which setProperties later copies to ReportEnv as license.key.
    */
   protected class LicenseKeyPane extends JPanel implements ConfigPane {
      public LicenseKeyPane() {
         this.setLayout(new BorderLayout(3, 3));

         JPanel tpane = new JPanel();
         licenseTF.setName("licenseTF");
         tpane.setLayout(new BoxLayout(tpane, BoxLayout.X_AXIS));
         tpane.add(Box.createHorizontalStrut(2));
         tpane.add(new JLabel(dlicensekey + ":"));
         tpane.add(Box.createHorizontalStrut(5));
         tpane.add(licenseTF);
         tpane.add(new Box.Filler(new Dimension(0, 0),
            new Dimension(50, 0), new Dimension(50, 0)));
         this.add(tpane, BorderLayout.NORTH);
         licenseDesc = new JTextArea(msg_l);
         licenseDesc.setEditable(false);
         licenseDesc.setPreferredSize(new Dimension(200, 230));
         licenseDesc.setLineWrap(true);
         licenseDesc.setWrapStyleWord(true);
         licenseDesc.setFont(new Font("Dialog", Font.PLAIN, 10));
         this.add(licenseDesc, BorderLayout.CENTER);

         if(isShowHelp()) {
            CSH.setHelpIDString(licenseTF, "popup.config.license");
         }
      }

      public void setConfig(Properties props) {
         String licensekey = (String) props.get("license.key");
         licensekey = licensekey == null ? "" : licensekey;
         licenseTF.setText(licensekey);
      }

      public boolean getConfig(Properties props) {
         String key = licenseTF.getText().trim();

         // && binds tighter than ||, so a key is rejected when it is empty, when
         // StyleCore.isLimited() holds and the key starts with neither 'L' nor 'T', or when
         // KeyUtil.verify2(key, 'R') returns 0. The empty test comes first, so charAt(0) is not
         // reached on an empty key.
         if(key.length() == 0 || StyleCore.isLimited() && key.charAt(0) != 'L' &&
            key.charAt(0) != 'T' || KeyUtil.verify2(key, 'R') == 0)
         {
            GuiTool.showMessageDialog(Common2D.findFrame(this), msg_invalid_key,
               catalog.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
         }

         // Compared with the value already in props; the key is written only when it differs.
         changed = !key.equals(props.get("license.key"));

         if(changed) {
            props.put("license.key", key);
         }

         return true;
      }

      /**
       * Replaces the license description text. Unlike RegistryPane, there is no visibility toggle
       * here.
       */
      public void setUserMessage(String message) {
        licenseDesc.setText(message);
      }

      public boolean isChanged() {
         return changed;
      }

      protected boolean changed = false;
      protected JTextField licenseTF = new UpperCaseField(20);
      private Catalog catalog = Catalog.getCatalog();
      protected String dlicensekey = catalog.getString("Developer License Key");
      protected String msg_l = catalog.getString("common.licenseDesc0");
      protected JTextArea licenseDesc;
      protected String msg_invalid_key = catalog.getString("config.dialog.invalidKey");
   }
}
