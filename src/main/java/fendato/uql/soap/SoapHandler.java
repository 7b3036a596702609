/*
 * Runs queries against a SOAP data source by calling a method of an Axis2 stub class through
 * reflection. connect stores the data source, probes its endpoint and instantiates the stub named
 * by the data source's interface, setting login options when required. execute needs that stub in
 * ref. It finds the method for the query's request, builds arguments from the saved parameter
 * tree, and invokes the method. It then turns Holder arguments and the return value into an
 * _output_ tree and applies row limits, node path, selection and distinct before returning.
 * getMetaData lists the data source's requests under its name.
 */
package fendato.uql.soap;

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
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.Stub;
import org.apache.axis2.rpc.client.RPCServiceClient;

public class SoapHandler extends XHandler {

   /**
    * Execute query and return the result as a heirachical structure.
    * @param query the input query.
    * @param var the specified variable table.
    */
   @Override
   public XNode execute(XQuery query, VariableTable var)
         throws Exception
   {
      return execute(query, var, null);
   }

   /**
    * Execute query and return the result as a heirachical structure.
    * @param query the input query.
    * @param var the specified variable table.
    */
   @Override
   public XNode execute(XQuery query, VariableTable var, Principal principal)
          throws Exception
   {
      SoapQuery squery = (SoapQuery) query;
      dx = (SoapDataSource) squery.getDataSource();
      String request = squery.getRequest();
      String mname = dx.getMethodName(request);
      // getMethods includes inherited public methods, so a match may come from a superclass of the
      // interface class.
      Method[] methods = Class.forName(dx.getInterface()).getMethods();
      Method method = null;
      Class rtype = null;

      for(int i = 0; i < methods.length; i++) {
         String sig = null;

         // Stored names containing "(" are matched by full signature, others by plain name. With
         // overloads the first match wins. Sources saved earlier give each parameter as
         // java.lang.Class.
         if(mname.indexOf("(") > 0) {
            sig = methods[i].getName() + "(" + String.join(",", Collections.nCopies(
               methods[i].getParameterCount(), "java.lang.Class")) + ")";
            sig = sig.equals(mname) ? sig : SoapDataSource.getMethodSignature(methods[i]);
         }
         else {
            sig = methods[i].getName();
         }

         if(sig.equals(mname)) {
            method = methods[i];
            rtype = method.getReturnType();
            break;
         }
      }

      // An unknown method fails here, before any argument is built or any call made.
      if(method == null) {
         throw new RuntimeException("Method not found in " +
            dx.getInterface() + ": " + mname);
      }

      prepareVariableTable(squery, var);
      Class[] params = method.getParameterTypes();
      Object[] objs = new Object[params.length];
      XNode parameters = squery.getRequestParameters();

      for(int i = 0; i < objs.length; i++) {
         // Argument i comes from the node _input_.parameteri in the saved parameters, converted to
         // the parameter's class with the variable table.
         XNode node = parameters == null ? null :
            parameters.getNode("_input_.parameter" + i);

         if(node != null) {
            objs[i] = XUtil.createObject(node, params[i], var);
         }
         else {
            // Missing primitive arguments default to zero or false. A missing object argument is
            // created with its no-arg constructor, which throws when the class has none or cannot
            // be instantiated.
            if(params[i].isPrimitive()) {
               if(params[i] == Boolean.TYPE) {
                  objs[i] = Boolean.FALSE;
               }
               else if(params[i] == Byte.TYPE) {
                  objs[i] = new Byte((byte) 0);
               }
               else if(params[i] == Character.TYPE) {
                  objs[i] = new Character((char) 0);
               }
               else if(params[i] == Short.TYPE) {
                  objs[i] = new Short((short) 0);
               }
               else if(params[i] == Integer.TYPE) {
                  objs[i] = new Integer(0);
               }
               else if(params[i] == Long.TYPE) {
                  objs[i] = new Long(0);
               }
               else if(params[i] == Float.TYPE) {
                  objs[i] = new Float(0);
               }
               else if(params[i] == Double.TYPE) {
                  objs[i] = new Double(0);
               }
            }
            else {
               objs[i] = params[i].newInstance();
            }
         }
      }

      Object retObj = null;

      try {
         // Invocation errors are logged and thrown to the caller.
         retObj = method.invoke(ref, objs);
      }
      catch(Exception e) {
         LOG.log(Level.SEVERE, e.getMessage(), e);
         throw e;
      }

      XNode root = new XNode("_output_");
      Object2XNode transformer = new Object2XNode();

      int maxRows = query.getMaxRows();

      // A __HINT_MAX_ROWS__ variable overrides the query's own limit, both for the transformer and
      // for the truncation of the return value below.
      if(objs != null && var.get("__HINT_MAX_ROWS__") != null) {
         maxRows = Integer.parseInt(var.get("__HINT_MAX_ROWS__").toString());
         transformer.setMaxRows(maxRows);
      }
      // otherwise fall back to the query's max rows
      else if(query.getMaxRows() > 0) {
         transformer.setMaxRows(query.getMaxRows());
      }

      // Holder arguments may have been changed by the call, so their values are added as output
      // children next to the return value.
      for(int i = 0; i < params.length; i++) {
         if(params[i].getName().endsWith("Holder")) {
            XNode node = transformer.createTree("parameter" + i, objs[i], 3);
            root.addChild(node);
         }
      }

      int mxAppliedRows = 0;

      if(retObj != null) {
         XNode ret = transformer.createTree("_return_", retObj, 3);

         // Example: with maxRows 100 and 150 return children, indexes 149 down to 100 are removed.
         // That leaves 100 rows and records 100 as the applied limit.
         if(maxRows > 0 && ret.getChildCount() > maxRows) {
            for(int i = ret.getChildCount() - 1; i >= maxRows; i--) {
               ret.removeChild(i);
            }
   
            mxAppliedRows = maxRows;
         }

         root.addChild(ret);
      }

      // Without that truncation, the limit reported is whatever the transformer applied while
      // building the trees.
      mxAppliedRows = mxAppliedRows > 0 ? mxAppliedRows
         : transformer.getAppliedMaxRows();

      // The node path is applied first, then the selection. Distinct filtering comes last and only
      // when the result is a table node.
      if(squery.getNodePath() != null) {
         root = squery.getNodePath().select(root, var);
      }

      if(squery.getSelection() != null) {
         root = squery.getSelection().select(root);
      }

      // The applied limit is recorded on the result only when it is a sequence node.
      if(root instanceof XSequenceNode && mxAppliedRows > 0) {
         ((XSequenceNode) root).setAppliedMaxRows(mxAppliedRows);
      }

      if(squery.isDistinct() && (root instanceof XTableNode)) {
         XTableNode old = (XTableNode)root;
         DistinctTable table = new DistinctTable(old);
         root = table;
      }

      return root;
   }

