package fendato.report.internal.table;

import fendato.report.Hyperlink;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The hyperlinks of a table by data path. The links are looked up by the
 * data path of a cell when the table is painted, so the table itself is not
 * filtered.
 */
public class TableHyperlinkAttr extends TableAttr {
   /**
    * Get the hyperlink of a data path, null if none.
    */
   public Hyperlink getHyperlink(TableDataPath path) {
      return (Hyperlink) get(path);
   }

   /**
    * Set the hyperlink of a data path; null removes it.
    */
   public void setHyperlink(TableDataPath path, Hyperlink link) {
      put(path, link);
   }

   /**
    * The table is painted with the links of its cells' paths; it is not
    * changed.
    */
   @Override
   public TableLens createFilter(TableLens table) {
      return table;
   }

   @Override
   protected String getTagName() {
      return "tableHyperlinkAttr";
   }

   @Override
   protected String getEntryTagName() {
      return "aHyperlink";
   }

   @Override
   protected void writeValue(PrintWriter writer, Object val) {
      ((Hyperlink) val).writeXML(writer);
   }

   @Override
   protected Object parseValue(Element entry) throws Exception {
      Element node = Tool.getChildNodeByTagName(entry, "Hyperlink");

      if(node == null) {
         return null;
      }

      Hyperlink link = new Hyperlink();
      link.parseXML(node);
      return link;
   }

   @Override
   protected Object cloneValue(Object val) {
      return ((Hyperlink) val).clone();
   }
}
