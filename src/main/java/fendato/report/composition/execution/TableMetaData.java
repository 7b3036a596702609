package fendato.report.composition.execution;

import fendato.uql.XTable;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.SelectionVSAssembly;

import java.util.Map;
import java.util.Set;

/**
 * TableMetaData holds what is known of a table so that the values of its
 * columns under the current selections can be found without running the
 * whole query of the table.
 */
public abstract class TableMetaData implements Cloneable {
   /**
    * Create the meta data of a table.
    * @param name the name of the table.
    */
   public TableMetaData(String name) {
      this.name = name;
   }

   /**
    * Get the name of the table.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the distinct values of columns.
    * @param headers the column header names.
    */
   public abstract XTable getColumnTable(String[] headers);

   /**
    * Reset the meta data to the current selections.
    * @param assemblies the selection assemblies.
    * @param lselections the selections on each column.
    */
   public abstract void reset(SelectionVSAssembly[] assemblies, Map lselections);

   /**
    * Get the values of columns that go with the selections.
    * @param lselections the selections on each column.
    * @param refs the columns.
    */
   public abstract Set getAssociatedValues(Map lselections, DataRef[] refs);

   /**
    * Get the data type of a column, null if not known.
    */
   public abstract String getType(String header);

   /**
    * Clone the meta data.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private String name;
}
