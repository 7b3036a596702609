package fendato.uql.asset;

import fendato.uql.asset.internal.EmbeddedTableAssemblyInfo;
import fendato.uql.asset.internal.WSAssemblyInfo;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An embedded table is a table of a worksheet whose columns and rows are
 * held in the worksheet itself rather than read from a query.
 */
public class EmbeddedTableAssembly extends AbstractTableAssembly {
   /**
    * Constructor used when a worksheet is read from XML.
    */
   public EmbeddedTableAssembly() {
      super();
   }

   /**
    * Create an embedded table.
    * @param ws the worksheet the table belongs to.
    * @param name the name of the table.
    */
   public EmbeddedTableAssembly(Worksheet ws, String name) {
      super(ws, name);
   }

   @Override
   protected WSAssemblyInfo createInfo() {
      return new EmbeddedTableAssemblyInfo();
   }

   /**
    * Get the info of the table, telling the count of its data rows.
    */
   @Override
   public WSAssemblyInfo getInfo() {
      EmbeddedTableAssemblyInfo info = (EmbeddedTableAssemblyInfo) super.getInfo();
      info.setRowCount(data == null ? 0 : Math.max(0, data.getRowCount() - 1));
      return info;
   }

   /**
    * Get the data of the table, its header row first, or null.
    */
   public XEmbeddedTable getEmbeddedData() {
      return data;
   }

   /**
    * Set the data of the table, its header row first.
    */
   public void setEmbeddedData(XEmbeddedTable data) {
      this.data = data;
   }

   /**
    * Write the data of the table.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      if(data != null) {
         writer.println("<embeddedData>");
         data.writeXML(writer);
         writer.println("</embeddedData>");
      }
   }

   /**
    * Read the data written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getFirstChildNode(Tool.getChildNodeByTagName(elem, "embeddedData"));
      data = null;

      if(node != null) {
         data = new XEmbeddedTable();
         data.parseXML(node);
      }
   }

   /**
    * Clone the table with a copy of its data.
    */
   @Override
   public Object clone() {
      EmbeddedTableAssembly table = (EmbeddedTableAssembly) super.clone();
      table.data = data == null ? null : (XEmbeddedTable) data.clone();
      return table;
   }

   private XEmbeddedTable data;
}
