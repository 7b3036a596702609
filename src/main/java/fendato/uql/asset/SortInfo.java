package fendato.uql.asset;

import fendato.uql.ColumnSelection;
import fendato.uql.erm.AbstractDataRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SortInfo is the sorting of a worksheet table: its sort columns, the first
 * sorting first.
 */
public class SortInfo implements AssetObject {
   /**
    * Create an empty sort info.
    */
   public SortInfo() {
      super();
   }

   /**
    * Get the number of sorts.
    */
   public int getSortCount() {
      return sorts.size();
   }

   /**
    * Get the sort at an index.
    */
   public SortRef getSort(int idx) {
      return (SortRef) sorts.get(idx);
   }

   /**
    * Get the sorts.
    */
   public SortRef[] getSorts() {
      SortRef[] arr = new SortRef[sorts.size()];
      sorts.copyInto(arr);
      return arr;
   }

   /**
    * Add a sort at the end; a sort of the same column is replaced.
    */
   public void addSort(SortRef sort) {
      for(int i = 0; i < sorts.size(); i++) {
         if(Tool.equals(getSort(i).getDataRef(), sort.getDataRef())) {
            sorts.set(i, sort);
            return;
         }
      }

      sorts.add(sort);
   }

   /**
    * Check if the info holds no sort.
    */
   public boolean isEmpty() {
      return sorts.size() == 0;
   }

   /**
    * Remove all sorts.
    */
   public void clear() {
      sorts.clear();
   }

   /**
    * Remove the sorts of columns that a column selection no longer holds.
    * @param columns the columns of the table.
    */
   public void validate(ColumnSelection columns) {
      for(int i = sorts.size() - 1; i >= 0; i--) {
         if(!columns.containsAttribute(getSort(i).getDataRef())) {
            sorts.remove(i);
         }
      }
   }

   /**
    * Write the sorts.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<sortInfo>");

      for(int i = 0; i < sorts.size(); i++) {
         getSort(i).writeXML(writer);
      }

      writer.println("</sortInfo>");
   }

   /**
    * Read the sorts written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      sorts.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "dataRef");

      for(int i = 0; i < list.getLength(); i++) {
         sorts.add(AbstractDataRef.createDataRef((Element) list.item(i)));
      }
   }

   /**
    * Clone the info with copies of its sorts.
    */
   @Override
   public Object clone() {
      try {
         SortInfo info = (SortInfo) super.clone();
         info.sorts = new Vector();

         for(int i = 0; i < sorts.size(); i++) {
            info.sorts.add(getSort(i).clone());
         }

         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof SortInfo && sorts.equals(((SortInfo) obj).sorts);
   }

   @Override
   public int hashCode() {
      return sorts.hashCode();
   }

   private Vector sorts = new Vector();
}
