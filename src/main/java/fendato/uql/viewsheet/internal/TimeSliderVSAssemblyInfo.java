package fendato.uql.viewsheet.internal;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.SelectionList;
import fendato.util.DataSerializable;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * TimeSliderVSAssemblyInfo holds a time slider: the column it selects a
 * range of, and the values along the slider.
 */
public class TimeSliderVSAssemblyInfo extends SelectionVSAssemblyInfo {
   /**
    * Create a slider, 4 cells wide.
    */
   public TimeSliderVSAssemblyInfo() {
      super();
      setSize(new Dimension(4, 1));
   }

   /**
    * Get the column.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the column.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the values along the slider.
    */
   public SelectionList getSelectionList() {
      return list;
   }

   /**
    * Set the values along the slider.
    */
   public void setSelectionList(SelectionList list) {
      this.list = list;
   }

   /**
    * Get the values along the slider, as sent to the viewer.
    */
   @Override
   public DataSerializable getSelections() {
      return list;
   }

   /**
    * Write the column.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(ref != null) {
         ref.writeXML(writer);
      }
   }

   /**
    * Read the column.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "dataRef");
      ref = node == null ? null : AbstractDataRef.createDataRef(node);
   }

   /**
    * Copy the column.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      DataRef ref2 = ((TimeSliderVSAssemblyInfo) info).ref;

      if(!Tool.equals(ref, ref2)) {
         ref = ref2;
         changed = true;
      }

      return changed;
   }

   private DataRef ref;
   private transient SelectionList list;
}
