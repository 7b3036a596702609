package fendato.report;

import fendato.report.style.TableStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The report library: the beans (reports used as components of other reports), the parameter
 * sheets, the table styles and the scripts that reports share. The library is kept in the file named by the
 * "report.library.file" setting (library.dat in the working folder by default).
 */
public class LibManager implements fendato.report.internal.ParameterSheetRepository {
   /**
    * Get the library, read from its file on first use.
    */
   public static synchronized LibManager getManager() {
      if(manager == null) {
         // a designer working with a team server takes its library from the server, unless team
         // work is turned off or its resources are local
         boolean remote = ReportEnv.isDesignTime() &&
            !"true".equals(fendato.util.gui.DesignEnv.getProperty("team.turn.off", "false")) &&
            !"true".equals(fendato.util.gui.DesignEnv.getProperty("team.resource.local", "true"));

         manager = new LibManager();

         // the remote library is created by name: it talks to the server through the team
         // client, which needs the server classes
         try {
            if(remote) {
               String name = LibManager.class.getPackage().getName() + ".Remote" +
                  LibManager.class.getSimpleName();

               manager = (LibManager) Class.forName(name).getDeclaredConstructor().newInstance();
            }
         }
         catch(Exception ex) {
            ReportLog.print("Team library not available, the local library is used: " + ex, ReportLog.ERROR);
         }

         manager.init(false);
      }

      return manager;
   }

   /**
    * Read the library again on next use.
    */
   public static synchronized void restart() {
      if(manager != null) {
         manager.tearDown();
      }

      manager = null;
   }

   /**
    * Load the library when the manager is created.
    * @param firedErrors true to tell the listeners of the changes.
    */
   protected synchronized void init(boolean firedErrors) {
      loadLibrary();
   }

   /**
    * Stop the manager when it is replaced (a remote library stops its heartbeat).
    */
   protected synchronized void tearDown() {
   }

   /**
    * Empty the library.
    */
   public synchronized void removeAllElements() {
      beans.clear();
      styles.clear();
      scripts.clear();
      psheets.clear();
      metareports.clear();
   }

   /**
    * Empty the library of this program (the file stays).
    */
   public static synchronized void clear() {
      if(manager != null) {
         manager.beans.clear();
         manager.styles.clear();
         manager.scripts.clear();
         manager.psheets.clear();
         manager.metareports.clear();
      }
   }

   /**
    * Get the file of the library.
    */
   protected File getFile() {
      return new File(ReportEnv.getProperty("report.library.file", "library.dat"));
   }

