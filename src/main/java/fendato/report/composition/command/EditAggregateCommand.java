/*
 * Opens the aggregate dialog for a named table, passing the stored aggregate info and a map from
 * data refs to arrays of group names. The table name and aggregate info go in through put and come
 * back through get. The group map is instead a field, which writeContents writes as groupMap,
 * pair, column and names XML and parseContents rebuilds.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Edit aggregate command
 */
public class EditAggregateCommand extends WorksheetCommand {
   public EditAggregateCommand() {
   }
   
   /**
	 * Constructor.
	 */
   public EditAggregateCommand(String tname, AggregateInfo info, Map groupmap) {
      this();
		put("tname", tname);
		put("groupInfo", info);

		// The group map is kept in a field rather than put with the other values, so writeContents
		// and parseContents handle its XML below.
		this.groupmap = groupmap;
   }

   public void execute(WSContext context) {
      String tname = (String) get("tname");
		AggregateInfo info = (AggregateInfo) get("groupInfo");

		context.showAggregateDialog(tname, groupmap, info);
   }

   protected void writeContents(PrintWriter writer) {
		super.writeContents(writer);

		// write group map
		if(groupmap != null) {
			writer.println("<groupMap>");

			for(Iterator itr = groupmap.keySet().iterator(); itr.hasNext(); ) {
				// Each key must be a DataRef and each value a String array, or these casts throw
				// ClassCastException.
				DataRef attr = (DataRef) itr.next();
				writer.println("<pair>");
				writer.println("<column>");
				attr.writeXML(writer);
				writer.println("</column>");
				writer.println("<names>");
				String grp[] = (String[]) groupmap.get(attr);

				for(int i = 0; i < grp.length; i++) {
					// Group names are escaped before they go into the group attribute, and
					// parseContents reads them back from that same attribute.
					writer.println("<name group=\"" + Tool.escape(grp[i]) + "\" />");
				}

				writer.println("</names>");
				writer.println("</pair>");
			}

			writer.println("</groupMap>");
		}
	}

   protected void parseContents(Element elem) throws Exception {
		super.parseContents(elem);

		// parse the group map
		Element ele = Tool.getChildNodeByTagName(elem, "groupMap");

		if(ele != null) {
			NodeList nl = Tool.getChildNodesByTagName(ele, "pair");

			// An existing map is reused, so parsed pairs are added to the entries already there
			// and replace any with an equal key.
			if(groupmap == null) {
				groupmap = new HashMap();
			}

			for(int i = 0; i < nl.getLength(); i++) {
				Element pairelem = (Element) nl.item(i);
				ColumnRef col = new ColumnRef();
				Element clemelem = Tool.getChildNodeByTagName(pairelem, "column");
				// The key is rebuilt as a ColumnRef from the column element's first child element,
				// whatever DataRef type was written.
				col.parseXML(Tool.getFirstChildNode(clemelem));
				List list = new ArrayList();
				NodeList namenl = Tool.getChildNodesByTagName(
					Tool.getChildNodeByTagName(pairelem, "names"), "name");

				for(int j = 0; j < namenl.getLength(); j++) {
					Element goupelem = (Element) namenl.item(j);
					String name = Tool.getAttribute(goupelem, "group");
					list.add(name);
				}

				// An empty names element gives an empty array, not null.
				String[] names = new String[list.size()];
				list.toArray(names);
				groupmap.put(col, names);
			}
		}
   }

   private Map groupmap;
};
