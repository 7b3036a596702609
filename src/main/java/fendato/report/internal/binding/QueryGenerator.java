package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.erm.DataRef;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.erm.XPartition;
import fendato.uql.erm.XRelationship;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.util.XUtil;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The query generator turns the steps of a binding that a query can do
 * (conditions, grouping and aggregates) into the query. A step asks, with
 * isMergeable, whether the generator may take it over.
 * <p>
 * A binding on a query runs the query of the report (or, if the report has
 * none of that name, of the query registry). A binding on a logical model
 * runs a query on the model's data source that selects the binding's
 * columns from the tables of their attributes, joined by the relationships
 * of the model's partition between those tables. The binding's other steps
 * stay with its filters.
 */
public class QueryGenerator {
   /**
    * Get the query of a binding.
    * @param attr the binding.
    * @param model the data model of a model source, or null for the data
    * model of the source's data source in the repository.
    * @param report the report whose queries come first.
    * @param vars the variables of the query.
    * @param user the user the query runs for, or null.
    */
   public static XQuery getXQuery(BindingAttr attr, XDataModel model,
                                  ReportSheet report, VariableTable vars,
                                  Principal user)
      throws Exception
   {
      SourceAttr source = attr.getSourceAttr();
      XQuery query;

      if(source.getType() == SourceAttr.MODEL) {
         ColumnSelectionAttr cattr = attr.getColumnSelectionAttr();
         ColumnSelection cols = cattr.getQueryColumnSelection();

         if(cols == null || cols.getAttributeCount() == 0) {
            cols = cattr.getColumnSelection();
         }

         query = createModelQuery(source, cols, model);
      }
      else {
         query = getXQuery(source, report);
      }

      return XUtil.applyHiddenColumns(query, vars, user);
   }

   /**
    * Get the query of a source, a copy the caller may change. A model
    * source selects the columns of its data selection.
    * @param source the source.
    * @param report the report whose queries come first, or null.
    */
   public static XQuery getXQuery(SourceAttr source, ReportSheet report)
      throws Exception
   {
      if(source.getType() == SourceAttr.MODEL) {
         ColumnSelection cols = source.getSourceInfo() instanceof ModelSourceInfo ?
            ((ModelSourceInfo) source.getSourceInfo()).getColumnSelection() : null;
         return createModelQuery(source, cols, null);
      }

      String name = source.getSource();
      XQuery query = report == null ? null : report.getQuery(name);

      if(query == null) {
         query = XFactory.getRepository().getQuery(name);
      }

      if(query == null) {
         throw new Exception("Query not found: " + name);
      }

      return (XQuery) query.clone();
   }

   /**
    * Create the query of columns of a logical model. Each column is named
    * entity.attribute in the result.
    * @param source the source: its prefix is the data source, its source the
    * logical model.
    * @param cols the columns, entity and attribute of the model.
    * @param model the data model, or null for the data source's.
    */
   private static XQuery createModelQuery(SourceAttr source, ColumnSelection cols,
                                          XDataModel model)
      throws Exception
   {
      XRepository rep = XFactory.getRepository();
      String dsname = source.getPrefix();

      if(model == null) {
         model = rep.getDataModel(dsname);
      }

      XLogicalModel lmodel = model == null ? null :
         model.getLogicalModel(source.getSource());

      if(lmodel == null) {
         throw new Exception("Logical model not found: " + dsname + "." +
                             source.getSource());
      }

      if(cols == null || cols.getAttributeCount() == 0) {
         throw new Exception("No column selected from the model: " + source.getSource());
      }

      StringBuilder sql = new StringBuilder("select ");
      Vector tables = new Vector();

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         DataRef ref = cols.getAttribute(i);
         XEntity entity = lmodel.getEntity(ref.getEntity());
         XAttribute xattr = entity == null ? null : entity.getAttribute(ref.getAttribute());

         if(xattr == null) {
            throw new Exception("Attribute not found in the model: " + ref.getEntity() +
                                "." + ref.getAttribute());
         }

         if(!tables.contains(xattr.getTable())) {
            tables.add(xattr.getTable());
         }

         sql.append(i > 0 ? ", " : "").append(xattr.getTable()).append('.')
            .append(xattr.getColumn()).append(" as \"")
            .append(ref.getEntity()).append('.').append(ref.getAttribute()).append('"');
      }

      sql.append(" from ");

      for(int i = 0; i < tables.size(); i++) {
         sql.append(i > 0 ? ", " : "").append(tables.get(i));
      }

      XPartition part = lmodel.getPartition() == null ? null :
         model.getPartition(lmodel.getPartition());
      String junc = " where ";

      for(Enumeration rels = part == null || tables.size() < 2 ? null :
             part.getRelationships(); rels != null && rels.hasMoreElements();)
      {
         XRelationship rel = (XRelationship) rels.nextElement();

         if(tables.contains(rel.getDependentTable()) &&
            tables.contains(rel.getIndependentTable()))
         {
            sql.append(junc).append(rel.getDependentTable()).append('.')
               .append(rel.getDependentColumn()).append(" = ")
               .append(rel.getIndependentTable()).append('.')
               .append(rel.getIndependentColumn());
            junc = " and ";
         }
      }

      JDBCQuery query = new JDBCQuery();
      query.setName(source.getSource());
      query.setDataSource(rep.getDataSource(dsname));
      query.setSQLString(sql.toString());
      return query;
   }
}
