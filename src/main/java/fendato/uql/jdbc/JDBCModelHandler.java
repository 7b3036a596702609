package fendato.uql.jdbc;

import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.GroupInfo;
import fendato.uql.JunctionOperator;
import fendato.uql.VariableTable;
import fendato.uql.XCondition;
import fendato.uql.XDataSelection;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.ExpressionAttribute;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.erm.XPartition;
import fendato.uql.erm.XRelationship;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * JDBCModelHandler makes the SQL query of a selection on a logical model of
 * the data model of a JDBC data source. The attributes are the columns (or
 * SQL expressions) their entities map them to; the tables are joined by the
 * relationships of the model's partition; the conditions are the where
 * clause, their values passed as the variables "dataselcondN" of the
 * variable table; a selection grouped in the database is grouped and sorted
 * by its group attributes.
 */
public class JDBCModelHandler {
   /**
    * Create a model handler for the handler the queries run on.
    */
   public JDBCModelHandler(JDBCHandler handler) {
      this.handler = handler;
   }

   /**
    * Make the query of a selection. The source of the selection is the data
    * source name, a dot and the logical model name.
    * @param vars the variable table the condition values are put in.
    * @return the query.
    */
   public XQuery prepareQuery(XDataSelection sel, XDataModel model, VariableTable vars,
                              Principal user) throws Exception
   {
      String src = sel.getSource();
      XLogicalModel lmodel = model.getLogicalModel(src.substring(src.lastIndexOf('.') + 1));

      if(lmodel == null) {
         throw new Exception("Logical model not found: " + src);
      }

      JDBCDataSource ds = (JDBCDataSource)
         XFactory.getRepository().getDataSource(model.getDataSource());
      Vector tables = new Vector();
      UniformSQL usql = new UniformSQL();
      usql.setDataSource(ds);
      usql.setDistinct(sel.isDistinct());

      for(int i = 0; i < sel.getAttributeCount(); i++) {
         DataRef ref = sel.getAttribute(i);
         usql.addColumn(getSQL(lmodel, ref, tables),
                        ref instanceof ExpressionRef ? "c" + i : null);
      }

      StringBuilder where = new StringBuilder();
      ConditionList conds = sel.getConditionList();

      for(int i = 0; i < conds.getSize(); i++) {
         if(conds.isJunctionOperator(i)) {
            where.append(conds.getJunctionOperator(i).getJunction() == JunctionOperator.OR ?
               " or " : " and ");
         }
         else {
            ConditionItem item = conds.getConditionItem(i);
            where.append(getSQL(getSQL(lmodel, item.getAttribute(), tables),
                                item.getXCondition(), vars));
         }
      }

      if(where.length() > 0) {
         where.insert(0, "(").append(")");
      }

      XPartition part = model.getPartition(lmodel.getPartition());

      for(Enumeration rels = part == null ? new Vector().elements() :
             part.getRelationships(); rels.hasMoreElements();)
      {
         XRelationship rel = (XRelationship) rels.nextElement();

         if(tables.contains(rel.getDependentTable()) &&
            tables.contains(rel.getIndependentTable()))
         {
            where.insert(0, rel.getDependentTable() + "." + rel.getDependentColumn() +
               " " + rel.getJoinType() + " " + rel.getIndependentTable() + "." +
               rel.getIndependentColumn() + (where.length() > 0 ? " and " : ""));
         }
      }

      for(int i = 0; i < tables.size(); i++) {
         usql.addTable((String) tables.elementAt(i), null);
      }

      usql.setWhere(where.length() > 0 ? where.toString() : null);
      GroupInfo group = sel.getGroup();

      if(sel.isSQLGroup() && group != null) {
         for(Enumeration refs = group.getGroupRefs(); refs.hasMoreElements();) {
            DataRef ref = (DataRef) refs.nextElement();
            String expr = getSQL(lmodel, ref, tables);
            usql.addGroupBy(expr);
            usql.addOrderBy(expr + (group.getOrderType(ref) == 2 ? " desc" : " asc"));
         }
      }
      else if(sel.isDistinct() && sel.getAttributeCount() > 0) {
         usql.addOrderBy("1");
      }

      usql.setParsed(true);
      JDBCQuery query = new JDBCQuery();
      query.setName(lmodel.getName());
      query.setDataSource(ds);
      query.setSQLDefinition(usql);
      return query;
   }

