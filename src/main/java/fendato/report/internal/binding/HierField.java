package fendato.report.internal.binding;

/**
 * Hierarchical field.
 *
 */
public class HierField extends Field {
   /**
    * Constructor.
    */
   public HierField() {
      super("");
   }

   public HierField(String name) {
      super(name);
   }

   /**
    * One child Field is created per name, in array order. The hierarchy itself keeps an empty
    * name.
    */
   public HierField(String[] names) {
      super("");

      for(int i = 0; i < names.length; i++) {
	 add(new Field(names[i]));
      }
   }

   /**
    * Add a field.
    */
   public void add(Field column) {
      columns.add(column);
   }

   /**
    * Add a field.
    */
   public void add(int idx, Field column) {
      columns.add(idx, column);
   }

   /**
    * Remove a field.
    * @param idx the specified field index.
    */
   public void remove(int idx) {
      columns.remove(idx);
   }

   /**
    * Set the field at the specified index.
    */
   public void setFieldAt(Field field, int index) {
      // Replaces the child at index; index must already exist.
      columns.setFieldAt(field, index);
   }

   /**
    * Get a top-level field.
    * @param idx the specified field index.
    */
   public Field fieldAt(int idx) {
      return columns.fieldAt(idx);
   }

   /**
    * Get top-level field name.
    * @param idx the specified field index.
    */
   public String fieldNameAt(int idx) {
      return fieldAt(idx).getName();
   }

   /**
    * Get top-level field count.
    */
   public int size() {
      return columns.size();
   }

   /**
    * Find the column with the specified name.
    * @param name the specified column name.
    */
   public Field findField(String name) {
      // Children are searched in order and each searches its own subtree. The first match is
      // returned, or null when none match.
      for(int i = 0; i < size(); i++) {
	 Field column = fieldAt(i).findField(name);

         if(column != null) {
	    return column;
	 }
      }

      return null;
   }

   /**
    * Find the column with the specified name.
    * @param aggr the specified aggregate name.
    * @param name the specified column name.
    */
   public Field findField(String aggr, String name) {
      for(int i = 0; i < size(); i++) {
	 Field column = fieldAt(i).findField(aggr, name);

         if(column != null) {
	    return column;
	 }
      }

      return null;
   }

   /**
    * Check if a column is already there.
    */
   public Field contains(Field f) {
      // The first child, at any depth it checks, that contains f gives its match.
      for(int i = 0; i < size(); i++) {
	 Field found = fieldAt(i).contains(f);

	 if(found != null) {
	   return found;
	 }
      }

      return null;
   }

   /**
    * Get the internal column info.
    */
   public ColumnInfo getColumnInfo() {
      // The internal ColumnInfo itself is returned, so changes made through it alter this field.
      return columns;
   }

   private void reset() {
      columns.reset();
   }

   /**
    * Get a string array of the field names.
    */
   public String[] toStringArray() {
      String[] names = new String[size()];

      for(int i = 0; i < names.length; i++) {
	 names[i] = fieldAt(i).toString();
      }

      return names;
   }

   /**
    * Check if equals another object.
    */
   public boolean equals(Object obj) {
      // Equality uses only the children: the same count, equal pairwise in order. The field's own
      // name is not compared.
      if(obj == null || !(obj instanceof HierField)) {
	 return false;
      }

      HierField hier = (HierField) obj;

      if(hier.size() != size()) {
	 return false;
      }

      for(int i = 0; i < size(); i++) {
	 if(!fieldAt(i).equals(hier.fieldAt(i))) {
	    return false;
	 }
      }

      return true;
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      // The hash is the sum of the children's hashes, so equal fields give equal hashes. The same
      // children in another order also hash alike but are not equal.
      int hash = 0;

      for(int i = 0; i < size(); i++) {
	 hash += fieldAt(i).hashCode();
      }

      return hash;
   }

   /**
    * Column info.
    */
   ColumnInfo columns = new ColumnInfo();
}
