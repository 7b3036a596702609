package fendato.uql.xml;

import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import fendato.uql.path.XNodePath;
import fendato.uql.path.XSelection;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.uql.service.XHandler;
import fendato.uql.util.DistinctTable;
import fendato.uql.util.HierQuery;
import fendato.uql.util.XMLUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Principal;

/**
 * XMLHandler runs the queries of XML data sources: it reads the document
 * the url of the source gives for a request, and selects the nodes on the
 * path and the columns of the query. The url may hold variables $(name); the
 * parameters of the request are sent as form parameters, by get or post.
 * A url without a protocol is a file.
 */
public class XMLHandler extends XHandler {
   @Override
   public XNode execute(XQuery query, VariableTable vars) throws Exception {
      return execute(query, vars, null);
   }

   @Override
   public XNode execute(XQuery query, VariableTable vars, Principal user)
      throws Exception
   {
      HierQuery hquery = (HierQuery) query;
      dx = (XMLDataSource) query.getDataSource();
      prepareVariableTable(query, vars);

      String request = hquery.getRequest();
      XTypeNode type = request == null ? null : dx.getRequestOutputType(request);
      XNodePath path = hquery.getNodePath();
      XSelection select = hquery.getSelection();
      Object hint = vars == null ? null : vars.get("__HINT_MAX_ROWS__");
      int max = hint != null ? Integer.parseInt(hint.toString()) : query.getMaxRows();

      // an output type without a definition leaves the document untyped
      if(type != null && type.getChildCount() == 0) {
         type = null;
      }

      XNode node;

      try(InputStream input = getInputStream(request, vars)) {
         node = XMLUtil.parse(input, request == null ? null : dx.getRequestEncode(request),
                              type, path, select, vars, max);
      }

      if(!(node instanceof XTableNode)) {
         if(path != null) {
            node = path.select(node, vars);
         }

         node = postProcess(node, query, vars);

         if(select != null) {
            int rows = node instanceof XSequenceNode ?
               ((XSequenceNode) node).getAppliedMaxRows() : 0;
            node = select.select(node);
            ((XTableNode) node).setAppliedMaxRows(rows);
         }
      }

      if(hquery.isDistinct() && node instanceof XTableNode) {
         node = new DistinctTable((XTableNode) node);
      }

      return node;
   }

   /**
    * Open the document of a request.
    */
   protected InputStream getInputStream(String request, VariableTable vars)
      throws Exception
   {
      String url = substitute(dx.getURL(), vars);
      String params = getParameters(request, vars);

      if(url.indexOf(':') < 2 || url.startsWith("file:")) {
         return new FileInputStream(url.startsWith("file:") ?
            new File(new URL(url).toURI()) : new File(substitute(dx.getURL(), vars, false)));
      }

      boolean post = "post".equalsIgnoreCase(dx.getMethod()) && params.length() > 0;

      if(!post && params.length() > 0) {
         url += (url.indexOf('?') >= 0 ? "&" : "?") + params;
      }

      URLConnection conn = new URL(url).openConnection();

      if(post) {
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

         try(OutputStream out = conn.getOutputStream()) {
            out.write(params.getBytes("UTF-8"));
         }
      }

      return conn.getInputStream();
   }

   /**
    * Replace the variables $(name) of a url by their url encoded values.
    */
   private static String substitute(String url, VariableTable vars) throws Exception {
      return substitute(url, vars, true);
   }

   /**
    * Replace the variables $(name) of a url by their values, url encoded
    * if encode is true.
    */
   private static String substitute(String url, VariableTable vars, boolean encode)
      throws Exception
   {
      StringBuilder buf = new StringBuilder();
      int last = 0;

      for(int s = url.indexOf("$("); s >= 0; s = url.indexOf("$(", last)) {
         int e = url.indexOf(')', s);

         if(e < 0) {
            break;
         }

         Object val = vars == null ? null : vars.get(url.substring(s + 2, e));
         buf.append(url, last, s);
         buf.append(val == null ? "" :
            encode ? URLEncoder.encode(val.toString(), "UTF-8") : val.toString());
         last = e + 1;
      }

      return buf.append(url.substring(last)).toString();
   }

   /**
    * Get the parameters of a request as a form encoded string. Each param
    * child of the parameters has a name and a value; a value bound to a
    * variable takes the variable value.
    */
   private String getParameters(String request, VariableTable vars) throws Exception {
      XNode params = request == null ? null : dx.getRequestParameters(request);
      StringBuilder buf = new StringBuilder();

      for(int i = 0; params != null && i < params.getChildCount(); i++) {
         XNode param = params.getChild(i);
         Object name = getValue(param.getChild("name"), vars);
         Object value = getValue(param.getChild("value"), vars);

         if(name == null) {
            continue;
         }

         buf.append(buf.length() > 0 ? "&" : "");
         buf.append(URLEncoder.encode(name.toString(), "UTF-8")).append('=');
         buf.append(value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8"));
      }

      return buf.toString();
   }

   private static Object getValue(XNode node, VariableTable vars) throws Exception {
      if(node instanceof XValueNode && ((XValueNode) node).getVariable() != null) {
         return vars == null ? null : vars.get(((XValueNode) node).getVariable());
      }

      return node == null ? null : node.getValue();
   }

   @Override
   public void connect(XDataSource source, VariableTable vars) throws Exception {
      dx = (XMLDataSource) source;
   }

   @Override
   public void testDataSource(XDataSource source, VariableTable vars) throws Exception {
      connect(source, vars);
      String request = dx.getRequestCount() > 0 ? dx.getRequest(0) : null;
      getInputStream(request, vars).close();
   }

   /**
    * Get the requests of the data source as children of a node.
    */
   @Override
   public XNode getMetaData(XNode node) throws Exception {
      XNode root = new XNode(dx.getName());

      for(int i = 0; i < dx.getRequestCount(); i++) {
         root.addChild(new XNode(dx.getRequest(i)));
      }

      return root;
   }

   @Override
   public void close() throws Exception {
   }

   /**
    * The data source of the handler.
    */
   protected XMLDataSource dx;
}
