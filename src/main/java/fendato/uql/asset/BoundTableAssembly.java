package fendato.uql.asset;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * BoundTableAssembly is a worksheet table bound to a source outside the
 * worksheet: a query, a logical model, a physical table, as its source info
 * names.
 */
public class BoundTableAssembly extends AbstractTableAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   public BoundTableAssembly() {
      super();
   }

   /**
    * Create a bound table.
    * @param ws the worksheet of the table.
    * @param name the name of the table.
    */
   public BoundTableAssembly(Worksheet ws, String name) {
      super(ws, name);
   }

   /**
    * Get the source the table is bound to.
    */
   public SourceInfo getSourceInfo() {
      return sinfo;
   }

   /**
    * Set the source the table is bound to.
    */
   public void setSourceInfo(SourceInfo sinfo) {
      this.sinfo = sinfo == null ? new SourceInfo() : sinfo;
   }

   /**
    * Get the name of the source the table is bound to.
    */
   @Override
   public String getSource() {
      return sinfo.getSource();
   }

   /**
    * Add a condition assembly the table takes as a condition.
    */
   public void addConditionAssembly(ConditionAssembly assembly) {
      if(!conditions.contains(assembly.getName())) {
         conditions.add(assembly.getName());
      }
   }

   /**
    * Get the names of the condition assemblies the table takes as conditions.
    */
   public String[] getConditionAssemblyNames() {
      return (String[]) conditions.toArray(new String[0]);
   }

   /**
    * Remove the condition assemblies the table takes as conditions.
    */
   public void removeConditionAssemblies() {
      conditions.clear();
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      sinfo.writeXML(writer);

      for(int i = 0; i < conditions.size(); i++) {
         writer.println("<conditionAssembly name=\"" +
            Tool.escape((String) conditions.get(i)) + "\"/>");
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      sinfo = new SourceInfo();
      Element node = Tool.getChildNodeByTagName(elem, "sourceInfo");

      if(node != null) {
         sinfo.parseXML(node);
      }

      NodeList list = Tool.getChildNodesByTagName(elem, "conditionAssembly");
      conditions = new Vector();

      for(int i = 0; i < list.getLength(); i++) {
         conditions.add(Tool.getAttribute((Element) list.item(i), "name"));
      }
   }

   /**
    * Clone the table with a copy of its source info.
    */
   @Override
   public Object clone() {
      BoundTableAssembly table = (BoundTableAssembly) super.clone();
      table.sinfo = (SourceInfo) sinfo.clone();
      table.conditions = (Vector) conditions.clone();
      return table;
   }

   private SourceInfo sinfo = new SourceInfo();
   private Vector conditions = new Vector();
}
