/*
 * Builds an inner join from two existing table assemblies. process first checks every condition in
 * the stored operator with AssetUtil.isMergeable on the two column types. On the first failure it
 * stops with a message, before touching the worksheet. Otherwise it adds a JoinTableAssembly under
 * the next free "Query" name and places it at the right table's position. It then iconizes both
 * source tables and moves them below the join. Finally it refreshes the sources and the join,
 * loads the join's data, lays out, and adds a help command and an empty message command.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.HelpCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Catalog;

import java.awt.Point;

/**
 *  Insert a JoinTable from two selected TableAssemblies.
 */
public class EditInnerJoinOverEvent extends WorksheetEvent {
    /**
     * Create a create inner join event.
     */
    public EditInnerJoinOverEvent() {
	super();
    }

    /**
     * Create a create inner join event.
     */
    public EditInnerJoinOverEvent(String lname, String rname, TableAssemblyOperator op)
    {
	this();

	put("lname", lname);
	put("rname", rname);
	put("operator", op);
    }

    /**
     * Get the name of the event.
     */
    public String getName() {
	return catalog.getString("Edit Inner Join");
    }

    /**
     * Get the assemblies this event applies to.
     */
    public String[] getAssemblies() {
	String lname = (String) get("lname");
	String rname = (String) get("rname");

	return new String[]{lname, rname};
    }

    /**
     * Process the event. If an error occured, the error info is stored
     * in command.
     */
    public void process(RuntimeWorksheet rws, AssetCommand cmd)
	throws Exception
    {
	TableAssemblyOperator operator = (TableAssemblyOperator) get("operator");

	// Example: with conditions A.x=B.y and A.z=B.w, if the second pair's types cannot merge, the
	// message names z and w and nothing is created.
	for(int i = 0; i < operator.getOperatorCount(); i++) {
	    if(!isValidOperator(operator.getOperator(i))) {
		String msg = catalog.getString(
		    "common.composition.event.invalidJoinType1",
		    operator.getOperator(i).getLeftAttribute().getName(),
		    operator.getOperator(i).getRightAttribute().getName());

		cmd.addCommand(new MessageCommand(msg));
		return;
	    }
	}

	Worksheet ws = rws.getWorksheet();
	String joinTableName = AssetUtil.getNextName(ws, "Query");

	String lname = (String) get("lname");
	String rname = (String) get("rname");

	TableAssembly lassembly = (TableAssembly) ws.getAssembly(lname);
	TableAssembly rassembly = (TableAssembly) ws.getAssembly(rname);

	// If either table is missing, processing ends without adding any command, although a join name
	// was already chosen.
	if(lassembly == null || rassembly == null) {
	    return;
	}

	JoinTableAssembly join = new JoinTableAssembly(
	    ws, joinTableName, new TableAssembly[] {lassembly, rassembly},
	    new TableAssemblyOperator[] {operator});

	ws.addAssembly(join);
	// The column selection is initialized after the join is in the worksheet and before it is
	// created on the client.
	AssetEventUtil.initColumnSelection(rws, join);

	// place the join table where the right table was
	join.setPosition(new Point(rassembly.getPosition().x,
	    rassembly.getPosition().y));

	AssetEventUtil.createAssembly(rws, join, cmd);

	// y is one unit below the join's bottom edge, taken before the source tables are iconized; for
	// example, a join at y 5 with height 4 puts both tables at y 10.
	int y = join.getPosition().y + join.getSize().height + 1;
	IconizeAssemblyEvent ievt = new IconizeAssemblyEvent(lname, null, true);

	ievt.process(rws, cmd);

	ievt = new IconizeAssemblyEvent(rname, null, true);

	ievt.process(rws, cmd);

	lassembly.setPosition(new Point(join.getPosition().x, y));
	// The right table is offset two units along x from the left one on the same row.
	rassembly.setPosition(new Point(join.getPosition().x + 2, y));

	AssetEventUtil.refreshAssembly(rws, lname, true, cmd);
	AssetEventUtil.refreshAssembly(rws, rname, true, cmd);
	// The join's column selection is refreshed before its data is loaded and the assembly itself
	// is refreshed.
	AssetEventUtil.refreshColumnSelection(rws, join.getName(), true, cmd);
	AssetEventUtil.loadTableData(rws, join.getName(), true, true, cmd);
	AssetEventUtil.refreshAssembly(rws, join.getName(), true, cmd);
        AssetEventUtil.layout(rws, getID(), cmd);

	cmd.addCommand(new HelpCommand("JoinTable", 7, false));
	cmd.addCommand(new MessageCommand("", 0));
    }

    /**
     * A condition is valid when the data types of its left and right attributes can be merged.
     */
    private boolean isValidOperator(TableAssemblyOperator.Operator op) {
	return AssetUtil.isMergeable(op.getLeftAttribute().getDataType(),
	    op.getRightAttribute().getDataType());
    }

    private Catalog catalog = Catalog.getCatalog();
}
