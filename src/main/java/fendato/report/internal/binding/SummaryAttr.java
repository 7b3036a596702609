package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.composition.WorksheetEngine;
import fendato.uql.VariableTable;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.NamedGroupAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A summary attribute groups the data of a binding and summarizes it with
 * aggregates: grouping (GroupAttr) or a crosstab (CrosstabAttr). It keeps
 * the aggregates and the top N of each group field; the group fields are
 * the subclass's.
 */
public abstract class SummaryAttr extends DataAttr {
   /**
    * Get the group (header) fields.
    */
   public abstract Field[] getGroups();

   /**
    * Get the group (header) fields.
    */
   public abstract Enumeration getGroupFields();

   /**
    * Get the group field that holds a field, null if none.
    */
   public abstract Field containsInGroup(Field field);

   /**
    * Get the sort order of a group field.
    */
   public abstract OrderInfo getGroupOrder(Field field);

   /**
    * A summary needs the binding's option to be built: alone it leaves
    * the table as it is. The binding attribute creates the summary filter.
    */
   @Override
   public TableLens createFilter(TableLens table, ReportSheet sheet) {
      return table;
   }

   /**
    * Check if there is nothing to group or summarize.
    */
   @Override
   public boolean isBlank() {
      return getGroups().length == 0 && getAggregateCount() == 0;
   }

   /**
    * Get the named groups predefined for a group field in the worksheets the
    * elements of a report are bound to: the visible named group assemblies
    * attached to the field's column (attached type 3) or to its data type
    * (attached type 4). A worksheet bound by several elements is read once.
    * @param group the group field.
    * @param engine the asset repository the worksheets are read from.
    * @param report the report.
    */
   public static AssetNamedGroupInfo[] getAssetNamedGroupInfos(Field group,
      AssetRepository engine, ReportSheet report) throws RemoteException
   {
      Vector infos = new Vector();
      Iterator sheets = WorksheetEngine.getBoundWorksheets(engine, report).entrySet().iterator();

      while(sheets.hasNext()) {
         Map.Entry sheet = (Map.Entry) sheets.next();
         Assembly[] assemblies = ((Worksheet) sheet.getValue()).getAssemblies();

         for(int i = 0; i < assemblies.length; i++) {
            if(assemblies[i] instanceof NamedGroupAssembly &&
               assemblies[i].isVisible() &&
               isAttached((NamedGroupAssembly) assemblies[i], group))
            {
               infos.add(new AssetNamedGroupInfo((AssetEntry) sheet.getKey(),
                  (NamedGroupAssembly) assemblies[i]));
            }
         }
      }

      AssetNamedGroupInfo[] arr = new AssetNamedGroupInfo[infos.size()];
      infos.copyInto(arr);
      return arr;
   }

   /**
    * Check if a named group assembly applies to a field: its attached
    * column has the field's name, or its attached data type is the field's.
    */
   private static boolean isAttached(NamedGroupAssembly ngroup, Field field) {
      switch(ngroup.getAttachedType()) {
      case 3:
         DataRef attr = ngroup.getAttachedAttribute();
         return attr != null && field.getAttribute() != null &&
            field.getAttribute().equals(attr.getAttribute());
      case 4:
         String dtype = ngroup.getAttachedDataType();
         return dtype != null && dtype.equals(field.getDataType());
      default:
         return false;
      }
   }

   /**
    * Get the number of aggregates.
    */
   public int getAggregateCount() {
      return aggregates.size();
   }

   /**
    * Get an aggregate.
    */
   public AggregateField getAggregate(int idx) {
      return (AggregateField) aggregates.elementAt(idx);
   }

   /**
    * Get all aggregates.
    */
   public AggregateField[] getAggregates() {
      AggregateField[] arr = new AggregateField[aggregates.size()];
      aggregates.copyInto(arr);
      return arr;
   }

   /**
    * Get the aggregates.
    */
   public Enumeration getAggregateFields() {
      return aggregates.elements();
   }

   /**
    * Add an aggregate.
    */
   public void addAggregate(AggregateField field) {
      aggregates.addElement(field);
   }

   /**
    * Replace an aggregate.
    */
   public void setAggregate(int idx, AggregateField field) {
      aggregates.setElementAt(field, idx);
   }

   /**
    * Remove an aggregate.
    */
   public void removeAggregate(int idx) {
      aggregates.removeElementAt(idx);
   }

   /**
    * Remove all aggregates.
    */
   public void removeAllAggregates() {
      aggregates.removeAllElements();
   }

