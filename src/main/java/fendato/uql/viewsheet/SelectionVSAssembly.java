package fendato.uql.viewsheet;

import fendato.uql.erm.DataRef;

import java.util.Map;

/**
 * SelectionVSAssembly is an assembly whose selected values filter the data
 * of the other assemblies bound to the same worksheet table.
 */
public interface SelectionVSAssembly extends BindableVSAssembly {
   /**
    * Get the name of the worksheet table the selection is bound to.
    */
   public String getTableName();

   /**
    * Get the name of the worksheet table that holds the data to select
    * from, before this selection is applied.
    */
   public String getSelectionTableName();

   /**
    * Check if the assembly reads its data from its selection table.
    */
   public boolean isSelectionEnabled();

   /**
    * Get the columns the selection selects values of.
    */
   public DataRef[] getDataRefs();

   /**
    * Add the selected values to a map of selections, a SelectionSet under
    * each column name; a column already in the map is left as it is.
    * @param apply true if the selections are applied to the data.
    * @return true if a selection was added.
    */
   public boolean getSelection(Map selections, boolean apply);

   /**
    * Get the name of the selection this selection depends on, or null.
    */
   public String getDependence();

   /**
    * Check if the selection must be reset when the data changes.
    */
   public boolean requiresReset();

   /**
    * Clear the selected values.
    * @return true if a value was selected.
    */
   public boolean resetSelection();

   /**
    * Copy the selected values of another selection of the same kind.
    * @return the hints of what changed.
    */
   public int copyStateSelection(SelectionVSAssembly assembly);

   /**
    * Check if the selection filters no other assembly.
    */
   public boolean isStandalone();

   /**
    * Check if a value is selected.
    */
   public boolean containsSelection();
}
