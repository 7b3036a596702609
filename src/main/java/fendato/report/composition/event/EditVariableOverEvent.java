/*
 * Checks an edited AssetVariable and stores it in the worksheet, creating a variable assembly when
 * none exists under the given name and renaming it when a new name is given. The variable lives in
 * a field, not in the event properties, so parseContents and writeContents carry it as a
 * variablenode child element. process first parses every value with a new instance of the
 * variable's type node. Any exception there queues a format error with the exception text and
 * returns before the worksheet is touched.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.AssetVariable;
import fendato.uql.asset.DefaultVariableAssembly;
import fendato.uql.asset.VariableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.schema.XValueNode;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class EditVariableOverEvent extends WorksheetEvent {
   public EditVariableOverEvent() {
     super();
   }

   public EditVariableOverEvent(String name, String nname, AssetVariable var) {
      this();

      this.variable = var;

      put("name", name);
      put("nname", nname);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Edit Variable");
   }

   public String[] getAssemblies() {
      String name = (String) get("name");
      return name != null ? new String[] {name} : new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand commands)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();

      try {
         Object[] vals = variable.getValues();
         XValueNode vnode = (XValueNode)variable.getTypeNode().newInstance();

         // validate each value against the variable's type
         if(vals != null && vals.length != 0) {
            for(int i = 0; i < vals.length; i++) {
               // Each value must be a String; null is parsed as an empty string, and a value of
               // another type throws ClassCastException, which is caught and reported as a format
               // error.
               String tmp = (String) vals[i];

               if(tmp == null) {
                  tmp = "";
               }

               vnode.parse(tmp);
            }
         }
      }
      catch(Exception ex) {
         commands.addCommand(new MessageCommand(
            Catalog.getCatalog().getString("common.dataFormatErrorParam", ex.getMessage()), 5));
         return;
      }

      VariableAssembly assembly = null;
      String name = (String) get("name");

      if(name != null) {
	 assembly = (VariableAssembly) ws.getAssembly(name);
      }
      // With no name, or no assembly under it, a new assembly is made under the variable's own
      // name, which then becomes the old name for the rename check below; it is added, created on
      // the client, refreshed and laid out.
      if(assembly == null) {
	 name = variable.getName();
	 assembly = new DefaultVariableAssembly(ws, name);
	 assembly.setVariable(variable);

	 ws.addAssembly(assembly);
	 AssetEventUtil.createAssembly(rws, assembly, commands);
	 AssetEventUtil.refreshAssembly(rws, name, true, commands);
	 AssetEventUtil.layout(rws, getID(), commands);
      }
      else {
	 assembly.setVariable(variable);
	 AssetEventUtil.refreshAssembly(rws, name, true, commands);
      }

      String nname = (String) get("nname");

      // The rename runs only after the assembly exists in the worksheet under name.
      if(nname != null && !nname.equals(name)) {
	 RenameAssemblyEvent levent = new RenameAssemblyEvent(name, nname);
	 levent.process(rws, commands);
      }

      commands.addCommand(new MessageCommand("", 0));
   }

   /**
    * The first child of a variablenode element becomes a new AssetVariable; without that element
    * the field keeps its earlier value.
    */
   protected void parseContents(Element tag) throws Exception {
      super.parseContents(tag);

      Element node = Tool.getChildNodeByTagName(tag, "variablenode");

      if(node != null) {
	 this.variable = new AssetVariable();
	 variable.parseXML(Tool.getFirstChildNode(node));
      }
   }

   /**
    * Writes the element that parseContents reads back, wrapping the variable's XML in a
    * variablenode tag.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(variable != null) {
	 writer.println("<variablenode>");
	 variable.writeXML(writer);
	 writer.println("</variablenode>");
      }
   }

   /**
    * Starts as an empty AssetVariable, so an event built by the no-argument constructor still has
    * a variable for process and writeContents.
    */
   private AssetVariable variable = new AssetVariable();
}
