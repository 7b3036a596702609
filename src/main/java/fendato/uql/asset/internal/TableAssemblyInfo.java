package fendato.uql.asset.internal;

import fendato.uql.ColumnSelection;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.SortInfo;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TableAssemblyInfo holds the definition of a worksheet table: its private
 * columns (all the columns of the table) and public columns (those it gives
 * to its users), its conditions before aggregation (pre), after
 * aggregation (post) and on the ranks of the groups (ranking), its
 * grouping and aggregates, its sorting and the row limits.
 */
public class TableAssemblyInfo extends WSAssemblyInfo {
   /**
    * Create the info of a new table: one grid column wide (as a change of
    * its view mode leaves it), showing its title, its header and three rows.
    */
   public TableAssemblyInfo() {
      setSize(new java.awt.Dimension(1, 5));
   }

   /**
    * Check if the table is made of other tables.
    */
   public boolean isComposed() {
      return false;
   }

   /**
    * Get a column selection.
    * @param pub true for the public columns, false for the private.
    */
   public ColumnSelection getColumnSelection(boolean pub) {
      return pub ? pcolumns : columns;
   }

   /**
    * Set a column selection.
    * @param pub true for the public columns, false for the private.
    */
   public void setColumnSelection(ColumnSelection cols, boolean pub) {
      if(pub) {
         pcolumns = cols;
      }
      else {
         columns = cols;
      }
   }

   /**
    * Get the conditions applied before aggregation.
    */
   public ConditionListWrapper getPreConditionList() {
      return preconds;
   }

   /**
    * Set the conditions applied before aggregation.
    */
   public void setPreConditionList(ConditionListWrapper conds) {
      this.preconds = conds == null ? new ConditionList() : conds;
   }

   /**
    * Get the conditions applied after aggregation.
    */
   public ConditionListWrapper getPostConditionList() {
      return postconds;
   }

   /**
    * Set the conditions applied after aggregation.
    */
   public void setPostConditionList(ConditionListWrapper conds) {
      this.postconds = conds == null ? new ConditionList() : conds;
   }

   /**
    * Get the conditions on the ranks of the groups.
    */
   public ConditionListWrapper getRankingConditionList() {
      return rankconds;
   }

   /**
    * Set the conditions on the ranks of the groups.
    */
   public void setRankingConditionList(ConditionListWrapper conds) {
      this.rankconds = conds == null ? new ConditionList() : conds;
   }

   /**
    * Get the grouping and aggregates.
    */
   public AggregateInfo getAggregateInfo() {
      return ainfo;
   }

   /**
    * Set the grouping and aggregates.
    */
   public void setAggregateInfo(AggregateInfo ainfo) {
      this.ainfo = ainfo == null ? new AggregateInfo() : ainfo;
   }

   /**
    * Get the sorting.
    */
   public SortInfo getSortInfo() {
      return sinfo;
   }

   /**
    * Set the sorting.
    */
   public void setSortInfo(SortInfo sinfo) {
      this.sinfo = sinfo == null ? new SortInfo() : sinfo;
   }

   /**
    * Check if the table shows its aggregated rows (true) or its detail rows.
    */
   public boolean isAggregate() {
      return aggregate;
   }

   /**
    * Set if the table shows its aggregated rows.
    */
   public void setAggregate(boolean aggregate) {
      this.aggregate = aggregate;
   }

   /**
    * Check if the table returns distinct rows.
    */
   public boolean isDistinct() {
      return distinct;
   }

   /**
    * Set if the table returns distinct rows.
    */
   public void setDistinct(boolean distinct) {
      this.distinct = distinct;
   }

   /**
    * Get the most rows the table reads, 0 for no limit.
    */
   public int getMaxRows() {
      return maxRows;
   }

   /**
    * Set the most rows the table reads, 0 for no limit.
    */
   public void setMaxRows(int maxRows) {
      this.maxRows = maxRows;
   }

   /**
    * Get the most rows shown in the worksheet, 0 for no limit.
    */
   public int getMaxDisplayRows() {
      return maxDisplayRows;
   }

   /**
    * Set the most rows shown in the worksheet, 0 for no limit.
    */
   public void setMaxDisplayRows(int maxDisplayRows) {
      this.maxDisplayRows = maxDisplayRows;
   }

   /**
    * Check if the worksheet shows the table's live data (true) or its meta
    * data.
    */
   public boolean isLiveData() {
      return live;
   }

   /**
    * Set if the worksheet shows the table's live data.
    */
   public void setLiveData(boolean live) {
      this.live = live;
   }

   /**
    * Check if the table shows its runtime (detail) view.
    */
   public boolean isRuntime() {
      return runtime;
   }

   /**
    * Set if the table shows its runtime (detail) view.
    */
   public void setRuntime(boolean runtime) {
      this.runtime = runtime;
   }

   /**
    * Check if the table's query may be merged into one SQL statement.
    */
   public boolean isSQLMergeable() {
      return mergeable;
   }

   /**
    * Set if the table's query may be merged into one SQL statement.
    */
   public void setSQLMergeable(boolean mergeable) {
      this.mergeable = mergeable;
   }

