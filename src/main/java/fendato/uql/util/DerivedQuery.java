package fendato.uql.util;

import fendato.report.ReportLog;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XVariable;
import fendato.uql.service.QueryRegistry;
import fendato.util.OrderedMap;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Derived Query is a query gets the output from another query, then applies
 * more paths or selections on it.
 *
 */
public class DerivedQuery extends HierQuery {
   /**
    * Create a query.
    */
   public DerivedQuery() {
      super("derived");
   }

   /**
    * Get the base query that this derived query processes.
    * @return base query.
    */
   public XQuery getBaseQuery() {
      // When a "base" name is set, the base query is looked up again on every call, so repository
      // edits are picked up. If the lookup fails, the error is logged and the last cached query is
      // returned.
      if(getAttribute("base") != null) {
	     try {
            query = XFactory.getRepository().getQuery(getAttribute("base"));
         }
	     catch(Exception e) {
		    ReportLog.print(e, ReportLog.ERROR);
		 }
      }

	  return query;
   }

   /**
    * Set the base query that this derived query processes.
    */
   public void setBaseQuery(XQuery query) {
      this.query = query;

      // The "base" attribute is kept in step with the field, because that name is what gets
      // written to XML and looked up later. A null query removes it.
      if(query != null) {
	     attrmap.put("base", query.getName());
      }
      else {
         attrmap.remove("base");
      }
   }

   /**
    * Get the source type of this query, which is the output type of the
    * base query with aliased columns renamed and sql columns expanded.
    * @param iconnect a connection object used to compute the type node.
    */
   public XTypeNode getSourceType(Object iconnect) {
      // This reads the cached field, so it returns null until a base query has been set or
      // resolved.
      if(query == null) {
         return null;
      }

      XTypeNode root = query.getOutputType(iconnect);

      if(root == null) {
         return null;
      }

      // Columns are renamed in place, on the nodes the base query returned.
      for(int i = 0; i < root.getChildCount(); i++) {
         XNode column = root.getChild(i);
         String alias = (String) column.getAttribute("alias");

         if(alias != null) {
	        column.setName(alias);
         }
      }

	  // expand sql columns and replace the stars by table columns and their
      // tables names
      try {
         // If expansion fails, the error is logged and the root is still returned, with only the
         // alias renames applied.
         XUtil.expandSQLColumns(root, getBaseQuery().getName(),
            getDataSource(), iconnect);
      }
	  catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      return root;
   }

   /**
    * Set the data source of this query.
    */
   public void setDataSource(XDataSource source) {
   }

   /**
    * Get the data source of this query.
    */
   public XDataSource getDataSource() {
      // The data source always comes from the base query, which is why setDataSource does nothing.
      return query != null ? query.getDataSource() : null;
   }

   /**
    * Revalidate the xquery, so it will get all updated data.
    */
   public void revalidate() {
      super.revalidate();
      // The base is re-fetched by name from the registry. If the registry has no such query, the
      // current base is kept.
      XQuery query = getBaseQuery();
      query = query == null ? null :
         QueryRegistry.getRegistry().getQuery(query.getName());

      if(query != null) {
         setBaseQuery(query);
      }
   }

   /**
    * Find all of variables in this query.
    * @param map set of variables in name space table.
    */
   protected void findVariables(Map map) {
      // Only the node path is scanned here; request parameters are not.
      findVariables(xpath);
   }

   /**
    * Parse an XML tree into this object.
    * @param exp XML tree representing this xquery
    */
   public void parseXML(Element exp) throws Exception {
      super.parseXML(exp);
   }

   /**
    * Write this object to a stream as a xml tree.
    * @param writer print writer
    */
   public void writeXML(PrintWriter writer) throws Exception {
      // The tag is left open so that super.writeXML can add the attributes and the closing ">".
      writer.print("<query_" + "derived");
      super.writeXML(writer);
      writer.println("</query_" + "derived" + ">");
   }

   /**
    * Get the names of the variables of this query and its base query.
    * @return variable names.
    */
   public Enumeration getVariableNames() {
      // vmap is rebuilt on every call. Base query variables are added last, so they replace
      // same-named ones from this query.
      vmap.clear();
      Enumeration names = super.getVariableNames();

      while(names != null && names.hasMoreElements()) {
         String name = (String) names.nextElement();
         vmap.put(name, super.getVariable(name));
      }

      XQuery bquery = getBaseQuery();

      if(bquery != null) {
         names = bquery.getVariableNames();

         while(names != null && names.hasMoreElements()) {
            String name = (String) names.nextElement();
            vmap.put(name, bquery.getVariable(name));
         }
      }

      return vmap.keys();
   }

   /**
    * Get a specific variable.
    * @return the variable with the given name.
    */
   public XVariable getVariable(String name) {
      // This only sees what the last getVariableNames call collected, so it returns null before
      // that call.
      return (XVariable) vmap.get(name);
   }

   private XQuery query;
   // variables
   private OrderedMap vmap = new OrderedMap();
}
