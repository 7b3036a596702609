package fendato.uql.viewsheet.graph;

import fendato.uql.ColumnSelection;
import fendato.uql.asset.AssetObject;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.VSDataRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.aesthetic.LegendFrameWrapper;
import fendato.util.ContentObject;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * VSAestheticRef is a field bound to an aesthetic of a viewsheet chart
 * (color, shape, size, text), with the frame that maps its values.
 */
public class VSAestheticRef implements AssetObject, ContentObject {
   /**
    * Create an aesthetic field without a field.
    */
   public VSAestheticRef() {
      super();
   }

   /**
    * Create an aesthetic field.
    * @param ref the field, a dimension or a measure.
    * @param frame the frame that maps its values, or null.
    */
   public VSAestheticRef(VSChartRef ref, LegendFrameWrapper frame) {
      this.dataRef = ref;
      this.frame = frame;
   }

   /**
    * Get the field.
    */
   public VSChartRef getDataRef() {
      return dataRef;
   }

   /**
    * Set the field.
    */
   public void setDataRef(VSChartRef dataRef) {
      this.dataRef = dataRef;
   }

   /**
    * Get the frame that maps the values of the field, or null.
    */
   public LegendFrameWrapper getLegendFrameWrapper() {
      return frame;
   }

   /**
    * Set the frame that maps the values of the field.
    */
   public void setLegendFrameWrapper(LegendFrameWrapper frame) {
      this.frame = frame;
   }

   /**
    * Get the field resolved in the data of the chart, or null before the
    * chart is updated.
    */
   public VSDataRef getRTDataRef() {
      return rdataRef;
   }

   /**
    * Check if the field is a measure.
    */
   public boolean isMeasure() {
      return dataRef instanceof VSAggregateRef;
   }

   /**
    * Check if the user changed the frame of the field.
    */
   public boolean isChanged() {
      return frame != null && frame.isChanged();
   }

   /**
    * Resolve the field in the columns of the data; the runtime field is
    * the first field it stands for.
    * @throws fendato.uql.viewsheet.ColumnNotFoundException if its column
    * is not among them.
    */
   public void update(Viewsheet vs, ColumnSelection cols) {
      rdataRef = null;

      if(dataRef != null) {
         List list = dataRef.update(vs, cols);
         rdataRef = list.size() > 0 ? (VSDataRef) list.get(0) : null;

         if(frame != null && rdataRef != null) {
            frame.getLegendFrame().setField(rdataRef.getName());
         }
      }
   }

   /**
    * Get the dynamic values of the field.
    */
   public DynamicValue[] getDynamicValues() {
      return dataRef == null ? new DynamicValue[0] : dataRef.getDynamicValues();
   }

   /**
    * Rename the assemblies the field refers to.
    */
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      if(dataRef != null) {
         dataRef.renameDepended(oname, nname, vs);
      }
   }

   /**
    * Write the field and its frame.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<VSAestheticRef>");

      if(dataRef != null) {
         dataRef.writeXML(writer);
      }

      if(frame != null) {
         writer.print("<frame>");
         frame.writeXML(writer);
         writer.println("</frame>");
      }

      writer.println("</VSAestheticRef>");
   }

   /**
    * Read the field and its frame written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      dataRef = node == null ? null : (VSChartRef) AbstractDataRef.createDataRef(node);
      node = Tool.getChildNodeByTagName(elem, "frame");
      frame = node == null ? null :
         LegendFrameWrapper.createLegendFrame(Tool.getFirstChildNode(node));
   }

   /**
    * Clone the field with copies of the field and its frame.
    */
   @Override
   public Object clone() {
      try {
         VSAestheticRef ref = (VSAestheticRef) super.clone();
         ref.dataRef = dataRef == null ? null : (VSChartRef) dataRef.clone();
         ref.frame = frame == null ? null : (LegendFrameWrapper) frame.clone();
         return ref;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Check if another aesthetic field has the same field and frame.
    */
   @Override
   public boolean equalsContent(Object obj) {
      if(!(obj instanceof VSAestheticRef)) {
         return false;
      }

      VSAestheticRef ref = (VSAestheticRef) obj;
      return Tool.equalsContent(dataRef, ref.dataRef) && Tool.equals(frame, ref.frame);
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "VSAestheticRef[" + dataRef + "," + frame + "]";
   }

   private VSChartRef dataRef;
   private LegendFrameWrapper frame;
   private transient VSDataRef rdataRef;
}
