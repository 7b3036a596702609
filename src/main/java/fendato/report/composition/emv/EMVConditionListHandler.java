/*
 * Turns query conditions into filter nodes that refer to view columns by position. Each column
 * reference becomes a "Field" expression holding the index returned by the view's findColumn, and
 * any reference not already selected, extra or grouped is appended to the caller's extraColumns so
 * that its value is fetched. createCondNode maps the condition's operation code to a binary,
 * trinary or unary node and then applies the condition's negation. The SQL types of the view's
 * JDBC data source are used only to strip quotes from values in pattern conditions.
 */
package fendato.report.composition.emv;

import fendato.report.ReportLog;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.jdbc.XBinaryCondition;
import fendato.uql.jdbc.XExpression;
import fendato.uql.jdbc.XFilterNode;
import fendato.uql.jdbc.XTrinaryCondition;
import fendato.uql.jdbc.XUnaryCondition;
import fendato.uql.jdbc.util.ConditionListHandler;
import fendato.uql.jdbc.util.SQLTypes;

import java.util.regex.Pattern;

/**
 * <p>Condition list handler for embedded materialized view.</p>
 */
class EMVConditionListHandler extends ConditionListHandler {
    /**
     * Create a condition list handler for embedded materialized view.
     */
    public EMVConditionListHandler(PhysicalEMV view, ColumnSelection columns,
                                   ColumnSelection extraColumns,
                                   AggregateInfo ainfo)
    {
        this.view = view;
        this.selectedColumns = columns;
        this.extraColumns = extraColumns;
        this.ainfo = ainfo;
    }

    /**
     * Convert an attribute into an xql expression.
     * @param ref attribute object.
     */
    protected XExpression attributeToExpression(DataRef ref) {
        // Attributes and data refs both resolve through refToExpression.
        return refToExpression(ref);
    }

    /**
     * Convert a data ref into an xql expression.
     * @param ref data ref object.
     */
    protected XExpression dataRefToExpression(DataRef ref) {
        return refToExpression(ref);
    }

    /**
     * Create an expression from the specified data ref.
     */
    private XExpression refToExpression(DataRef ref) {
        // add the ref as an extra column if it is not otherwise selected
        if(!selectedColumns.containsAttribute(ref) &&
           !extraColumns.containsAttribute(ref) && !ainfo.containsGroup(ref))
        {
            extraColumns.addAttribute(ref);
        }
        Object obj = null;
        String name;
        
        // A column alias takes precedence over the attribute name as the name that findColumn
        // looks up.
        if (ref instanceof ColumnRef && ((ColumnRef)ref).getAlias() != null) {
            name = ((ColumnRef)ref).getAlias();
        }
        else {
            name = ref.getAttribute();
        }
        
        // The column position, not the name, is stored in the expression, for example col 2
        // becomes a Field expression holding Integer 2.
        int col = view.findColumn(name, AssetUtil.getAttributeString(ref));

        return new XExpression(new Integer(col), "Field");
    }

    /**
     * Create a node with the condition and column.
     * @param condition condition object.
     * @param column the converted xql expression.
     * @return the created xql filter node.
     */
    protected XFilterNode createCondNode(Condition condition,
                    XExpression column, VariableTable vars)
    {
        Object value1 = null;
        Object value2 = null;
        SQLTypes types;

        try {
            // If the lookup fails, including when the data source is not a JDBC source, the error
            // is logged and null is returned, so no node is built for this condition.
            JDBCDataSource ds = (JDBCDataSource)
                XFactory.getRepository().getDataSource(view.getDataSource());
            types = SQLTypes.getSQLTypes(ds);
        }
        catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
            return null;
        }

        XFilterNode node;

        switch(condition.getOperation()) {
        // Any operation code not listed below, including equality, becomes an "=" comparison
        // against the first value.
        default:
            node = new XBinaryCondition(column, new XExpression(
                condition.getValue(0), "Value"), "=");
            break;
        // isEqual turns the strict comparison into an inclusive one, for example "<" into "<=".
        case 3: // less than
            node = new XBinaryCondition(column, new XExpression(
                condition.getValue(0), "Value"), condition.isEqual() ? "<=" : "<");
            break;
        case 4: // greater than
            node = new XBinaryCondition(column, new XExpression(
                condition.getValue(0), "Value"), condition.isEqual() ? ">=" : ">");
            break;
        case 5: // between
            // BETWEEN takes the condition's first two values as its lower and upper bounds.
            node = new XTrinaryCondition(column, new XExpression(
                condition.getValue(0), "Value"), new XExpression(
                condition.getValue(1), "Value"), "BETWEEN");
            break;
        case 6: // starting with
            // Quoting makes regex characters in the value match literally: a.b becomes \Qa.b\E.*,
            // which matches "a.bc" but not "axbc".
            Pattern startWith = Pattern.compile(Pattern.quote(String.valueOf(
                types.stripQuotes(condition.getValue(0)))) + ".*");
            node = new XBinaryCondition(column, new XExpression(startWith,
                "Value"), "LIKE");
            break;
        case 7: // contains
            Pattern contains = Pattern.compile(".*" + Pattern.quote(
                String.valueOf(types.stripQuotes(condition.getValue(0)))) +
                ".*");
            node = new XBinaryCondition(column, new XExpression(contains,
                "Value"), "LIKE");
            break;
        case 2: // one of
            // Every value of the condition is copied into one array for the IN test.
            Object[] values = new Object[condition.getValueCount()];

            for(int i = 0; i < values.length; i++) {
                values[i] = condition.getValue(i);
            }

            node = new XBinaryCondition(column, new XExpression(values,
                "Value"), "IN");
            break;
        case 8: // null
            node = new XUnaryCondition(column, "IS NULL");
            break;
        }

        // Negation is applied the same way to every node type, for example turning IN into NOT IN
        // or IS NULL into its negation.
        node.setIsNot(condition.isNegated());
        return node;
    }

    private PhysicalEMV view;
    private ColumnSelection selectedColumns;
    private ColumnSelection extraColumns;
    private AggregateInfo ainfo;
}