   /**
    * Connect to data source and set up the service stub.
    */
   @Override
   public void connect(XDataSource dx, VariableTable var)
        throws Exception
   {
      this.dx = (SoapDataSource) dx;

      try {
         // Probes the endpoint with an empty operation name. Only failures whose message starts
         // with the service-not-found or connection-refused texts are raised; any other failure
         // lets setup continue.
         RPCServiceClient serviceClient = new RPCServiceClient();
         EndpointReference targetEPR = new EndpointReference(
            this.dx.getURL());

         try {
            serviceClient.getOptions().setTo(targetEPR);
            QName _qname = new QName("", "");
            serviceClient.invokeBlocking(_qname, new Object[0]);
         }
         finally {
            // cleanup runs whether or not the probe call throws.
            serviceClient.cleanup();
         }
      }
      catch(Exception e) {
         String msg = e.getMessage();

         if(msg != null && (msg.startsWith("The service cannot be found") ||
            msg.startsWith("Connection refused")))
         {
            throw new Exception("Can't find url:" + this.dx.getURL());
         }
      }

      // The interface class must be an Axis2 Stub with a no-arg constructor; the new instance is
      // the call target used by execute.
      this.ref = (org.apache.axis2.client.Stub) Class.forName(
         this.dx.getInterface()).newInstance();

      // Credentials are placed in the stub's service client options only when the data source
      // requires login.
      if(this.dx.isRequireLogin()) {
         Options options = ref._getServiceClient().getOptions();
         options.setUserName(this.dx.getUser());
         options.setPassword(this.dx.getPassword());
      }
   }

   /**
    * Test data source by connecting to it.
    */
   @Override
   public void testDataSource(XDataSource ds, VariableTable var)
      throws Exception
   {
      connect(ds, var);
   }

   /**
    * Get the meta data of the data source, a node with one child per request.
    */
   @Override
   public XNode getMetaData(XNode var)
        throws Exception
   {
      /*
      The UQL structure representing SOAP meta data is as follows:
      <servicename>
         <mthod1>
         <method2>
      </servicename>
      */
      XNode root = new XNode(dx.getName());

      // dx comes from the last connect or execute; each request becomes one empty child, in index
      // order.
      for(int i=0; i<dx.getRequestCount(); i++) {
         XNode op = new XNode(dx.getRequest(i));
         root.addChild(op);
      }

      return root;
   }

   /**
    * Close all connections.
    */
   @Override
   public void close() throws Exception {
   }

   public static void init(String[] args, Properties props) {
   }

   /**
    * Set by connect and again by each execute, from the query's data source.
    */
   SoapDataSource dx;
   Stub ref;
   private static final Logger LOG =
      Logger.getLogger(SoapHandler.class.getName());
}
