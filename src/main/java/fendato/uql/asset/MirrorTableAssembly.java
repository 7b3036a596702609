package fendato.uql.asset;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * MirrorTableAssembly is a table that shows the rows of another table, of
 * the same worksheet or of another worksheet (an outer mirror, named by the
 * entry of that worksheet), with its own conditions, grouping and sorting.
 */
public class MirrorTableAssembly extends ComposedTableAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   public MirrorTableAssembly() {
      super();
   }

   /**
    * Create a mirror.
    * @param ws the worksheet of the mirror.
    * @param name the name of the mirror.
    * @param entry the entry of the worksheet of an outer mirror, or null.
    * @param outer true if the mirrored table is of another worksheet.
    * @param table the mirrored table.
    */
   public MirrorTableAssembly(Worksheet ws, String name, AssetEntry entry, boolean outer,
                              WSAssembly table)
   {
      super(ws, name, new TableAssembly[] {(TableAssembly) table});
      this.entry = entry;
      this.outer = outer;
   }

   /**
    * Get the name of the mirrored table.
    */
   public String getAssemblyName() {
      return getTableAssemblies(false)[0].getName();
   }

   /**
    * Get the entry of the worksheet of an outer mirror, or null.
    */
   public AssetEntry getEntry() {
      return entry;
   }

   /**
    * Check if the mirrored table is of another worksheet.
    */
   public boolean isOuterMirror() {
      return outer;
   }

   /**
    * The table is made of another table unless it mirrors one of another
    * worksheet.
    */
   @Override
   public boolean isComposed() {
      return !outer;
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      writer.println("<mirror outer=\"" + outer + "\">");

      if(entry != null) {
         entry.writeXML(writer);
      }

      writer.println("</mirror>");
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "mirror");
      outer = "true".equals(Tool.getAttribute(node, "outer"));
      Element enode = Tool.getFirstChildNode(node);
      entry = null;

      if(enode != null) {
         entry = new AssetEntry();
         entry.parseXML(enode);
      }
   }

   private AssetEntry entry;
   private boolean outer;
}
