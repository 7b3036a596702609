package fendato.report.internal.binding;

import fendato.uql.erm.AttributeRef;
import fendato.uql.util.DataTypeHelper;
import fendato.uql.util.DefaultDataTypeHelper;

import java.io.Serializable;
import java.util.Vector;

/**
 * ColumnInfo represents a column information.
 *
 */
public class ColumnInfo implements Cloneable, Serializable {
	/**
	 * Initializes a new instance of ColumnInfo.
	 */
	public ColumnInfo() {
		// The default name is the empty string.
		this("");
	}
	
	/**
	 * Initializes a new instance of ColumnInfo.
	 * @param name the name of the column information.
	 */
	public ColumnInfo(String name) {
		this.name = name;
		reset();
	}
	
	/**
	 * Get the name.
	 */
	public String getName() {
		return name;
	}      
	
	/**
	 * Check if is blank, report whether the column info is blank.
	 * @return true if blank, false otherwise.
	 */
	public boolean isBlank() {
		return (size() == 0);
	}
	
	/**
	 * Add a column info to the last.
	 */
	public void add(Field field) {
		columns.add(field);
	}
	
	/**
	 * Add a column info to the given position.
	 */
	public void add(int idx, Field field) {
		columns.add(idx, field);
	}
	
	/**
	 * Set the column info.
	 * @param field field objec to set.
	 * @param idx position.
	 */
	public void setFieldAt(Field field, int idx) {
		columns.setElementAt(field, idx);
	}
	
	/**
	 * Remove a column info.
	 */
	public void remove(int idx) {
		columns.remove(idx);
	}
	
	/**
	 * Get a column info.
	 */
	public Field fieldAt(int idx) {
		return (Field) columns.elementAt(idx);
	}
	
	/**
	 * Get a column's name.
	 */
	public String fieldNameAt(int idx) {
		return fieldAt(idx).getName();
	}
	
	/**
	 * Find column's field from the name or alias.
	 */
	public Field findField(AttributeRef attr) {
		// When the entity is blank, the search uses the attribute alone.
		if(attr.isEntityBlank()) {
			return findField(attr.getAttribute());
		}
		
		return findField(attr.getEntity(), attr.getAttribute());
	}
	
	/**
	 * Find column's field from the name or alias.
	 */
	public Field findField(String name) {
		// Returns the first field, in column order, whose own findField matches. Returns null if
		// none does.
		for(int i = 0; i < size(); i++) {
			Field field = fieldAt(i).findField(name);
			
			if(field != null) {
				return field;
			}
		}
		
		return null;
	}
	
	/**
	 * Find column's field from the entity name, column name or alias.
	 */
	public Field findField(String entity, String name) {
		for(int i = 0; i < size(); i++) {
			Field field = fieldAt(i).findField(entity, name);
			
			if(field != null) {
				return field;
			}
		}
	
		return null;
	}
	
	public boolean contains(Field field) {
		for(int i = 0; i < size(); i++) {
			if(fieldAt(i).contains(field) != null) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Get size of column info.
	 */
	public int size() {
		return columns.size();
	}
	
	/**
	 * Reset the information. Remove all information.
	 */
	public void reset() {
		columns = new Vector();
	}
	
	/**
	 * Set the datatype helper associated with the column info.
	 */
	public void setDataTypeHelper(DataTypeHelper dthelper) {
		this.dthelper = dthelper;
	}
	
	/**
	 * Get the data type helper.
	 */
	public DataTypeHelper getDataTypeHelper() {
		return dthelper;
	}
	
	/**
	 * Get source type.
	 * @return source type.
	 */
	public int getSourceType() {
		return type;
	}
	
	/**
	 * Set source type.
	 */
	public void setSourceType(int type) {
		this.type = type;
	}
	
	/**
	 * Get a clone copy of this object.
	 */
	public Object clone() {
		// The copy gets a new Vector but shares the Field objects and the data type helper.
		ColumnInfo columnInfo = createColumnInfo(name);
		columnInfo.columns = (Vector) columns.clone();
		columnInfo.dthelper = dthelper;
		columnInfo.type = type;
		return columnInfo;
	}

	public boolean equals(Object obj) {
		// Two infos are equal when their field names match in the same order; type and helper are
		// ignored. A null or non-ColumnInfo argument is not equal.
		if(!(obj instanceof ColumnInfo)) {
			return false;
		}
		
		ColumnInfo info = (ColumnInfo) obj;
		return toString().equals(info.toString());
	}
	
	public int hashCode() {
		return toString().hashCode();
	}
	
	public String toString() {
		String str = "";
		
		for(int i = 0; i < size(); i++) {
			// Example: fields named a and b give "a|b|".
			str += fieldNameAt(i) + "|";
		}
		
		return str;
	}
	
	/**
	 * Create a string for optimize comparing.
	 */
	public String toID() {
		// Uses each Field's toString rather than its name.
		String str = "";
		
		for(int i = 0; i < size(); i++) {
			str += fieldAt(i) + "|";
		}
		
		return str;
	}
	
	/**
	 * This method is private, so subclasses cannot override it, and it always builds a plain
	 * ColumnInfo.
	 */
	private ColumnInfo createColumnInfo(String name) {
		return new ColumnInfo(name);
	}
	
	String name = "";
	Vector columns = new Vector();
	DataTypeHelper dthelper = new DefaultDataTypeHelper();
	int type = SourceAttr.NONE;
}
