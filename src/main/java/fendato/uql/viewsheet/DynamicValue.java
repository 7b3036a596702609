package fendato.uql.viewsheet;

import fendato.uql.schema.XSchema;
import fendato.util.Tool;

import java.io.Serializable;
import java.util.Arrays;

/**
 * DynamicValue is a property of a viewsheet assembly that may be given at
 * design time as a constant, as a variable <tt>$(name)</tt> or as a script
 * <tt>=expression</tt>. The design value is kept as text; the runtime value
 * is what a variable or a script gives when the viewsheet runs.
 */
public class DynamicValue implements Serializable, Cloneable {
   /**
    * Create a dynamic value without a design value.
    */
   public DynamicValue() {
      this(null);
   }

   /**
    * Create a dynamic value of strings.
    * @param dvalue the design value.
    */
   public DynamicValue(String dvalue) {
      this(dvalue, XSchema.STRING);
   }

   /**
    * Create a dynamic value.
    * @param dvalue the design value.
    * @param dtype the data type of the value, a type of XSchema.
    */
   public DynamicValue(String dvalue, String dtype) {
      this(dvalue, dtype, null);
   }

   /**
    * Create a dynamic value restricted to some values.
    * @param dvalue the design value.
    * @param dtype the data type of the value, a type of XSchema.
    * @param options the values a runtime value may take; another runtime
    * value is ignored. Null for any value.
    */
   public DynamicValue(String dvalue, String dtype, String[] options) {
      this.dvalue = dvalue;
      this.dtype = dtype;
      this.options = options;
   }

   /**
    * Get the design value.
    */
   public String getDValue() {
      return dvalue;
   }

   /**
    * Set the design value. The runtime value is cleared.
    */
   public void setDValue(String dvalue) {
      this.dvalue = dvalue;
      this.rvalue = null;
   }

   /**
    * Get the runtime value, null if none is set.
    */
   public Object getRValue() {
      return rvalue;
   }

   /**
    * Set the runtime value.
    */
   public void setRValue(Object rvalue) {
      this.rvalue = rvalue;
   }

   /**
    * Get the data type of the value.
    */
   public String getDataType() {
      return dtype;
   }

   /**
    * Get the value in use: the runtime value, or the design value when no
    * runtime value is set, it is a variable or a script, or it is not one of
    * the allowed values.
    * @param convert true to convert a constant design value to the data type.
    */
   public Object getRuntimeValue(boolean convert) {
      if(rvalue != null && (options == null ||
         Arrays.asList(options).contains(rvalue.toString())))
      {
         return rvalue;
      }

      boolean constant = dvalue != null && !dvalue.startsWith("=") &&
         !(dvalue.startsWith("$(") && dvalue.endsWith(")"));

      if(convert && constant && dtype != null && !XSchema.STRING.equals(dtype)) {
         Object data = Tool.getData(dtype, dvalue);
         return data == null ? dvalue : data;
      }

      return dvalue;
   }

   /**
    * Two dynamic values are equal when their design values are.
    */
   public boolean equals(Object obj) {
      return obj instanceof DynamicValue && Tool.equals(dvalue, ((DynamicValue) obj).dvalue);
   }

   /**
    * Get the hash code of the design value.
    */
   public int hashCode() {
      return dvalue == null ? 0 : dvalue.hashCode();
   }

   /**
    * Clone the value.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the string form: the design value and the runtime value.
    */
   public String toString() {
      return "DynamicValue[" + dvalue + "," + rvalue + "]";
   }

   private String dvalue;
   private String dtype;
   private String[] options;
   private Object rvalue;
}
