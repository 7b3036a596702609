/*
 * Editor page for crosstab options: row and column sort order, percentage direction and five
 * check-box flags. populate copies values from the summary's CrosstabOptionInfo into the controls
 * and update writes them back. Both depend on combo positions lining up with the stored codes. The
 * keep-headers box is forced off and disabled when the column info reports no row group.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.CrosstabColumnInfo;
import fendato.report.internal.binding.CrosstabOptionInfo;
import fendato.util.Catalog;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class CrosstabOptionPane extends SummaryPane {
   /**
    * Static so the page title is available without an instance; getDisplayName returns the same
    * text.
    */
   public static String name() {
      return Catalog.getString("Crosstab Option");
   }

   public String getDisplayName() {
      return name();
   }

   public CrosstabOptionPane() {
      final Container panel0 = new JPanel();
      Grid2Layout layout = new Grid2Layout(new Insets(5, 5, 5, 5));

      int fieldAnchor = 17;
      int labelAnchor = 20;
      int sliderAnchor = 18;

      panel0.setLayout(layout);

      panel0.add(new JLabel(Catalog.getString("Row Order") + ":"),
                 layout.at(0, 0, 1, 1, labelAnchor));

      sortRowCB.setName("sortRowCB");
      panel0.add(sortRowCB, layout.at(0, 1, 1, 1, fieldAnchor));

      panel0.add(new JLabel(Catalog.getString("Column Order") + ":"),
                 layout.at(1, 0, 1, 1, labelAnchor));

      sortColCB.setName("sortColCB");
      panel0.add(sortColCB, layout.at(1, 1, 1, 1, fieldAnchor));

      panel0.add(new JLabel(Catalog.getString("Percentage Direction") + ":"),
                 layout.at(2, 0, 1, 1, labelAnchor));

      percentageDirCB.setName("percentageDirCB");
      panel0.add(percentageDirCB, layout.at(2, 1, 1, 1, fieldAnchor));

      panel0.add(keepCB, layout.at(0, 2, 1, 1, fieldAnchor));
      panel0.add(repeatRowLabelCB, layout.at(1, 2, 1, 1, fieldAnchor));
      panel0.add(fillwithzeroCB, layout.at(2, 2, 1, 1, fieldAnchor));
      panel0.add(rowTotalOnTopCB, layout.at(3, 2, 1, 1, fieldAnchor));
      panel0.add(colTotalOnFirstCB, layout.at(4, 2, 1, 1, fieldAnchor));

      setLayout(new BorderLayout());
      add(panel0, BorderLayout.CENTER);
   }

   public void populate() {
      CrosstabOptionInfo optionInfo =
         (CrosstabOptionInfo) summary.getOptionInfo();

      // Stored order codes are used directly as combo indexes, so they must stay within the three
      // entries of sort_strs.
      sortColCB.setSelectedIndex(optionInfo.getColOrder());
      sortRowCB.setSelectedIndex(optionInfo.getRowOrder());
      keepCB.setSelected(optionInfo.isKeepColHeader());
      repeatRowLabelCB.setSelected(optionInfo.isRepeatRowLabels());
      fillwithzeroCB.setSelected(optionInfo.isFillBlankWithZero());
      rowTotalOnTopCB.setSelected(optionInfo.isRowTotalOnTop());
      colTotalOnFirstCB.setSelected(optionInfo.isColumnTotalOnFirst());

      // The direction code is mapped back to its combo position through percentageDirs; a code
      // that matches neither entry leaves the combo's previous selection in place.
      int pctDir = optionInfo.getPercentageDirection();

      for(int i = 0; i < percentageDirs.length; i++) {
         if(percentageDirs[i] == pctDir) {
            percentageDirCB.setSelectedIndex(i);
            break;
         }
      }

      // Runs last so that, with no row group, the loaded keep-headers value is overridden with
      // false.
      setEnabled();
   }

   public boolean update() {
      CrosstabOptionInfo optionInfo =
         (CrosstabOptionInfo) summary.getOptionInfo();

      // The combo index is stored as the order code, matching how populate reads it.
      optionInfo.setColOrder(sortColCB.getSelectedIndex());
      optionInfo.setRowOrder(sortRowCB.getSelectedIndex());
      optionInfo.setKeepColHeader(keepCB.isSelected());
      optionInfo.setRepeatRowLabels(repeatRowLabelCB.isSelected());
      optionInfo.setFillBlankWithZero(fillwithzeroCB.isSelected());
      optionInfo.setRowTotalOnTop(rowTotalOnTopCB.isSelected());
      optionInfo.setColumnTotalOnFirst(colTotalOnFirstCB.isSelected());

      int pctDirIdx = percentageDirCB.getSelectedIndex();

      // Index 0 ("by columns") stores code 1 and index 1 ("by rows") stores code 2.
      optionInfo.setPercentageDirection(percentageDirs[pctDirIdx]);
      // Always reports success, since no value here is checked.
      return true;
   }

   private void setEnabled() {
      // columns is the inherited column info, cast here; when it is null the checkbox stays
      // enabled.
      CrosstabColumnInfo cinfo = (CrosstabColumnInfo) columns;

      // Without a row group the keep-headers option is unchecked as well as disabled, so a later
      // update saves false.
      if(cinfo != null && cinfo.noRowGroup()) {
         keepCB.setSelected(false);
         keepCB.setEnabled(false);
      }
      else {
         keepCB.setEnabled(true);
      }
   }

   // CAUTION: do not change the ordering
   static final String[] sort_strs = new String[] {
      Catalog.getString("(none)"), Catalog.getString("Ascend"),
      Catalog.getString("Descend")
   };

   /**
    * Both sort combos share the same item array, and the selected index is the stored order code.
    */
   JComboBox sortColCB = new JComboBox(sort_strs);
   JComboBox sortRowCB = new JComboBox(sort_strs);
   JCheckBox keepCB = new JCheckBox(
      Catalog.getString("Keep Original Column Headers"));
   JCheckBox repeatRowLabelCB = new JCheckBox(
      Catalog.getString("Repeat Row Labels"));
   JCheckBox fillwithzeroCB = new JCheckBox(
      Catalog.getString("Fill Blank Cell With Zero"));
   JCheckBox rowTotalOnTopCB = new JCheckBox(
      Catalog.getString("Row Total On Top"));
   JCheckBox colTotalOnFirstCB = new JCheckBox(
      Catalog.getString("Column Total On First"));
   /**
    * Stored direction codes, parallel to percentageDirStrs: combo position i stands for code
    * percentageDirs[i].
    */
   static final int[] percentageDirs = new int[] {1, 2};
   static final String[] percentageDirStrs = new String[] {
      "by columns", "by rows" };
   JComboBox percentageDirCB = new JComboBox(percentageDirStrs);
}
