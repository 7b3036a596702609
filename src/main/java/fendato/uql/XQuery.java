package fendato.uql;

import fendato.report.ReportLog;
import fendato.uql.path.XNodePath;
import fendato.uql.path.XSelection;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.uql.schema.XVariable;
import fendato.util.Tool;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XQuery is the definition of a query on a data source. The subclasses hold
 * the request of each kind of source. The variables of a query are the
 * variables declared with it and those its request refers to.
 */
public abstract class XQuery implements Cloneable, Serializable {
   /**
    * Create a query of the data source type.
    */
   protected XQuery(String type) {
      this.type = type;
   }

   /**
    * Get the query type, the type of its data source.
    */
   public String getType() {
      return type;
   }

   /**
    * Get the query name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the query name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the data source of the query.
    */
   public XDataSource getDataSource() {
      return datasource;
   }

   /**
    * Set the data source of the query.
    */
   public void setDataSource(XDataSource datasource) {
      this.datasource = datasource;
   }

   /**
    * Get the maximum number of rows to return, 0 for no limit.
    */
   public int getMaxRows() {
      return maxrows;
   }

   /**
    * Set the maximum number of rows to return, 0 for no limit.
    */
   public void setMaxRows(int maxrows) {
      this.maxrows = maxrows;
   }

   /**
    * Get the time out in seconds, 0 for none.
    */
   public int getTimeout() {
      return timeout;
   }

   /**
    * Set the time out in seconds.
    */
   public void setTimeout(int timeout) {
      this.timeout = timeout;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Get the folder the query is listed in.
    */
   public String getFolder() {
      return folder;
   }

   /**
    * Set the folder the query is listed in.
    */
   public void setFolder(String folder) {
      this.folder = folder;
   }

   /**
    * Get the partition of the data model the query is built on, or null.
    */
   public String getPartition() {
      return partition;
   }

   /**
    * Set the partition of the data model the query is built on.
    */
   public void setPartition(String partition) {
      this.partition = partition;
   }

   /**
    * Check if the query is listed to users.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set if the query is listed to users.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Get the selection of the output columns, or null.
    */
   public XSelection getSelection() {
      return null;
   }

   /**
    * Get the type of the query output.
    * @param session the session or connection the type is resolved with.
    */
   public abstract XTypeNode getOutputType(Object session);

   /**
    * Declare a variable of the query.
    */
   public void addVariable(XVariable var) {
      vars.put(var.getName(), var);
   }

   /**
    * Get the names of the variables of the query, declared or referred to.
    */
   public Enumeration getVariableNames() {
      Hashtable map = new Hashtable();
      found = map;
      findVariables(map);
      Vector names = new Vector(vars.keySet());

      for(Enumeration e = map.keys(); e.hasMoreElements();) {
         Object key = e.nextElement();

         if(!names.contains(key)) {
            names.addElement(key);
         }
      }

      return names.elements();
   }

   /**
    * Get a variable by name. A variable referred to but not declared is a
    * string user variable.
    */
   public XVariable getVariable(String name) {
      XVariable var = (XVariable) vars.get(name);

      if(var == null) {
         if(found == null) {
            getVariableNames();
         }

         var = (XVariable) found.get(name);
      }

      return var;
   }

   /**
    * Collect the variables the request refers to into the map, by name.
    * Subclasses look into their own request.
    */
   protected void findVariables(Map map) {
   }

   /**
    * Collect the variables bound to the value nodes of a tree.
    */
   protected void findVariables(XNode node) {
      if(node == null) {
         return;
      }

      if(node instanceof XValueNode) {
         String var = ((XValueNode) node).getVariable();

         if(var != null) {
            addFound(var);
         }
      }

      for(int i = 0; i < node.getChildCount(); i++) {
         findVariables(node.getChild(i));
      }
   }

   /**
    * Collect the variables the conditions of a node path refer to.
    */
   protected void findVariables(XNodePath path) {
      if(path == null) {
         return;
      }

      String[] names = path.getVariables();

      for(int i = 0; i < names.length; i++) {
         addFound(names[i]);
      }
   }

   /**
    * Add a variable referred to by the request.
    */
   protected void addFound(String name) {
      if(found == null) {
         found = new Hashtable();
      }

      if(!found.containsKey(name)) {
         found.put(name, new UserVariable(name));
      }
   }

   /**
    * Refresh the references of the query after its data source or the
    * registry has changed.
    */
   public void revalidate() {
      found = null;
   }

   /**
    * Read the settings common to all queries. Subclasses read their request
    * and call this method.
    */
   public void parseXML(Element elem) throws Exception {
      NodeList list = Tool.getChildNodesByTagName(elem, "description");

      if(list != null && list.getLength() > 0) {
         desc = Tool.getValue(list.item(0));
      }

      list = Tool.getChildNodesByTagName(elem, "variable");

      for(int i = 0; list != null && i < list.getLength(); i++) {
         Element vnode = (Element) list.item(i);
         String cls = Tool.getAttribute(vnode, "class");
         XVariable var = cls == null ? new UserVariable() :
            (XVariable) Class.forName(cls).getConstructor().newInstance();
         var.parseXML(vnode);
         addVariable(var);
      }
   }

   /**
    * Write the settings common to all queries, inside the element the
    * subclass has opened.
    */
   public void writeXML(PrintWriter writer) throws Exception {
      if(desc != null) {
         writer.println("<description><![CDATA[" +
            desc.replace("]]>", "]]]]><![CDATA[>") + "]]></description>");
      }

      for(Enumeration e = vars.elements(); e.hasMoreElements();) {
         ((XVariable) e.nextElement()).writeXML(writer);
      }
   }

   /**
    * Clone the query. The data source is shared.
    */
   @Override
   public Object clone() {
      try {
         XQuery query = (XQuery) super.clone();
         query.vars = new Hashtable();

         for(Enumeration e = vars.elements(); e.hasMoreElements();) {
            query.addVariable((XVariable) ((XVariable) e.nextElement()).clone());
         }

         query.found = null;
         return query;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get the query name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String type;
   private String name;
   private XDataSource datasource;
   private int maxrows = 0;
   private int timeout = 0;
   private String desc;
   private String folder;
   private String partition;
   private boolean visible = true;
   private Hashtable vars = new Hashtable();
   private transient Hashtable found;
}
