package fendato.uql.service;

import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XValueNode;
import fendato.uql.schema.XVariable;
import java.security.Principal;
import java.util.Enumeration;

/**
 * XHandler runs the queries of one kind of data source. The engine creates
 * a handler for a data source, connects it, and passes it the queries on
 * that source.
 */
public abstract class XHandler {
   /**
    * Run a query.
    */
   public abstract XNode execute(XQuery query, VariableTable vars) throws Exception;

   /**
    * Run a query for a user.
    */
   public abstract XNode execute(XQuery query, VariableTable vars, Principal user)
      throws Exception;

   /**
    * Connect to a data source.
    */
   public abstract void connect(XDataSource source, VariableTable vars) throws Exception;

   /**
    * Check that a data source can be connected to; throws an exception if
    * not.
    */
   public abstract void testDataSource(XDataSource source, VariableTable vars)
      throws Exception;

   /**
    * Get the meta data of the connected source below a node.
    */
   public abstract XNode getMetaData(XNode node) throws Exception;

   /**
    * Close the connection.
    */
   public abstract void close() throws Exception;

   /**
    * Put the default values of the query variables the table does not give.
    */
   protected void prepareVariableTable(XQuery query, VariableTable vars)
      throws Exception
   {
      if(vars == null || query == null) {
         return;
      }

      for(Enumeration names = query.getVariableNames(); names.hasMoreElements();) {
         String name = (String) names.nextElement();
         XVariable var = query.getVariable(name);

         if(vars.get(name) == null && var instanceof UserVariable) {
            XValueNode value = ((UserVariable) var).getValueNode();

            if(value != null && value.getValue() != null) {
               vars.put(name, value.getValue());
            }
         }
      }
   }

   /**
    * Apply the row limit, the "__HINT_MAX_ROWS__" variable or else the query
    * maximum, to the rows of a result sequence.
    */
   protected XNode postProcess(XNode node, XQuery query, VariableTable vars)
      throws Exception
   {
      Object hint = vars == null ? null : vars.get("__HINT_MAX_ROWS__");
      int max = hint != null ? Integer.parseInt(hint.toString()) : query.getMaxRows();

      if(max > 0 && node instanceof XSequenceNode && node.getChildCount() > max) {
         while(node.getChildCount() > max) {
            node.removeChild(node.getChildCount() - 1);
         }

         ((XSequenceNode) node).setAppliedMaxRows(max);
      }

      return node;
   }
}
