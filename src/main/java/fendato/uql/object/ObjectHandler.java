/*
 * Runs an object query by calling a Java method on the instance made in connect, so connect must
 * run before execute. The call depends on the data source's interface class. A DataLoader or
 * DataLoader2 gets a fixed execute signature with the request name, parameters and node path. Any
 * other class gets its first public method named like the request, with arguments built from the
 * parameter nodes. The result becomes an XNode: a 2-d array or XTable becomes a table node, an
 * XNode is returned as is, and any other object goes through Object2XNode. Distinct queries over
 * tables are then wrapped.
 */
package fendato.uql.object;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XSequenceNode;
import fendato.uql.XTable;
import fendato.uql.XTableNode;
import fendato.uql.path.XNodePath;
import fendato.uql.path.XSelection;
import fendato.uql.schema.XValueNode;
import fendato.uql.service.XHandler;
import fendato.uql.util.DefaultTable;
import fendato.uql.util.DistinctTable;
import fendato.uql.util.Object2XNode;
import fendato.uql.util.XTableTableNode;
import fendato.uql.util.XUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

/**
 * ObjectHandler converts the result of method invocation to
 * a tree type format.
 *
 */
public class ObjectHandler extends XHandler {
   /** 
    * Execute xquery to get result.
    */
   public XNode execute(XQuery query, VariableTable vars)
			throws Exception
   {
      return execute(query, vars, null);
   }

