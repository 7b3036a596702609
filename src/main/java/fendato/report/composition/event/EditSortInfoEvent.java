/*
 * Prepares the sort editor for one table without changing it. process collects the table's current
 * columns in selection order and takes a validated copy of its sort info. It sends both, together
 * with the columns the caller chose, in one EditSortInfoCommand. The chosen columns are held as
 * ColumnRefs in a field. They are built from ColumnInfo in the constructor or rebuilt from XML,
 * and writeContents and parseContents carry them across serialization.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.EditSortInfoCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.SortInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EditSortInfoEvent extends WorksheetEvent {
    public EditSortInfoEvent() {
    }

    /**
     * Create a edit table sort info event.
     */
    public EditSortInfoEvent(String name, ColumnInfo[] colInfos) {
	this();

        put("tname", name);
        selectedColumns = getColumnRefs(colInfos);
    }

    /**
     * Get the name of the event.
     */
    public String getName() {
        return Catalog.getCatalog().getString("Edit Sorting");
    }

    public String[] getAssemblies() {
	return new String[0];
    }

    public void process(RuntimeWorksheet rws, AssetCommand cmd)
	throws Exception {
	Worksheet ws = rws.getWorksheet();
	String name = (String) get("tname");
	TableAssembly table = (TableAssembly) ws.getAssembly(name);

	// An unknown table name produces no command.
	if(table == null)
	    return;

	ColumnSelection columns = table.getColumnSelection();
	// The array is sized from the attribute count and filled from the enumeration, with each
	// attribute cast to ColumnRef.
	ColumnRef[] ncolumns = new ColumnRef[columns.getAttributeCount()];
	Enumeration e = columns.getAttributes();
	int i = 0;

	while(e.hasMoreElements()) {
	    ncolumns[i] = (ColumnRef) e.nextElement();
	    i++;
	}

	SortInfo info = table.getSortInfo();

	// work on a copy so the table's own sort info stays unchanged
	if(info != null) {
	    info = (SortInfo) info.clone();
	    // validate against the current columns
	    info.validate(columns);
	}

	// The command carries two column lists, all of the table's columns and the ones the caller
	// selected; a table without sort info sends a null sortinfo.
	EditSortInfoCommand cmd0 = new EditSortInfoCommand(ncolumns,
	    selectedColumns);

	cmd0.put("tname", name);
	cmd0.put("sortinfo", info);
	cmd.addCommand(cmd0);
    }

    /**
     * Write contents to the stream.
     */
    protected void writeContents(PrintWriter writer) {
        super.writeContents(writer);

	// Every selected column is written inside one selectedColumns element, whose dataRef children
	// parseContents reads back.
	writer.println("<selectedColumns>");

	for(int i = 0; i < selectedColumns.length; i++) {
	    selectedColumns[i].writeXML(writer);
	}

        writer.println("</selectedColumns>");
    }

    /**
     * Parse the contents.
     * @param tag the specified xml element tag.
     */
    protected void parseContents(Element tag) throws Exception {
        super.parseContents(tag);

	Element node = Tool.getChildNodeByTagName(tag, "selectedColumns");

	// When the element is absent, selectedColumns keeps whatever value it already had.
	if(node != null) {
	    NodeList cnodes = Tool.getChildNodesByTagName(node, "dataRef");

	    // One entry per data ref element.
	    selectedColumns = new ColumnRef[cnodes.getLength()];

	    for(int i = 0; i < cnodes.getLength(); i++) {
		Element cnode = (Element) cnodes.item(i);
		ColumnRef column = new ColumnRef();

		column.parseXML(cnode);
		selectedColumns[i] = column;
	    }
	}
    }

    /**
     * Maps each ColumnInfo to its ColumnRef, keeping order and length.
     */
    private ColumnRef[] getColumnRefs(ColumnInfo[] cols) {
	ColumnRef[] refs = new ColumnRef[cols.length];

	for(int i = 0; i < cols.length; i++) {
	    refs[i] = cols[i].getColumnRef();
	}

	return refs;
    }

    private ColumnRef[] selectedColumns;
}
