package fendato.report.design;

import fendato.report.internal.binding.ColumnInfo;
import fendato.uql.schema.XTypeNode;
import fendato.util.Catalog;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The editor of the formula a summary column is aggregated with: the
 * formulas that fit the column's data type, and for a formula of two
 * columns (correlation, covariance, weighted average) the second column.
 * The formula is written as its name, or name(column) for two columns, as
 * Util.createFormula reads it.
 */
public class FormulaPane extends JPanel {
   /**
    * Create a formula editor.
    * @param required true if a formula must be chosen; false offers none.
    */
   public FormulaPane(boolean required) {
      super(new FlowLayout(FlowLayout.LEFT, 4, 0));
      this.required = required;
      add(formulaCB);
      add(withL);
      add(columnCB);
      formulaCB.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            setColumnEnabled();
         }
      });
      setFormula(null, null);
   }

   /**
    * Offer the columns of a table as the second column.
    */
   public void setTable(ColumnInfo columns) {
      DefaultComboBoxModel model = new DefaultComboBoxModel();

      for(int i = 0; columns != null && i < columns.size(); i++) {
         model.addElement(columns.fieldAt(i));
      }

      setColumnModel(model);
   }

   /**
    * Offer the items of a model as the second column.
    */
   public void setColumnModel(ComboBoxModel model) {
      columnCB.setModel(model);
   }

   /**
    * Show a formula; the formulas offered are those of the data type.
    * @param formula the formula, null for the default of the type.
    * @param type the data type of the summary column, null if unknown.
    */
   public void setFormula(String formula, XTypeNode type) {
      boolean number = type == null || type.isNumber();
      DefaultComboBoxModel model = new DefaultComboBoxModel();

      if(!required) {
         model.addElement(NONE);
      }

      String[] names = number ? NUMBER_FORMULAS : OTHER_FORMULAS;

      for(int i = 0; i < names.length; i++) {
         model.addElement(names[i]);
      }

      formulaCB.setModel(model);
      String name = formula == null ? getDefaultFormula(type) : formula;
      String arg = null;
      int lp = name.indexOf('(');

      if(lp > 0 && name.endsWith(")")) {
         arg = name.substring(lp + 1, name.length() - 1);
         name = name.substring(0, lp);
      }

      if(model.getIndexOf(name) < 0) {
         model.addElement(name);
      }

      formulaCB.setSelectedItem(name);

      for(int i = 0; arg != null && i < columnCB.getItemCount(); i++) {
         if(arg.equals(String.valueOf(columnCB.getItemAt(i)))) {
            columnCB.setSelectedIndex(i);
         }
      }

      setColumnEnabled();
   }

   /**
    * Get the formula: its name, name(column) for a formula of two columns,
    * null for none, "ERROR" for a formula of two columns without its
    * second column.
    */
   public String getFormula() {
      String name = (String) formulaCB.getSelectedItem();

      if(name == null || name.equals(NONE)) {
         return null;
      }

      if(isPair(name)) {
         Object col = columnCB.getSelectedItem();
         return col == null ? "ERROR" : name + "(" + col + ")";
      }

      return name;
   }

   /**
    * Get the formula a column of a data type starts with: Sum for numbers,
    * Count for other values.
    */
   public String getDefaultFormula(XTypeNode type) {
      return type == null || type.isNumber() ? "Sum" : "Count";
   }

   /**
    * Enable or disable the editor.
    */
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      formulaCB.setEnabled(enabled);
      setColumnEnabled();
   }

   private void setColumnEnabled() {
      String name = (String) formulaCB.getSelectedItem();
      boolean pair = isEnabled() && name != null && isPair(name);
      withL.setEnabled(pair);
      columnCB.setEnabled(pair);
   }

   private static boolean isPair(String name) {
      for(int i = 0; i < PAIR_FORMULAS.length; i++) {
         if(PAIR_FORMULAS[i].equals(name)) {
            return true;
         }
      }

      return false;
   }

   private static final String NONE = Catalog.getString("None");
   private static final String[] NUMBER_FORMULAS = {
      "Sum", "Average", "Max", "Min", "Count", "DistinctCount", "Median", "Mode",
      "Product", "Variance", "PopulationVariance", "StandardDeviation",
      "PopulationStandardDeviation", "Correlation", "Covariance", "WeightedAverage"};
   private static final String[] OTHER_FORMULAS = {
      "Count", "DistinctCount", "Max", "Min", "Mode", "Concat"};
   private static final String[] PAIR_FORMULAS = {
      "Correlation", "Covariance", "WeightedAverage"};

   private boolean required;
   private JComboBox formulaCB = new JComboBox();
   private JLabel withL = new JLabel(Catalog.getString("with") + ":");
   private JComboBox columnCB = new JComboBox();
}
