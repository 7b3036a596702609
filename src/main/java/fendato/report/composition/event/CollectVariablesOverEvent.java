/*
 * Applies variable values collected from the user to a runtime worksheet and refreshes what
 * depends on them. process converts each VariableValue's strings into a VariableTable and pushes
 * it into the query sandbox. If no assembly name is set, it resets the sandbox and rebuilds every
 * assembly. Otherwise it refreshes the named assembly and then every variable assembly. Date
 * ranges are refreshed last in both cases. The nested VariableValue holds a name, type and string
 * values and reads and writes them as a <variableValue> XML element. The event's values are kept
 * in a field and serialized the same way.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.VariableTable;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetObject;
import fendato.uql.asset.VariableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This event is fired when a variable collection is completed.
 */
public class CollectVariablesOverEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public CollectVariablesOverEvent() {
      super();
   }

   /**
    * Constructor.
    */
   public CollectVariablesOverEvent(VariableValue[] values, String assembly,
                                    boolean preview) {
      this();
      put("name", assembly);
      // The preview flag is stored as the string "true" or "false" under "recursive"; process
      // reads it back with "true".equals, so a missing key means false.
      put("recursive", ""+preview);
      this.values = values;
   }

   /**
    * Get the name of the event.
    * @return name of event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Collect Variables");
   }

   /**
    * Check if event is undoable.
    * @return <tt>true</tt> if undoable, <tt>false</tt> otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assembly names.
    * @return assembly names.
    */
   public String[] getAssemblies() {
      // No assembly names are reported; process itself decides what to refresh.
      return new String[] {};
   }

   /**
    * Process an event.
    * @param rws runtime worksheet.
    * @param box command dispatcher.
    */
   public void process(RuntimeWorksheet rws, AssetCommand box)
      throws Exception
   {
      String name = (String) get("name");
      boolean preview = "true".equals(get("recursive"));
      AssetQuerySandbox wbox = rws.getAssetQuerySandbox();
      Worksheet ws = rws.getWorksheet();
      // collected values
      VariableTable vtable = new VariableTable();
      // The assembly list is read once, before any refresh, and drives both refresh branches.
      Assembly[] assemblies = ws.getAssemblies();

      for(int i = 0; i < values.length; i++) {
         VariableValue value = values[i];

         // A value with null contents gets no entry at all in the table.
         if(value.getValues() != null) {
            Object[] val = new Object[value.getValues().length];

            for(int j = 0; j < val.length; j++) {
               String vstr = value.getValues()[j];
               // Only null maps to null; an empty string is still passed to Tool.getData with the
               // variable's type.
               val[j] = vstr == null ? null :
                  Tool.getData(value.getType(), vstr);
            }

            // One value is stored as a scalar and several as an Object array; an empty array is
            // stored as is.
            vtable.put(value.getName(), val.length == 1 ? val[0] : val);
         }
      }

      // The sandbox receives the new variables before any assembly is rebuilt, so the loads below
      // see them.
      wbox.refreshVariableTable(vtable);

      // Queues a MessageCommand with empty text and level 0 ahead of every refresh command.
      box.addCommand(new MessageCommand("", 0));

      // refresh all
      if(name == null) {
         // reset the sandbox so that all assemblies refresh with the new
         // variable values
         wbox.reset();

         // Every assembly is cast to WSAssembly, re-created, loaded without preview, then
         // refreshed, in that order.
         for(int i = 0; i < assemblies.length; i++) {
            AssetEventUtil.createAssembly(rws,(WSAssembly)assemblies[i], box);
            AssetEventUtil.loadTableData(rws, assemblies[i].getName(), false, false, box);
            AssetEventUtil.refreshAssembly(rws, assemblies[i].getName(), false, box);
         }

         AssetEventUtil.layout(rws, getID(), box);
      }
      // refresh primary and dependents
      else {
         // Uses the event's preview flag for the named assembly: column selection first, then
         // data, then the assembly view.
         AssetEventUtil.refreshColumnSelection(rws, name, preview, box);

         AssetEventUtil.loadTableData(rws, name, preview, true, box);

         AssetEventUtil.refreshAssembly(rws, name, preview, box);

         // Variable assemblies are rebuilt without preview even when the named assembly was
         // refreshed in preview.
         for(int i = 0; i < assemblies.length; i++) {
            if(assemblies[i] instanceof VariableAssembly) {
               AssetEventUtil.createAssembly(rws,(WSAssembly)assemblies[i], box);
               AssetEventUtil.loadTableData(rws, assemblies[i].getName(), false, false, box);
               AssetEventUtil.refreshAssembly(rws, assemblies[i].getName(), false, box);
            }
         }

         AssetEventUtil.layout(rws, getID(), box);
      }

      // refresh the dates of date range asssembly
      AssetEventUtil.refreshDateRange(ws, box);
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter writer) {
      // Values follow the superclass properties inside a <values> element, using the format
      // parseContents reads back.
      super.writeContents(writer);

      if(values != null) {
         writer.println("<values>");

         for(int i = 0; i < values.length; i++) {
            values[i].writeXML(writer);
         }

         writer.println("</values>");
      }
   }

   /**
    * parse the contents.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      elem = Tool.getChildNodeByTagName(elem, "values");

      if(elem != null) {
         NodeList children = Tool.getChildNodesByTagName(elem, "variableValue");
         values = new VariableValue[children.getLength()];

         for(int i = 0; i < values.length; i++) {
            values[i] = new VariableValue();
            values[i].parseXML((Element) children.item(i));
         }
      }
   }

   /**
    * Set by the three-argument constructor or by parseContents; null otherwise.
    */
   private VariableValue[] values;

   /**
    * Carries one variable's name, type name and raw string values between client and server;
    * process converts the strings using the type.
    */
   public static class VariableValue implements AssetObject {
      public VariableValue() {
      }

      public VariableValue(String name, String type, String[] values) {
         this();
         this.name = name;
         this.type = type;
         this.values = values;
      }

      /**
       * Write assembly information to xml format.
       * @param writer writer.
       */
      public void writeXML(PrintWriter writer) {
         // The class attribute records the runtime class name. Name and type are escaped, while
         // each value is written raw inside a CDATA section.
         writer.println("<variableValue class=\"" + getClass().getName() + "\"");
         writer.print(" name=\"" + Tool.escape(name) + "\"");
         writer.print(" type=\"" + Tool.escape(type) + "\"");
         writer.print(" >");

         // When values is null no <values> child is written, so parseXML leaves values null and
         // process skips this variable.
         if(values != null) {
            writer.println("<values>");

            for(int i = 0; i < values.length; i++) {
               writer.println("<value><![CDATA[" + values[i] + "]]></value>");
            }

            writer.println("</values>");
         }

         writer.println("</variableValue>");
      }

      /**
       * Parse assembly information in xml element.
       * @param root the root element.
       * @exception Exception if assembly fail to be parsed.
       */
      public void parseXML(Element root) throws Exception {
         // Reads name and type from attributes and each <value> child in document order; a missing
         // <values> child leaves values as it was.
         name = Tool.getAttribute(root, "name");
         type = Tool.getAttribute(root, "type");
         Element elem = Tool.getChildNodeByTagName(root, "values");

         if(elem != null) {
            NodeList nodes = Tool.getChildNodesByTagName(elem, "value");
            values = new String[nodes.getLength()];

            for(int i = 0; i < nodes.getLength(); i++) {
               elem = (Element) nodes.item(i);
               values[i] = Tool.getValue(elem);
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

      public String toString() {
         // Produces text such as VariableValue:[x, string][a, b], or ends in null when there are
         // no values.
         return "VariableValue:[" + name + ", " + type + "]" + (values == null ? null : Arrays.asList(values));
      }

      /**
       * Clone this object.
       */
      public Object clone() {
         // Returns a shallow copy from Object.clone that shares the values array, or null if the
         // clone fails.
         try {
            return super.clone();
         }
         catch(Exception ex) {
            return null;
         }
      }

      private String name;
      private String[] values;
      private String type;
   }
}
