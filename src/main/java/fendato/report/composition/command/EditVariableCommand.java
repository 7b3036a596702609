/*
 * Opens the variable dialog for a named item with an asset variable held in a field. writeContents
 * writes that variable directly, and parseContents rebuilds it from a child element named
 * variable.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.AssetVariable;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Edit variable command.
 */
public class EditVariableCommand extends WorksheetCommand {
   public EditVariableCommand() {
	}

   /**
	 * Constructor.
	 */
   public EditVariableCommand(String tname, AssetVariable var) {
      this();
		put("name", tname);
		this.variable = var;
	}

   public void execute(WSContext context) {
      String name = (String) get("name");
		context.showVariableDialog(name, variable);
	}

   protected void writeContents(PrintWriter writer) {
		super.writeContents(writer);

		if(variable != null) {
			// No wrapper is added here, and parseContents looks for a child named variable, so the
			// round trip depends on the variable's own XML using that tag.
			variable.writeXML(writer);
		}
	}

   protected void parseContents(Element elem) throws Exception {
		super.parseContents(elem);

		Element ele = Tool.getChildNodeByTagName(elem, "variable");

		if(ele != null) {
			variable = new AssetVariable();
			variable.parseXML(ele);
		}
	}

   private AssetVariable variable;
}
