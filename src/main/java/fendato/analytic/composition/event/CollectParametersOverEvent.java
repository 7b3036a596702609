/*
 * Carries the values entered in a parameter dialog, turns them into a variable table and pushes it
 * into the asset query sandboxes of the viewsheet and of all embedded viewsheets before resetting
 * and refreshing. The entries come from the constructor or from parseContents, and writeContents
 * writes them back as XML. The nested VariableValue holds a name, a type name and raw string
 * values, with its own XML form used by those two methods. process needs values to be set before
 * it runs, because it iterates the array without a null check.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.VariableTable;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetObject;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * For collecting the parameters in the parameter dialog
 */
public class CollectParametersOverEvent extends ViewsheetEvent  {

   public CollectParametersOverEvent() {
      super();
   }

   /**
    * For collecting parameters in the parameter dialog
    * @param values parameter values
    * @param name viewsheet name
    * @param changed the recursive flag.
    */
   public CollectParametersOverEvent(VariableValue[] values,
                                     String name, boolean changed)
   {
      this();
      put("name", name);
      // The flag is stored as the text "true" or "false", and process compares it with "true".
      put("recursive", changed + "");
      this.values = values;
   }

   /**
    * Get the name of this event.
    * @return the event name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Collect Variables");
   }

   /**
    * Check if this coordinate execution is undoable.
    * @return true if undoable, false otherwise.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get assemblies that this event is associated to.
    * @return the GUI names of associated assemblies.
    */
   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process this viewsheet event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
         throws Exception
   {
      String name = (String) get("name");
      boolean recursive = "true".equals(get("recursive"));
      VariableTable vars = new VariableTable();

      for(int i = 0; i < values.length; i++) {
         VariableValue value = values[i];
         // Each string is converted by Tool.getData according to the declared type; a null or
         // empty string becomes null.
         Object data = new Object[value.getValues().length];

         for(int j = 0; j < ((Object[]) data).length; j++) {
            String val = value.getValues()[j];
            ((Object[]) data)[j] = val == null || val.length() == 0 ? null :
               Tool.getData(value.getType(), val);
         }

         // A single value is stored unwrapped, so ["5"] stores one converted object, while
         // ["a","b"] stores a two-element array and no values stores an empty array.
         vars.put(value.getName(), ((Object[]) data).length == 1 ? ((Object[]) data)[0] : data);
      }

      // The OK message is added before the viewsheet check, so it is sent even when there is no
      // viewsheet.
      MessageCommand mcommand = new MessageCommand("", MessageCommand.OK);
      command.addCommand(mcommand);

      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      // Variables are pushed down before the sandbox reset so that the reset and refresh use the
      // new values.
      resetVariable(box, rvs.getViewsheet(), vars);

      ChangedAssemblyList clist = createList(false, this, command, rvs, getLinkURI());
      rvs.getViewsheetSandbox().reset(null, clist);
      VSEventUtil.refreshViewsheet(rvs, this, getID(), getLinkURI(), command, false, true, clist);
   }

   /**
    * The method recurses depth first: each embedded viewsheet's sandbox is found by its absolute
    * name and handled before this level's own asset query sandbox.
    */
   private void resetVariable(ViewsheetSandbox wbox, Viewsheet vs,
                              VariableTable vars) throws Exception
   {
      Assembly[] vassemblies = vs.getAssemblies();

      for(int i = 0; i < vassemblies.length; i++) {
         Assembly assembly = vassemblies[i];

         if(!(assembly instanceof Viewsheet)) {
            continue;
         }

         ViewsheetSandbox vbox = wbox.getSandbox(assembly.getAbsoluteName());
         resetVariable(vbox, (Viewsheet) assembly, vars);
      }

      AssetQuerySandbox box = wbox.getAssetQuerySandbox();

      // A sandbox that has no asset query sandbox is skipped at this level, but its embedded
      // viewsheets were still handled above.
      if(box != null) {
         box.refreshVariableTable(vars);
      }
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // The values element is written only when entries exist; parseContents leaves the field
      // unchanged when that element is missing.
      if(values != null) {
         writer.println("<values>");

         for(int i = 0; i < values.length; i++) {
            values[i].writeXML(writer);
         }

         writer.println("</values>");
      }
   }

   @Override
   protected void parseContents(Element root) throws Exception {
      super.parseContents(root);
      Element values = Tool.getChildNodeByTagName(root, "values");

      if(values != null) {
         NodeList nodes = Tool.getChildNodesByTagName(values, "variableValue");
         // The array is sized to the number of variableValue children, and each child is parsed in
         // document order.
         this.values = new VariableValue[nodes.getLength()];

         for(int i = 0; i < this.values.length; i++) {
            VariableValue value = new VariableValue();
            value.parseXML((Element) nodes.item(i));
            this.values[i] = value;
         }
      }
   }

   private VariableValue[] values;

   public static class VariableValue implements AssetObject {
      public VariableValue() {
      }

      public VariableValue(String name, String type, String[] values) {
         this();

         this.name = name;
         this.type = type;
         this.values = values;
      }

      public void writeXML(PrintWriter writer) {
         // The class attribute records the runtime class name; the name and type are escaped, and
         // each value is written inside a CDATA section.
         writer.print("<variableValue " + "class=\"" +
                      getClass().getName() + "\"");
         writer.print(" name=\"" + Tool.escape(name) + "\"");
         writer.print(" type=\"" + Tool.escape(type) + "\"");
         writer.print(" >");

         if(values != null) {
            writer.println("<values>");

            for(int i = 0; i < values.length; i++) {
               writer.println("<value><![CDATA[" + values[i] + "]]></value>");
            }

            writer.println("</values>");
         }

         writer.println("</variableValue>");
      }

      public void parseXML(Element elem) throws Exception {
         name = Tool.getAttribute(elem, "name");
         type = Tool.getAttribute(elem, "type");
         Element values = Tool.getChildNodeByTagName(elem, "values");

         // When there is no values element, the field keeps its previous content.
         if(values != null) {
            NodeList nodes = Tool.getChildNodesByTagName(values, "value");
            this.values = new String[nodes.getLength()];

            for(int j = 0; j < nodes.getLength(); j++) {
               Element elem2 = (Element) nodes.item(j);
               // The j-th value element fills slot j, so order is kept across a write and parse
               // round trip.
               this.values[j] = Tool.getValue(elem2);
            }
         }
      }

      public String[] getValues() {
         return values;
      }

      public String getName() {
         return name;
      }

      public String getType() {
         return type;
      }

      @Override
      public String toString() {
         return "VariableValue:[" + name + ", " + type + "]" +
            (values == null ? null : Arrays.asList(values));
      }

      @Override
      public Object clone() {
         try {
            // super.clone makes a shallow copy, so the copy shares the values array; any exception
            // yields null instead of being thrown.
            return super.clone();
         }
         catch(Exception e) {
            return null;
         }
      }

      private String name;
      private String[] values;
      private String type;
   }
}
