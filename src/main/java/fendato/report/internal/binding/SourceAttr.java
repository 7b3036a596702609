package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.uql.VariableTable;
import fendato.uql.util.XSourceInfo;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The source attribute names where the data of a binding comes from: a
 * query, a data model, a parameter, another element's data. The type tells
 * which; the source info holds the name (source) and its data source
 * (prefix). A source may be joined with other sources.
 */
public class SourceAttr implements FilterAttr, XMLSerializable, XSourceInfo {
   /**
    * No source.
    */
   public static final int NONE = -1;
   /**
    * A query of the query registry.
    */
   public static final int NORMAL = 0;
   /**
    * A data model (logical model of a data source).
    */
   public static final int MODEL = 1;
   /**
    * A report parameter.
    */
   public static final int PARAMETER = 3;

   /**
    * Get the name of the attribute.
    */
   public static String name() {
      return Catalog.getString("Data Source");
   }

   /**
    * Create a source attribute without source.
    */
   public SourceAttr() {
   }

   /**
    * Create a source attribute.
    * @param type the source type.
    * @param prefix the data source, or the prefix of the source.
    * @param source the source name.
    */
   public SourceAttr(int type, String prefix, String source) {
      this.type = type;
      setSource(source);
      setPrefix(prefix);
   }

   /**
    * Get the name of the attribute.
    */
   @Override
   public String getName() {
      return name();
   }

   /**
    * Get the source type.
    */
   public int getType() {
      return type;
   }

   /**
    * Set the source type.
    */
   public void setType(int type) {
      this.type = type;
   }

   /**
    * Get the source info.
    */
   public SourceInfo getSourceInfo() {
      return info;
   }

   /**
    * Set the source info.
    */
   public void setSourceInfo(SourceInfo info) {
      this.info = info == null ? new SourceInfo() : info;
   }

   /**
    * Get the source name.
    */
   public String getSource() {
      return info.getSource();
   }

   /**
    * Set the source name; "prefix/source" sets the prefix too.
    */
   public void setSource(String source) {
      info.setSource(source);
   }

   /**
    * Get the prefix (data source) of the source.
    */
   public String getPrefix() {
      return info.getPrefix();
   }

   /**
    * Set the prefix (data source) of the source.
    */
   public void setPrefix(String prefix) {
      info.setPrefix(prefix);
   }

   /**
    * Check if the source is not set.
    */
   public boolean isBlank() {
      return info.isSourceBlank();
   }

   /**
    * Check if the source is not set (as isBlank).
    */
   public boolean isEmpty() {
      return isBlank();
   }

   /**
    * Check if the source is taken from the enclosing element (a section's
    * or a bean's data).
    */
   public boolean isInherited() {
      return inherited;
   }

   /**
    * Set whether the source is taken from the enclosing element.
    */
   public void setInherited(boolean inherited) {
      this.inherited = inherited;
   }

   /**
    * Get a property, null if not set.
    */
   public String getProperty(String name) {
      return (String) prop.get(name);
   }

   /**
    * Set a property; a null value removes it.
    */
   public void setProperty(String name, String value) {
      if(value == null) {
         prop.remove(name);
      }
      else {
         prop.put(name, value);
      }
   }

   /**
    * Get the number of sources joined with this one.
    */
   public int getJoinSourceCount() {
      return joins.size();
   }

   /**
    * Get a source joined with this one.
    */
   public SourceAttr getJoinSource(int idx) {
      return (SourceAttr) joins.elementAt(idx);
   }

   /**
    * Join a source with this one.
    */
   public void addJoinSource(SourceAttr source) {
      joins.addElement(source);
   }

   /**
    * Get the number of join relations: each joined source is joined with
    * this one by one relation.
    */
   public int getJoinRelationCount() {
      return joins.size();
   }

   /**
    * The source step filters nothing: the table is its data.
    */
   @Override
   public TableLens createFilter(TableLens table, ReportSheet sheet) {
      return table;
   }

