/*
 * Replaces one condition of the join between two tables inside a join table assembly. process
 * rejects the new condition with a message when its two column types are not mergeable. Otherwise
 * it finds the operator set for table1 and table2 and, when the old and new conditions differ,
 * swaps the old one for the new one. It then reloads, refreshes and lays out the join. An empty
 * message is added whenever validation passes, including when nothing changed.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Catalog;

/**
 * Change the operation type for a JoinTable.
 */
public class EditJoinTypeOverEvent extends WorksheetEvent {
   /**
    * Create a edit join type event.
    */
   public EditJoinTypeOverEvent() {
      super();
   }

    /**
     * Create a edit join type event.
     */
    public EditJoinTypeOverEvent(String table1, String table2,
            String joinTable, TableAssemblyOperator.Operator operator,
            TableAssemblyOperator.Operator operatorOld)
    {
	this();

	put("table1", table1);
	put("table2", table2);
	put("joinTable", joinTable);
	put("operator", operator);
	put("operatorOld", operatorOld);
    }

    /**
     * Get the name of the event.
     */
    public String getName() {
	return catalog.getString("Edit Join Type");
    }

    /**
     * Get the assemblies this event applies to.
     */
    public String[] getAssemblies() {
	String joinTable = (String) get("joinTable");

	return (joinTable == null) ? new String[0] : new String[] {joinTable};
    }

    public void process(RuntimeWorksheet rws, AssetCommand cmd)
	throws Exception
    {
	Worksheet ws = rws.getWorksheet();
	String table1 = (String) get("table1");
	String table2 = (String) get("table2");
	String joinTable = (String) get("joinTable");
	TableAssemblyOperator.Operator oldOperator =
	    (TableAssemblyOperator.Operator) get("operatorOld");
	TableAssemblyOperator.Operator operator =
	    (TableAssemblyOperator.Operator) get("operator");

	// Only the new condition's types are checked; when they fail, the worksheet is left untouched.
	if(!AssetUtil.isMergeable(operator.getLeftAttribute().getDataType(),
		  operator.getRightAttribute().getDataType()))
	{
	    String msg = catalog.getString("common.composition.event.invalidJoinType");
	    cmd.addCommand(new MessageCommand(msg));
	    return;
	}

	JoinTableAssembly join = (JoinTableAssembly)
	    ws.getAssembly(joinTable);
	TableAssemblyOperator opers = join.getOperator(table1, table2);

	// Equality compares both attributes and the operation, so resubmitting an identical condition
	// skips the data reload entirely.
	if(!isEqual(oldOperator, operator)) {
	    // The old condition is located with the same comparison, and the first matching position
	    // is replaced.
	    int index = findIndex(opers, oldOperator);
	    opers.setOperator(index, operator);

            // When the new condition is a key condition, every key condition in the set takes its
            // operation. For example, changing one of two key conditions to a new operation
            // changes the other to match.
            if(operator.isKey()) {
               for(int i = 0; i < opers.getOperatorCount(); i++) {
                  TableAssemblyOperator.Operator op = opers.getOperator(i);

                  if(op.isKey()) {
                     op.setOperation(operator.getOperation());
                  }
               }
            }

	    // Validity is checked only after the replacement and the key updates are applied.
	    opers.checkValidity();

	    AssetEventUtil.loadTableData(rws, joinTable, true, true, cmd);
	    AssetEventUtil.refreshAssembly(rws, joinTable, true, cmd);
            AssetEventUtil.layout(rws, getID(), cmd);
	}
	
	cmd.addCommand(new MessageCommand("", 0));
    }

    /**
     * Linear search that returns the first index whose condition equals oper, or -1 when none
     * matches.
     */
    private int findIndex(TableAssemblyOperator opers, TableAssemblyOperator.Operator oper) {
	for(int i = 0; i < opers.getOperatorCount(); i++) {
	    if(isEqual(oper, opers.getOperator(i))) {
		return i;
	    }
	}

	return -1;
    }

    /**
     * Attributes are compared with equals and the operation with ==.
     */
    private boolean isEqual(TableAssemblyOperator.Operator o1, TableAssemblyOperator.Operator o2) {
	return o1.getLeftAttribute().equals(o2.getLeftAttribute()) &&
	    o1.getRightAttribute().equals(o2.getRightAttribute()) &&
	    o1.getOperation() == o2.getOperation();
    }

    private Catalog catalog = Catalog.getCatalog();
}
