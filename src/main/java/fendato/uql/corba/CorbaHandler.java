package fendato.uql.corba;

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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
 * CorbaHandler provides the actual execution steps, such as initialize the
 * CORBA context, create an ORB singleton, and execute the runtime
 * behavior of the select request.
 */
public class CorbaHandler extends XHandler {
   /**
    * Create an instance of CorbaHandler.
    */
   public CorbaHandler() {
   }

   /**
    * Execute an XQuery.
    *
    * @param query the query to be executed.
    * @param vars an array of variable assignments.
    * @return result of the query in temporary table.
    */
   @Override
   public XNode execute(XQuery query, VariableTable vars) 
      throws Exception
   {
      return execute(query, vars, null);
   }

   /**
    * Execute an XQuery.
    *
    * @param query the query to be executed.
    * @param vars an array of variable assignments.
    * @param user the user executing the query.
    * @return result of the query in temporary table.
    */
   @Override
   public XNode execute(XQuery query, VariableTable vars,
                        Principal user)
      throws Exception
   {
      CorbaQuery req = (CorbaQuery) query;
      // Stores the data source of this query; the server reference comes from the last connect
      // call.
      dataSource = (CorbaDataSource) req.getDataSource();

      String name = req.getRequest();

      // find the real method in the server class
      Class clazz = Class.forName(dataSource.getInterface());
      Method[] methods = clazz.getMethods();
      Method method = null;

      // Only the first method with a matching name is used, so overloads cannot be told apart by
      // name.
      for(int i = 0; i < methods.length; i++) {
         if(methods[i].getName().equals(name)) {
            method = methods[i];
            break;
         }
      }

      if(method == null) {
         throw new RuntimeException("Method not found in " +
            dataSource.getInterface() + ": " + name);
      }

      prepareVariableTable(req, vars);

      Class[] papas = method.getParameterTypes();
      Object[] inputs = new Object[papas.length];
      XNode invalues = req.getRequestParameters();

      // create the parameters for the request
      for(int i = 0; i < inputs.length; i++) {
         // These paths match the parameterN names given by importInterface.
         XNode input = invalues == null ? null :
            invalues.getNode("_input_.parameter" + i);

         if(input != null) {
            inputs[i] = XUtil.createObject(input, papas[i], vars);
         }
         else {
            // A parameter without a value needs a public no-argument constructor; otherwise
            // newInstance throws and the query fails.
            inputs[i] = papas[i].newInstance();
         }
      }

      Object result = null;

      // execute the request
      try {
         // If the call fails, the error is logged and passed on to the caller.
         result = method.invoke(reference, inputs);
      }
      catch(InvocationTargetException ite) {
         ReportLog.print(ite.getTargetException(), ReportLog.ERROR);
         throw new Exception(ite.getTargetException());
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
         throw exc;
      }

      XNode data = new XNode("_output_");
      Object2XNode o2n = new Object2XNode();

      int maxRow = query.getMaxRows();

      // limit returned result by queries max rows
      if(inputs != null && vars.get("__HINT_MAX_ROWS__") != null)
      {
         // The max-rows hint takes priority over the query's own limit and must parse as an
         // integer.
         maxRow = Integer.parseInt(vars.get("__HINT_MAX_ROWS__").toString());
         o2n.setMaxRows(maxRow);
      }
      else if(query.getMaxRows() > 0) {
         o2n.setMaxRows(query.getMaxRows());
      }

      // Holders are read after the call, so they hold the values the server set.
      for(int i = 0; i < papas.length; i++) {
         // fill in the outputs if they are holders
         if(papas[i].getName().endsWith("Holder")) {
            XNode portdata = o2n.createTree("parameter" + i, inputs[i], 1);

            data.addChild(portdata);
         }
      }

      int maxRows = 0;

      // create output of the request
      if(result != null) {
         XNode tdata = o2n.createTree("_return_", result, 1);

         // trim the returned rows to the query max rows
         if(maxRow > 0 && tdata.getChildCount() > maxRow) {
            // Children are removed from the end so the remaining indices stay valid; with a limit
            // of 10 and 25 rows, indices 24 down to 10 go, leaving 10.
            for(int i = tdata.getChildCount() - 1; i >= maxRow; i--) {
               tdata.removeChild(i);
            }

            maxRows = maxRow;
         }

         data.addChild(tdata);
      }

      // fall back to the limit applied while building the tree
      if(maxRows <= 0) {
         maxRows = o2n.getAppliedMaxRows();
      }

      // select path
      if(req.getNodePath() != null) {
         data = req.getNodePath().select(data, vars);
      }

      // select nodes
      if(req.getSelection() != null) {
         data = req.getSelection().select(data);
      }

      // The limit is recorded only if path and selection still leave a sequence node.
      if(data instanceof XSequenceNode && maxRows > 0)
      {
         ((XSequenceNode)data).setAppliedMaxRows(maxRows);
      }

      // Duplicate removal runs last, on the already selected table.
      if(req.isDistinct() && data instanceof XTableNode) {
         data = new DistinctTable((XTableNode) data);
      }

      return data;
   }

