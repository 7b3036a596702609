package fendato.report.lens;

import fendato.report.StyleConstants;
import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.event.TableChangeEvent;
import fendato.report.event.TableChangeListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of table lenses: a subclass supplies the data (getRowCount,
 * getColCount, getObject), this class gives the default presentation: thin
 * black borders, no spans, left and top alignment, the default font and
 * colors, no header or trailer rows.
 */
public abstract class AbstractTableLens implements TableLens, StyleConstants,
   Serializable, Cloneable
{
   /**
    * Check if the row exists.
    */
   @Override
   public boolean moreRows(int row) {
      int count = getRowCount();
      return count < 0 || row < count;
   }

   /**
    * Number of header rows, none by default.
    */
   @Override
   public int getHeaderRowCount() {
      return 0;
   }

   /**
    * Number of header columns, none by default.
    */
   @Override
   public int getHeaderColCount() {
      return 0;
   }

   /**
    * Number of trailer rows, none by default.
    */
   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   /**
    * Number of trailer columns, none by default.
    */
   @Override
   public int getTrailerColCount() {
      return 0;
   }

   /**
    * The cells are read only by default: this does nothing.
    */
   @Override
   public void setObject(int r, int c, Object val) {
   }

   /**
    * Get the column type: the class of the first non-null value below the
    * header rows, Object if none.
    */
   @Override
   public Class getColType(int col) {
      for(int r = getHeaderRowCount(); moreRows(r) && r < 100; r++) {
         Object obj = getObject(r, col);

         if(obj != null) {
            return obj.getClass();
         }
      }

      return Object.class;
   }

   /**
    * Natural row height.
    */
   @Override
   public int getRowHeight(int row) {
      return -1;
   }

   /**
    * Natural column width.
    */
   @Override
   public int getColWidth(int col) {
      return -1;
   }

   /**
    * Thin line below every cell.
    */
   @Override
   public int getRowBorder(int r, int c) {
      return THIN_LINE;
   }

   /**
    * Thin line on the right of every cell.
    */
   @Override
   public int getColBorder(int r, int c) {
      return THIN_LINE;
   }

   /**
    * Black borders.
    */
   @Override
   public Color getRowBorderColor(int r, int c) {
      return Color.black;
   }

   /**
    * Black borders.
    */
   @Override
   public Color getColBorderColor(int r, int c) {
      return Color.black;
   }

   /**
    * No insets.
    */
   @Override
   public Insets getInsets(int r, int c) {
      return null;
   }

   /**
    * No spans.
    */
   @Override
   public Dimension getSpan(int r, int c) {
      return null;
   }

   /**
    * Left and top alignment.
    */
   @Override
   public int getAlignment(int r, int c) {
      return H_LEFT | V_TOP;
   }

   /**
    * The default font (null uses the element font).
    */
   @Override
   public Font getFont(int r, int c) {
      return null;
   }

   /**
    * Text wraps.
    */
   @Override
   public boolean isLineWrap(int r, int c) {
      return true;
   }

   /**
    * The default foreground.
    */
   @Override
   public Color getForeground(int r, int c) {
      return null;
   }

   /**
    * The default background.
    */
   @Override
   public Color getBackground(int r, int c) {
      return null;
   }

   /**
    * Get the data descriptor: header rows and columns are header paths, the
    * rest detail paths.
    */
   @Override
   public TableDataDescriptor getDescriptor() {
      if(descriptor == null) {
         descriptor = new DefaultTableDataDescriptor(this);
      }

      return descriptor;
   }

   /**
    * Get the column identifier.
    */
   @Override
   public String getColumnIdentifier(int col) {
      return identifiers == null ? null : (String) identifiers.get(Integer.valueOf(col));
   }

   /**
    * Set the column identifier.
    */
   @Override
   public void setColumnIdentifier(int col, String identifier) {
      if(identifiers == null) {
         identifiers = new Hashtable();
      }

      if(identifier == null) {
         identifiers.remove(Integer.valueOf(col));
      }
      else {
         identifiers.put(Integer.valueOf(col), identifier);
      }
   }

   /**
    * No format meta info by default.
    */
   @Override
   public boolean containsFormat() {
      return false;
   }

   /**
    * No drill meta info by default.
    */
   @Override
   public boolean containsDrill() {
      return false;
   }

   /**
    * Add a listener told when the data of the table changes.
    */
   @Override
   public void addChangeListener(TableChangeListener listener) {
      if(listeners == null) {
         listeners = new Vector();
      }

      if(!listeners.contains(listener)) {
         listeners.addElement(listener);
      }
   }

   /**
    * Remove a change listener.
    */
   @Override
   public void removeChangeListener(TableChangeListener listener) {
      if(listeners != null) {
         listeners.removeElement(listener);
      }
   }

   /**
    * Tell the change listeners that the data changed.
    */
   protected void fireChangeEvent() {
      if(listeners == null) {
         return;
      }

      TableChangeEvent event = new TableChangeEvent(this);
      Vector list = (Vector) listeners.clone();

      for(int i = 0; i < list.size(); i++) {
         ((TableChangeListener) list.elementAt(i)).tableChanged(event);
      }
   }

   /**
    * No column holds primitive data: values are read through getObject.
    */
   @Override
   public boolean isPrimitive(int col) {
      return false;
   }

   /**
    * Check if a cell holds no value.
    */
   @Override
   public boolean isNull(int r, int c) {
      return getObject(r, c) == null;
   }

   /**
    * Primitive columns are not supported, always 0.
    */
   @Override
   public double getDouble(int r, int c) {
      return 0;
   }

   /**
    * Primitive columns are not supported, always 0.
    */
   @Override
   public float getFloat(int r, int c) {
      return 0;
   }

   /**
    * Primitive columns are not supported, always 0.
    */
   @Override
   public long getLong(int r, int c) {
      return 0;
   }

   /**
    * Primitive columns are not supported, always 0.
    */
   @Override
   public int getInt(int r, int c) {
      return 0;
   }

   /**
    * Primitive columns are not supported, always 0.
    */
   @Override
   public short getShort(int r, int c) {
      return 0;
   }

   /**
    * Primitive columns are not supported, always 0.
    */
   @Override
   public byte getByte(int r, int c) {
      return 0;
   }

   /**
    * Primitive columns are not supported, always false.
    */
   @Override
   public boolean getBoolean(int r, int c) {
      return false;
   }

   /**
    * Nothing to release by default.
    */
   @Override
   public void dispose() {
   }

   /**
    * Make a copy.
    */
   @Override
   public Object clone() {
      try {
         AbstractTableLens lens = (AbstractTableLens) super.clone();
         lens.descriptor = null;

         if(identifiers != null) {
            lens.identifiers = (Hashtable) identifiers.clone();
         }

         if(listeners != null) {
            lens.listeners = (Vector) listeners.clone();
         }

         return lens;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * The descriptor, created on first use.
    */
   protected transient TableDataDescriptor descriptor;
   private Hashtable identifiers;
   private transient Vector listeners;
}
