package fendato.uql.ejb;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import fendato.uql.service.XHandler;
import fendato.uql.util.DistinctTable;
import fendato.uql.util.Object2XNode;
import fendato.uql.util.XUtil;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * EJBHandler evaluate a query which be resolved through a EJB object.
 */
public class EJBHandler extends XHandler {
   /**
    * Execute a query for the XML data table.
    * @param query the specified query.
    * @param vars the specified parameter list.
    * @return the XML tree node representing the query result.
    */
   @Override
   public XNode execute(XQuery query, VariableTable vars) throws Exception {
      return execute(query, vars, null);
   }

   /**
    * Execute a query for the XML data table.
    * @param query the specified query.
    * @param vars the specified parameter list.
    * @param user an object represents the user.
    * @return the XML tree node representing the query result.
    */
   @Override
   public XNode execute(XQuery query, VariableTable vars, Principal user)
      throws Exception
   {
      EJBQuery rq = (EJBQuery) query;
      // The data source is taken from the query, replacing any set by connect; getMetaData later
      // reads this field.
      dx = (EJBDataSource) rq.getDataSource();
      String method = rq.getRequest();
      Method[] methods = Class.forName(dx.getEJBHome()).getMethods();
      Method meth = null;
      int mask = 0;

      // 1 = fields, 2 = getters
      if(dx.isIncludeFields()) {
         mask = mask | 1;
      }

      if(dx.isIncludeGetters()) {
         mask = mask | 2;
      }

      // The first method with a matching name wins; getMethods has no defined order, so overloaded
      // finders are not told apart.
      for(int i = 0; i < methods.length; i++) {
	 if(methods[i].getName().equals(method)) {
	    meth = methods[i];
	    break;
	 }
      }

      if(meth == null) {
	 String msg = "Method not found in " + dx.getEJBHome() + ": " + method;
	 throw new RuntimeException(msg);
      }

      prepareVariableTable(rq, vars);
      Class[] inClasses = meth.getParameterTypes();
      Object[] inputs = new Object[inClasses.length];
      XNode params = rq.getRequestParameters();

      for(int i = 0; i < inputs.length; i++) {
	 // The path follows the "_input_" node and "parameterN" names built by
	 // EJBDataSource.importEJB.
	 XNode param = params == null ? null : params.getNode(
	    "_input_." + "parameter" + i);

	 if(param != null) {
	    inputs[i] = XUtil.createObject(param, inClasses[i], vars);
	 }
	 else {
	    // With no value given, the argument is a new instance from the no-arg constructor; this
	    // throws for primitives and for types without an accessible no-arg constructor.
	    inputs[i] = inClasses[i].newInstance();
	 }

	 inputs[i] = processDate(inputs[i], inClasses[i]);
      }

      Object outputs = null;
      // The request must have an output type, or this throws.
      String rootName = dx.getRequestOutputType(method).getName();

      try {
	 // Requires connect to have set home. An invocation failure is logged and thrown to the
	 // caller.
	 outputs = meth.invoke(home, inputs);
      }
      catch(Exception t) {
	 ReportLog.print(t, ReportLog.ERROR);
	 throw t;
      }

      Object2XNode o2n = new Object2XNode();
      int maxRows = query.getMaxRows();

      // A max-rows hint in the variables takes precedence over the query's own limit; a
      // non-numeric hint throws.
      if(inputs != null && vars.get("__HINT_MAX_ROWS__") != null) {
	 maxRows = Integer.parseInt(vars.get("__HINT_MAX_ROWS__").toString());
	 o2n.setMaxRows(maxRows);
      }
      else if(query.getMaxRows() > 0) {
	 o2n.setMaxRows(query.getMaxRows());
      }

      if(outputs != null &&
         XUtil.isAssignableFrom("java.util.Collection", outputs.getClass()))
      {
	 // The collection is walked through XUtil.call by interface name rather than by a cast; a null
	 // hasNext result ends the loop.
	 Object iter = XUtil.call(outputs, "java.util.Collection", "iterator", null, null);
	 XSequenceNode table = new XSequenceNode(rootName);
	 int rcnt = 0;

	 for(;;) {
	    Boolean more = (Boolean)XUtil.call(
		                iter, "java.util.Iterator", "hasNext", null, null);

	    if(more == null || !more.booleanValue()) {
	       break;
	    }

	    Object obj = XUtil.call(iter, "java.util.Iterator", "next", null, null);
	    table.addChild(o2n.createTree(rootName, obj, mask));
	    rcnt++;
	 }

	 outputs = table;
      }
      else if(outputs != null && (outputs instanceof Enumeration)) {
	 Enumeration iter = (Enumeration) outputs;
	 XSequenceNode table = new XSequenceNode(rootName);
	 int rcnt = 0;

	 while(iter.hasMoreElements()) {
	    table.addChild(o2n.createTree(rootName, iter.nextElement(), mask));
	    rcnt++;
	 }

	 outputs = table;
      }
      else {
	 outputs = o2n.createTree(rootName, outputs, mask);
      }

      XNode node = ((XNode) outputs);
      int rcnt = o2n.getAppliedMaxRows();

      // Extra children are removed from the end. With 120 rows and a limit of 100, indexes 119
      // down to 100 are removed and rcnt becomes 100.
      if(maxRows > 0 && node.getChildCount() > maxRows) {
	 for(int i = node.getChildCount() - 1; i >= maxRows; i--) {
	    node.removeChild(i);
	 }

	 rcnt = maxRows;
      }

      // node selection
      if(rq.getNodePath() != null) {
	 node = rq.getNodePath().select(node, vars);
      }

      // node filter
      if(rq.getSelection() != null) {
	 node = rq.getSelection().select(node);
      }

      // if max rows is specified during table selection, we should remember
      // the applied max rows so the warning message is shown correctly
      if(node instanceof XSequenceNode && rcnt > 0) {
	 ((XSequenceNode) node).setAppliedMaxRows(rcnt);
      }

      // Only table results can be made distinct; other nodes are returned as they are.
      if(rq.isDistinct() && node instanceof XTableNode) {
	 node = new DistinctTable((XTableNode) node);
      }

      return node;
   }