   /**
    * Connect to a data source.
    * @param ds the data source to connect to.
    * @param vars an array of variable assignments.
    */
   @Override
   public void connect(XDataSource ds, VariableTable vars) 
      throws Exception
   {
      // The data source and reference set here are kept for later execute and getMetaData calls.
      this.dataSource = (CorbaDataSource) ds;

      String nameHost = dataSource.getNameHost();
      String namePort = dataSource.getNamePort();
      ORB orb = null;

      if(localOrb != null) {
         localOrb.destroy();
         localOrb = null;
      }

      // With a host or port, a new ORB is built on every connect; only when both are empty is the
      // shared ORB used. The defaults localhost and 1050 take the first branch.
      if(nameHost != null && namePort != null && nameHost.length() > 0 &&
         namePort.length() > 0)
      {
         String[] arg = {"-ORBInitialHost", nameHost,
            "-ORBInitialPort", namePort};
         orb = ORB.init(arg, null);
      }
      else if(nameHost != null && nameHost.length() > 0) {
         String[] arg = {"-ORBInitialHost", nameHost};
         orb = ORB.init(arg, null);
      }
      else if(namePort != null && namePort.length() > 0) {
         String[] arg = {"-ORBInitialPort", namePort};
         orb = ORB.init(arg, null);
      }
      else {
         orb = CorbaHandler.getORB();
      }

      if(orb != CorbaHandler.orb) {
         localOrb = orb;
      }

      // get a reference to the Naming service...
      org.omg.CORBA.Object o =
         orb.resolve_initial_references(dataSource.getNameService());
      NamingContext cos = NamingContextHelper.narrow(o);

      // get component path from data source as second argument
      String[] chcomp = dataSource.getNameComponents();
      NameComponent[] ncomp = new NameComponent[chcomp.length];

      for(int i = 0; i < ncomp.length; i++) {
         // Each path entry becomes a component with an empty kind.
         ncomp[i] = new NameComponent(chcomp[i] , "");
      }

      // resolve(), returns an object with the given naming path...
      Class cl = Class.forName("org.omg.CosNaming.NamingContext");
      Object service1 = cl.getMethod("resolve", new Class[]{NameComponent[].class}).
         invoke(cos, new Object[]{ncomp});

      reference = (org.omg.CORBA.Object) service1;

      // narrow the object into it's real type...
      Method narrow = null;

      try {
         // The IDL Java mapping generates a class named after the interface plus Helper, with a
         // static narrow method.
         cl = Class.forName(dataSource.getInterface() + "Helper");
         narrow = cl.getMethod("narrow", new Class[] {org.omg.CORBA.Object.class});
         reference = (org.omg.CORBA.Object) narrow.invoke(null, new Object[]{reference});
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         String msg = narrow == null ? "" : narrow.toString();

         // Puts the parameter list on its own line, e.g. "FooHelper.narrow(org.omg.CORBA.Object)"
         // becomes "FooHelper.narrow" and "(org.omg.CORBA.Object)".
         if(msg.indexOf("(") > 0) {
            msg = msg.substring(0, msg.indexOf("(")) + "\n" +
               msg.substring(msg.indexOf("("));
         }

         // When narrow was never found, only the exception text is reported.
         msg = msg.length() == 0 ?
            e.toString() : e.toString() + "\nCaused by\n" + msg;

         throw new Exception(msg);
      }
   }

   /**
    * Test the connectivity to a data source.
    * @exception Exception if cannot connect to the data source.
    */
   @Override
   public void testDataSource(XDataSource ds, VariableTable vars) 
      throws Exception
   {
      connect(ds, vars);
   }

   /**
    * Get the metadata of the input data source.
    * @param root xml data source.
    * @return metadata of data source in xml data source.
    */
   @Override
   public XNode getMetaData(XNode root) throws Exception {
      // Uses the data source from the last connect or execute; root is not read. Before either
      // call, dataSource is null.
      XNode node = new XNode(dataSource.getName());

      for(int i = 0; i < dataSource.getRequestCount(); i++) {
         node.addChild(new XNode(dataSource.getRequest(i)));
      }

      return node;
   }

   /**
    * Shutdown and release the resources allocated by the collector.
    */
   @Override
   public void close() throws Exception {
      if(localOrb != null) {
         localOrb.destroy();
         localOrb = null;
      }
   }

   /********************************************
    * CORBA domain specific fields.
    */

   // shared ORB instance
   public static ORB orb = null;

   // ORB created by this handler for a specific host or port
   private ORB localOrb;

   // current data source
   CorbaDataSource dataSource;

   // instance of interface
   org.omg.CORBA.Object reference;

   /**
    * Get a ORB (Object Request Broker).
    * @return the shared ORB. If there is none yet, a new one will be
    * created and returned.
    */
   public static ORB getORB() {
      // The first call creates the ORB with no arguments; later calls return the same instance.
      if(orb == null) {
         orb = ORB.init((String[]) null, null);
      }

      return orb;
   }

   /**
    * Initialize a ORB (Object Request Broker).
    */
   public static void init(String[] args, Properties props) {
      // Replaces the shared ORB; later connects with no host and no port use it.
      orb = ORB.init(args, props);
   }
}
