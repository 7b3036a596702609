package fendato.graph.scale;

import fendato.graph.AxisSpec;
import fendato.graph.data.DataSet;

import java.io.Serializable;

/**
 * Scale maps the values of one or more fields (columns of a data set) to
 * positions of a dimension of a coordinate, between getMin() and getMax().
 */
public abstract class Scale implements Cloneable, Serializable {
   /**
    * Create a scale of fields.
    */
   protected Scale(String... fields) {
      this.fields = fields == null ? new String[0] : fields;
   }

   /**
    * Get the fields whose values the scale maps.
    */
   public String[] getFields() {
      return fields;
   }

   /**
    * Get the attributes of the axis of the scale.
    */
   public AxisSpec getAxisSpec() {
      return axisSpec;
   }

   /**
    * Set the attributes of the axis of the scale.
    */
   public void setAxisSpec(AxisSpec axisSpec) {
      this.axisSpec = axisSpec;
   }

   /**
    * Work out the range of the scale from the values of its fields.
    */
   public abstract void init(DataSet data);

   /**
    * Map a value to a position of the scale.
    */
   public abstract double map(Object val);

   /**
    * Get the lowest position of the scale.
    */
   public abstract double getMin();

   /**
    * Get the highest position of the scale.
    */
   public abstract double getMax();

   /**
    * Get the positions of the ticks of the scale, from min to max.
    */
   public abstract double[] getTicks();

   /**
    * Get the labels of the ticks, one per tick.
    */
   public abstract Object[] getLabels();

   private String[] fields;
   private AxisSpec axisSpec = new AxisSpec();
}
