/*
 * Carries repository entries and field values between server and client as XML. writeContents
 * emits each entry's own XML, then a field element for each non-null field: an XMLSerializable
 * field is wrapped with its own XML, and any other field is placed as its string inside CDATA.
 * parseContents rebuilds both arrays from the child entry and field elements.
 */
package fendato.analytic.composition.command;

import fendato.sree.RepositoryEntry;
import fendato.uql.erm.AbstractDataRef;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SetHyperLinkInfoCommand is a reusable component for handling
 * the set HyperLink info of a viewsheet.
 *
 */
public class SetHyperLinkInfoCommand extends ViewsheetCommand {
   /**
	 * Get view reports.
	 */
	public RepositoryEntry[] getReports() {
		return reports;
	}

   /**
	 * Set view reports.
	 */
	public void setReports(RepositoryEntry[] entrys) {
		// Null is replaced by an empty array, so the write loops can read the length without a
		// null check.
		this.reports = entrys == null ? new RepositoryEntry[0] : entrys;
	}

	/**
	 * Get view fields.
	 */
	public Object[] getFields() {
		return fields;
	}

   /**
	 * Set view fields.
	 */
	public void setFields(Object[] values) {
		this.fields = values == null ? new Object[0] : values;
	}

	/**
	 * Get the XML corresponding to this object.
	 */
	protected void writeContents(PrintWriter writer) {
		super.writeContents(writer);

		for(int i = 0; i < reports.length; i++) {
			reports[i].writeXML(writer);
		}

		for(int i = 0; i < fields.length; i++) {
         // Null fields are skipped, so after a write and a parse the fields array can be shorter
         // and its indexes can shift.
         if(fields[i] != null) {
            if(fields[i] instanceof XMLSerializable) {
      			writer.println("<field>");
               ((XMLSerializable) fields[i]).writeXML(writer);
      			writer.println("</field>");
            }
            else {
               writer.println("<field><![CDATA[" + fields[i] + "]]></field>");
            }
         }
		}
	}

	/**
	 * Parse the xml element itself.
	 */
	protected void parseContents(Element elem) throws Exception {
		super.parseContents(elem);

		NodeList list = Tool.getChildNodesByTagName(elem, "entry");

		reports = new RepositoryEntry[list.getLength()];

      for(int i = 0; i < list.getLength(); i++) {
         reports[i] = new RepositoryEntry();
			reports[i].parseXML((Element) list.item(i));
      }

		list = Tool.getChildNodesByTagName(elem, "field");
		fields = new Object[list.getLength()];

		for(int i = 0; i < list.getLength(); i++) {
			Element felem = (Element) list.item(i);
         // Only a dataRef child makes the field a data ref; any other field element is read as its
         // text value.
         Element node2 = Tool.getChildNodeByTagName(felem, "dataRef");

         if(node2 != null) {
            fields[i] = AbstractDataRef.createDataRef(node2);
         }
         else {
            fields[i] = Tool.getValue(felem);
         }
		}
	}

	private RepositoryEntry[] reports = new RepositoryEntry[0];
	/**
	 * Starts as an empty String array; setFields and parseContents replace it with arrays of other
	 * types.
	 */
	private Object[] fields = new String[0];
}
