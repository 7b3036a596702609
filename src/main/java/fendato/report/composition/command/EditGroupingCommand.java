/*
 * Opens the grouping dialog for one data ref out of a list of candidate refs. The name, data type,
 * source info, named group info and variable names are read through get. The two refs are fields:
 * writeContents writes them as dataRefs and theDataRef XML, and parseContents rebuilds them
 * through AbstractDataRef.createDataRef.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.NamedGroupInfo;
import fendato.uql.asset.SourceInfo;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Edit grouping command
 */
public class EditGroupingCommand extends WorksheetCommand {
   public EditGroupingCommand() {
	}

   /**
	 * Constructor.
	 */
   public EditGroupingCommand(DataRef[] attributes, DataRef attribute) {
      this();
		this.attributes = attributes;
		this.attribute = attribute;
	}

   public void execute(WSContext context) {
      String name = (String) get("name");
		String type = (String) get("dataType");
		SourceInfo sinfo = (SourceInfo) get("sourceInfo");
		NamedGroupInfo info = (NamedGroupInfo) get("groupInfo");
      ItemList list = (ItemList)get("variables");
      // Every item in "variables" must be a string, or copying the items into the String array
      // throws ArrayStoreException.
      String[] vars = Arrays.asList(list.toArray()).toArray(new String[0]);
      context.showGroupingDialog(name, type, sinfo, attribute, attributes,
										 info, vars);
	}

   protected void writeContents(PrintWriter writer) {
		super.writeContents(writer);
		// The refs are written with no per-item wrapper, and parseContents reads back only the
		// dataRef children of dataRefs.
		if(attributes != null) {
			writer.println("<dataRefs>");

			for(int i=0; i<attributes.length; i++)
				attributes[i].writeXML(writer);

			writer.println("</dataRefs>");
		}

		// A null ref writes no element, and parseContents then keeps the field's previous value.
		if(attribute != null) {
			writer.println("<theDataRef>");
			attribute.writeXML(writer);
			writer.println("</theDataRef>");
		}
	}

   protected void parseContents(Element elem) throws Exception {
		super.parseContents(elem);

		Element ele1 = Tool.getChildNodeByTagName(elem, "dataRefs");
		Element ele2 = Tool.getChildNodeByTagName(elem, "theDataRef");

		if(ele1 != null) {
			NodeList nl = Tool.getChildNodesByTagName(ele1, "dataRef");
			// The array size equals the number of data ref elements in dataRefs.
			attributes = new DataRef[nl.getLength()];

			for(int i = 0; i < nl.getLength(); i++) {
				Element elem2 = (Element) nl.item(i);
				DataRef ref = AbstractDataRef.createDataRef(elem2);
				attributes[i] = ref;
			}
		}

		if(ele2 != null) {
			// The single ref is rebuilt from the first element child of theDataRef.
			attribute = AbstractDataRef.createDataRef(Tool.getFirstChildNode(ele2));
		}
	}

   /**
    * Both fields may be null, and the dialog receives whatever they hold.
    */
   private DataRef[] attributes;
   private DataRef attribute;
}