   /**
    * Get the index of an aggregate, -1 if not an aggregate of this summary.
    */
   public int getAggregateIndex(Field field) {
      return aggregates.indexOf(field);
   }

   /**
    * Get the aggregate that equals a field, or whose column is the field;
    * null if none.
    */
   public AggregateField containsInAggregate(Field field) {
      for(int i = 0; i < getAggregateCount(); i++) {
         AggregateField aggr = getAggregate(i);

         if(aggr.equals(field) || Tool.equals(aggr.getField(), field)) {
            return aggr;
         }
      }

      return null;
   }

   /**
    * Get the top N of a group field, null if not set.
    */
   public TopNInfo getTopN(Field field) {
      return (TopNInfo) topns.get(field);
   }

   /**
    * Set the top N of a group field; null removes it.
    */
   public void setTopN(Field field, TopNInfo topn) {
      if(topn == null) {
         topns.remove(field);
      }
      else {
         topns.put(field, topn);
      }
   }

   /**
    * Remove the top N of a group field.
    */
   public void removeTopN(Field field) {
      topns.remove(field);
   }

   /**
    * Remove the top N of every group field.
    */
   public void removeAllTopNs() {
      topns.clear();
   }

   /**
    * Get the number of group fields with a top N.
    */
   public int getTopNCount() {
      return topns.size();
   }

   /**
    * Check if every aggregate can be computed again from its own results
    * (aggregate on aggregate): sums, maximums and minimums can, so totals
    * can be computed from the query's group results.
    */
   public boolean supportsAOA() {
      for(int i = 0; i < getAggregateCount(); i++) {
         String formula = getAggregate(i).getFormula();

         if(formula == null) {
            continue;
         }

         String name = formula.trim().toLowerCase();

         if(!name.startsWith("sum") && !name.startsWith("max") &&
            !name.startsWith("min"))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Give the variables of the conditions of an order's named groups their
    * values.
    */
   protected void replaceOrderInfoVariables(OrderInfo info, VariableTable vars) {
      if(info == null || vars == null || info.getNamedGroupInfo() == null) {
         return;
      }

      String[] groups = info.getGroups();

      for(int i = 0; i < groups.length; i++) {
         try {
            info.getNamedGroupInfo().getGroupCondition(groups[i]).replaceVariables(vars);
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.WARNING);
         }
      }
   }

   /**
    * Remove the aggregates and top N, and the properties.
    */
   @Override
   public void clear() {
      super.clear();
      aggregates = new Vector();
      topns = new Hashtable();
   }

   /**
    * Write the aggregates.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      writer.println("<aggregates>");

      for(int i = 0; i < getAggregateCount(); i++) {
         getAggregate(i).writeXML(writer);
      }

      writer.println("</aggregates>");
   }

   /**
    * Read the aggregates.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "aggregates");

      if(node != null) {
         NodeList list = Tool.getChildNodesByTagName(node, "dataRef");

         for(int i = 0; i < list.getLength(); i++) {
            addAggregate((AggregateField)
               AbstractDataRef.createDataRef((Element) list.item(i)));
         }
      }
   }

   /**
    * Copy the summary; the aggregates and top N are copied.
    */
   @Override
   public Object clone() {
      SummaryAttr attr = (SummaryAttr) super.clone();
      attr.aggregates = new Vector();

      for(int i = 0; i < getAggregateCount(); i++) {
         attr.aggregates.addElement(getAggregate(i).clone());
      }

      attr.topns = new Hashtable();
      Iterator keys = topns.keySet().iterator();

      while(keys.hasNext()) {
         Object key = keys.next();
         attr.topns.put(key, ((TopNInfo) topns.get(key)).clone());
      }

      return attr;
   }

   /**
    * Create the summary over a table that embeds the binding's data: the
    * aggregates and top N refer to the embedded fields.
    */
   @Override
   public DataAttr createEmbeddedDataAttr() {
      SummaryAttr attr = (SummaryAttr) super.createEmbeddedDataAttr();

      for(int i = 0; i < attr.getAggregateCount(); i++) {
         attr.setAggregate(i, (AggregateField) attr.getAggregate(i).createEmbeddedField());
      }

      attr.topns = new Hashtable();
      Iterator keys = topns.keySet().iterator();

      while(keys.hasNext()) {
         Field key = (Field) keys.next();
         attr.topns.put(key.createEmbeddedField(), ((TopNInfo) topns.get(key)).clone());
      }

      return attr;
   }

   private Vector aggregates = new Vector();
   private Hashtable topns = new Hashtable();
}