   /** 
    * Execute xquery to get result.
    */
   public XNode execute(XQuery query, VariableTable vars, 
			Principal user) throws Exception {
      ObjectQuery xquery = (ObjectQuery) query;
      dx = (ObjectDataSource) xquery.getDataSource();

      String request = xquery.getRequest();
      Class cls = Class.forName(dx.getInterface());
      // DataLoader is tested first, so a class implementing both interfaces is run as a
      // DataLoader.
      boolean model1 = DataLoader.class.isAssignableFrom(cls);
      boolean model2 = DataLoader2.class.isAssignableFrom(cls);
      boolean optmz = false;
      Method method = null;

      if(model1) {
	 method = cls.getMethod("execute", new Class[] { String.class, 
							 Object.class, 
							 XNodePath.class });
      }
      else if(model2) {
	 method = cls.getMethod("execute", new Class[] { String.class, 
							 VariableTable.class, 
							 XSelection.class, 
							 XNodePath.class });
      }
      else {
	 Method[] methods = cls.getMethods();

	 // getMethods returns methods in no particular order, so when the name is overloaded the
	 // method picked is whichever comes first.
	 for(int i = 0; i < methods.length; i++) {
	    if(methods[i].getName().equals(request)) {
	       method = methods[i];
	       break;
	    }
	 }
      }

      if(method == null) {
	 throw new RuntimeException("Method not found in " + dx.getInterface() +
				    ": " + request);
      }

      // create variable table for condition execution
      prepareVariableTable(xquery, vars);

      Object param = null;
      Object[] parms;

      if(model1 || model2) {
	 // The sizes match the two execute signatures: (String, Object, XNodePath) and (String,
	 // VariableTable, XSelection, XNodePath).
	 parms = model1 ? new Object[3] : new Object[4];
	 parms[0] = request;

	 if(model1) {
	    parms[2] = xquery.getNodePath();
	 }
	 else {
	    parms[2] = xquery.getSelection();
	    parms[3] = xquery.getNodePath();
	 }

	 XNode paramNode = xquery.getRequestParameters();

	 if(model1) {
	    XNode paramInfo = (paramNode == null)
	       ? null : paramNode.getNode("_input_.parameter");
	    // This call needs ref, the instance made in connect. With no parameter node, the declared
	    // parameter class is built with its no-argument constructor.
	    Class type = ((DataLoader) ref).getRequestParameter(request);
	    parms[1] = paramInfo != null ?
	       XUtil.createObject(paramInfo, type, vars) : type.newInstance();
	 }
	 else {
	    VariableTable vart = new VariableTable();
	    XNode input = (paramNode == null)
	       ? null : paramNode.getNode("_input_");

	    // copy the input values, resolving variables from the query parameters
	    if(input != null) {
	       // A bound variable wins over a literal. For example, a child named region bound to
	       // variable r is stored as region = vars.get(r).
	       for(int i = 0; i < input.getChildCount(); i++) {
		  XValueNode xvn = (XValueNode) input.getChild(i);
		  String xvar = xvn.getVariable();
		  Object xval = (xvar != null) ?
		     vars.get(xvar) : xvn.getValue();
		  vart.put(xvn.getName(), xval);
	       }
	    }

	    vart.setBaseTable(vars);
	    parms[1] = vart;
	 }
      }
      else {
	 Class[] types = method.getParameterTypes();
	 XNode paramNode = xquery.getRequestParameters();
	 parms = new Object[types.length];
  
	 // Each argument is looked up as _input_.parameter0, _input_.parameter1 and so on, the names
	 // ObjectDataSource gives when importing a plain interface. A missing node falls back to a
	 // no-argument instance of the declared type.
	 for(int i = 0; i < parms.length; i++) {
	    XNode paramInfo = (paramNode == null) 
	       ? null : paramNode.getNode("_input_.parameter" + i);
	    parms[i] = paramInfo != null ? 
	       XUtil.createObject(paramInfo, types[i], vars) : types[i].newInstance();
	 }  
      }

      Object result = null;

      if(model1 || model2) {
	 try {
	    result = method.invoke(ref, parms);
	    // optmz is set only when the first call succeeds with the node path. After a
	    // ConditionNotSupportedException the call is repeated with a null path, and the path is
	    // applied later during conversion instead.
	    optmz = true;
	 }
	 catch(InvocationTargetException ex) {
	    if(ex.getTargetException() instanceof ConditionNotSupportedException) {
	       try {
		  if(model1) {
		     parms[2] = null;
		  }
		  else {
		     parms[3] = null;
		  }
  
		  result = method.invoke(ref, parms);
	       }
	       catch(InvocationTargetException ex2) {
		  ReportLog.print(ex2.getTargetException(), ReportLog.ERROR);
		  throw ex2;
	       }
	       catch(Exception ex2) {
		  ReportLog.print(ex2, ReportLog.ERROR);
	       }
	    }
	    else { 
	       ReportLog.print(ex.getTargetException(), ReportLog.ERROR);
	       throw ex;
	    }
	 }
	 catch(Exception ex) {
	    ReportLog.print(ex, ReportLog.ERROR);
	 }
      }
      else {
	 try {
	    result = method.invoke(ref, parms);
	 }
	 catch(InvocationTargetException ex) {
	    ReportLog.print(ex.getTargetException(), ReportLog.ERROR);
	    throw ex;
	 }
	 catch(Exception ex) {
	    ReportLog.print(ex, ReportLog.ERROR);
	 }
      }

      XNode documentNode = null; 
    
      // default behavior is to convert 2-d array to xtable
      if(result instanceof Object[][]) {
	 documentNode = new XTableTableNode(new DefaultTable((Object[][]) result));
      }
      else if(result instanceof XTable) {
	 documentNode = new XTableTableNode((XTable) result);
      }
      else if(result instanceof XNode) {
	 documentNode = (XNode) result;
      }
      else { // other custom objects
	 Object2XNode parser = new Object2XNode();
	 String dhelper = dx.getDataHelper();
	 parser.setNodeSet(xquery.getSelection(), xquery.getNodePath());
 	 parser.setSelection(xquery.getSelection());

	 // The __HINT_MAX_ROWS__ variable takes precedence over the query's own row limit. Its value
	 // is read with Integer.parseInt, so a non-numeric hint throws.
	 if(vars != null && vars.get("__HINT_MAX_ROWS__") != null) {
	    parser.setMaxRows(Integer.parseInt(vars.get("__HINT_MAX_ROWS__").toString()));
	 }
	 else if(query.getMaxRows() > 0) {
	    parser.setMaxRows(query.getMaxRows());
	 }

	 if(!optmz) {
 	    parser.setNodePath(xquery.getNodePath()); // optimization path
	 }

	 // The helper is named by class and made with its no-argument constructor. An empty name, the
	 // data source's default, leaves the converter without a helper.
	 if(dhelper != null && dhelper.length() > 0) {
	    parser.setDataHelper((DataHelper) Class.forName(dhelper).newInstance());
	 }
	 
	 parser.setVariableTable(vars); // set query parameters
	 documentNode = parser.parse("_output_", result);
	 
	 // Only a sequence node records the limit that was actually applied.
	 int appliedmax = parser.getAppliedMaxRows();

	 if((documentNode instanceof XSequenceNode) && appliedmax > 0) {
	    ((XSequenceNode) documentNode).setAppliedMaxRows(appliedmax);
	 }
      }

      if(xquery.isDistinct() && documentNode instanceof XTableNode) {
	 documentNode = new DistinctTable((XTableNode) documentNode);
      }

      return documentNode;
   }
   
   /**
    * Connect to an object data source.
    * @param source the specified object data source.
    * @param vars parameter variable table.
    */
   public void connect(XDataSource source, VariableTable vars)
			throws Exception
   {
      dx = (ObjectDataSource) source;
      Class cls = Class.forName(dx.getInterface());
      // A new instance is made on each connect, so the interface class needs a public no-argument
      // constructor.
      ref = cls.newInstance();
   }

   /**
    * Test the connectivity to the object data source specified.
    * @param source the specified object data source.
    * @param vars the design-time parameter variables.
    */
   public void testDataSource(XDataSource source, VariableTable vars) 
	throws Exception {
      connect(source, vars);
   }

   /** 
    * Get metadata of the query.
    */
   public XNode getMetaData(XNode table)
			throws Exception
   {
      // Lists each registered request name as a child of a node named after the data source.
      XNode root = new XNode(dx.getName());
      
      for(int i = 0; i < dx.getRequestCount(); i++) {
	 XNode node = new XNode(dx.getRequest(i));
	 root.addChild(node);
      }
      
      return root;
   }

   /**
    * Close and release resources for a specified connectionID.
    */ 
   public void close() throws Exception {
   }

   ObjectDataSource dx;
   Object ref;
}
