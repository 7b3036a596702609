/*
 * Opens the condition dialog with a column selection, the pre-, post- and top-N condition lists
 * and the aggregate info. The table name, condition name, source info and variable names come from
 * values read through get. The five objects are fields. writeContents writes each one inside its
 * own wrapper element only when it is non-null, and parseContents rebuilds each field whose
 * wrapper is present.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.SourceInfo;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Edit condition command
 */
public class EditConditionCommand extends WorksheetCommand {
   public EditConditionCommand() {
	}

   public EditConditionCommand(ColumnSelection columns, ConditionList preconds,
                               ConditionList postconds, ConditionList topns,
                               AggregateInfo ginfo) {
      this();
      this.selection = columns;
      this.preconds = preconds;
      this.postconds = postconds;
		this.topns = topns;
		this.ginfo = ginfo;
	}

   public void execute(WSContext context) {
      // Requires a "variables" ItemList holding only strings: each item is copied into a String
      // array, and a non-string item makes toArray throw ArrayStoreException.
      ItemList list = (ItemList)get("variables");
      String[] vars = Arrays.asList(list.toArray()).toArray(new String[0]);
		// The table name, condition name and source info are read from values put on the command
		// rather than from fields, so writeContents here does not write them.
		context.showConditionDialog(selection, preconds, postconds, topns, ginfo,
			(String) get("tableName"), (String) get("conditionName"),
			(SourceInfo) get("sourceInfo"), vars);
	}

   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // A null field writes nothing, so after parsing there is no way to tell a null value from
      // one that was never sent.
      if(selection != null) {
	 writer.println("<selection>");
	 selection.writeXML(writer);
	 writer.println("</selection>");
      }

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

      if(ginfo != null) {
	 writer.println("<ginfo>");
	 ginfo.writeXML(writer);
	 writer.println("</ginfo>");
      }
   }

   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      // parse the selection
      Element ele = Tool.getChildNodeByTagName(elem, "selection");

      // Each wrapper's first child element holds the object's XML. A missing wrapper leaves the
      // field at its current value.
      if(ele != null) {
	 selection = new ColumnSelection();
	 selection.parseXML(Tool.getFirstChildNode(ele));
      }

      // parse the preconditions
      ele = Tool.getChildNodeByTagName(elem, "preconds");

      if(ele != null) {
	 preconds = new ConditionList();
	 preconds.parseXML(Tool.getFirstChildNode(ele));
      }

      // parse the postconditions
      ele = Tool.getChildNodeByTagName(elem, "postconds");

      if(ele != null) {
	 postconds = new ConditionList();
	 postconds.parseXML(Tool.getFirstChildNode(ele));
      }

      // parse the top-n conditions
      ele = Tool.getChildNodeByTagName(elem, "topns");

      if(ele != null) {
	 topns = new ConditionList();
	 topns.parseXML(Tool.getFirstChildNode(ele));
      }

      // parse the group info
      ele = Tool.getChildNodeByTagName(elem, "ginfo");

      if(ele != null) {
	 ginfo = new AggregateInfo();
	 ginfo.parseXML(Tool.getFirstChildNode(ele));
      }
   }

   /**
    * The five fields are set by the constructor or by parseContents, and any of them may be null,
    * in which case the dialog receives null.
    */
   private ColumnSelection selection;
   private ConditionList preconds;
   private ConditionList postconds;
	private ConditionList topns;
	private AggregateInfo ginfo;
}
