package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.HierField;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.ColumnSelection;
import fendato.uql.erm.AttributeRef;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Column Selection Filter UI, use ColumnSelectionPane to allow
 * users to choose selected, available columns, provided by original data source binding and/or by data source model.
 */
public class ColumnSelectionFilterPane extends FilterPane {
   public ColumnSelectionFilterPane() {
      setLayout(new BorderLayout(20, 20));
      add(cond, "Center");
   }

   /**
    * Populate a attribute value to the dialog.
    */
   public void populate() {
      // The merged selection is written back into the attribute before the user confirms the
      // dialog.
      ColumnSelectionAttr cattr = (ColumnSelectionAttr) attr;
      cattr.setColumnSelection(constructColumnSelection());
      cond.populate(cattr.getColumnSelection());
   }

   /**
    * Update the column selection and the hidden columns from the user input.
    * @return true.
    */
   protected boolean update(boolean createNew) {
      ColumnSelectionAttr cattr = (ColumnSelectionAttr) attr;
      // The existing selection names are kept, and only the contents are replaced.
      cattr.setColumnSelection(cond.getColumnSelection(cattr.getColumnSelection().getName()));
      // Hidden columns are recomputed as every bound column missing from the chosen selection.
      // This needs validate to have set columns.
      cattr.setHiddens(createHiddenColumn(cattr.getHiddens().getName()));
      return true;
   }

   /**
    * Initialize the gui components before showing the dialog.
    * @param columns the column info for the target data source.
    */
   public void validate(ColumnInfo columns) {
      this.columns = columns;
      cond.setEnabled(!isColumnBlank());
      cond.validate(columns);

      // Only the MODEL source type hides the pane.
      if(columns.getSourceType() == SourceAttr.MODEL) {
         setPaneVisible(false);
      }
      else {
         setPaneVisible(true);
      }
   }

   /**
    * Set the design filter context.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
   }

   /**
    * Clone this filter pane.
    */
   public Object clone() {
      // Returns a blank pane with no attribute, columns or context copied.
      return new ColumnSelectionFilterPane();
   }
   
   /**
    * Populate available column to column selection.
    */
   private ColumnSelection constructColumnSelection() {
      ColumnSelectionAttr cattr = (ColumnSelectionAttr) attr;
      ColumnSelection hidden = cattr.getHiddens();
      ColumnSelection main = cattr.getColumnSelection();
      // Already selected columns keep their order first. Bound columns follow that are neither
      // selected nor hidden, and hierarchical fields are skipped. Example: selected [A], hidden
      // [B], columns A, B, C gives [A, C].
      ColumnSelection all = new ColumnSelection(main.getName());
      
      for(int i = 0; i < (main.getAttributeCount()); i++) {
         all.addAttribute(main.getAttribute(i));
      }
      
      if(columns != null) {
         for(int i = 0; i < columns.size(); i++) {
            Field fld = columns.fieldAt(i);
            
            if(!(fld instanceof HierField)) {
               AttributeRef ref = fld.createAttributeRef();
               
               if(all.containsAttribute(ref) || hidden.containsAttribute(ref)) {
                  continue;
               }
               
               all.addAttribute(ref);
            }
         }
         
         return all;
      }
      else {
         return all;
      }
   }

   /**
    * Get column which available in data source binding but not in data model
    * to column selection.
    */
   private ColumnSelection createHiddenColumn(String name) {
      ColumnSelection columnSelection = new ColumnSelection(name);
      Hashtable allmap = new Hashtable();

      for(int i = 0; i < columns.size(); i++) {
         Field fld = columns.fieldAt(i);

         if(!(fld instanceof HierField)) {
            AttributeRef ref = fld.createAttributeRef();
            allmap.put(ref, fld);
         }
      }

      ColumnSelection main = ((ColumnSelectionAttr) attr).getColumnSelection();

      // Removal depends on AttributeRef equality and hashing matching the refs stored in the
      // selection. Example: columns A, B, C with selection [A, C] leaves B hidden.
      for(int i = 0; i < main.getAttributeCount(); i++) {
         if(allmap.get(main.getAttribute(i)) != null) {
            allmap.remove(main.getAttribute(i));
         }
      }

      // Hashtable enumeration does not follow column order, so the order of hidden columns is
      // unspecified.
      for(Enumeration allse = allmap.keys(); allse.hasMoreElements();) {
         AttributeRef ref = (AttributeRef) allse.nextElement();
         columnSelection.addAttribute(ref);
      }
      
      return columnSelection;
   }

   // column selection pane
   ColumnSelectionPane cond = new ColumnSelectionPane();
}
