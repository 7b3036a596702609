package fendato.uql.viewsheet.internal;

import fendato.uql.viewsheet.Viewsheet;
import fendato.util.DataSerializable;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * SelectionVSAssemblyInfo is the info of a selection assembly: it filters
 * the data of the assemblies bound to the same worksheet table by the values
 * selected in it.
 */
public abstract class SelectionVSAssemblyInfo extends VSAssemblyInfo {
   /**
    * Get the name of the worksheet table the selection is bound to.
    */
   public String getTableName() {
      return table;
   }

   /**
    * Set the name of the worksheet table the selection is bound to.
    */
   public void setTableName(String table) {
      this.table = table;
   }

   /**
    * Get the selections, as sent to the viewer in binary form.
    */
   public abstract DataSerializable getSelections();

   /**
    * Write the table name.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      if(table != null) {
         writer.print(" table=\"" + Tool.escape(table) + "\"");
      }
   }

   /**
    * Read the table name.
    */
   @Override
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);
      table = Tool.getAttribute(elem, "table");
   }

   /**
    * Copy the table name of another selection info.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      String table2 = ((SelectionVSAssemblyInfo) info).table;

      if(!Tool.equals(table, table2)) {
         table = table2;
         changed = true;
      }

      return changed;
   }

   /**
    * Rename the table when the worksheet table is renamed.
    */
   @Override
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      super.renameDepended(oname, nname, vs);

      if(oname.equals(table)) {
         table = nname;
      }
   }

   private String table;
}
