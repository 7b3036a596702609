/*
 * Saves edits to a named group assembly and creates the assembly when the name is not yet in the
 * worksheet, then adds refresh commands and an optional rename. process writes the stored data
 * type, source, attached attribute and grouping info onto the assembly, sets its attached type and
 * validates it before the assembly is added or refreshed. When refreshVariables returns true, the
 * data reload, refresh and layout steps are skipped. Both paths apply the rename and end with an
 * empty MessageCommand. The attached attribute is kept in a field rather than the property map, so
 * writeContents and parseContents carry it across serialization.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.DefaultNamedGroupAssembly;
import fendato.uql.asset.NamedGroupAssembly;
import fendato.uql.asset.NamedGroupInfo;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * EditGroupingOverEvent, save the grouping changes.
 */
public class EditGroupingOverEvent extends WorksheetEvent {
   /**
    * Create a edit group info event.
    */
   public EditGroupingOverEvent() {
      super();
   }

    /**
     * Create a edit group info event.
     */
    public EditGroupingOverEvent(String name, String newName, 
            String dataType, NamedGroupInfo info) {
	this();

	put("name", name);
	put("nname", newName);
        put("dataType", dataType);
	put("groupInfo", info);
    }

    /**
     * Create a edit group info event.
     */
    public EditGroupingOverEvent(String name, String newName, 
            SourceInfo sinfo, DataRef attr, NamedGroupInfo info) {
        this();

        put("name", name);
        put("nname", newName);
        put("sourceInfo", sinfo);
        put("groupInfo", info);
        this.attribute = attr;
    }

    /**
     * Get the name of the event.
     */
    public String getName() {
        return Catalog.getCatalog().getString("Edit Grouping");
    }

    /**
     * Reports the group as the affected assembly, or none when no name was stored.
     */
    public String[] getAssemblies() {
	String name = (String) get("name");

	return (name == null) ? new String[0] : new String[] {name};
    }

    public void process(RuntimeWorksheet rws, AssetCommand cmd)
	throws Exception 
    {
	Worksheet ws = rws.getWorksheet();
        boolean force = false;
	String name = (String) get("name");
	String type = (String) get("dataType");
	NamedGroupInfo info = (NamedGroupInfo) get("groupInfo");
	NamedGroupAssembly ngroup = (NamedGroupAssembly) 
	    ws.getAssembly(name);

	// force marks a newly made assembly, which is added to the worksheet and created on the client
	// only after its fields are set and validated.
	if(ngroup == null) {
            ngroup = new DefaultNamedGroupAssembly(ws, name);
            force = true;
	}

	SourceInfo sinfo = (SourceInfo) get("sourceInfo");

	// All four setters run every time, so a missing property replaces any earlier value on an
	// existing group.
	ngroup.setAttachedDataType(type);
	ngroup.setAttachedSource(sinfo);
	ngroup.setAttachedAttribute(attribute);
	ngroup.setNamedGroupInfo(info);

        // attached type depends on whether a data type is given
        ngroup.setAttachedType(type == null ? 3 : 4);
	ngroup.checkValidity();

        // Adding comes after checkValidity, so the assembly enters the worksheet only once it is
        // fully configured.
        if(force) {
            ws.addAssembly(ngroup);
            AssetEventUtil.createAssembly(rws, ngroup, cmd);
        }

        // When this returns true the method finishes early: only the rename and the closing
        // message follow, with no data reload, refresh or layout.
        if(AssetEventUtil.refreshVariables(rws, name, cmd)) {
            String nname = (String) get("nname");

            if(nname != null && !nname.equals(name)) {
                RenameAssemblyEvent revt = new RenameAssemblyEvent(name, nname);
                revt.process(rws, cmd);
            }

            cmd.addCommand(new MessageCommand("", 0));
            return;
        }

	// Data is reloaded and the assembly refreshed under the old name; the rename runs last, so
	// these steps can still find the assembly by that name.
	AssetEventUtil.loadTableData(rws, name, true, true, cmd);
	AssetEventUtil.refreshAssembly(rws, name, true, cmd);
        AssetEventUtil.layout(rws, getID(), cmd);

	String nname = (String) get("nname");

	if(nname != null && !nname.equals(name)) {
	    RenameAssemblyEvent revt = new RenameAssemblyEvent(name, nname);
	    revt.process(rws, cmd);
	}

	cmd.addCommand(new MessageCommand("", 0));
    }

    /**
     * Write contents to the stream.
     */
    protected void writeContents(PrintWriter writer) {
	super.writeContents(writer);

	// Only a non-null attribute is written, wrapped in the attribute element that parseContents
	// looks for.
	if(attribute != null) {
	    writer.println("<attribute>");
	    attribute.writeXML(writer);
	    writer.println("</attribute>");
	}
    }

    /**
     * Parse the contents.
     * @param tag the specified xml element tag.
     */
    protected void parseContents(Element tag) throws Exception {
	super.parseContents(tag);

	// The first element child of the attribute element is read back as a ColumnRef, whatever
	// DataRef type was written.
	Element node = Tool.getChildNodeByTagName(tag, "attribute");

	if(node != null) {
	    attribute = new ColumnRef();
	    attribute.parseXML(Tool.getFirstChildNode(node));
	}
    }

    private DataRef attribute;
    private Catalog catalog = Catalog.getCatalog();
}
