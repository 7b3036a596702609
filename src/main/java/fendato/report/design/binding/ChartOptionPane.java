/*
 * Lets the user pick the chart's X label column, dataset label column, summary column and formula,
 * and saves them into the summary's ChartOptionInfo. validate rebuilds the combo models from the
 * column info, and populate then selects the saved values or defaults. Every selection change
 * reruns setEnabled, which turns controls on or off and clears selections that no longer apply.
 * isValid rejects using one column as both labels. update writes the choices back and turns the
 * NONE entry into null.
 */
package fendato.report.design.binding;

import fendato.report.design.FormulaPane;
import fendato.report.internal.binding.ChartOptionInfo;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupedColumnInfo;
import fendato.report.internal.binding.HierField;
import fendato.uql.schema.StringType;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.DataTypeHelper;
import fendato.util.Catalog;
import fendato.util.internal.JTextField2;
import fendato.widget.Grid2Layout;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * ChartOptionPane defines the chart option selection.
 */
class ChartOptionPane extends SummaryPane {
   
   /**
    * Name of the chart option pane.
    */
   public static String name() {
      return Catalog.getString("Chart Option");
   }

   public String getDisplayName() {
      return name();
   }

   /**
    * Constructor.
    */
   public ChartOptionPane() {
      // Sub-panel holding the Row/Column radio buttons that set whether the dataset is row-major.
      JPanel dsPane=new JPanel();

      Grid2Layout layout2;
      dsPane.setLayout(layout2=new Grid2Layout(new Insets(5, 5, 5, 5)));

      dsPane.setBorder(new TitledBorder(Catalog.getString("Dataset As")));
      dsPane.add(rowCB, layout2.at(0, 0));
      dsPane.add(colCB, layout2.at(0, 1));

      // layout constraint values used for labels and for input components
      int l = 20;
      int nw = 18;
      int h = 17;
      Insets insets = new Insets(5, 5, 5, 5);

      // Main grid rows 0 to 2 hold the X label, dataset label and summary settings; columns go
      // label, combo, "As Date" checkbox, "Format:" label, then text field.
      setLayout(layout2 = new Grid2Layout());

      add(new JLabel(Catalog.getString("X Label Column") + ":"),
                          layout2.at(0, 0, 1, 1, l));
      add(labelCB, layout2.at(0, 1, 1, 1, h, insets));
      add(fmtCB, layout2.at(0, 2, 1, 1, l, insets));
      add(new JLabel(Catalog.getString("Format") + ":"),
                          layout2.at(0, 3, 1, 1, l));
      add(fmtTF, layout2.at(0, 4, 1, 1, h, insets));

      add(new JLabel(Catalog.getString("Dataset Label Column") + ":"),
                          layout2.at(1, 0, 1, 1, l));
      add(datasetLabelCB, layout2.at(1, 1, 1, 1, h, insets));
      add(datasetFmtCB, layout2.at(1, 2, 1, 1, l, insets));
      add(new JLabel(Catalog.getString("Format") + ":"),
                          layout2.at(1, 3, 1, 1, l));
      add(datasetFmtTF, layout2.at(1, 4, 1, 1, h, insets));

      add(new JLabel(Catalog.getString("Summary Column") + ":"),
                          layout2.at(2, 0, 1, 1, l));
      add(sumCB, layout2.at(2, 1, 1, 1, h, insets));
      add(formulaCB, layout2.at(2, 2, 2, 3, h, insets));
      add(new JLabel(" "), layout2.at(3, 0, 1, 1, h, insets));
      add(dsPane, layout2.at(4, 1, 2, 2, h, insets));
      add(new JLabel(""), layout2.at(5, 0, 1, 1));

      // The ButtonGroup makes Row and Column mutually exclusive, so update can store just rowCB's
      // state.
      ButtonGroup dsGroup=new ButtonGroup();
      dsGroup.add(rowCB);
      dsGroup.add(colCB);

      labelCB.addItemListener(selListener);
      datasetLabelCB.addItemListener(selListener);
      sumCB.addItemListener(sumSelListener);

      fmtCB.addItemListener(selListener);
      datasetFmtCB.addItemListener(selListener);

      // Runs against the empty initial models, so labelMD has size 0 and the dataset, summary and
      // formula controls start disabled.
      setEnabled();
   }

