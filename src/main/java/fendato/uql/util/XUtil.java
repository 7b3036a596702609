package fendato.uql.util;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XNode;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XQueryRepository;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.XAttribute;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XEntity;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.erm.XPartition;
import fendato.uql.erm.XRelationship;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import fendato.uql.schema.StringType;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.uql.util.sqlparser.SQLLexer;
import fendato.uql.util.sqlparser.SQLParser;
import fendato.util.Tool;
import fendato.report.TableLens;
import fendato.uql.XTable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Format;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Helpers of the query layer.
 */
public class XUtil {
   /**
    * RepletFinder finds the replets of the repository that queries and
    * models may refer to, such as the designer's runtime.
    */
   public static interface RepletFinder {
      /**
       * Get the replet folders of the repository.
       */
      public String[] getRepletFolders();
   }

   /**
    * Set the replet finder of the process.
    */
   public static void setRepletFinder(RepletFinder finder) {
      repletFinder = finder;
   }

   /**
    * Register the OLAP connectors of the database servers that have their
    * own OLAP service: their domains then run cube queries on them instead
    * of on the processor of cubes over a relational data model.
    */
   public static void registerOlapConnectors() {
      Config.registerOlapProcessor(fendato.uql.jdbc.JDBCDataSource.JDBC_ORACLE,
         "fendato.analytic.olap.oracle.OracleOlapConnector");
      Config.registerOlapProcessor(fendato.uql.jdbc.JDBCDataSource.JDBC_DB2,
         "fendato.analytic.olap.db2.DB2CubeViewConnector");
      Config.registerOlapProcessor(fendato.uql.jdbc.JDBCDataSource.JDBC_SQLSERVER,
         "fendato.analytic.olap.sqlserver.SQLServerOlapConnector");
   }

   /**
    * Get the entity names of a logical model of the data model of a data
    * source. The data models of this engine hide no entity from a user.
    * @param source the data source name.
    * @param lmodel the logical model name.
    * @param user the user.
    */
   public static String[] getEntities(String source, String lmodel,
                                      java.security.Principal user)
      throws Exception
   {
      XLogicalModel model = getLogicalModel(source, lmodel);
      Vector names = new Vector();

      for(Iterator it = model == null ? null : model.getEntities();
          it != null && it.hasNext();)
      {
         names.addElement(((XEntity) it.next()).getName());
      }

      String[] arr = new String[names.size()];
      names.copyInto(arr);
      return arr;
   }

   /**
    * Get the attributes of an entity of a logical model of the data model of
    * a data source. The data models of this engine hide no attribute from a
    * user.
    * @param source the data source name.
    * @param lmodel the logical model name.
    * @param entity the entity name.
    * @param user the user.
    */
   public static XAttribute[] getAttributes(String source, String lmodel, String entity,
                                            java.security.Principal user)
      throws Exception
   {
      XLogicalModel model = getLogicalModel(source, lmodel);
      XEntity xentity = model == null ? null : model.getEntity(entity);
      Vector attrs = new Vector();

      for(Iterator it = xentity == null ? null : xentity.getAttributes();
          it != null && it.hasNext();)
      {
         attrs.addElement(it.next());
      }

      XAttribute[] arr = new XAttribute[attrs.size()];
      attrs.copyInto(arr);
      return arr;
   }

