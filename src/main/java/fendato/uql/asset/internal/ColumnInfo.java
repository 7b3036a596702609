package fendato.uql.asset.internal;

import fendato.uql.asset.AssetObject;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AbstractDataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ColumnInfo is a column of a worksheet table as the worksheet pane shows
 * it: the column and the sort the user asks for on it (0 ascending, 1
 * descending, -1 none).
 */
public class ColumnInfo implements AssetObject {
   /**
    * Constructor used when the info is read from XML.
    */
   public ColumnInfo() {
      super();
   }

   /**
    * Create the info of a column.
    * @param ref the column.
    * @param sortType the sort, 0 ascending, 1 descending, -1 none.
    */
   public ColumnInfo(ColumnRef ref, int sortType) {
      this.ref = ref;
      this.sortType = sortType;
   }

   /**
    * Get the column.
    */
   public ColumnRef getColumnRef() {
      return ref;
   }

   /**
    * Get the sort, 0 ascending, 1 descending, -1 none.
    */
   public int getSortType() {
      return sortType;
   }

   /**
    * Write the info.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<columnInfo sortType=\"" + sortType + "\">");

      if(ref != null) {
         ref.writeXML(writer);
      }

      writer.println("</columnInfo>");
   }

   /**
    * Read the info written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "sortType");
      sortType = val == null ? -1 : Integer.parseInt(val);
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : (ColumnRef) AbstractDataRef.createDataRef(node);
   }

   /**
    * Clone the info with a copy of its column.
    */
   @Override
   public Object clone() {
      try {
         ColumnInfo info = (ColumnInfo) super.clone();
         info.ref = ref == null ? null : (ColumnRef) ref.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the name of the column.
    */
   @Override
   public String toString() {
      return ref == null ? "" : ref.getName();
   }

   private ColumnRef ref;
   private int sortType = -1;
}