   /**
    * Set the selected column for update.
    */
   public void validate(ColumnInfo columns) {
      super.validate(columns);

      // Listeners are detached while the models are rebuilt so that item events during the rebuild
      // cannot run setEnabled or reset the formula. They are re-attached afterwards.
      labelCB.removeItemListener(selListener);
      datasetLabelCB.removeItemListener(selListener);
      sumCB.removeItemListener(sumSelListener);
      fmtCB.removeItemListener(selListener);
      datasetFmtCB.removeItemListener(selListener);

      populateList();

      labelCB.addItemListener(selListener);
      datasetLabelCB.addItemListener(selListener);
      sumCB.addItemListener(sumSelListener);
      fmtCB.addItemListener(selListener);
      datasetFmtCB.addItemListener(selListener);
   }

   /**
    * Populate the chart option info to the components.
    */
   public void populate() {
      ChartOptionInfo info = (ChartOptionInfo) summary.getOptionInfo();

      // A saved label column is resolved back to a field of the current columns. Otherwise a
      // default is chosen by list size: in the ungrouped list [NONE, f0, f1, f2], size 4 gives
      // index 2, which is f1.
      if(info != null && info.getLabelColumnField() != null) {
         labelCB.setSelectedItem(columns.findField(info.getLabelColumn()));
      }
      else {
         if(labelMD.getSize() == 2) {
            labelCB.setSelectedIndex(1);
         }
         else if(labelMD.getSize() > 2) {
            labelCB.setSelectedIndex(2);
         }
      }

      if(info != null && info.getDatasetLabelColumnField() != null) {
         datasetLabelCB.setSelectedItem(columns.findField(info.getDatasetLabelColumn()));
      }
      else {
         // Dataset default: size 3 gives index 0, and larger sizes give index 1. With fields f0,
         // f1 and f2 this is f0, so it differs from the label default f1. With only two fields it
         // is NONE.
         if(datasetLabelMD.getSize() == 3) {
            datasetLabelCB.setSelectedIndex(0);
         }
         else if(datasetLabelMD.getSize() > 3) {
            datasetLabelCB.setSelectedIndex(1);
         }
      }

      if(info != null && info.getSummaryColumnField() != null) {
         sumCB.setSelectedItem(columns.findField(info.getSummaryColumn()));
      }
      else {
         // With no saved summary column, the first entry is used if the list has any.
         if(sumMD.getSize() > 0) {
            sumCB.setSelectedIndex(0);
         }
      }

      // The checkboxes, format texts, orientation and formula are only restored when option info
      // exists.
      if(info != null) {
         fmtCB.setSelected(info.getLabelDateFormat() != null);
         datasetFmtCB.setSelected(info.getDatasetLabelDateFormat() != null);
         rowCB.setSelected(info.isRowMajor());
         colCB.setSelected( !info.isRowMajor());

         if(fmtCB.isSelected()) {
            fmtTF.setText(info.getLabelDateFormat());
         }

         if(datasetFmtCB.isSelected()) {
            datasetFmtTF.setText(info.getDatasetLabelDateFormat());
         }

         // The formula is typed by the selected summary field's data type. StringType is the
         // fallback when nothing is selected.
         DataTypeHelper helper = columns.getDataTypeHelper();
         Field sfld = (Field) sumCB.getSelectedItem();
         XTypeNode stype = sfld == null ? new StringType() : helper
             .getDataType(sfld.createAttributeRef());
         String formula = info.getFormula();
         formulaCB.setFormula(formula, stype);
      }

      // Runs last so enabled states match the restored selections. It may also clear selections
      // that are now disabled.
      setEnabled();
   }

   /**
    * Verify the UI selections are valid.
    * @return true if a valid selection, false otherwise.
    */
   public boolean isValid() {
      // Swing's JComponent constructor calls isValid before the combos exist.
      if(labelCB == null) {
         return true;
      }

      Field selectedField = (Field) labelCB.getSelectedItem();
      Field datasetField = (Field) datasetLabelCB.getSelectedItem();

      // Two NONE selections are allowed. Any other equal pair shows a message, resets the dataset
      // combo to index 0 (NONE in the ungrouped list) and fails, so validation has side effects.
      if(selectedField != null && datasetField != null &&
         selectedField.equals(datasetField) && !selectedField.equals(NONE)) {
         JOptionPane.showMessageDialog(this, dup_label_msg);
         datasetLabelCB.setSelectedIndex(0);
         return false;
      }

      return true;
   }

