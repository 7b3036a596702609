/*
 * Presents a report sheet's document properties, such as title, author, dates and PDF settings, as
 * a script object whose named slots map onto the sheet's string properties. Reads convert the
 * stored strings: the created and modified entries are parsed to Date with one shared formatter,
 * and pdf.permission entries become Boolean. Writes reverse this, formatting a Date and turning a
 * Boolean into its string before storing. Numeric indexes are ignored throughout, and a missing or
 * null property reads as Undefined.
 */
package fendato.report.script;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.util.Tool;
import fendato.util.script.JavaScriptEngine;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * This class is the scriptable for the document information
 * of report sheet.
 */
public class DocInfoScriptable implements Scriptable {
   /**
    * Constructor.
    */
   public DocInfoScriptable(ReportSheet report) {
      this.report = report;
   }

   @Override
   public String getClassName() {
      return "DocInfo";
   }

   @Override
   public Object get(String name, Scriptable start) {
      Object val = null;

      try {
         // A null property counts as absent and ends in Undefined.instance below; any non-null
         // value is returned, converted where possible.
         val = report.getProperty(name);

         if(val != null) {
            // Only these two are parsed, with the pattern yyyy-MM-dd HH:mm:ss; a value that
            // doesn't match, or isn't a String, is returned as stored because the exception is
            // swallowed.
            if(name.equals("report.created") || name.equals("report.modified")) {
               try {
                  // SimpleDateFormat isn't thread-safe and dateFmt is one static instance, so
                  // every parse and format locks it.
                  synchronized(dateFmt) {
                     val = dateFmt.parse((String) val);
                  }
               }
               catch(Exception ex) {
               }
            }
            else if(name.startsWith("pdf.permission.")) {
               try {
                  // Boolean.valueOf gives true only for "true" in any letter case; any other
                  // string reads as false, and a non-String value stays as stored.
                  val = Boolean.valueOf((String) val);
               }
               catch(Exception ex) {
               }
            }

            return val;
         }
      }
      catch(Exception ex) {
         // Errors from the sheet are logged and the property reads as Undefined rather than
         // throwing into the script.
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return Undefined.instance;
   }

   @Override
   public Object get(int idx, Scriptable start) {
      return Undefined.instance;
   }

   @Override
   public boolean has(String name, Scriptable start) {
      try {
         // True only for a non-null value; an exception counts as absent.
         return report.getProperty(name) != null;
      }
      catch(Exception ex) {
      }

      return false;
   }

   @Override
   public boolean has(int idx, Scriptable start) {
      return false;
   }

   @Override
   public void put(String name, Scriptable start, Object val) {
      // The value must unwrap to a String, Boolean, Date or null; any other type fails the cast.
      Object obj = JavaScriptEngine.unwrap(val);

      // Dates are written with the same pattern get parses, so a date written here reads back as a
      // Date, to the second.
      if(obj instanceof Date) {
         synchronized(dateFmt) {
            obj = dateFmt.format((Date) obj);
         }
      }
      else if(obj instanceof Boolean) {
         obj = obj.toString();
      }

      report.setProperty(name, (String) obj);
   }

   @Override
   public void put(int idx, Scriptable start, Object val) {
   }

   @Override
   public void delete(String name) {
      // Deleting stores null, which get and has then treat as absent.
      report.setProperty(name, null);
   }

   @Override
   public void delete(int idx) {
   }

   @Override
   public Scriptable getPrototype() {
      return prototype;
   }

   @Override
   public void setPrototype(Scriptable val) {
      prototype = val;
   }

   @Override
   public Scriptable getParentScope() {
      return parent;
   }

   @Override
   public void setParentScope(Scriptable val) {
      parent = val;
   }

   @Override
   public Object[] getIds() {
      // A fixed list, whatever the sheet holds: entries are listed even while has is false for
      // them, and get and put accept names outside it.
      return new String[] {
         "report.title",
         "report.subject",
         "report.author",
         "report.keywords",
         "report.comments",
         "report.created",
         "report.modified",
         "report.modifiedUser",
         "report.format",
         "pdf.password.owner",
         "pdf.password.user",
         "pdf.permission.print",
         "pdf.permission.copy",
         "pdf.permission.change",
         "pdf.permission.add"
      };
   }

   @Override
   public Object getDefaultValue(Class hint) {
      // Ignores the hint and always gives the sheet's toString.
      return report.toString();
   }

   @Override
   public boolean hasInstance(Scriptable value) {
      return false;
   }

   private Scriptable parent;
   private Scriptable prototype;
   private ReportSheet report;
   /**
    * Static and shared by every instance, which is why each use is synchronized.
    */
   static SimpleDateFormat dateFmt =
      Tool.createDateFormat("yyyy-MM-dd HH:mm:ss");
}
