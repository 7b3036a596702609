package fendato.uql.asset;

import fendato.uql.ConditionList;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * DefaultConditionAssembly is a condition a worksheet defines itself.
 */
public class DefaultConditionAssembly extends AbstractWSAssembly
   implements ConditionAssembly
{
   /**
    * Create a condition assembly, to be read from XML.
    */
   public DefaultConditionAssembly() {
      super();
   }

   /**
    * Create a condition assembly.
    * @param ws the worksheet the condition is added to.
    * @param name the name of the assembly.
    */
   public DefaultConditionAssembly(Worksheet ws, String name) {
      super(ws, name);
   }

   /**
    * Get the type of the assembly, 1 for a condition.
    */
   @Override
   public int getAssemblyType() {
      return 1;
   }

   @Override
   public ConditionList getConditionList() {
      return conds;
   }

   @Override
   public void setConditionList(ConditionList conds) {
      this.conds = conds == null ? new ConditionList() : conds;
   }

   @Override
   public int getAttachedType() {
      return atype;
   }

   @Override
   public void setAttachedType(int type) {
      this.atype = type;
   }

   @Override
   public SourceInfo getAttachedSource() {
      return source;
   }

   @Override
   public void setAttachedSource(SourceInfo source) {
      this.source = source;
   }

   /**
    * Write the attachment and the conditions.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      writer.println("<attached type=\"" + atype + "\">");

      if(source != null) {
         source.writeXML(writer);
      }

      writer.println("</attached>");
      conds.writeXML(writer);
   }

   /**
    * Read the attachment and the conditions.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "attached");
      source = null;

      if(node != null) {
         atype = Integer.parseInt(Tool.getAttribute(node, "type"));
         Element snode = Tool.getChildNodeByTagName(node, "sourceInfo");

         if(snode != null) {
            source = new SourceInfo();
            source.parseXML(snode);
         }
      }

      conds = new ConditionList();
      node = Tool.getChildNodeByTagName(elem, "conditions");

      if(node != null) {
         conds.parseXML(node);
      }
   }

   /**
    * Clone the assembly with a copy of its conditions.
    */
   @Override
   public Object clone() {
      DefaultConditionAssembly assembly = (DefaultConditionAssembly) super.clone();
      assembly.conds = (ConditionList) conds.clone();
      return assembly;
   }

   private ConditionList conds = new ConditionList();
   private int atype = 1;
   private SourceInfo source;
}
