package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.AssetObject;
import fendato.uql.schema.UserVariable;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * CollectVariablesCommand asks the user for the values of the variables a
 * worksheet table needs before it runs; the client answers with a collect
 * variables over event.
 */
public class CollectVariablesCommand extends WorksheetCommand {
   /**
    * Create a command.
    */
   public CollectVariablesCommand() {
      super();
   }

   /**
    * Create a command.
    * @param vars the variables to ask for.
    * @param table the table that needs them, or null for the whole worksheet.
    * @param checkConn true if the values are data source connection values
    * to be tested.
    */
   public CollectVariablesCommand(VariableInfo[] vars, String table,
                                  boolean checkConn) {
      this();
      this.vars = vars;
      put("table", table);
      put("checkConn", checkConn + "");
   }

   /**
    * Show the variable input dialog.
    */
   public void execute(WSContext context) {
      context.showVariableInputDialog(vars, (String) get("table"),
                                      "true".equals(get("checkConn")));
   }

   /**
    * Write the values and the variables.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      writer.println("<variables>");

      for(int i = 0; vars != null && i < vars.length; i++) {
         vars[i].writeXML(writer);
      }

      writer.println("</variables>");
   }

   /**
    * Parse the values and the variables.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element vnode = Tool.getChildNodeByTagName(elem, "variables");
      NodeList nodes = vnode == null ? null :
         Tool.getChildNodesByTagName(vnode, "variableInfo");
      vars = new VariableInfo[nodes == null ? 0 : nodes.getLength()];

      for(int i = 0; i < vars.length; i++) {
         vars[i] = new VariableInfo();
         vars[i].parseXML((Element) nodes.item(i));
      }
   }

   /**
    * A variable to ask for: its name, label, data type, the values to choose
    * from and the values given so far.
    */
   public static class VariableInfo implements AssetObject {
      /**
       * Create a variable info.
       */
      public VariableInfo() {
         super();
      }

      /**
       * Create the info of a variable.
       * @param var the variable.
       */
      public VariableInfo(UserVariable var) {
         this();
         name = var.getName();
         alias = var.getAlias();
         type = var.getTypeNode() == null ? Tool.STRING : var.getTypeNode().getType();
         choices = toStrings(var.getChoices());
         values = toStrings(var.getValues());
         multiple = var.isMultipleSelection();
      }

      /**
       * Get the variable name.
       */
      public String getName() {
         return name;
      }

      /**
       * Get the data type of the values.
       */
      public String getType() {
         return type;
      }

      /**
       * Write the info as XML.
       */
      public void writeXML(PrintWriter writer) {
         writer.print("<variableInfo name=\"" + Tool.escape(name) +
            "\" type=\"" + Tool.escape(type) + "\" multiple=\"" + multiple + "\"");

         if(alias != null) {
            writer.print(" alias=\"" + Tool.escape(alias) + "\"");
         }

         writer.println(">");
         writeValues(writer, "choice", choices);
         writeValues(writer, "value", values);
         writer.println("</variableInfo>");
      }

      /**
       * Parse the info from XML.
       */
      public void parseXML(Element elem) throws Exception {
         name = Tool.getAttribute(elem, "name");
         alias = Tool.getAttribute(elem, "alias");
         type = Tool.getAttribute(elem, "type");
         multiple = "true".equals(Tool.getAttribute(elem, "multiple"));
         choices = parseValues(elem, "choice");
         values = parseValues(elem, "value");
      }

      /**
       * Clone the info.
       */
      public Object clone() {
         try {
            return super.clone();
         }
         catch(CloneNotSupportedException ex) {
            return null;
         }
      }

      private static String[] toStrings(Object[] arr) {
         if(arr == null) {
            return new String[0];
         }

         String[] strs = new String[arr.length];

         for(int i = 0; i < arr.length; i++) {
            strs[i] = arr[i] == null ? null : Tool.toString(arr[i]);
         }

         return strs;
      }

      private static void writeValues(PrintWriter writer, String tag, String[] arr) {
         for(int i = 0; arr != null && i < arr.length; i++) {
            writer.println("<" + tag + ">" + Tool.escape(arr[i] == null ? "" : arr[i]) +
               "</" + tag + ">");
         }
      }

      private static String[] parseValues(Element elem, String tag) {
         NodeList nodes = Tool.getChildNodesByTagName(elem, tag);
         String[] arr = new String[nodes.getLength()];

         for(int i = 0; i < arr.length; i++) {
            String val = Tool.getValue(nodes.item(i));
            arr[i] = val == null ? "" : val;
         }

         return arr;
      }

      private String name;
      private String alias;
      private String type;
      private String[] choices;
      private String[] values;
      private boolean multiple;
   }

   private VariableInfo[] vars;
}
