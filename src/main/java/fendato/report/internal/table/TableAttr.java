package fendato.report.internal.table;

import fendato.report.ReportLog;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A table attribute creates the filter that applies its settings to a
 * table. It keeps one setting (a format, a highlight, a hyperlink) for
 * table data paths, a cell, row or column kind of a table; in XML each
 * setting is an entry element holding the data path and the setting, which
 * the subclasses read and write.
 */
public abstract class TableAttr implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create the filter that applies the settings to a table.
    */
   public abstract TableLens createFilter(TableLens table);

   /**
    * Get the XML tag of the attribute.
    */
   protected String getTagName() {
      return "tableAttr";
   }

   /**
    * Get the XML tag of an entry.
    */
   protected String getEntryTagName() {
      return "entry";
   }

   /**
    * Write a setting.
    */
   protected void writeValue(PrintWriter writer, Object val) {
   }

   /**
    * Read a setting from an entry element, null if it holds none.
    */
   protected Object parseValue(Element entry) throws Exception {
      return null;
   }

   /**
    * Copy a setting; a setting that can't change is shared.
    */
   protected Object cloneValue(Object val) {
      return val;
   }

   /**
    * Check if no setting is kept.
    */
   public boolean isNull() {
      return map.isEmpty();
   }

   /**
    * Remove all settings.
    */
   public void clear() {
      map.clear();
      runtimes.clear();
   }

   /**
    * Remove settings.
    * @param runtime true to remove only the settings made at runtime (which
    * are not written to XML), false to remove all.
    */
   public void clear(boolean runtime) {
      if(!runtime) {
         clear();
         return;
      }

      for(Enumeration paths = runtimes.keys(); paths.hasMoreElements();) {
         map.remove(paths.nextElement());
      }

      runtimes.clear();
   }

   /**
    * Check if the setting of a data path was made at runtime.
    */
   protected boolean isRuntime(TableDataPath path) {
      return path != null && runtimes.containsKey(path);
   }

   /**
    * Get the data paths that have a setting.
    */
   public Enumeration getAllDataPaths() {
      return map.keys();
   }

   /**
    * Get the setting of a data path, null if none.
    */
   protected Object get(TableDataPath path) {
      return path == null ? null : map.get(path);
   }

   /**
    * Set the setting of a data path; null removes it.
    */
   protected void put(TableDataPath path, Object val) {
      put(path, val, false);
   }

   /**
    * Set the setting of a data path; null removes it.
    * @param runtime true if the setting is made at runtime: it is not
    * written to XML and clear(true) removes it.
    */
   protected void put(TableDataPath path, Object val, boolean runtime) {
      runtimes.remove(path);

      if(val == null) {
         map.remove(path);
      }
      else {
         map.put(path, val);

         if(runtime) {
            runtimes.put(path, Boolean.TRUE);
         }
      }
   }

   /**
    * Get the settings.
    */
   protected Enumeration values() {
      return map.elements();
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<" + getTagName() + ">");

      for(Enumeration keys = map.keys(); keys.hasMoreElements();) {
         TableDataPath path = (TableDataPath) keys.nextElement();

         if(isRuntime(path)) {
            continue;
         }

         writer.println("<" + getEntryTagName() + ">");
         path.writeXML(writer);
         writeValue(writer, map.get(path));
         writer.println("</" + getEntryTagName() + ">");
      }

      writer.println("</" + getTagName() + ">");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, getEntryTagName());

      for(int i = 0; i < list.getLength(); i++) {
         Element entry = (Element) list.item(i);
         Element pnode = Tool.getChildNodeByTagName(entry, "tableDataPath");

         if(pnode == null) {
            continue;
         }

         TableDataPath path = new TableDataPath();
         path.parseXML(pnode);
         put(path, parseValue(entry));
      }
   }

   @Override
   public Object clone() {
      try {
         TableAttr attr = (TableAttr) super.clone();
         attr.map = new Hashtable();
         attr.runtimes = (Hashtable) runtimes.clone();

         for(Enumeration keys = map.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            attr.map.put(key, cloneValue(map.get(key)));
         }

         return attr;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private Hashtable map = new Hashtable();
   private Hashtable runtimes = new Hashtable(); // paths set at runtime
}
