/*
 * Gathers what a grouping editor needs for one named group assembly and returns it as a single
 * EditGroupingCommand added to the caller's command. process looks up the assembly by the stored
 * name and falls back to a new DefaultNamedGroupAssembly when there is none. It resolves the
 * columns of the group's attached source, then copies the group's data type, source and grouping
 * info onto the command, along with the worksheet's visible variable names. The event itself
 * changes nothing in the worksheet.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.EditGroupingCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.DefaultNamedGroupAssembly;
import fendato.uql.asset.NamedGroupAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.DataRef;
import fendato.util.Catalog;
import fendato.util.ItemList;

/**
 * EditGroupingEvent, used to edit the grouping info.
 */
public class EditGroupingEvent extends WorksheetEvent {
    public EditGroupingEvent() {
    }

    /**
     * Create a edit group info event.
     */
    public EditGroupingEvent(String name) {
	this();

	put("name", name);
    }

    /**
     * Get the name of the event.
     */
    public String getName() {
        return Catalog.getCatalog().getString("Edit Grouping");
    }

    /**
     * Check if this event is undoable.
     */
    public boolean isUndoable() {
	return false;
    }

    public String[] getAssemblies() {
	return new String[0];
    }

    public void process(RuntimeWorksheet rws, AssetCommand cmd)
	throws Exception 
    {
	String name = (String) get("name");
	Worksheet ws = rws.getWorksheet();
	NamedGroupAssembly ngroup = (NamedGroupAssembly) ws.getAssembly(name);

	// An unknown name still produces a command, built from a default group instead of failing.
	if(ngroup == null) {
	    ngroup = new DefaultNamedGroupAssembly();
	}

	SourceInfo info = ngroup.getAttachedSource();
	ColumnSelection columns = new ColumnSelection();

	// With no attached source, no lookup is made and the column list stays empty.
	if(info != null) {
	    columns = AssetEventUtil.getAttributesBySource(getWorksheetEngine(), 
		rws.getUser(), info);
	}

	// Copies the selection into an array in attribute order; with no attached source this is a
	// zero-length array.
	DataRef[] vec = new DataRef[columns.getAttributeCount()];

	for(int i = 0; i < columns.getAttributeCount(); i++) {
	    vec[i] = columns.getAttribute(i);
	}

	EditGroupingCommand gcmd = new EditGroupingCommand(vec, 
	    ngroup.getAttachedAttribute());

	gcmd.put("name", name);
	gcmd.put("dataType", ngroup.getAttachedDataType());
	gcmd.put("sourceInfo", ngroup.getAttachedSource());
	gcmd.put("groupInfo", ngroup.getNamedGroupInfo());

   if(gcmd != null) {
      gcmd.put("variables", getVariableList(ws));
      cmd.addCommand(gcmd);
   }
    }

    /**
     * Collects, in worksheet order, the names of assemblies that are both variables and visible.
     * Every assembly is cast to WSAssembly first.
     */
    private ItemList getVariableList(Worksheet sheet) {
      Assembly[] assemblies = sheet.getAssemblies();
      ItemList list = new ItemList();

      for(int i = 0; i < assemblies.length; i++) {
         WSAssembly ws = (WSAssembly)assemblies[i];

         if(ws.isVariable() && ws.isVisible()) {
            list.addItem(assemblies[i].getName());
         }
      }

      return list;
   }
}
