package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.BaseElement;
import fendato.report.internal.DesignSession;
import fendato.report.internal.FilterContext;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * SourceInfo stores the query reference info of a binding element, such as
 * column element, text element, etc.
 */
public class SourceInfo implements Cloneable, Serializable {
   /**
    * Set the query source.
    */
   public void setSource(String source) {
      // A non-null value is split at its first '/' into prefix and query, so "parameter/id" stores
      // prefix "parameter" and source "id". Only null clears the source, and it leaves the prefix
      // as it was.
      if(source != null) {
         analyzeSource(source);
      }
      else {
         this.source = null;
      }
   }

   /**
    * Get the query source.
    */
   public String getSource() {
      return source;
   }

   /**
    * Set the query source prefix.
    */
   public void setPrefix(String prefix) {
      this.prefix = prefix;
   }

   /**
    * Get the query source prefix.
    */
   public String getPrefix() {
      return prefix;
   }

   /**
    * Is the source blank.
    */
   public boolean isSourceBlank() {
      return source == null || source.equals("");
   }

   /**
    * Get the variables referenced by this filter attribute.
    */
   public Object[] getVariables() {
      return null;
   }

   /**
    * Get an unique string representing the source.
    */
   public String getUniqueKey() {
      // Null and "" give the same key, so a cleared source and an empty one compare equal.
      return source == null ? "" : source;
   }

   /**
    * Clone the object.
    */
   public Object clone() {
      SourceInfo info = new SourceInfo();

      info.source = this.source;
      info.prefix = this.prefix;

      return info;
   }

   /**
    * Check if equal another object.
    */
   public boolean equals(Object obj) {
      // Only the source is compared and the prefix is ignored, so "a/q" and "b/q" are equal.
      if(obj instanceof SourceInfo) {
         SourceInfo sinfo = (SourceInfo)obj;
         return this.getUniqueKey().equals(sinfo.getUniqueKey());
      }

      return false;
   }

   /**
    * Write the object to XML stream.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<source source=\"" + Tool.escape(source) + "\" prefix=\"" +
                     Tool.escape(prefix) + "\" />");
   }

   /**
    * The function is responsible to construct the column info of the
    * filter attribute.
    */
   public ColumnInfo getColumnInfo(FilterContext ctx) {
      ColumnInfo cinfo = new ColumnInfo("Fields");

      // A blank source, a missing metadata table or any exception during lookup all return an
      // empty "Fields" column info, never null.
      if(!isSourceBlank()) {
         try {
            DesignSession ds = ctx.getDesignSession();
            ReportSheet report = ((BaseElement) ctx.getReportElement()).getReport();
            TableLens meta = ds.getQueryMetaData(getSource(), report, SourceAttr.NORMAL, null);

            if(meta != null) {
               cinfo.setDataTypeHelper(new MetaDataTypeHelper(meta));

               // Row 0 of the metadata table holds the column names. A column with no name gets
               // its index as a placeholder, so an unnamed third column becomes "__2".
               for(int i = 0; i < meta.getColCount(); i++) {
                  // unnamed columns get a positional placeholder name
                  String name = meta.getObject(0, i) == null ? "__" + i :
                     meta.getObject(0, i).toString();
                  Field field = new Field(name);
                  cinfo.add(field);
               }

               return cinfo;
            }
         }
         catch(Exception e) {
            // fall back to the empty column info
         }
      }

      return cinfo;
   }

   /**
    * Analyze the query source string.
    */
   private void analyzeSource(String source) {
      String prefix = getPrefix(source);
      String query = getSuffix(source);

      // The prefix is replaced only when the string has a '/' after its first character. Without
      // one, the previous prefix stays.
      if(prefix != null) {
         this.prefix = prefix;
      }

      // When the source is not null, the query is not null either, so the source is always
      // overwritten.
      if(query != null) {
         this.source = query;
      }
   }

   private String getPrefix(String string) {
      String res = null;

      if(string != null) {
         int slocs = string.indexOf('/');

         // A slash at index 0 does not count as a separator, so "/q" has no prefix and stays whole
         // as the source.
         if(slocs > 0) {
            res = string.substring(0, slocs);
         }
      }

      return res;
   }

   private String getSuffix(String string) {
      String res = null;

      if(string != null) {
         int slocs = string.indexOf('/');

         if(slocs > 0) {
            res = string.substring(slocs + 1);
         }
         else {
            res = string;
         }
      }

      return res;
   }

   /**
    * Source is either query name or parameter name.
    */
   private String source = "";
   /**
    * Source prefix.
    */
   private String prefix = "";
}