   /**
    * Update the user selection.
    */
   public boolean update() {
      // Unlike populate, this reads the option info without a null check, so the summary must
      // already carry one.
      ChartOptionInfo info = (ChartOptionInfo) summary.getOptionInfo();
      Field sel = (Field) labelCB.getSelectedItem();
      Field datasetField = (Field) datasetLabelCB.getSelectedItem();

      info.setRowMajor(rowCB.isSelected());
      info.setLabelColumn(sel);
      // A date format is stored only when its checkbox is ticked. Otherwise null is stored, which
      // populate reads back as unticked.
      info.setLabelDateFormat(fmtCB.isSelected() ? fmtTF.getText() : null);
      info.setDatasetLabelColumn(datasetField);
      info.setDatasetLabelDateFormat(
         datasetFmtCB.isSelected() ? datasetFmtTF.getText() : null);
      info.setSummaryColumn((Field) sumCB.getSelectedItem());
      info.setFormula(formulaCB.getFormula());
      
      // The NONE entry is stored as null, so populate later falls back to its default selection
      // rather than looking up NONE.
      if(info.getLabelColumnField() != null && 
         info.getLabelColumnField().equals(NONE)) {
         info.setLabelColumn((Field)null);
      }
      if(info.getDatasetLabelColumnField() != null && 
         info.getDatasetLabelColumnField().equals(NONE)) {
         info.setDatasetLabelColumn((Field)null);
      }

      // Always succeeds; the checks are done in isValid.
      return true;
   }

   /**
    * Populate the field list.
    */
   private void populateList() {
      // Fresh models replace the old ones on each call. The formula model is kept only by
      // formulaCB.
      labelMD = new DefaultComboBoxModel();
      datasetLabelMD = new DefaultComboBoxModel();
      sumMD = new DefaultComboBoxModel();
      DefaultComboBoxModel formulaMD = new DefaultComboBoxModel();

      // When grouped columns have both groups and summaries, the label, dataset and formula lists
      // get the flattened group fields and the summary list gets the summary fields, with no NONE
      // entry. Otherwise NONE heads both label lists and every column goes into all four lists.
      if((columns instanceof GroupedColumnInfo)
       && ((GroupedColumnInfo) columns).hasGroup() && ((GroupedColumnInfo) columns).hasSummary()) {
         GroupedColumnInfo info = (GroupedColumnInfo) columns;

         for(int i = 0; i < info.groupSize(); i++) {
            addFieldToList(labelMD, info.groupAt(i));
            addFieldToList(datasetLabelMD, info.groupAt(i));
            addFieldToList(formulaMD, info.groupAt(i));
         }

         for(int i = 0; i < info.summarySize(); i++) {
            addFieldToList(sumMD, info.summaryAt(i));
         }
      }
      else {
         labelMD.addElement(NONE);
         datasetLabelMD.addElement(NONE);
         
         for(int i = 0; i < columns.size(); i++) {
            Field fld = columns.fieldAt(i);
            labelMD.addElement(fld);
            formulaMD.addElement(fld);
            datasetLabelMD.addElement(fld);
            sumMD.addElement(fld);
         }
      }

      labelCB.setModel(labelMD);
      datasetLabelCB.setModel(datasetLabelMD);
      sumCB.setModel(sumMD);
      formulaCB.setColumnModel(formulaMD);
   }

   /**
    * Hierarchical fields are expanded depth first and recursively, so only leaf fields reach the
    * model.
    */
   private void addFieldToList(DefaultComboBoxModel model, Field fld) {
      if(fld instanceof HierField) {
         HierField hier = (HierField) fld;

         for(int i = 0; i < hier.size(); i++) {
            addFieldToList(model, hier.fieldAt(i));
         }
      }
      else {
         model.addElement(fld);
      }
   }

