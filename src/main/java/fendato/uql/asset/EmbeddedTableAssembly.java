package fendato.uql.asset;

import fendato.uql.ColumnSelection;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An embedded table is a table of a worksheet whose columns are defined in
 * the worksheet itself rather than read from a query.
 */
public class EmbeddedTableAssembly implements TableAssembly {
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
      this.name = name;
   }

   /**
    * Get the name of the table.
    */
   @Override
   public String getName() {
      return name;
   }

   /**
    * Get a column selection.
    * @param pub true for the public column selection, false for the private.
    */
   @Override
   public ColumnSelection getColumnSelection(boolean pub) {
      return pub ? pcolumns : columns;
   }

   /**
    * Set a column selection.
    * @param columns the column selection.
    * @param pub true for the public column selection, false for the private.
    */
   @Override
   public void setColumnSelection(ColumnSelection columns, boolean pub) {
      if(pub) {
         this.pcolumns = columns;
      }
      else {
         this.columns = columns;
      }
   }

   /**
    * Write the table: its name and both column selections.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<table name=\"" + Tool.escape(name) + "\">");
      columns.writeXML(writer);
      pcolumns.writeXML(writer);
      writer.println("</table>");
   }

   /**
    * Read the table written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      columns = new ColumnSelection("private");
      pcolumns = new ColumnSelection("public");
      columns.parseXML(Tool.getChildNodeByTagName(elem, "private"));
      pcolumns.parseXML(Tool.getChildNodeByTagName(elem, "public"));
   }

   /**
    * Clone the table with copies of its column selections.
    */
   @Override
   public Object clone() {
      try {
         EmbeddedTableAssembly table = (EmbeddedTableAssembly) super.clone();
         table.columns = (ColumnSelection) columns.clone();
         table.pcolumns = (ColumnSelection) pcolumns.clone();
         return table;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String name;
   private ColumnSelection columns = new ColumnSelection("private");
   private ColumnSelection pcolumns = new ColumnSelection("public");
}
