package fendato.uql.util;

import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import fendato.uql.service.XHandler;

import java.io.IOException;
import java.security.Principal;

/**
 * DerivedHandler, the XHandler for DerivedQuery. It handles the
 * query that is derived from other queries. The base query will
 * be executed by the specified handler, then the DerivedQuery
 * will post process the returned data.
 *
 * @see fendato.uql.XQuery
 */
public class DerivedHandler extends XHandler {
   /**
    * Set the XHandler that can execute the base XQuery.
    */
   public void setBaseHandler(XHandler handler) {
      this.basehandler = handler;
   }

   /**
    * Execute a query and return the result.
    * @exception Exception if the query failed.
    * @return the query result.
    */
   @Override
   public XNode execute(XQuery query, VariableTable vars) throws Exception {
      return execute(query, vars, null);
   }

   /**
    * Execute a query and return the result for the specified user.
    * @exception Exception if the query failed.
    * @return the query result.
    */
   @Override
   public XNode execute(XQuery query, VariableTable vars, Principal user)
      throws Exception
   {
      // The cast throws ClassCastException if the query is not a DerivedQuery.
      xquery = (DerivedQuery) query;
      XQuery base = xquery.getBaseQuery();
      XNode node;
      int maxrws = -1;

      // This check runs before the variables are touched, so the max rows hint is still in place
      // when it fails.
      if(base == null) {
         throw new IOException("Base query missing: " + query.getName());
      }

      // the max rows hint is removed while the base query runs
      if(vars != null && vars.get("__HINT_MAX_ROWS__") != null) {
         // The hint must be a decimal string, or parseInt throws. It is cleared so the base query
         // runs without the row limit.
         maxrws = Integer.parseInt((String) vars.get("__HINT_MAX_ROWS__"));
         vars.put("__HINT_MAX_ROWS__", null);
      }
      else {
         maxrws = query.getMaxRows();
      }

      // setBaseHandler must be called before this method and before connect, getMetaData or close.
      try {
         node = basehandler.execute(base, vars, user);
      }
      catch(Exception ex) {
         if(maxrws > 0 && vars != null) {
            vars.put("__HINT_MAX_ROWS__", maxrws + "");
         }

         throw ex;
      }
      // The variables are prepared before the node path selection, which reads them.
      prepareVariableTable(xquery, vars);

      if(xquery.getNodePath() != null) {
         node = xquery.getNodePath().select(node, vars);
      }

      // The limit is put back only after the base data is selected, so postProcess sees it. 0 or
      // less means no limit.
      if(maxrws > 0 && vars != null) {
         vars.put("__HINT_MAX_ROWS__", maxrws + "");
      }

      // post process the base data to generate the derived table
      node = postProcess(node, xquery, vars);
      // The applied limit is read before the selection so it can be copied onto the selected node.
      // Only a sequence node gets it back.
      int rows = 0;

      if(node instanceof XSequenceNode) {
         rows = ((XSequenceNode) node).getAppliedMaxRows();
      }
      else if(node instanceof XTableNode) {
         rows = ((XTableNode) node).getAppliedMaxRows();
      }

      if(xquery.getSelection() != null) {
         node = xquery.getSelection().select(node);
      }

      if(node instanceof XSequenceNode && rows > 0) {
         ((XSequenceNode) node).setAppliedMaxRows(rows);
      }

      return node;
   }

   /**
    * Ensure the handler is ready to query against the data source.
    * @param source the data source information.
    * @param vars the variables passed to the data source.
    * @exception Exception if the connection can not be made.
    */
   @Override
   public void connect(XDataSource source, VariableTable vars)
      throws Exception
   {
      basehandler.connect(source, vars);
   }

   /**
    * Test whether the data source is valid, throws exception if invalid.
    */
   @Override
   public void testDataSource(XDataSource ds, VariableTable vars)
      throws Exception
   {
      // Validity is checked only by trying to connect through the base handler; an exception means
      // the source is invalid.
      connect(ds, vars);
   }

   /**
    * Get the meta data of the specified node from the base handler.
    */
   @Override
   public XNode getMetaData(XNode nodepath)
      throws Exception
   {
      return basehandler.getMetaData(nodepath);
   }

   /**
    * Close the XHandler and release all its resources.
    * @exception Exception in case the resource may not be released.
    */
   @Override
   public void close() throws Exception {
      basehandler.close();
   }

   private XHandler basehandler;
   private DerivedQuery xquery;
}