   /**
    * Item listener of the label column and date format components.
    */
   ItemListener selListener = new ItemListener() {
      // Any change to a label combo or an "As Date" checkbox recomputes the enabled state.
      public void itemStateChanged(ItemEvent e) {
         setEnabled();
      }
   };

   ItemListener sumSelListener = new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
         // Only SELECTED events count. This skips the DESELECTED event for the old item and the
         // one fired when setEnabled clears the combo. The formula is reset to empty with the new
         // field's data type.
         if (evt.getStateChange() == ItemEvent.SELECTED) {
            Field field = (Field) sumCB.getSelectedItem();
            DataTypeHelper dhelper = columns.getDataTypeHelper();

            if (field != null) {
               formulaCB.setFormula(null, dhelper.getDataType(field
                                                 .createAttributeRef()));
            }
         }
      }
   };

   /**
    * Enable or disable the components according to the selections.
    */
   public void setEnabled() {
      // The dataset controls need labelMD to hold at least two entries: NONE plus one field, or
      // two grouped fields. The summary and formula need both label combos set to something other
      // than NONE. Row/Column can only be chosen while that is not the case. Every control also
      // depends on the inherited enable flag.
      boolean datasetLabelMDValid = (labelMD != null) && (labelMD.getSize() >= 2);
      boolean datasetSelected = 
         (labelCB.getSelectedItem() != null && 
          !labelCB.getSelectedItem().equals(NONE)) && (datasetLabelCB.getSelectedItem() != null &&
         !datasetLabelCB.getSelectedItem().equals(NONE));

      datasetLabelCB.setEnabled(enable && datasetLabelMDValid);

      datasetFmtCB.setEnabled(enable && datasetLabelMDValid);

      sumCB.setEnabled(enable && datasetSelected && datasetLabelMDValid);

      formulaCB.setEnabled(enable && datasetSelected && datasetLabelMDValid);

      rowCB.setEnabled(enable && !datasetSelected);
      colCB.setEnabled(enable && !datasetSelected);

      fmtTF.setEnabled(enable && fmtCB.isSelected());
      datasetFmtTF.setEnabled(enable && datasetLabelMDValid && datasetFmtCB.isSelected());

      // Clearing the selection fires a deselection event, so selListener reruns setEnabled. On
      // that pass the index is -1, so the recursion stops.
      if(!datasetLabelMDValid) {
         int idx = datasetLabelCB.getSelectedIndex();

         if(idx >= 0 && idx < datasetLabelMD.getSize()) {
            datasetLabelCB.setSelectedIndex(-1);
         }
      }

      // The summary selection is dropped whenever the summary combo is disabled. sumSelListener
      // ignores this because it is not a SELECTED event.
      if(!datasetLabelMDValid || !sumCB.isEnabled()) {
         int idx = sumCB.getSelectedIndex();

         if(idx >= 0 && idx < sumMD.getSize()) {
            sumCB.setSelectedIndex(-1);
         }
      }
   }

   /**
    * Sentinel placed first in the ungrouped label lists; update maps it to null before storing.
    */
   static final Field NONE = new Field(Catalog.getString("(none)"));
   static final String dup_label_msg = Catalog
      .getString("Label column and dataset column can not be the same!");
   JRadioButton rowCB = new JRadioButton(Catalog.getString("Row"));
   JRadioButton colCB = new JRadioButton(Catalog.getString("Column"));
   JComboBox labelCB = new JComboBox();
   JComboBox datasetLabelCB = new JComboBox();
   JComboBox sumCB = new JComboBox();
   JCheckBox fmtCB = new JCheckBox(Catalog.getString("As Date"));
   JCheckBox datasetFmtCB = new JCheckBox(Catalog.getString("As Date"));
   JTextField fmtTF = new JTextField2(10);
   JTextField datasetFmtTF = new JTextField2(10);
   FormulaPane formulaCB = new FormulaPane(true);
   /**
    * Placeholder models that the constructor's setEnabled sees; validate replaces them.
    */
   DefaultComboBoxModel labelMD = new DefaultComboBoxModel();
   DefaultComboBoxModel datasetLabelMD = new DefaultComboBoxModel();
   DefaultComboBoxModel sumMD = new DefaultComboBoxModel();
}
