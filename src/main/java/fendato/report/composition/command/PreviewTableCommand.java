package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * <tt>PreviewTableCommand</tt> is a command that loads the table preview data.
 *
 */
public class PreviewTableCommand extends WorksheetCommand {
   /**
    * Creates a new instance of <tt>PreviewTableCommand</tt>.
    */
   public PreviewTableCommand() {
   }

   /**
    * Creates a new instance of <tt>PreviewTableCommand</tt>.
    */
   public PreviewTableCommand(String name, ItemList infos, XEmbeddedTable embedded,
                              int rows) {
      this();
      put("name", name);
      // infos and embedded are fields, not map entries, so they are written and read by the
      // contents methods below.
      this.infos = infos;
      this.embedded = embedded;
      put("num", rows + "");
   }

   /**
    * Loads the preview data.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      String name = (String) get("name");
      int rows = Integer.parseInt((String) get("num"));
      // rows comes from the "num" entry set in the constructor.
      pool.loadTableData(name, 4, 1, rows, true, embedded, infos);
   }

   /**
    * Writes the contents of this object to the specified stream.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // A null part writes no element, so parsing leaves that field null.
      if(infos != null) {
         writer.println("<infos>");
         infos.writeXML(writer);
         writer.println("</infos>");
      }

      if(embedded != null) {
         writer.println("<embedded>");
         embedded.writeXML(writer);
         writer.println("</embedded>");
      }
   }

   /**
    * Parse the contents of this object from the specified node.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      // Each part is optional and is rebuilt only when its element is present.
      Element node = Tool.getChildNodeByTagName(elem, "infos");

      if(node != null) {
         infos = new ItemList();
         infos.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "embedded");

      if(node != null) {
         embedded = new XEmbeddedTable();
         embedded.parseXML(Tool.getFirstChildNode(node));
      }
   }

   /**
    * Writes the contents of this object to the specified stream output
    * stream in compressed format.
    */
   protected void writeContents2(DataOutputStream output) {
      super.writeContents2(output);

      try {
         // The flag is true when the part is absent; a reader must read the flag and then the data
         // only when it is false.
         output.writeBoolean(infos == null);

         if(infos != null) {
            infos.writeData(output);
         }

         output.writeBoolean(embedded == null);

         if(embedded != null) {
            embedded.writeData(output);
         }
      }
      catch(IOException ex) {
         throw new RuntimeException(ex);
      }
   }

   private ItemList infos;
   private XEmbeddedTable embedded;
}
