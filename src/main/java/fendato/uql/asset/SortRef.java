package fendato.uql.asset;

import fendato.report.ReportLog;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * SortRef is a sort column of a worksheet table: a column and its order,
 * 1 ascending, 2 descending, 0 not sorted.
 */
public class SortRef extends AbstractDataRef implements AssetObject {
   /**
    * Constructor used when a sort is read from XML.
    */
   public SortRef() {
      super();
   }

   /**
    * Create an ascending sort of a column.
    * @param ref the column.
    */
   public SortRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the sorted column.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Get the order: 1 ascending, 2 descending, 0 not sorted.
    */
   public int getOrder() {
      return order;
   }

   /**
    * Set the order: 1 ascending, 2 descending, 0 not sorted.
    */
   public void setOrder(int order) {
      this.order = order;
   }

   @Override
   public String getEntity() {
      return ref == null ? null : ref.getEntity();
   }

   @Override
   public String getAttribute() {
      return ref == null ? null : ref.getAttribute();
   }

   @Override
   public String getName() {
      return ref == null ? null : ref.getName();
   }

   @Override
   public String getDataType() {
      return ref == null ? "string" : ref.getDataType();
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" order=\"" + order + "\"");
   }

   @Override
   protected void writeAttributes2(DataOutputStream out) {
      try {
         out.writeInt(order);
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "order");
      order = val == null ? 1 : Integer.parseInt(val);
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      if(ref != null) {
         ref.writeXML(writer);
      }
   }

   @Override
   protected void writeContents2(DataOutputStream out) {
      if(ref != null) {
         ref.writeData(out);
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : AbstractDataRef.createDataRef(node);
   }

   /**
    * Clone the sort with a copy of its column.
    */
   @Override
   public Object clone() {
      SortRef sort = (SortRef) super.clone();
      sort.ref = ref == null ? null : (DataRef) ref.clone();
      return sort;
   }

   /**
    * Sorts of the same column and order are equal.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof SortRef && Tool.equals(ref, ((SortRef) obj).ref) &&
         order == ((SortRef) obj).order;
   }

   @Override
   public int hashCode() {
      return ref == null ? order : ref.hashCode() + order;
   }

   private DataRef ref;
   private int order = 1;
}