   /**
    * Get the SQL of an attribute or expression of the logical model, adding
    * the tables it reads to the list.
    */
   private String getSQL(XLogicalModel lmodel, DataRef ref, Vector tables)
      throws Exception
   {
      if(ref instanceof ExpressionRef) {
         // field['entity.attribute'] stands for the SQL of the attribute
         String expr = ((ExpressionRef) ref).getExpression();
         StringBuilder buf = new StringBuilder();
         int last = 0;

         for(int s = expr.indexOf("field['"); s >= 0; s = expr.indexOf("field['", last)) {
            int e = expr.indexOf("']", s);
            String name = expr.substring(s + 7, e);
            int dot = name.indexOf('.');
            buf.append(expr, last, s);
            buf.append(getSQL(lmodel, name.substring(0, dot), name.substring(dot + 1),
                              tables));
            last = e + 2;
         }

         return buf.append(expr.substring(last)).toString();
      }

      return getSQL(lmodel, ref.getEntity(), ref.getAttribute(), tables);
   }

   /**
    * Get the SQL of an attribute of an entity: its table's column, or its
    * expression.
    */
   private String getSQL(XLogicalModel lmodel, String entity, String attr, Vector tables)
      throws Exception
   {
      XEntity xentity = lmodel.getEntity(entity);
      XAttribute xattr = xentity == null ? null : xentity.getAttribute(attr);

      if(xattr == null) {
         throw new Exception("Attribute not found: " + entity + "." + attr);
      }

      if(xattr instanceof ExpressionAttribute) {
         return "(" + ((ExpressionAttribute) xattr).getExpression() + ")";
      }

      if(!tables.contains(xattr.getTable())) {
         tables.addElement(xattr.getTable());
      }

      return xattr.getTable() + "." + xattr.getColumn();
   }

   /**
    * Get the SQL of a condition on a column; its values are put in the
    * variable table and passed as statement parameters.
    */
   private String getSQL(String col, XCondition xcond, VariableTable vars)
      throws Exception
   {
      Condition cond = (Condition) xcond.clone();
      cond.replaceVariable(vars);
      Object[] values = new Object[cond.getValueCount()];

      for(int i = 0; i < values.length; i++) {
         values[i] = cond.getValue(i);
      }

      String sql;

      switch(cond.getOperation()) {
      case XCondition.ONE_OF:
         sql = col + " in (" + addVariable(vars, values) + ")";
         break;
      case XCondition.LESS_THAN:
         sql = col + (cond.isEqual() ? " <= " : " < ") + addVariable(vars, values[0]);
         break;
      case XCondition.GREATER_THAN:
         sql = col + (cond.isEqual() ? " >= " : " > ") + addVariable(vars, values[0]);
         break;
      case XCondition.BETWEEN:
         sql = col + " between " + addVariable(vars, values[0]) + " and " +
            addVariable(vars, values[1]);
         break;
      case XCondition.STARTING_WITH:
         sql = col + " like " + addVariable(vars, values[0] + "%");
         break;
      case XCondition.CONTAINS:
         sql = col + " like " + addVariable(vars, "%" + values[0] + "%");
         break;
      case XCondition.NULL:
         sql = col + " is null";
         break;
      default:
         sql = col + " = " + addVariable(vars, values[0]);
      }

      return cond.isNegated() ? "not (" + sql + ")" : "(" + sql + ")";
   }

   /**
    * Put a condition value in the variable table.
    * @return the variable in the SQL, $(name).
    */
   private String addVariable(VariableTable vars, Object val) throws Exception {
      String name = "dataselcond" + (vcount++);
      vars.put(name, val);
      return "$(" + name + ")";
   }

   private JDBCHandler handler;
   private int vcount = 0;
}