   /**
    * Get the columns of the source.
    */
   @Override
   public ColumnInfo getColumnInfo(FilterContext ctx, ColumnInfo column) {
      ColumnInfo cinfo = info.getColumnInfo(ctx);
      cinfo.setSourceType(type);
      return cinfo;
   }

   /**
    * Get the variables of the source.
    */
   @Override
   public Object[] getVariables() {
      return info.getVariables();
   }

   /**
    * The source has no variables to replace.
    */
   @Override
   public void replaceVariables(VariableTable vars) {
   }

   /**
    * Write the source as a filter element.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<filter class=\"SourceAttr\" type=\"" + type +
                     "\" inherited=\"" + inherited + "\">");
      info.writeXML(writer);

      for(Enumeration keys = prop.keys(); keys.hasMoreElements();) {
         String key = (String) keys.nextElement();
         writer.println("<property><name><![CDATA[" + key +
                        "]]></name><value><![CDATA[" + prop.get(key) +
                        "]]></value></property>");
      }

      for(int i = 0; i < getJoinSourceCount(); i++) {
         writer.println("<join>");
         getJoinSource(i).writeXML(writer);
         writer.println("</join>");
      }

      writer.println("</filter>");
   }

   /**
    * Read the source from its filter element: the source and prefix are
    * attributes of the element, or of its source child.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val;

      if((val = Tool.getAttribute(elem, "type")) != null) {
         type = Integer.parseInt(val);
      }

      inherited = "true".equals(Tool.getAttribute(elem, "inherited"));
      info = new SourceInfo();
      Element node = Tool.getChildNodeByTagName(elem, "source");
      Element src = node == null ? elem : node;

      if((val = Tool.getAttribute(src, "source")) != null) {
         info.setSource(val);
      }

      if((val = Tool.getAttribute(src, "prefix")) != null) {
         info.setPrefix(val);
      }

      NodeList list = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < list.getLength(); i++) {
         Element pnode = (Element) list.item(i);
         Element name = Tool.getChildNodeByTagName(pnode, "name");
         Element value = Tool.getChildNodeByTagName(pnode, "value");

         if(name != null && value != null) {
            setProperty(Tool.getValue(name), Tool.getValue(value));
         }
      }

      joins = new Vector();
      list = Tool.getChildNodesByTagName(elem, "join");

      for(int i = 0; i < list.getLength(); i++) {
         Element jnode = Tool.getChildNodeByTagName(list.item(i), "filter");

         if(jnode != null) {
            SourceAttr join = new SourceAttr();
            join.parseXML(jnode);
            joins.addElement(join);
         }
      }
   }

   /**
    * Copy the source; the source info, properties and joins are copied.
    */
   @Override
   public Object clone() {
      try {
         SourceAttr attr = (SourceAttr) super.clone();
         attr.info = (SourceInfo) info.clone();
         attr.prop = (Hashtable) prop.clone();
         attr.joins = new Vector();

         for(int i = 0; i < getJoinSourceCount(); i++) {
            attr.joins.addElement(getJoinSource(i).clone());
         }

         return attr;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Two sources are equal when they have the same type and source.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof SourceAttr)) {
         return false;
      }

      SourceAttr attr = (SourceAttr) obj;
      return type == attr.type && info.equals(attr.info);
   }

   @Override
   public int hashCode() {
      return type + info.getUniqueKey().hashCode();
   }

   /**
    * Get the description of the source shown to users: "prefix/source", or
    * the source alone.
    */
   public String getDescription() {
      return toString();
   }

   @Override
   public String toString() {
      return getPrefix() == null || getPrefix().length() == 0 ? getSource() :
         getPrefix() + "/" + getSource();
   }

   private int type = NONE;
   private boolean inherited;
   private SourceInfo info = new SourceInfo();
   private Hashtable prop = new Hashtable();
   private Vector joins = new Vector();
}
