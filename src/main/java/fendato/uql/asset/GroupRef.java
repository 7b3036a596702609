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
 * GroupRef is a group column of a worksheet table's aggregate info: a
 * column, grouped by a date level (the date group) or by a named group
 * assembly of the worksheet.
 */
public class GroupRef extends AbstractDataRef implements AssetObject {
   /**
    * Constructor used when a group is read from XML.
    */
   public GroupRef() {
      super();
   }

   /**
    * Create a group of a column.
    * @param ref the column.
    */
   public GroupRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the grouped column.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the grouped column.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the date group (the date level the column is grouped by), 0 for
    * none.
    */
   public int getDateGroup() {
      return dgroup;
   }

   /**
    * Set the date group, 0 for none.
    */
   public void setDateGroup(int dgroup) {
      this.dgroup = dgroup;
   }

   /**
    * Get the name of the named group assembly that groups the column, or
    * null.
    */
   public String getNamedGroupAssembly() {
      return ngroup;
   }

   /**
    * Set the name of the named group assembly that groups the column.
    */
   public void setNamedGroupAssembly(String ngroup) {
      this.ngroup = ngroup;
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
      writer.print(" dateGroup=\"" + dgroup + "\"");

      if(ngroup != null) {
         writer.print(" namedGroup=\"" + Tool.escape(ngroup) + "\"");
      }
   }

   @Override
   protected void writeAttributes2(DataOutputStream out) {
      try {
         out.writeInt(dgroup);
         out.writeUTF(ngroup == null ? "" : ngroup);
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "dateGroup");
      dgroup = val == null ? 0 : Integer.parseInt(val);
      ngroup = Tool.getAttribute(elem, "namedGroup");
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
    * Clone the group with a copy of its column.
    */
   @Override
   public Object clone() {
      GroupRef group = (GroupRef) super.clone();
      group.ref = ref == null ? null : (DataRef) ref.clone();
      return group;
   }

   /**
    * Groups of the same column, date group and named group are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof GroupRef)) {
         return false;
      }

      GroupRef group = (GroupRef) obj;
      return Tool.equals(ref, group.ref) && dgroup == group.dgroup &&
         Tool.equals(ngroup, group.ngroup);
   }

   @Override
   public int hashCode() {
      return (ref == null ? 0 : ref.hashCode()) + dgroup;
   }

   private DataRef ref;
   private int dgroup;
   private String ngroup;
}
