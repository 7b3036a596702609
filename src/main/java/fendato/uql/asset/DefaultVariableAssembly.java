package fendato.uql.asset;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * DefaultVariableAssembly is a variable a worksheet defines itself.
 */
public class DefaultVariableAssembly extends AbstractWSAssembly
   implements VariableAssembly
{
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
      super(ws, name);
   }

   /**
    * Get the type of the assembly, 5 for a variable.
    */
   @Override
   public int getAssemblyType() {
      return 5;
   }

   /**
    * A variable assembly is a variable.
    */
   @Override
   public boolean isVariable() {
      return true;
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
    * Write the variable.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      if(variable != null) {
         variable.writeXML(writer);
      }
   }

   /**
    * Read the variable written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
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
      DefaultVariableAssembly assembly = (DefaultVariableAssembly) super.clone();
      assembly.variable = variable == null ? null : (AssetVariable) variable.clone();
      return assembly;
   }

   private AssetVariable variable;
}
