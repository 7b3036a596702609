package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.EmbeddedTableVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

import java.util.Map;

/**
 * EmbeddedTableVSAssembly is a table of a viewsheet showing an embedded
 * worksheet table, whose cells the user of the viewsheet edits.
 */
public class EmbeddedTableVSAssembly extends TableVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public EmbeddedTableVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public EmbeddedTableVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new EmbeddedTableVSAssemblyInfo();
   }

   /**
    * Get the values the user entered, by cell (a CellRef of the row of
    * the embedded data and the column name).
    */
   public Map getStateDataMap() {
      return ((EmbeddedTableVSAssemblyInfo) getInfo()).getDataMap();
   }

   /**
    * Set the values the user entered.
    * @return the hint of the change: the data is read again if the values
    * changed.
    */
   public int setStateDataMap(Map map) {
      EmbeddedTableVSAssemblyInfo info = (EmbeddedTableVSAssemblyInfo) getInfo();

      if(info.getDataMap().equals(map)) {
         return NONE_CHANGED;
      }

      info.setDataMap(map);
      return INPUT_DATA_CHANGED;
   }
}
