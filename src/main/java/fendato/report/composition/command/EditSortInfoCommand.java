/*
 * Opens the sort column dialog for the table named by "tname", with the sort info stored under
 * "sortinfo" and two column lists, the available columns and the selected ones. The lists are
 * fields. writeContents writes them inside availableColumns and selectedColumns elements, and
 * parseContents rebuilds them as ColumnRef arrays.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.SortInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Edit sort info command
 */
public class EditSortInfoCommand extends WorksheetCommand {
   public EditSortInfoCommand() {
	}

   /**
	 * Constructor.
	 */
   public EditSortInfoCommand(ColumnRef[] availableColumns,
										ColumnRef[] selectedColumns) {
      this();
		this.availableColumns = availableColumns;
		this.selectedColumns = selectedColumns;
	}

   public void execute(WSContext context) {
      String tname = (String) get("tname");
      SortInfo info = (SortInfo) get("sortinfo");
		context.showSortColumnDialog(tname, availableColumns, selectedColumns, info);
	}

   protected void writeContents(PrintWriter writer) {
		super.writeContents(writer);

		if(availableColumns != null) {
			writer.println("<availableColumns>");

			// Columns are written one after another with no per-column wrapper, so parsing treats
			// each dataRef element as one ColumnRef.
			for(int i=0; i<availableColumns.length; i++)
				availableColumns[i].writeXML(writer);

			writer.println("</availableColumns>");
		}

		// A null list writes no wrapper, and parseContents then leaves that field at its current
		// value, which is null by default.
		if(selectedColumns != null) {
			writer.println("<selectedColumns>");

			for(int i=0; i<selectedColumns.length; i++)
				selectedColumns[i].writeXML(writer);

			writer.println("</selectedColumns>");
		}
	}

   protected void parseContents(Element elem) throws Exception {
		super.parseContents(elem);

		Element ele = Tool.getChildNodeByTagName(elem, "availableColumns");

		if(ele != null) {
			NodeList nl = Tool.getChildNodesByTagName(ele, "dataRef");
			// The array is sized to the dataRef count, so order and length follow the document.
			availableColumns = new ColumnRef[nl.getLength()];

			for(int i = 0; i < nl.getLength(); i++) {
				ColumnRef col = new ColumnRef();
				col.parseXML((Element) nl.item(i));
				availableColumns[i] = col;
			}
		}

		// The selected list is parsed the same way as the available one: each dataRef child
		// becomes one ColumnRef, so three children give a three-element array.
		ele = Tool.getChildNodeByTagName(elem, "selectedColumns");
		
		if(ele != null) {
			NodeList nl = Tool.getChildNodesByTagName(ele, "dataRef");
			selectedColumns = new ColumnRef[nl.getLength()];

			for(int i=0; i<nl.getLength(); i++) {
				ColumnRef col = new ColumnRef();
				col.parseXML((Element) nl.item(i));
				selectedColumns[i] = col;
			}
		}
	}

   /**
    * Both lists default to null, and the dialog gets null for any list that neither the
    * constructor nor parsing set.
    */
   private ColumnRef[] availableColumns = null;
   private ColumnRef[] selectedColumns = null;
}
