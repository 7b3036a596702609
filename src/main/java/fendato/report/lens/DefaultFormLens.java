package fendato.report.lens;

/**
 * A form of labels and field values, two fields per row by default, with
 * the default presentation (no fonts or colors of its own, thin
 * underline).
 */
public class DefaultFormLens extends AbstractFormLens implements Cloneable {
   /**
    * Create a form with no fields.
    */
   public DefaultFormLens() {
      this(0);
   }

   /**
    * Create a form of a number of empty fields.
    */
   public DefaultFormLens(int count) {
      setFieldCount(count);
   }

   /**
    * Set the number of fields, keeping the existing ones that fit.
    */
   public void setFieldCount(int count) {
      Object[] nlabels = new Object[count];
      Object[] nfields = new Object[count];

      if(labels != null) {
         System.arraycopy(labels, 0, nlabels, 0, Math.min(count, labels.length));
         System.arraycopy(fields, 0, nfields, 0, Math.min(count, fields.length));
      }

      labels = nlabels;
      fields = nfields;
   }

   @Override
   public int getFieldCount() {
      return labels.length;
   }

   @Override
   public Object getLabel(int idx) {
      return labels[idx];
   }

   /**
    * Set a label.
    */
   public void setLabel(int idx, Object label) {
      labels[idx] = label;
   }

   @Override
   public Object getField(int idx) {
      return fields[idx];
   }

   /**
    * Set a field value.
    */
   public void setField(int idx, Object val) {
      fields[idx] = val;
   }

   /**
    * Make a copy with its own labels and fields.
    */
   @Override
   public Object clone() {
      try {
         DefaultFormLens copy = (DefaultFormLens) super.clone();
         copy.labels = labels.clone();
         copy.fields = fields.clone();
         return copy;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private Object[] labels;
   private Object[] fields;
}
