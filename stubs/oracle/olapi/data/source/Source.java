/*
 * Stand-in for oracle.olapi.data.source.Source of the Oracle OLAP API, which no Maven registry serves. Only what
 * fendato.analytic.olap.oracle.OracleOlapConnector calls; plain classes that hold the metadata and
 * cells a caller gives them (ExpressDataProvider.serve) and answer from them.
 */
package oracle.olapi.data.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A source of data: the members of a dimension (each a row of a value and of
 * the outputs joined to it), or a function of dimensions (its inputs), such
 * as a measure or an attribute, with values at the members of its inputs.
 * Joining a member list to a function of its dimension adds the function's
 * values as the first output of each member; joining a function to a member
 * list of one of its inputs makes the list its first output (the first
 * output varies slowest).
 */
public class Source {
   /**
    * A row of a source: a value and the rows of its outputs.
    */
   public static class Row {
      public Row(Object value, List outputs) {
         this.value = value;
         this.outputs = outputs;
      }

      public Object value;
      public List outputs;
   }

   /**
    * A source of no values, only an id (a data type).
    */
   public Source(String id) {
      this.id = id;
   }

   /**
    * A member list of a dimension.
    */
   public Source(String id, String dim, List values, String type) {
      this.id = id;
      this.dim = dim;
      this.type = type;
      rows = new ArrayList();

      for(int i = 0; i < values.size(); i++) {
         rows.add(new Row(values.get(i), new ArrayList()));
      }
   }

   /**
    * A function of dimensions: its values by the members of its inputs, in
    * the inputs' order.
    */
   public Source(String id, List inputs, Map cells, String type) {
      this.id = id;
      this.keys = inputs;
      this.inputs = new ArrayList(inputs);
      this.cells = cells;
      this.type = type;
   }

   public String getID() {
      return id;
   }

   public Source getDataType() {
      return new Source("fmo." + type);
   }

   public List getInputs() {
      return new ArrayList(inputs);
   }

   public List getOutputs() {
      return new ArrayList(joins);
   }

   public Source join(Source joined) {
      Source src = copy();

      if(rows == null) {
         src.inputs.remove(joined.dim);
         src.joins.add(0, joined);
         return src;
      }

      src.rows = new ArrayList();
      src.joins.add(0, joined);

      for(int i = 0; i < rows.size(); i++) {
         Row row = (Row) rows.get(i);
         List outputs = new ArrayList(row.outputs);
         outputs.add(0, new Row(joined.valueAt(dim, row.value), new ArrayList()));
         src.rows.add(new Row(row.value, outputs));
      }

      return src;
   }

   public Source joinHidden(Source joined) {
      Source src = copy();
      src.inputs.remove(joined.dim);
      src.fixed.put(joined.dim, ((Row) joined.getRows().get(0)).value);
      return src;
   }

   public Source join(Source joined, String value) {
      return select(joined, value);
   }

   public Source join(Source joined, double value) {
      return select(joined, Double.valueOf(value));
   }

   public Source join(Source joined, java.util.Date value) {
      return select(joined, value);
   }

   public Source join(Source joined, float value) {
      return select(joined, Float.valueOf(value));
   }

   public Source join(Source joined, int value) {
      return select(joined, Integer.valueOf(value));
   }

   public Source join(Source joined, boolean value) {
      return select(joined, Boolean.valueOf(value));
   }

   public Source join(Source joined, short value) {
      return select(joined, Short.valueOf(value));
   }

   /**
    * The members whose value of a function of their dimension is a value.
    */
   private Source select(Source joined, Object value) {
      Source src = copy();
      src.rows = new ArrayList();

      for(int i = 0; i < rows.size(); i++) {
         Object val = joined.valueAt(dim, ((Row) rows.get(i)).value);

         if(val instanceof Number && value instanceof Number ?
            ((Number) val).doubleValue() == ((Number) value).doubleValue() :
            val != null && val.equals(value))
         {
            src.rows.add(rows.get(i));
         }
      }

      return src;
   }

   /**
    * The values of this member list as a function of its dimension.
    */
   public Source value() {
      Source src = new Source(id + ".value", Arrays.asList(new String[] {dim}), null, type);
      src.identity = true;
      return src;
   }

   public Source first() {
      Source src = copy();
      src.rows = new ArrayList(rows.subList(0, Math.min(1, rows.size())));
      return src;
   }

   public Source count() {
      return new Source(id + ".count", (String) null, Arrays.asList(new Object[] {
         Integer.valueOf(getRows().size())}), "integer");
   }

   /**
    * The value at a member of a dimension.
    */
   private Object valueAt(String mdim, Object member) {
      Map at = new HashMap(fixed);
      at.put(mdim, member);
      return valueAt(at);
   }

   private Object valueAt(Map at) {
      if(identity) {
         return at.get(keys.get(0));
      }

      List key = new ArrayList();

      for(int i = 0; i < keys.size(); i++) {
         key.add(at.get(keys.get(i)));
      }

      return cells.get(key);
   }

   /**
    * The rows: the members of a member list, or the values of a function at
    * each combination of the members of its outputs.
    */
   public List getRows() {
      if(rows != null) {
         return rows;
      }

      List list = new ArrayList();
      addRows(list, new ArrayList());
      return list;
   }

   private void addRows(List list, List outputs) {
      if(outputs.size() == joins.size()) {
         Map at = new HashMap(fixed);

         for(int i = 0; i < joins.size(); i++) {
            at.put(((Source) joins.get(i)).dim, ((Row) outputs.get(i)).value);
         }

         list.add(new Row(valueAt(at), new ArrayList(outputs)));
         return;
      }

      List jrows = ((Source) joins.get(outputs.size())).getRows();

      for(int i = 0; i < jrows.size(); i++) {
         outputs.add(jrows.get(i));
         addRows(list, outputs);
         outputs.remove(outputs.size() - 1);
      }
   }

   private Source copy() {
      Source src = new Source(id);
      src.dim = dim;
      src.type = type;
      src.rows = rows;
      src.keys = keys;
      src.inputs = new ArrayList(inputs);
      src.cells = cells;
      src.identity = identity;
      src.fixed = new HashMap(fixed);
      src.joins = new ArrayList(joins);
      return src;
   }

   private String id;
   private String dim;
   private String type = "value";
   private List rows;
   private List keys = new ArrayList();
   private List inputs = new ArrayList();
   private Map cells;
   private boolean identity;
   private Map fixed = new HashMap();
   private List joins = new ArrayList();
}
