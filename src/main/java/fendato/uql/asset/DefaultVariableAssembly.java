package fendato.uql.asset;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * DefaultVariableAssembly is a variable a worksheet defines itself.
 */
public class DefaultVariableAssembly implements VariableAssembly {
   /**
    * Create a variable assembly, to be read from XML.
    */
   public DefaultVariableAssembly() {
      super();
   }

   /**
    * Create a variable assembly.
    * @param ws the worksheet the variable is added to.
    * @param name the name of the assembly.
    */
   public DefaultVariableAssembly(Worksheet ws, String name) {
      this.name = name;
   }

   /**
    * Get the name of the assembly.
    */
   @Override
   public String getName() {
      return name;
   }

   /**
    * Get the variable.
    */
   @Override
   public AssetVariable getVariable() {
      return variable;
   }

   /**
    * Set the variable.
    */
   @Override
   public void setVariable(AssetVariable variable) {
      this.variable = variable;
   }

   /**
    * Write the assembly and its variable.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<variableAssembly name=\"" + Tool.escape(name) + "\">");

      if(variable != null) {
         variable.writeXML(writer);
      }

      writer.println("</variableAssembly>");
   }

   /**
    * Read the assembly written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      Element node = Tool.getChildNodeByTagName(elem, "variable");
      variable = null;

      if(node != null) {
         variable = new AssetVariable();
         variable.parseXML(node);
      }
   }

   /**
    * Clone the assembly with a copy of its variable.
    */
   @Override
   public Object clone() {
      try {
         DefaultVariableAssembly assembly = (DefaultVariableAssembly) super.clone();
         assembly.variable = variable == null ? null : (AssetVariable) variable.clone();
         return assembly;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String name;
   private AssetVariable variable;
}