   /**
    * Look up the EJB home interface through JNDI.
    * @param dx the specifed data source.
    * @param vars the specified parameter list.
    */
   @Override
   public void connect(XDataSource dx, VariableTable vars) throws Exception {
      this.dx = (EJBDataSource) dx;
      Object ref = new InitialContext(
	 this.dx.getContextProperties()).lookup(this.dx.getJNDIName());
      Class hclass = Class.forName(this.dx.getEJBHome());
      // A JNDI reference to a remote home must be narrowed to the home class before it is cast or
      // invoked.
      home = PortableRemoteObject.narrow(ref, hclass);
   }

   /**
    * Test the connection by connecting to the ds. If error occurred
    * it will throw exception.
    * @param dx the specified datasource.
    * @param vars the specified parameter list.
    */
   @Override
   public void testDataSource(XDataSource dx, VariableTable vars)
      throws Exception
   {
      connect(dx, vars);
   }

   /**
    * Close the connection.
    */
   @Override
   public void close() throws Exception {
      // nothing to close
   }

   /**
    * Get the meta data of the datasource.
    */
   @Override
   public XNode getMetaData(XNode node) throws Exception {
      // The passed node is ignored; the tree lists the data source's requests as one level of
      // children.
      node = new XNode(dx.getName());

      for(int i = 0; i < dx.getRequestCount(); i++) {
	 node.addChild(new XNode(dx.getRequest(i)));
      }

      return node;
   }

   /**
    * Converts an argument of a Date subclass, such as java.sql.Timestamp, into a plain Date with
    * the same millisecond time when the parameter type is exactly java.util.Date.
    */
   private Object processDate(Object inpt, Class c) {
      if(c.equals(Date.class) && !inpt.getClass().isAssignableFrom(c) &&
	 inpt instanceof Date)
      {
	 Date d = (Date) inpt;
	 inpt = new Date(d.getTime());
      }

      return inpt;
   }

   // instance variables

   EJBDataSource dx;
   Object home;
}