   /**
    * Get the description of the table.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description of the table.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   /**
    * Get a property of the table.
    */
   public String getProperty(String key) {
      return (String) props.get(key);
   }

   /**
    * Set a property of the table; null removes it.
    */
   public void setProperty(String key, String val) {
      if(val == null) {
         props.remove(key);
      }
      else {
         props.put(key, val);
      }
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" aggregate=\"" + aggregate + "\" distinct=\"" + distinct +
         "\" maxRows=\"" + maxRows + "\" maxDisplayRows=\"" + maxDisplayRows +
         "\" live=\"" + live + "\" runtime=\"" + runtime + "\" mergeable=\"" + mergeable + "\"");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      aggregate = "true".equals(Tool.getAttribute(elem, "aggregate"));
      distinct = "true".equals(Tool.getAttribute(elem, "distinct"));
      maxRows = getInt(elem, "maxRows", 0);
      maxDisplayRows = getInt(elem, "maxDisplayRows", 0);
      live = "true".equals(Tool.getAttribute(elem, "live"));
      runtime = "true".equals(Tool.getAttribute(elem, "runtime"));
      mergeable = !"false".equals(Tool.getAttribute(elem, "mergeable"));
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      // each selection under the tag it is read from, whatever its own name
      writer.println("<private>");
      columns.writeXML(writer);
      writer.println("</private>");
      writer.println("<public>");
      pcolumns.writeXML(writer);
      writer.println("</public>");
      writeConditions(writer, "preConditions", preconds);
      writeConditions(writer, "postConditions", postconds);
      writeConditions(writer, "rankingConditions", rankconds);
      ainfo.writeXML(writer);
      sinfo.writeXML(writer);

      if(desc != null) {
         writer.println("<description><![CDATA[" + desc + "]]></description>");
      }

      for(Enumeration keys = props.keys(); keys.hasMoreElements();) {
         String key = (String) keys.nextElement();
         writer.println("<property name=\"" + Tool.escape(key) + "\" value=\"" +
            Tool.escape((String) props.get(key)) + "\"/>");
      }
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      columns = new ColumnSelection("private");
      pcolumns = new ColumnSelection("public");
      columns.parseXML(Tool.getFirstChildNode(Tool.getChildNodeByTagName(elem, "private")));
      pcolumns.parseXML(Tool.getFirstChildNode(Tool.getChildNodeByTagName(elem, "public")));
      preconds = parseConditions(elem, "preConditions");
      postconds = parseConditions(elem, "postConditions");
      rankconds = parseConditions(elem, "rankingConditions");
      ainfo = new AggregateInfo();
      ainfo.parseXML(Tool.getChildNodeByTagName(elem, "aggregateInfo"));
      sinfo = new SortInfo();
      sinfo.parseXML(Tool.getChildNodeByTagName(elem, "sortInfo"));
      Element node = Tool.getChildNodeByTagName(elem, "description");
      desc = node == null ? null : Tool.getValue(node);
      props.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < list.getLength(); i++) {
         Element prop = (Element) list.item(i);
         setProperty(Tool.getAttribute(prop, "name"), Tool.getAttribute(prop, "value"));
      }
   }

   private static void writeConditions(PrintWriter writer, String tag,
                                       ConditionListWrapper conds) {
      writer.println("<" + tag + ">");
      conds.getConditionList().writeXML(writer);
      writer.println("</" + tag + ">");
   }

   private static ConditionList parseConditions(Element elem, String tag) throws Exception {
      ConditionList conds = new ConditionList();
      Element node = Tool.getChildNodeByTagName(Tool.getChildNodeByTagName(elem, tag),
         "conditions");

      if(node != null) {
         conds.parseXML(node);
      }

      return conds;
   }

   /**
    * Clone the info with copies of its columns, conditions, aggregates and
    * sorts.
    */
   @Override
   public Object clone() {
      TableAssemblyInfo info = (TableAssemblyInfo) super.clone();
      info.columns = (ColumnSelection) columns.clone();
      info.pcolumns = (ColumnSelection) pcolumns.clone();
      info.preconds = (ConditionListWrapper) preconds.clone();
      info.postconds = (ConditionListWrapper) postconds.clone();
      info.rankconds = (ConditionListWrapper) rankconds.clone();
      info.ainfo = (AggregateInfo) ainfo.clone();
      info.sinfo = (SortInfo) sinfo.clone();
      info.props = (Hashtable) props.clone();
      return info;
   }

   private ColumnSelection columns = new ColumnSelection("private");
   private ColumnSelection pcolumns = new ColumnSelection("public");
   private ConditionListWrapper preconds = new ConditionList();
   private ConditionListWrapper postconds = new ConditionList();
   private ConditionListWrapper rankconds = new ConditionList();
   private AggregateInfo ainfo = new AggregateInfo();
   private SortInfo sinfo = new SortInfo();
   private boolean aggregate = true;
   private boolean distinct;
   private int maxRows;
   private int maxDisplayRows;
   private boolean live;
   private boolean runtime;
   private boolean mergeable = true;
   private String desc;
   private Hashtable props = new Hashtable();
}