   /**
    * Read the library from its file; a missing file is an empty library.
    */
   public synchronized void loadLibrary() {
      File file = getFile();

      if(!file.exists()) {
         return;
      }

      try(InputStream in = new FileInputStream(file)) {
         loadLibrary(in);
         modified = file.lastModified();
      }
      catch(Exception ex) {
         ReportLog.print("Failed to read the report library: " + file, ReportLog.ERROR);
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Read the library from a stream (as written by save).
    */
   public synchronized void loadLibrary(InputStream input) throws Exception {
      ObjectInputStream in = new ObjectInputStream(input);

      beans = (Hashtable) in.readObject();
      styles = (Hashtable) in.readObject();
      scripts = (Hashtable) in.readObject();
      psheets = (Hashtable) in.readObject();
      metareports = readOptional(in);
   }

   /**
    * Add the contents of a library (as written by save) to this library.
    * @param overwrite true to replace a bean, style, script or parameter
    * sheet of the same name, false to keep it.
    */
   public synchronized void loadLibrary(InputStream input, boolean overwrite)
      throws Exception
   {
      ObjectInputStream in = new ObjectInputStream(input);
      merge(beans, (Hashtable) in.readObject(), overwrite);
      merge(styles, (Hashtable) in.readObject(), overwrite);
      merge(scripts, (Hashtable) in.readObject(), overwrite);
      merge(psheets, (Hashtable) in.readObject(), overwrite);
      merge(metareports, readOptional(in), overwrite);
   }

   /**
    * Read the meta reports, which a library written before them lacks.
    */
   private static Hashtable readOptional(ObjectInputStream in) throws Exception {
      try {
         return (Hashtable) in.readObject();
      }
      catch(EOFException ex) {
         return new Hashtable();
      }
   }

   private static void merge(Hashtable to, Hashtable from, boolean overwrite) {
      Enumeration keys = from.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();

         if(overwrite || !to.containsKey(key)) {
            to.put(key, from.get(key));
         }
      }
   }

   /**
    * Write the library to its file.
    */
   public synchronized void save() throws Exception {
      File file = getFile();

      try(OutputStream out = new FileOutputStream(file)) {
         save(out);
      }

      modified = file.lastModified();
   }

   /**
    * Write the library to a stream.
    */
   public synchronized void save(OutputStream output) throws IOException {
      ObjectOutputStream out = new ObjectOutputStream(output);

      out.writeObject(beans);
      out.writeObject(styles);
      out.writeObject(scripts);
      out.writeObject(psheets);
      out.writeObject(metareports);
      out.flush();
   }

   /**
    * Read the library again if its file changed, and tell the listeners.
    * @param force true to read it even if it didn't change.
    */
   public void refresh(boolean force) {
      File file = getFile();

      if(force || file.exists() && file.lastModified() != modified) {
         loadLibrary();
         fireEvent("refresh");
      }
   }

   /**
    * Get the time the library was last read or written.
    */
   public long lastModified() {
      return modified;
   }

   /**
    * Get a copy of a bean, or null.
    */
   public BeanSheet getBean(String name) {
      BeanSheet bean = (BeanSheet) beans.get(name);

      return bean == null ? null : (BeanSheet) bean.clone();
   }

   /**
    * Add or replace a bean.
    */
   public void setBean(String name, BeanSheet bean) {
      beans.put(name, bean);
      fireEvent(name);
   }

   /**
    * Remove a bean.
    */
   public void removeBean(String name) {
      beans.remove(name);
      fireEvent(name);
   }

   /**
    * Get the names of the beans.
    */
   public Enumeration getBeans() {
      return sorted(beans);
   }

   /**
    * Get the comment of a bean; the library keeps no comments, so null.
    */
   public String getBeanComment(String name) {
      return null;
   }

   /**
    * Get a meta report (a template of reports), or null.
    */
   public MetaReport getMetaReport(String name) {
      return (MetaReport) metareports.get(name);
   }

   /**
    * Add or replace a meta report.
    */
   public void setMetaReport(String name, MetaReport report) {
      metareports.put(name, report);
      fireEvent(name);
   }

   /**
    * Get the names of the meta reports.
    */
   public Enumeration getMetaReports() {
      return sorted(metareports);
   }

   /**
    * Get the comment of a meta report; the library keeps no comments, so null.
    */
   public String getMetaReportComment(String name) {
      return null;
   }

   /**
    * Get the comment of a parameter sheet; the library keeps no comments, so null.
    */
   public String getParameterSheetComment(String name) {
      return null;
   }

   /**
    * Get the comment of a script; the library keeps no comments, so null.
    */
   public String getScriptComment(String name) {
      return null;
   }

   /**
    * Get the comment of a table style; the library keeps no comments, so null.
    */
   public String getTableStyleComment(String name) {
      return null;
   }

   /**
    * Get a copy of a parameter sheet, or null.
    */
   @Override
   public ParameterSheet getParameterSheet(String name) {
      ParameterSheet sheet = (ParameterSheet) psheets.get(name);

      return sheet == null ? null : (ParameterSheet) sheet.clone();
   }

   /**
    * Add or replace a parameter sheet.
    */
   public void setParameterSheet(String name, ParameterSheet sheet) {
      psheets.put(name, sheet);
      fireEvent(name);
   }

   /**
    * Remove a parameter sheet.
    */
   public void removeParameterSheet(String name) {
      psheets.remove(name);
      fireEvent(name);
   }

   /**
    * Get the names of the parameter sheets.
    */
   public Enumeration getParameterSheets() {
      return sorted(psheets);
   }

   /**
    * Get a copy of a table style, or null.
    */
   public TableStyle getTableStyle(String name) {
      TableStyle style = (TableStyle) styles.get(name);

      return style == null ? null : (TableStyle) style.clone();
   }

   /**
    * Add or replace a table style.
    */
   public void setTableStyle(String name, TableStyle style) {
      styles.put(name, style);
      fireEvent(name);
   }

   /**
    * Remove a table style.
    */
   public void removeTableStyle(String name) {
      styles.remove(name);
      fireEvent(name);
   }

   /**
    * Get the names of the table styles.
    */
   public Enumeration getTableStyles() {
      return sorted(styles);
   }

   /**
    * Get a script function, or null.
    */
   public String getScript(String name) {
      return (String) scripts.get(name);
   }

   /**
    * Add or replace a script function.
    */
   public void setScript(String name, String script) {
      scripts.put(name, script);
      fireEvent(name);
   }

   /**
    * Get the names of the script functions.
    */
   public Enumeration getScripts() {
      return sorted(scripts);
   }

   /**
    * Add a listener told when the library changes.
    */
   public void addActionListener(ActionListener listener) {
      listeners.add(listener);
   }

   /**
    * Remove a listener.
    */
   public void removeActionListener(ActionListener listener) {
      listeners.remove(listener);
   }

   /**
    * Tell the listeners that the library was read again.
    * @param prevTS the time stamp of the library before.
    */
   protected void fireEvent(long prevTS) {
      fireEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "refresh", prevTS, 0));
   }

   private void fireEvent(String name) {
      fireEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name));
   }

   private void fireEvent(ActionEvent event) {
      Vector ls = (Vector) listeners.clone();

      for(int i = 0; i < ls.size(); i++) {
         ((ActionListener) ls.get(i)).actionPerformed(event);
      }
   }

   private static Enumeration sorted(Hashtable map) {
      Vector names = new Vector(map.keySet());

      java.util.Collections.sort(names);
      return names.elements();
   }

   private static LibManager manager;
   private Hashtable beans = new Hashtable();
   private Hashtable styles = new Hashtable();
   private Hashtable scripts = new Hashtable();
   private Hashtable psheets = new Hashtable();
   private Hashtable metareports = new Hashtable();
   private Vector listeners = new Vector();
   private long modified = 0;
   /**
    * The time stamp of the library on the team server (a remote library).
    */
   protected long ts = 0;
}
