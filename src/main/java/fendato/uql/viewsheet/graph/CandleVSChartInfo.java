package fendato.uql.viewsheet.graph;

import fendato.uql.ColumnSelection;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.viewsheet.ColumnNotFoundException;
import fendato.uql.viewsheet.VSDataRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * CandleVSChartInfo is the binding of a candle chart: a dimension on x and the
 * measures high, close, low and open, each drawn at every x value.
 */
public class CandleVSChartInfo extends MergedVSChartInfo {
   /**
    * Create a candle chart binding without fields.
    */
   public CandleVSChartInfo() {
      super();
      setChartType(GraphTypes.CHART_CANDLE);
   }

   /**
    * Get the high field.
    */
   public VSChartRef getHighField() {
      return fields[0];
   }

   /**
    * Set the high field, null for none.
    */
   public void setHighField(VSChartRef ref) {
      fields[0] = ref;
   }

   /**
    * Get the runtime high field, null if not bound or not resolved.
    */
   public VSChartRef getRTHighField() {
      return rfields[0];
   }

   /**
    * Get the close field.
    */
   public VSChartRef getCloseField() {
      return fields[1];
   }

   /**
    * Set the close field, null for none.
    */
   public void setCloseField(VSChartRef ref) {
      fields[1] = ref;
   }

   /**
    * Get the runtime close field, null if not bound or not resolved.
    */
   public VSChartRef getRTCloseField() {
      return rfields[1];
   }

   /**
    * Get the low field.
    */
   public VSChartRef getLowField() {
      return fields[2];
   }

   /**
    * Set the low field, null for none.
    */
   public void setLowField(VSChartRef ref) {
      fields[2] = ref;
   }

   /**
    * Get the runtime low field, null if not bound or not resolved.
    */
   public VSChartRef getRTLowField() {
      return rfields[2];
   }

   /**
    * Get the open field.
    */
   public VSChartRef getOpenField() {
      return fields[3];
   }

   /**
    * Set the open field, null for none.
    */
   public void setOpenField(VSChartRef ref) {
      fields[3] = ref;
   }

   /**
    * Get the runtime open field, null if not bound or not resolved.
    */
   public VSChartRef getRTOpenField() {
      return rfields[3];
   }

   /**
    * Resolve the fields, and the high, close, low and open fields, in the columns of the
    * data; a field whose column is missing has no runtime field.
    */
   @Override
   public void update(Viewsheet vs, ColumnSelection cols, boolean rtype,
                      VSChartDimensionRef facet) {
      super.update(vs, cols, rtype, facet);

      for(int i = 0; i < fields.length; i++) {
         rfields[i] = null;

         if(fields[i] != null) {
            try {
               List list = fields[i].update(vs, cols);
               rfields[i] = list.isEmpty() ? null : (VSChartRef) list.get(0);
            }
            catch(ColumnNotFoundException ex) {
               // a missing column leaves the field out, as for the other fields
            }
         }
      }
   }

   /**
    * Get all the runtime fields: those of the chart, then the high, close, low and open
    * fields.
    */
   @Override
   public VSDataRef[] getRTFields() {
      List list = new ArrayList(Arrays.asList(super.getRTFields()));

      for(int i = 0; i < rfields.length; i++) {
         if(rfields[i] != null) {
            list.add(rfields[i]);
         }
      }

      return (VSDataRef[]) list.toArray(new VSDataRef[list.size()]);
   }

   /**
    * Write the high, close, low and open fields after the other contents.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      for(int i = 0; i < fields.length; i++) {
         if(fields[i] != null) {
            writer.print("<" + TAGS[i] + ">");
            fields[i].writeXML(writer);
            writer.println("</" + TAGS[i] + ">");
         }
      }
   }

   /**
    * Parse the high, close, low and open fields after the other contents.
    */
   @Override
   protected void parseContents(Element tag) throws Exception {
      super.parseContents(tag);

      for(int i = 0; i < fields.length; i++) {
         Element node = Tool.getChildNodeByTagName(tag, TAGS[i]);
         fields[i] = node == null ? null :
            (VSChartRef) AbstractDataRef.createDataRef(Tool.getFirstChildNode(node));
      }
   }

   /**
    * Clone the binding with its own field arrays.
    */
   @Override
   public Object clone() {
      CandleVSChartInfo info = (CandleVSChartInfo) super.clone();

      if(info != null) {
         info.fields = fields.clone();
         info.rfields = rfields.clone();

         for(int i = 0; i < fields.length; i++) {
            info.fields[i] = fields[i] == null ? null : (VSChartRef) fields[i].clone();
         }
      }

      return info;
   }

   /**
    * Check if the binding, with its high, close, low and open fields, equals another.
    */
   @Override
   public boolean equalsContent(Object obj) {
      return super.equalsContent(obj) &&
         Arrays.equals(fields, ((CandleVSChartInfo) obj).fields);
   }

   private static final String[] TAGS = {"highField", "closeField", "lowField", "openField"};
   private VSChartRef[] fields = new VSChartRef[4];
   private VSChartRef[] rfields = new VSChartRef[4];
}
