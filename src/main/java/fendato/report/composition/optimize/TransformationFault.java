package fendato.report.composition.optimize;

import fendato.uql.XDataSource;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.Assembly;
import fendato.uql.erm.DataRef;

/**
 * Transformation fault description class, used to provide more information
 * about invalid transformations.
 *
 */
public class TransformationFault {
   /**
    * Get the fault description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Get the suggestion on how to work around this fault.
    */
   public String getSuggestion() {
      return suggestion;
   }

   /**
    * Get the String value of this object.
    */
   public String toString() {
      // Example: TransformationFault[Description: Can't move up selection at [T1], because outer
      // join is not supported!, Suggestion: ].
      return "TransformationFault[" +
         "Description: " + desc + ", Suggestion: " + suggestion + "]";
   }

   /**
    * Constructor.
    */
   private TransformationFault(String desc, String suggestion) {
      // Private, so instances come only from the static factories below, and each factory fixes
      // its own wording.
      this.desc = desc;
      this.suggestion = suggestion;
   }

   /**
    * Faults for pushing group down to the join node.
    */
   public static TransformationFault pushDownJoin(Assembly assembly) {
      // The assembly must not be null, since its name is read to build the message.
      String desc = "Can't pushdown aggregate of join because selection is " +
         "defined on aggregate column: " + assembly.getName() + ".";
      String suggestion = "Try to move the selection up to the join node or " +
         "aggregate the children of the intersect.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for pushing group down to the intersect node.
    */
   public static TransformationFault pushDownIntersect(Assembly intersect) {
      String desc = "Can't pushdown aggregate of intersect: " +
         intersect.getName() + ".";
      String suggestion = "Try to move the selection up to the intersect " +
         "node or aggregate the children of the intersect.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for rewriting the aggregates during pushing group down to a
    * composite node.
    */
   public static TransformationFault pushDownFormulaRewrite(Assembly join,
                                                            AggregateInfo ai)
   {
      // The aggregate info is added through string concatenation, so a null value prints as "null"
      // instead of throwing. The join name, though, is read and must not be null.
      String desc = "Can't pushdown aggregate of composite node because " +
         "aggregate formula can't be rewritten: " + join.getName() +
         " " + ai + ".";
      String suggestion = "Try to move selection up to the aggregate table.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for pushing group down to the union node.
    */
   public static TransformationFault pushDownUnion2(Assembly union) {
      String desc = "Can't pushdown aggregate of union with more than two " +
         "children: " + union.getName() + ".";
      String suggestion = "Try to move the selection up to the union node " +
         "or break the union in to unions of two tables each.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for pushing group down to the union node.
    */
   public static TransformationFault pushDownUnionSelection(Assembly union) {
      String desc = "Can't pushdown aggregate of union because selection is " +
         "not on the children tables:" + union.getName() + ".";
      String suggestion = "Try to move the selection up to the child node.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for pushing group down to the minus node.
    */
   public static TransformationFault pushDownMinusSelection(Assembly minus) {
      String desc = "Can't pushdown aggregate of minus because selection is " +
         "not on the children tables:" + minus.getName() + ".";
      String suggestion = "Try to move the selection up to the child node.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for pushing group down to the minus node.
    */
   public static TransformationFault pushDownMinusA(Assembly minus) {
      String desc = "Can't pushdown aggregate of minus node: " +
         minus.getName() + ".";
      String suggestion = "Try to move the selection up to the minus node.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for pregenerating the node per its children when selection
    * is on the children.
    */
   public static TransformationFault cacheSelectionOnChildren(String desc) {
      // The parameter is replaced by the full message. Passing "T1" yields "Can't pre-generate
      // data because selection is defined on child nodes: T1."
      desc = "Can't pre-generate data because selection is defined on child " +
             "nodes: " + desc + ".";
      String suggestion = "Try to move the selection up.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for moving selections up to union node.
    */
   public static TransformationFault moveUpUnion(Assembly child, Assembly union)
   {
      String desc = "Can't move selections up from " + child.getName() +
         " to a union node: " + union.getName() + ".";
      String suggestion = "Try to move the selection up to the parent node.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for moving selections up to concatenated table node.
    */
   public static TransformationFault moveUpConcatenated(Assembly child,
                                                        Assembly table) {
      String desc = "Can't move selections up from " + child.getName() +
         " to a concatenated node: " + table.getName() + ".";
      String suggestion = "Try to move the selection up.";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for merging more than one subquery.
    */
   public static TransformationFault subqueries(Assembly node) {
      String desc = "Can't merge subquery for more than one sub query: " +
         node.getName() + ".";
      // An empty suggestion means no workaround is offered for this fault. Callers showing it
      // should test for "" rather than null.
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for merging a subquery not correlated with the main query.
    */
   public static TransformationFault subqueryCorrelation(Assembly node) {
      String desc = "Can't merge subquery because it's not correlated with " +
         "main query: " + node.getName() + ".";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for merging a subquery with an unsupported operator.
    */
   public static TransformationFault subqueryCorrelation(Assembly node,
                                                         String simpleOp)
   {
      // The operator text is inserted as given between fixed wording, so it should be a short
      // operator name.
      String desc = "Can't merge subquery because of the " + simpleOp +
         " bug in: " + node.getName() + ".";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for merging a subquery whose column is invisible or aggregated.
    */
   public static TransformationFault subqueryColumn(Assembly node,
                                                    Object item) {
      // The item may be any object and is shown by its toString form.
      String desc = "Can't merge subquery because column " + item + " is " +
         "invisible or aggregated in: " + node.getName() + ".";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for merging a subquery with an unsupported join operator.
    */
   public static TransformationFault subqueryOperator(Assembly node) {
      String desc = "Can't merge subquery because the join operator is not " +
         "supported: " + node.getName();
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for a datasource that doesn't support mv.
    */
   public static TransformationFault dbNotSupport(XDataSource dbs) {
      // The data source is shown by its toString form; null prints "null".
      String desc = "Can't create materialized view, because the datasource[" +
         dbs + "] doesn't support materialized view!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for have maxrows in mview.
    */
   public static TransformationFault containsMaxRows(String mv) {
      // These materialized view faults take only a name string, so no assembly is needed to report
      // them.
      String desc = "Can't create materialized view at [" + mv + "], " +
         "because max rows is defined!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for empty aggregate in mview.
    */
   public static TransformationFault emptyAggregate(String mv) {
      String desc = "Can't create materialized view at [" + mv + "], " +
         "because no aggregate is defined!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for crosstab aggregate in mview.
    */
   public static TransformationFault crosstabAggregate(String mv) {
      String desc = "Can't create materialized view at [" + mv + "], " +
         "because crosstab aggregate is not supported!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for no group aggregate in mview.
    */
   public static TransformationFault noGroupAggregate(String mv) {
      String desc = "Can't create materialized view at [" + mv + "], " +
         "because the column used in selection is not a group column!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for aggregate formula not suppported.
    */
   public static TransformationFault unsupportedAggregate(String mv) {
      String desc = "Can't create materialized view at [" + mv + "], " +
         "because aggregate formula is not suppported!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for crosstab aggregate in mview.
    */
   public static TransformationFault crosstabAggregate2(String mv) {
      // Same crosstab case as crosstabAggregate, but reported while moving a selection up instead
      // of while creating a view.
      String desc = "Can't move up selection at [" + mv + "], " +
         "because crosstab aggregate is not supported!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for selection on aggregated column.
    */
   public static TransformationFault selectionOnAggregate(String mv) {
      String desc = "Can't move up selection at [" + mv + "], " +
         "because selection column is also aggregated!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for push aggregate down on maxrows.
    * @param name assembly name with maxrows
    */
   public static TransformationFault adMaxRows(String name) {
      String desc = "Can't push down aggregate to [" + name + "], " +
         "because max rows is defined!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for push aggregate down on aggregate.
    * @param name assembly name with aggregates
    */
   public static TransformationFault adEmptyAggregate(String name) {
      // Reported when the target already defines an aggregate, so a second one is not pushed onto
      // it.
      String desc = "Can't push down aggregate to [" + name + "], " +
         "because aggregate is already defined!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for push aggregate down on distinct table.
    * @param name assembly name with distinct
    */
   public static TransformationFault adDistinct(String name) {
      String desc = "Can't push down aggregate to [" + name + "], " +
         "because child is distinct!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for push aggregate down on aggregate table.
    * @param name assembly name with selection on aggregate
    */
   public static TransformationFault adSelectionOnAggregate(String name) {
      String desc = "Can't push down aggregate to [" + name + "], " +
         "because it will cause selection on aggregate!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for push aggregate down on concatenation assembly.
    * @param name assembly name
    */
   public static TransformationFault adConcatenation(String name) {
      String desc = "Can't push down aggregate at [" + name + "], " +
         "because concatenation is not supported!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for move up selection on outer join assembly.
    * @param name assembly name
    */
   public static TransformationFault outerJoin(String name) {
      String desc = "Can't move up selection at [" + name + "], " +
         "because outer join is not supported!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for mview not supported by dbms.
    * @param name mview name
    */
   public static TransformationFault notSupported(String name) {
      // Takes the view name, unlike dbNotSupport, which takes the data source.
      String desc = "DBMS does not suppport the created mv for [" + name +
         "]!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for subquery in mv.
    * @param name mview name
    */
   public static TransformationFault subQuery(String name) {
      String desc = "Subquery is not supported in mv for [" + name +
         "]!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for range column in use.
    * @param ref the range column
    */
   public static TransformationFault rangeColumnInUse(DataRef ref) {
      // The column is shown by its toString form inside brackets.
      String desc = "Range column is in use [" + ref +
         "]!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Faults for range column used in concatenation.
    * @param ref the range column
    */
   public static TransformationFault rangeColumnInConcatenation(DataRef ref) {
      String desc = "Range column is used in concatenation [" + ref +
         "]!";
      String suggestion = "";
      return new TransformationFault(desc, suggestion);
   }

   /**
    * Each shown factory passes a built description and a literal suggestion. Neither getter
    * returns null for them, and faults with no workaround carry "".
    */
   private String desc = "";
   private String suggestion = "";
}
