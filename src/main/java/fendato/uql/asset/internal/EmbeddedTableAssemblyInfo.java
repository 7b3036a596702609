package fendato.uql.asset.internal;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * EmbeddedTableAssemblyInfo is the info of a table of its own data: it
 * also tells the count of the data rows.
 */
public class EmbeddedTableAssemblyInfo extends TableAssemblyInfo {
   /**
    * Get the count of the data rows, the header row not counted; -1 if not
    * known.
    */
   public int getRowCount() {
      return rcount;
   }

   /**
    * Set the count of the data rows.
    */
   public void setRowCount(int rcount) {
      this.rcount = rcount;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" rowCount=\"" + rcount + "\"");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String val = elem.getAttribute("rowCount");
      rcount = val.length() == 0 ? -1 : Integer.parseInt(val);
   }

   private int rcount = -1;
}