   /**
    * Check if attributes of a data model can be selected together: the
    * tables behind them must be joined by the relationships of the model.
    * @param model the data model.
    * @param attrs the attributes, an attribute without entity being looked up
    * in every entity.
    * @return true if the tables of the attributes are all related.
    */
   public static boolean checkSelection(XDataModel model, AttributeRef[] attrs) {
      Vector tables = new Vector();

      for(int i = 0; model != null && i < attrs.length; i++) {
         Enumeration names = model.getLogicalModelNames();

         while(names.hasMoreElements()) {
            XLogicalModel lmodel = model.getLogicalModel((String) names.nextElement());

            for(Iterator it = lmodel.getEntities(); it.hasNext();) {
               XEntity entity = (XEntity) it.next();
               XAttribute attr = attrs[i].getEntity() == null ||
                  attrs[i].getEntity().equals(entity.getName()) ?
                  entity.getAttribute(attrs[i].getAttribute()) : null;

               if(attr != null && attr.getTable() != null &&
                  !tables.contains(attr.getTable()))
               {
                  tables.addElement(attr.getTable());
               }
            }
         }
      }

      // the tables reached from the first one through relationships
      Vector reached = new Vector();

      if(tables.size() > 0) {
         reached.addElement(tables.elementAt(0));
      }

      for(int i = 0; i < reached.size(); i++) {
         Enumeration parts = model.getPartitions();

         while(parts.hasMoreElements()) {
            Enumeration rels = ((XPartition) parts.nextElement()).getRelationships();

            while(rels.hasMoreElements()) {
               XRelationship rel = (XRelationship) rels.nextElement();
               String other = null;

               if(reached.elementAt(i).equals(rel.getDependentTable())) {
                  other = rel.getIndependentTable();
               }
               else if(reached.elementAt(i).equals(rel.getIndependentTable())) {
                  other = rel.getDependentTable();
               }

               if(other != null && !reached.contains(other)) {
                  reached.addElement(other);
               }
            }
         }
      }

      return reached.containsAll(tables);
   }

   /**
    * Get a logical model of the data model of a data source, or null.
    */
   private static XLogicalModel getLogicalModel(String source, String lmodel)
      throws Exception
   {
      XDataModel model = XFactory.getRepository().getDataModel(source);
      return model == null ? null : model.getLogicalModel(lmodel);
   }

   /**
    * Remove from a query the columns hidden from a user. The data models of
    * this engine define no hidden columns, so the query is returned as it is.
    * @param query the query.
    * @param vars the variables of the query, or null.
    * @param user the user.
    */
   public static XQuery applyHiddenColumns(XQuery query, VariableTable vars,
                                           java.security.Principal user)
   {
      return query;
   }

   /**
    * Quote a name for a path or selection if it holds a dot, a space or a
    * quote, e.g. "unit price" becomes 'unit price'.
    * @param quote the quote character to use, or null for a single quote.
    */
   public static String quoteAlias(String name, String quote) {
      if(name == null) {
         return null;
      }

      String q = quote == null ? "'" : quote;

      if(name.indexOf('.') >= 0 || name.indexOf(' ') >= 0 || name.indexOf('\'') >= 0) {
         return q + name + q;
      }

      return name;
   }

   /**
    * Get the roles of a user, none if the user is not known by roles.
    */
   public static String[] getUserRoles(java.security.Principal user) {
      String[] roles = user instanceof fendato.uql.XPrincipal ?
         ((fendato.uql.XPrincipal) user).getRoles() : null;
      return roles == null ? new String[0] : roles;
   }

   /**
    * Get the groups of a user, none if the user is not known by groups.
    */
   public static String[] getUserGroups(java.security.Principal user) {
      String[] groups = user instanceof fendato.uql.XPrincipal ?
         ((fendato.uql.XPrincipal) user).getGroups() : null;
      return groups == null ? new String[0] : groups;
   }

   /**
    * Format a value. A value the format does not take is given as its
    * string, null as an empty string.
    */
   public static String format(Format fmt, Object val) {
      if(val == null) {
         return "";
      }

      try {
         return fmt == null ? val.toString() : fmt.format(val);
      }
      catch(IllegalArgumentException ex) {
         return val.toString();
      }
   }

   /**
    * Number the lines of a script for a message, "1: first line".
    */
   public static String numbering(String script) {
      StringBuilder buf = new StringBuilder();
      String[] lines = script == null ? new String[0] : script.split("\n", -1);

      for(int i = 0; i < lines.length; i++) {
         buf.append(i + 1).append(": ").append(lines[i]).append('\n');
      }

      return buf.toString();
   }

