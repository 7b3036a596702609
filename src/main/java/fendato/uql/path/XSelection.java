package fendato.uql.path;

import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import fendato.uql.schema.XSchema;
import fendato.util.Tool;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XSelection selects the columns of a table from a tree or from another
 * table. Each column is a path relative to a row node ("name",
 * "address.city", "@id" for an attribute), with an optional alias, type and
 * format. The string form is a comma separated list of
 * <code>column [as alias] [{type|format}]</code>.
 */
public class XSelection implements Cloneable, Serializable {
   /**
    * Create an empty selection.
    */
   public XSelection() {
      super();
   }

   /**
    * Parse a selection from its string form.
    */
   public static XSelection parse(String str) throws Exception {
      XSelection sel = new XSelection();

      if(str == null) {
         return sel;
      }

      String[] items = splitItems(str);

      for(int i = 0; i < items.length; i++) {
         String item = items[i].trim();

         if(item.length() == 0) {
            continue;
         }

         String type = null;
         String format = null;
         int brace = lastOutsideQuote(item, '{');

         if(brace >= 0 && item.endsWith("}")) {
            String spec = item.substring(brace + 1, item.length() - 1);
            int bar = spec.indexOf('|');
            type = bar >= 0 ? spec.substring(0, bar) : spec;
            format = bar >= 0 ? spec.substring(bar + 1) : null;
            item = item.substring(0, brace).trim();
         }

         String alias = null;
         int as = lastOutsideQuote(item.toLowerCase(), " as ");

         if(as > 0) {
            alias = unquote(item.substring(as + 4).trim());
            item = item.substring(0, as).trim();
         }

         String col = unquote(item);
         sel.addColumn(col);

         if(alias != null) {
            sel.setAlias(sel.getColumnCount() - 1, alias);
         }

         if(type != null && type.length() > 0) {
            sel.setType(col, type);
         }

         if(format != null) {
            sel.setFormat(col, format);
         }
      }

      return sel;
   }

   /**
    * Split the items at the commas outside quotes and braces.
    */
   private static String[] splitItems(String str) {
      java.util.Vector items = new java.util.Vector();
      boolean quoted = false;
      int depth = 0;
      int start = 0;

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(c == '\'') {
            quoted = !quoted;
         }
         else if(!quoted && c == '{') {
            depth++;
         }
         else if(!quoted && c == '}') {
            depth--;
         }
         else if(!quoted && depth == 0 && c == ',') {
            items.addElement(str.substring(start, i));
            start = i + 1;
         }
      }

