package fendato.sree.internal;

import fendato.analytic.AnalyticAssistant;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.SourceAttr;
import fendato.sree.AnalyticRepository;
import fendato.uql.VariableTable;
import fendato.uql.XDataService;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XTableNode;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.jdbc.JDBCDataSource;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.jdbc.UniformSQL;
import fendato.uql.util.XSourceInfo;
import fendato.util.ItemList;
import fendato.util.Tool;

import java.security.Principal;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SreeAssistant answers the questions the report editors of the web
 * viewer ask about reports and their data, through the replet repository.
 * The assistant of the server is an AnalyticAssistant.
 */
public class SreeAssistant {
   /**
    * Get the assistant of the server.
    */
   public static SreeAssistant getSreeAssistant() {
      return AnalyticAssistant.getAnalyticAssistant();
   }

   /**
    * Get the distinct values of a field of an element's source, sorted, with
    * the text shown for each.
    * @param info the source.
    * @param field the field.
    * @param user the identity of the requesting user.
    * @param dtype the data type of the field.
    * @param viewsession the running session identifier.
    * @param elem the element whose embedded data a source of type 6 is.
    * @param vars the variables of the query.
    * @return an item list of two item lists: the data strings of the values
    * and their labels.
    */
   public ItemList getAvailableValues(SourceAttr info, Field field, Principal user,
                                      String dtype, Object viewsession, String elem,
                                      VariableTable vars)
      throws Exception
   {
      Object[] data = getFieldValues(info, field, user, viewsession, elem, vars);
      ItemList values = new ItemList("Values");
      ItemList labels = new ItemList("Labels");

      for(int i = 0; i < data.length; i++) {
         values.addItem(Tool.getDataString(data[i], dtype));
         labels.addItem(Tool.toString(data[i]));
      }

      ItemList result = new ItemList("Values");
      result.addItem(values);
      result.addItem(labels);
      return result;
   }

   /**
    * Get the distinct values of a field of a source, sorted: the values of
    * an element's data are read from the element, the others by running a
    * query, the source query or a query of the attribute's column in a
    * logical model.
    */
   protected Object[] getFieldValues(XSourceInfo info, Field field, Principal user,
                                   Object viewsession, String elem, VariableTable vars)
      throws Exception
   {
      int type = info.getType();

      // report data (2) and embedded data (6) are read from the element
      if(type == 2 || type == 6) {
         String jpath = type == 6 && elem != null ? elem : info.getSource();
         ItemList list = (ItemList) engine.getObject(
            "getEmbeddedValues?column=" + field.getName(), viewsession, jpath);
         return list == null ? new Object[0] : list.toArray();
      }

      XQuery query;

      if(type == SourceAttr.MODEL) {
         query = createAttributeQuery(info, field, user);
      }
      else {
         query = engine.getQuery(info.getSource(), viewsession);
      }

      if(query == null) {
         return new Object[0];
      }

      XDataService service = XFactory.getDataService();
      Object session = service.bind(user);
      Set set = new LinkedHashSet();

      try {
         XNode node = service.execute(session, query, vars, user);

         if(node instanceof XTableNode) {
            XTableNode table = (XTableNode) node;
            int col = -1;

            for(int i = 0; col < 0 && i < table.getColCount(); i++) {
               if(field.getName().equals(table.getName(i)) ||
                  field.getAttribute().equals(table.getName(i)))
               {
                  col = i;
               }
            }

            while(col >= 0 && table.next()) {
               Object val = table.getObject(col);

               if(val != null) {
                  set.add(val);
               }
            }
         }
      }
      finally {
         service.close(session);
      }

      Object[] data = set.toArray();
      Tool.qsort(data, true);
      return data;
   }

   /**
    * Create the query of the column an attribute of a logical model is
    * mapped to: its distinct values in order.
    */
   private XQuery createAttributeQuery(XSourceInfo info, Field field, Principal user)
      throws Exception
   {
      XLogicalModel lmodel = engine.getLogicalModel(
         info.getSource() + "::" + info.getPrefix(), user);
      XEntity entity = lmodel == null ? null : lmodel.getEntity(field.getEntity());
      XAttribute xattr = entity == null ? null :
         entity.getAttribute(field.getAttribute());
      XDataSource ds = XFactory.getRepository().getDataSource(info.getPrefix());

      if(xattr == null || !(ds instanceof JDBCDataSource)) {
         return null;
      }

      UniformSQL sql = new UniformSQL();
      String column = xattr.getTable() == null ? xattr.getColumn() :
         xattr.getTable() + "." + xattr.getColumn();
      sql.setDistinct(true);
      sql.addColumn(column, null);

      if(xattr.getTable() != null) {
         sql.addTable(xattr.getTable(), null);
      }

      sql.addOrderBy(column);
      sql.setParsed(true);
      sql.setDataSource((JDBCDataSource) ds);

      JDBCQuery query = new JDBCQuery();
      query.setName(field.getName());
      query.setDataSource(ds);
      query.setSQLDefinition(sql);
      query.setPartition(lmodel.getPartition());
      return query;
   }

   /**
    * The replet repository the assistant works on.
    */
   protected AnalyticRepository engine;
}