   /**
    * Check if a text is one SQL value expression, such as a column
    * expression of a worksheet table.
    */
   public static boolean isSQLExpressionValid(String exp) {
      if(exp == null || exp.trim().length() == 0) {
         return false;
      }

      try {
         new SQLParser(new SQLLexer(new java.io.StringReader(exp))).value_exp();
         return true;
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Remove the qualifier of a catalog from the names in an SQL statement:
    * "cat.dbo.t" becomes "dbo.t" for the catalog "cat".
    */
   public static String removeCatalog(String sql, String catalog) {
      if(sql == null || catalog == null || catalog.length() == 0) {
         return sql;
      }

      String name = java.util.regex.Pattern.quote(catalog);
      return sql.replaceAll("(?i)(?<![\\w.\"])(\"" + name + "\"|" + name + ")\\.", "");
   }

   /**
    * Get a query by name: an embedded query from the local repository of a
    * worksheet, else a query of the query registry.
    * @param embedded true for a query of the local repository.
    * @param local the local repository, or null.
    */
   public static XQuery getXQuery(String name, boolean embedded, XQueryRepository local)
      throws Exception
   {
      if(embedded) {
         return local == null ? null : local.getQuery(name);
      }

      return XFactory.getRepository().getQuery(name);
   }

   /**
    * Replace the variables $(name) of SQL by the SQL literals of their
    * values: numbers as they are, other values quoted, arrays as lists.
    */
   public static String replaceConditionVariables(String sql, VariableTable vars)
      throws Exception
   {
      StringBuilder buf = new StringBuilder();
      int last = 0;

      for(int s = sql.indexOf("$("); s >= 0; s = sql.indexOf("$(", last)) {
         int e = sql.indexOf(')', s);

         if(e < 0) {
            break;
         }

         Object val = vars == null ? null : vars.get(sql.substring(s + 2, e).trim());
         buf.append(sql, last, s);
         Object[] vals = val instanceof Object[] ? (Object[]) val : new Object[] {val};

         for(int i = 0; i < vals.length; i++) {
            buf.append(i > 0 ? ", " : "").append(toSQLLiteral(vals[i]));
         }

         last = e + 1;
      }

      return buf.append(sql.substring(last)).toString();
   }

   private static String toSQLLiteral(Object val) {
      if(val == null) {
         return "null";
      }
      else if(val instanceof Number || val instanceof Boolean) {
         return val.toString();
      }

      return "'" + Tool.replaceAll(Tool.getDataString(val), "'", "''") + "'";
   }

   /**
    * Get the header of a column: its value in the header row, else its
    * identifier.
    */
   public static String getHeader(XTable table, int col) {
      Object val = table.getHeaderRowCount() > 0 ? table.getObject(0, col) : null;
      val = val == null ? table.getColumnIdentifier(col) : val;
      return val == null ? "Column [" + col + "]" : val.toString();
   }

   /**
    * Get the header of a column of a table lens: its value in the header
    * row, else its identifier.
    */
   public static String getHeader(TableLens table, int col) {
      Object val = table.getHeaderRowCount() > 0 ? table.getObject(0, col) : null;
      val = val == null ? table.getColumnIdentifier(col) : val;
      return val == null ? "Column [" + col + "]" : val.toString();
   }

   /**
    * Create a java object of a class from a parameter tree. A value node
    * gives a value, read from the variable it is bound to if any; an array
    * takes the children as elements; any other class is created with its
    * no-argument constructor and each child sets the field or setter of its
    * name.
    */
   public static Object createObject(XNode node, Class type, VariableTable vars)
      throws Exception
   {
      if(node == null) {
         return null;
      }

      if(node instanceof XValueNode || node.getChildCount() == 0) {
         Object val = node.getValue();

         if(node instanceof XValueNode && ((XValueNode) node).getVariable() != null &&
            vars != null)
         {
            val = vars.get(((XValueNode) node).getVariable());
         }

         return convert(val, type);
      }

      if(type.isArray()) {
         Class ctype = type.getComponentType();
         Object arr = Array.newInstance(ctype, node.getChildCount());

         for(int i = 0; i < node.getChildCount(); i++) {
            Array.set(arr, i, createObject(node.getChild(i), ctype, vars));
         }

         return arr;
      }

      Object obj = type.getConstructor().newInstance();

      for(int i = 0; i < node.getChildCount(); i++) {
         XNode child = node.getChild(i);
         String name = child.getName();
         Method setter = findSetter(type, name);

         if(setter != null) {
            setter.invoke(obj, createObject(child, setter.getParameterTypes()[0], vars));
            continue;
         }

         try {
            Field field = type.getField(name);
            field.set(obj, createObject(child, field.getType(), vars));
         }
         catch(NoSuchFieldException ex) {
            ReportLog.print("Property not found in " + type.getName() + ": " + name, ReportLog.ERROR);
         }
      }

      return obj;
   }

   private static Method findSetter(Class type, String name) {
      String mname = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
      Method[] methods = type.getMethods();

      for(int i = 0; i < methods.length; i++) {
         if(methods[i].getName().equals(mname) &&
            methods[i].getParameterTypes().length == 1)
         {
            return methods[i];
         }
      }

      return null;
   }

   /**
    * Convert a value to a class: numbers, booleans, characters, dates and
    * strings from their text.
    */
   private static Object convert(Object val, Class type) {
      if(val == null) {
         return type.isPrimitive() ? convert("0", type) : null;
      }

      if(type.isInstance(val)) {
         return val;
      }

      String str = val instanceof java.util.Date ? null : val.toString().trim();

      if(type == String.class) {
         return val.toString();
      }
      else if(type == int.class || type == Integer.class) {
         return Integer.valueOf(val instanceof Number ? ((Number) val).intValue() :
            (int) Double.parseDouble(str));
      }
      else if(type == long.class || type == Long.class) {
         return Long.valueOf(val instanceof Number ? ((Number) val).longValue() :
            (long) Double.parseDouble(str));
      }
      else if(type == short.class || type == Short.class) {
         return Short.valueOf(val instanceof Number ? ((Number) val).shortValue() :
            (short) Double.parseDouble(str));
      }
      else if(type == byte.class || type == Byte.class) {
         return Byte.valueOf(val instanceof Number ? ((Number) val).byteValue() :
            (byte) Double.parseDouble(str));
      }
      else if(type == double.class || type == Double.class) {
         return Double.valueOf(val instanceof Number ? ((Number) val).doubleValue() :
            Double.parseDouble(str));
      }
      else if(type == float.class || type == Float.class) {
         return Float.valueOf(val instanceof Number ? ((Number) val).floatValue() :
            Float.parseFloat(str));
      }
      else if(type == boolean.class || type == Boolean.class) {
         return Boolean.valueOf(str);
      }
      else if(type == char.class || type == Character.class) {
         return Character.valueOf(str.length() > 0 ? str.charAt(0) : ' ');
      }
      else if(java.util.Date.class.isAssignableFrom(type)) {
         Object date = val instanceof java.util.Date ? val :
            Tool.getData(Tool.getDataType(type), str);

         if(!(date instanceof java.util.Date)) {
            return val;
         }

         long time = ((java.util.Date) date).getTime();
         return type == java.sql.Date.class ? new java.sql.Date(time) :
            type == java.sql.Time.class ? new java.sql.Time(time) :
            type == java.sql.Timestamp.class ? new java.sql.Timestamp(time) :
            (Object) new java.util.Date(time);
      }

      return val;
   }

   /**
    * Replace the columns "*" and "table.*" of a query output by the columns
    * of the tables, read from the meta data of the data source.
    * @param root the output type, whose children are the columns.
    * @param qname the name of the query.
    * @param ds the data source.
    * @param session the session of the engine, or null.
    */
   public static void expandSQLColumns(XTypeNode root, String qname, XDataSource ds,
                                       Object session) throws Exception
   {
      expandSQLColumns(XFactory.getRepository(), root, qname, ds, session);
   }

   /**
    * Replace the columns "*" and "table.*" of a query output by the columns
    * of the tables, read through a repository from the meta data of the data
    * source.
    * @param rep the repository whose handler reads the meta data.
    * @param root the output type, whose children are the columns.
    * @param query the query.
    * @param ds the data source.
    * @param session the session of the repository, or null.
    */
   public static void expandSQLColumns(fendato.uql.XRepository rep, XTypeNode root,
                                       XQuery query, XDataSource ds, Object session)
      throws Exception
   {
      expandSQLColumns(rep, root, query.getName(), ds, session);
   }

   /**
    * Replace the columns "*" and "table.*" of a query output by the columns
    * of the tables, read through a repository from the meta data of the data
    * source.
    * @param rep the repository whose handler reads the meta data.
    * @param root the output type, whose children are the columns.
    * @param qname the name of the query.
    * @param ds the data source.
    * @param session the session of the repository, or null.
    */
   public static void expandSQLColumns(fendato.uql.XRepository rep, XTypeNode root,
                                       String qname, XDataSource ds, Object session)
      throws Exception
   {
      boolean star = false;

      for(int i = 0; i < root.getChildCount(); i++) {
         star = star || root.getChild(i).getName().endsWith("*");
      }

      if(!star || ds == null) {
         return;
      }

      XNode meta = rep.getHandler(session, ds, new VariableTable()).getMetaData(null);

      for(int i = root.getChildCount() - 1; i >= 0; i--) {
         String name = root.getChild(i).getName();

         if(!name.endsWith("*")) {
            continue;
         }

         String table = name.endsWith(".*") ? name.substring(0, name.length() - 2) : null;
         root.removeChild(i);
         int idx = i;

         for(int t = 0; t < meta.getChildCount(); t++) {
            XNode tnode = meta.getChild(t);

            if(table != null && !table.equalsIgnoreCase(tnode.getName())) {
               continue;
            }

            for(int c = 0; c < tnode.getChildCount(); c++) {
               String col = tnode.getChild(c).getName();
               root.insertChild(idx++, new StringType(table == null ? col : table + "." + col));
            }

            if(table == null) {
               // without a table name the columns of the first table are taken
               break;
            }
         }
      }
   }

   /**
    * Set the choices of a variable from a query result: the values of the
    * first column, and the labels of the second column if there is one.
    */
   public static void setChoiceList(UserVariable var, XNode result) {
      Vector choices = new Vector();
      Vector labels = new Vector();

      if(result instanceof XTableNode) {
         XTableNode table = (XTableNode) result;

         while(table.next()) {
            choices.addElement(table.getObject(0));

            if(table.getColCount() > 1) {
               labels.addElement(table.getObject(1));
            }
         }
      }
      else if(result instanceof XSequenceNode) {
         for(int i = 0; i < result.getChildCount(); i++) {
            choices.addElement(result.getChild(i).getValue());
         }
      }

      var.setChoices(choices.toArray());
      var.setValues(labels.size() > 0 ? labels.toArray() : null);
   }

   /**
    * Check if a class is or extends a class or interface given by name. The
    * name is compared, so classes of another class loader match too.
    */
   public static boolean isAssignableFrom(String name, Class cls) {
      if(cls == null) {
         return false;
      }

      if(cls.getName().equals(name)) {
         return true;
      }

      Class[] ifaces = cls.getInterfaces();

      for(int i = 0; i < ifaces.length; i++) {
         if(isAssignableFrom(name, ifaces[i])) {
            return true;
         }
      }

      return isAssignableFrom(name, cls.getSuperclass());
   }

   /**
    * Call a method of an object through a class or interface it implements,
    * given by name.
    * @param types the parameter types, or null for none.
    * @param args the arguments, or null for none.
    */
   public static Object call(Object obj, String cls, String method, Class[] types,
                             Object[] args) throws Exception
   {
      Class type = findClass(obj.getClass(), cls);

      if(type == null) {
         throw new Exception(obj.getClass().getName() + " is not a " + cls);
      }

      Method m = type.getMethod(method, types == null ? new Class[0] : types);
      return m.invoke(obj, args == null ? new Object[0] : args);
   }

   private static Class findClass(Class cls, String name) {
      if(cls == null) {
         return null;
      }

      if(cls.getName().equals(name)) {
         return cls;
      }

      Class[] ifaces = cls.getInterfaces();

      for(int i = 0; i < ifaces.length; i++) {
         Class found = findClass(ifaces[i], name);

         if(found != null) {
            return found;
         }
      }

      return findClass(cls.getSuperclass(), name);
   }

   private static RepletFinder repletFinder;
}