      items.addElement(str.substring(start));
      String[] arr = new String[items.size()];
      items.copyInto(arr);
      return arr;
   }

   private static int lastOutsideQuote(String str, char c) {
      return lastOutsideQuote(str, String.valueOf(c));
   }

   private static int lastOutsideQuote(String str, String sub) {
      int found = -1;
      boolean quoted = false;

      for(int i = 0; i < str.length(); i++) {
         if(str.charAt(i) == '\'') {
            quoted = !quoted;
         }
         else if(!quoted && str.startsWith(sub, i)) {
            found = i;
         }
      }

      return found;
   }

   private static String unquote(String str) {
      if(str.length() >= 2 && str.startsWith("'") && str.endsWith("'")) {
         return str.substring(1, str.length() - 1);
      }

      return str;
   }

   private static String quote(String str) {
      if(str.indexOf(',') >= 0 || str.indexOf(' ') >= 0 || str.indexOf('{') >= 0) {
         return "'" + str + "'";
      }

      return str;
   }

   /**
    * Add a column.
    */
   public void addColumn(String col) {
      cols.addElement(col);
      aliases.addElement("");
      metas.addElement(new XMetaInfo());
   }

   /**
    * Remove the column at the index.
    */
   public void removeColumn(int idx) {
      cols.removeElementAt(idx);
      aliases.removeElementAt(idx);
      metas.removeElementAt(idx);
   }

   /**
    * Get the number of columns.
    */
   public int getColumnCount() {
      return cols.size();
   }

   /**
    * Get the column at the index.
    */
   public String getColumn(int idx) {
      return (String) cols.elementAt(idx);
   }

   /**
    * Get the index of a column, or -1.
    */
   public int indexOf(String col) {
      return cols.indexOf(col);
   }

   /**
    * Get the alias of the column at the index, or null.
    */
   public String getAlias(int idx) {
      String alias = (String) aliases.elementAt(idx);
      return alias.length() == 0 ? null : alias;
   }

   /**
    * Set the alias of the column at the index.
    */
   public void setAlias(int idx, String alias) {
      aliases.setElementAt(alias == null ? "" : alias, idx);
   }

   /**
    * Get the type of a column, or null if not set.
    */
   public String getType(String col) {
      return (String) types.get(col);
   }

   /**
    * Set the type of a column.
    */
   public void setType(String col, String type) {
      if(type == null) {
         types.remove(col);
      }
      else {
         types.put(col, type);
      }
   }

   /**
    * Get the format of a column, used to parse its text values.
    */
   public String getFormat(String col) {
      return (String) formats.get(col);
   }

   /**
    * Set the format of a column.
    */
   public void setFormat(String col, String format) {
      if(format == null) {
         formats.remove(col);
      }
      else {
         formats.put(col, format);
      }
   }

   /**
    * Get the meta info of the column at the index.
    */
   public XMetaInfo getXMetaInfo(int idx) {
      return (XMetaInfo) metas.elementAt(idx);
   }

   /**
    * Set the meta info of the column at the index.
    */
   public void setXMetaInfo(int idx, XMetaInfo info) {
      metas.setElementAt(info, idx);
   }

   /**
    * Select the columns from a tree or a table. For a table, the columns
    * are matched by name. For a sequence, each child is a row; any other
    * node is a single row.
    */
   public XTableNode select(XNode node) {
      int ncol = getColumnCount();
      String[] names = new String[ncol];
      Class[] ctypes = new Class[ncol];
      Vector rows = new Vector();

      for(int i = 0; i < ncol; i++) {
         names[i] = getAlias(i) != null ? getAlias(i) : getColumn(i);
      }

      if(node instanceof XTableNode) {
         XTableNode table = (XTableNode) node;
         int[] idx = new int[ncol];

         for(int i = 0; i < ncol; i++) {
            idx[i] = table.indexOfColumn(getColumn(i));
         }

         while(table.next()) {
            Object[] row = new Object[ncol];

            for(int i = 0; i < ncol; i++) {
               row[i] = idx[i] < 0 ? null : convert(getColumn(i), table.getObject(idx[i]));
            }

            rows.addElement(row);
         }
      }
      else if(node != null) {
         Vector records = new Vector();

         if(node instanceof XSequenceNode) {
            for(int i = 0; i < node.getChildCount(); i++) {
               records.addElement(node.getChild(i));
            }
         }
         else {
            records.addElement(node);
         }

         for(int r = 0; r < records.size(); r++) {
            XNode rec = (XNode) records.elementAt(r);
            Object[] row = new Object[ncol];

            for(int i = 0; i < ncol; i++) {
               row[i] = convert(getColumn(i), getValue(rec, getColumn(i)));
            }

            rows.addElement(row);
         }
      }

      for(int i = 0; i < ncol; i++) {
         Class cls = XSchema.getTypeClass(getType(getColumn(i)));

         for(int r = 0; cls == null && r < rows.size(); r++) {
            Object val = ((Object[]) rows.elementAt(r))[i];
            cls = val == null ? null : val.getClass();
         }

         ctypes[i] = cls == null ? String.class : cls;
      }

      XTableNode result = new Table(names, ctypes, rows, metas);

      if(node != null) {
         result.setName(node.getName());
      }

      return result;
   }

   /**
    * Get the value at a path relative to a row node.
    */
   private static Object getValue(XNode rec, String col) {
      if(col.startsWith("@")) {
         return rec.getAttribute(col.substring(1));
      }

      if(col.equals(rec.getName()) || col.equals("this")) {
         return rec.getValue();
      }

      XNode child = rec.getNode(rec.getName() + "." + col);

      if(child == null) {
         int idx = col.lastIndexOf(".@");

         if(idx > 0) {
            child = rec.getNode(rec.getName() + "." + col.substring(0, idx));
            return child == null ? null : child.getAttribute(col.substring(idx + 2));
         }
      }

      return child == null ? null : child.getValue();
   }

   /**
    * Convert a text value to the type of the column, with its format.
    */
   private Object convert(String col, Object val) {
      String type = getType(col);

      if(!(val instanceof String) || type == null || XSchema.STRING.equals(type)) {
         return val;
      }

      String str = ((String) val).trim();
      String fmt = getFormat(col);

      if(str.length() == 0) {
         return null;
      }

      try {
         if(fmt != null && fmt.length() > 0) {
            if(XSchema.isDateType(type)) {
               long time = new SimpleDateFormat(fmt).parse(str).getTime();
               return XSchema.DATE.equals(type) ? new java.sql.Date(time) :
                  XSchema.TIME.equals(type) ? new java.sql.Time(time) :
                  (Object) new java.sql.Timestamp(time);
            }

            str = new DecimalFormat(fmt).parse(str).toString();
         }

         return Tool.getData(type, str);
      }
      catch(Exception ex) {
         return null;
      }
   }

   /**
    * Get the string form of the selection.
    */
   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < getColumnCount(); i++) {
         String col = getColumn(i);

         if(i > 0) {
            buf.append(", ");
         }

         buf.append(quote(col));

         if(getAlias(i) != null) {
            buf.append(" as ").append(quote(getAlias(i)));
         }

         if(getType(col) != null) {
            buf.append(" {").append(getType(col));

            if(getFormat(col) != null) {
               buf.append('|').append(getFormat(col));
            }

            buf.append('}');
         }
      }

      return buf.toString();
   }

   /**
    * Clone the selection.
    */
   @Override
   public Object clone() {
      try {
         XSelection sel = (XSelection) super.clone();
         sel.cols = (Vector) cols.clone();
         sel.aliases = (Vector) aliases.clone();
         sel.metas = new Vector();

         for(int i = 0; i < metas.size(); i++) {
            sel.metas.addElement(((XMetaInfo) metas.elementAt(i)).clone());
         }

         sel.types = (Hashtable) types.clone();
         sel.formats = (Hashtable) formats.clone();
         return sel;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two selections are equal if they select the same columns the same way.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof XSelection && toString().equals(obj.toString());
   }

   @Override
   public int hashCode() {
      return toString().hashCode();
   }

   /**
    * The selected rows.
    */
   private static class Table extends XTableNode {
      Table(String[] names, Class[] types, Vector rows, Vector metas) {
         this.names = names;
         this.types = types;
         this.rows = rows;
         this.metas = metas;
      }

      @Override
      public boolean next() {
         return ++idx < rows.size();
      }

      @Override
      public int getColCount() {
         return names.length;
      }

      @Override
      public String getName(int col) {
         return names[col];
      }

      @Override
      public Class getType(int col) {
         return types[col];
      }

      @Override
      public Object getObject(int col) {
         return ((Object[]) rows.elementAt(idx))[col];
      }

      @Override
      public XMetaInfo getXMetaInfo(int col) {
         return (XMetaInfo) metas.elementAt(col);
      }

      @Override
      public boolean rewind() {
         idx = -1;
         return true;
      }

      @Override
      public boolean isRewindable() {
         return true;
      }

      private String[] names;
      private Class[] types;
      private Vector rows;
      private Vector metas;
      private int idx = -1;
   }

   private Vector cols = new Vector();
   private Vector aliases = new Vector();
   private Vector metas = new Vector();
   private Hashtable types = new Hashtable();
   private Hashtable formats = new Hashtable();
}
