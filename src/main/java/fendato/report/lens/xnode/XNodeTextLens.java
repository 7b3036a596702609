/*
 * Reduces an XNode to a single value and format, all in the constructor. For a table node it
 * rewinds, reads the first column of the first row, derives the format from that column's meta
 * info and closes the table. For any other node it uses the node's default format. When no value
 * was found it walks down the first-child chain and takes the first non-null value. At the end it
 * removes the node's children, and the getters only return the stored results.
 */
package fendato.report.lens.xnode;

import fendato.report.ReportLog;
import fendato.report.TextLens;
import fendato.report.internal.table.TableFormat;
import fendato.uql.XFormatInfo;
import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XTableNode;

import java.text.Format;

/**
 * This text lens gets text from an xnode.
 */
public class XNodeTextLens implements TextLens {
   /**
    * Create a XNodeTextLens.
    */
   public XNodeTextLens(XNode node) {
      if(node instanceof XTableNode) {
         XTableNode table = (XTableNode) node;
         // Rewinding makes the read start at the first row whatever the cursor's earlier position.
         table.rewind();

         // get first cell only
         if(table.next() && table.getColCount() > 0) {
            Object val = table.getObject(0);
            XMetaInfo meta = table.getXMetaInfo(0);
            XFormatInfo finfo = (meta != null) ? meta.getXFormatInfo() : null;
            // The format stays null when the column has no meta info or no format info.
            format = (finfo == null) ? null :
               TableFormat.getFormat(finfo.getFormat(), finfo.getFormatSpec());

            if(val != null) {
               value = val;
            }
         }

         table.close();
      }
      else {
         format = (node != null) ? node.getDefaultFormat() : null;
      }

      // This walk also runs for a table node whose first cell was null or that had no rows,
      // starting at the node itself: if A is null, its first child B is null and B's first child C
      // holds "x", the value is "x"; later children are never checked.
      if(value == null) {
         for(XNode node2 = node;
             node2 != null;
             node2 = node2.getChildCount() > 0 ? node2.getChild(0) : null)
         {
            Object val = node2.getValue();

            if(val != null) {
               value = val;
               break;
            }
         }
      }

      if(node != null) {
         // The children are removed after the value is taken, so the stored value no longer
         // depends on them.
         node.removeAllChildren();
      }
   }

   /**
    * Get the text.
    */
   public String getText() {
      // A missing value reads as an empty string, while getValue still returns null.
      return (value == null) ? "" : value.toString();
   }

   /**
    * Get a object value.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      try {
         // Object.clone copies the fields shallowly, so the clone shares the value and format; any
         // failure is logged at error level and gives null.
         return super.clone();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get the default format.
    */
   public Format getDefaultFormat() {
      return format;
   }

   Object value;
   Format format;
}
