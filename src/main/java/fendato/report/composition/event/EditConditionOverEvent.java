/*
 * Saves edited conditions into a worksheet assembly, creating a new condition assembly when the
 * name is unknown, then refreshes the view and applies an optional rename. The three condition
 * lists live in fields rather than in the event's keyed values, so writeContents and parseContents
 * carry them through XML themselves. A condition assembly receives only the pre list. A table
 * assembly receives all three lists and gains hidden columns for any attribute in the pre list
 * that its selection lacks.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ConditionAssembly;
import fendato.uql.asset.DefaultConditionAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * EditConditionOverEvent saves the edited list about the condition.
 */
public class EditConditionOverEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public EditConditionOverEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name specified name.
    * @param nname specified new name for a variable assembly.
    * @param info the runtime source info.
    * @param precond preconds.
    * @param postcond postconds.
    * @param topn topns.
    */
   public EditConditionOverEvent(String name, String nname, SourceInfo info,
      ConditionList precond, ConditionList postcond, ConditionList topn)
   {
      this();

      put("name", name);
      put("nname", nname);
      put("sourceInfo", info);
      preconds = precond;
      postconds = postcond;
      topns = topn;
   }

   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit Condition");
   }

   /**
    * Get the impacted assemblies.
    */
   @Override
   public String[] getAssemblies() {
      String aname = (String) get("name");
      return aname != null ? new String[] { aname } : new String[0];
   }

   /**
    * Process this event.
    */
   @Override
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String aname = (String) get("name");
      SourceInfo info = (SourceInfo) get("sourceInfo");
      WSAssembly obj = (WSAssembly) ws.getAssembly(aname);
      // add records that the assembly was created here. It later decides whether the assembly must
      // also be created in the view and laid out.
      boolean add = false;

      if(obj == null) {
         add = true;
         obj = new DefaultConditionAssembly(ws, aname);
         ((ConditionAssembly) obj).setAttachedType(1);
         ((ConditionAssembly) obj).setAttachedSource(info);
         ws.addAssembly(obj);
      }

      // The blank message is queued ahead of every refresh command added below.
      command.addCommand(new MessageCommand("", 0));

      // A condition assembly is updated only when the pre list is non-null; otherwise its list and
      // attached source stay as they were.
      if(obj instanceof ConditionAssembly && preconds != null) {
         ((ConditionAssembly) obj).setConditionList(preconds);
         ((ConditionAssembly) obj).setAttachedSource(info);
      }
      else if(obj instanceof TableAssembly) {
         TableAssembly table = (TableAssembly) obj;
         table.setPreConditionList(preconds);
         table.setPostConditionList(postconds);
         table.setRankingConditionList(topns);
         ColumnSelection cols = table.getColumnSelection();

         // Steps by two and reads only the even positions with getConditionItem. For each
         // attribute missing from the selection, a hidden clone is added so the condition can
         // refer to it without the column showing.
         for(int i = 0; i < preconds.getSize(); i += 2) {
            ColumnRef attr = (ColumnRef) preconds.getConditionItem(i)
               .getAttribute();

            if(!cols.containsAttribute(attr)) {
               attr = (ColumnRef) attr.clone();
               attr.setVisible(false);
               cols.addAttribute(attr);
            }
         }
      }

      // laidOut is true only when a newly created assembly was laid out here, which lets the
      // refresh below skip a second layout.
      boolean laidOut = false;

      if(add) {
         AssetEventUtil.createAssembly(rws, obj, command);
         laidOut = AssetEventUtil.layout(rws, getID(), command);
      }

      // When refreshing variables returns true, only the rename is applied. The column, data and
      // layout refresh below is then skipped.
      if(AssetEventUtil.refreshVariables(rws, aname, command)) {
         final String nname = (String) get("nname");

         if(nname != null && !nname.equals(aname)) {
            new RenameAssemblyEvent(aname, nname).process(rws, command);
         }
         return;
      }

      if(!laidOut) {
         AssetEventUtil.refreshColumnSelection(rws, aname, true, command);
         AssetEventUtil.loadTableData(rws, aname, true, true, command);
         AssetEventUtil.refreshAssembly(rws, aname, true, command);
         AssetEventUtil.layout(rws, getID(), command);
      }

      final String nname = (String) get("nname");

      if(nname != null && !nname.equals(aname)) {
         new RenameAssemblyEvent(aname, nname).process(rws, command);
      }
   }

   /**
    * Write the contents of this event.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // Each non-null list is wrapped in its own element around its XML; a null list writes
      // nothing.
      if(preconds != null) {
         writer.println("<preconds>");
         preconds.writeXML(writer);
         writer.println("</preconds>");
      }

      if(postconds != null) {
         writer.println("<postconds>");
         postconds.writeXML(writer);
         writer.println("</postconds>");
      }

      if(topns != null) {
         writer.println("<topns>");
         topns.writeXML(writer);
         writer.println("</topns>");
      }
   }

   /**
    * Read the content of this event.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element objectElem = Tool.getChildNodeByTagName(elem, "preconds");

      // A missing element leaves the field as it was. For an event built with the no-argument
      // constructor that is an empty list, so a list that was null when written comes back empty.
      if(objectElem != null) {
         preconds = new ConditionList();
         preconds.parseXML(Tool.getFirstChildNode(objectElem));
      }

      objectElem = Tool.getChildNodeByTagName(elem, "postconds");

      if(objectElem != null) {
         postconds = new ConditionList();
         postconds.parseXML(Tool.getFirstChildNode(objectElem));
      }

      objectElem = Tool.getChildNodeByTagName(elem, "topns");

      if(objectElem != null) {
         topns = new ConditionList();
         topns.parseXML(Tool.getFirstChildNode(objectElem));
      }
   }

   /**
    * Start as empty lists; the six-argument constructor overwrites them, possibly with null.
    */
   private ConditionList preconds = new ConditionList();
   private ConditionList postconds = new ConditionList();
   private ConditionList topns = new ConditionList();
}
