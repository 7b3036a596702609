/*
 * Edits a table's TableOptionInfo: display, grouping and summary-label settings shown as check
 * boxes, radio buttons and text fields. populate copies the info into the controls and update
 * writes them back; both read the option info from the SummaryInfo set on the pane. setEnabled
 * recomputes which controls are usable from the incoming grouped columns and the current
 * selections, and runs after validate, after populate and on most control changes.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.GroupedColumnInfo;
import fendato.report.internal.binding.TableOptionInfo;
import fendato.util.Catalog;
import fendato.util.internal.JTextField2;
import fendato.util.internal.Property2Panel;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * TableOptionPane is the summary pane for displaying the TableOption
 * argument, corresponding to {@link fendato.report.internal.binding.TableOptionInfo}.
 *
 * @see fendato.report.internal.binding.TableOptionInfo
 */
class TableOptionPane extends SummaryPane {
   /**
    * Get the friendly name of this pane.
    */
   public static String name() {
      return Catalog.getString("Table Option");
   }

   /**
    * Get the display name of this pane.
    */
   public String getDisplayName() {
      return name();
   }

   /**
    * Create a TableOptionPane.
    */
   public TableOptionPane() {
      super();
      Property2Panel p = new Property2Panel();
      JPanel headerpane = new JPanel();
      Grid2Layout headerlayout = new Grid2Layout();
      headerpane.setLayout(headerlayout);
      headerpane.setBorder(new TitledBorder(Catalog.getString("Header Style")));
      // The two header-style radio buttons sit side by side in one grid row.
      headerpane.add(inplaceCB, headerlayout.at(0, 0));
      headerpane.add(headerRowCB, headerlayout.at(1, 0));

      p.add(Catalog.getString("Display Options"),
         new Object[][] {
            {groupHeaderCB, headerpane},
            {groupColumnCB},
            {breakCB},
      });

      p.add(Catalog.getString("Grouping Options"),
         new Object[][] {
            {sortOnlyCB},
            {normalRB, sumOnlyRB},
      });

      p.add(Catalog.getString("Summary Labels"),
         new Object[][] {
            {"",
             Catalog.getString("Summary Label") + ":", sumLabelTF},
            {grandCB, Catalog.getString("Grand Total Label") + ":", grandTF},
      });

      setLayout(new BorderLayout());
      add(p, BorderLayout.CENTER);

      // The groups make the header-style buttons and the grouping buttons mutually exclusive.
      ButtonGroup bg = new ButtonGroup();

      bg.add(inplaceCB);
      bg.add(headerRowCB);

      ButtonGroup bg1 = new ButtonGroup();

      bg1.add(normalRB);
      bg1.add(sumOnlyRB);

      // Toggling the group header switches the header-style buttons between enabled and disabled.
      groupHeaderCB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            setEnabled();
         }
      });

      grandCB.addItemListener(changeListener);
      normalRB.addItemListener(changeListener);
      sumOnlyRB.addItemListener(changeListener);
      sortOnlyCB.addItemListener(changeListener);
   }

   /**
    * Validate the pane with the incoming columns.
    */
   public void validate(ColumnInfo columns) {
      // super.validate stores the columns and the enable flag first, which setEnabled then reads.
      super.validate(columns);
      setEnabled();
   }

   /**
    * Check if the contents in this Binding Pane is Ok.
    */
   public boolean isValid() {
      return true;
   }

   /**
    * Populate the attributes stored in bindinginfo to this pane.
    */
   public void populate() {
      TableOptionInfo info = (TableOptionInfo) summary.getOptionInfo();

      grandCB.setSelected(info.isGrandTotal());
      groupHeaderCB.setSelected(info.isShowHeader());
      groupColumnCB.setSelected(info.isShowGroupCols());
      inplaceCB.setSelected(info.isInPlaceHeader());
      // Both buttons are set from the one flag so the group stays consistent.
      headerRowCB.setSelected(!info.isInPlaceHeader());
      breakCB.setSelected(info.isBreakAfter());
      // A null label is shown as empty text.
      grandTF.setText(info.getGrandLabel() != null ? info.getGrandLabel() : "");
      sumLabelTF.setText(info.getSummaryLabel() != null ?
         info.getSummaryLabel() : "");
      sumOnlyRB.setSelected(info.isSummaryOnly());
      normalRB.setSelected(!info.isSummaryOnly());
      sortOnlyCB.setSelected(info.isSortOnly());
      setEnabled();
   }

   /**
    * Update the BindingInfo with the settings in this pane.
    */
   public boolean update() {
      TableOptionInfo summary = (TableOptionInfo) this.summary.getOptionInfo();

      summary.setGrandTotal(grandCB.isSelected());
      summary.setShowHeader(groupHeaderCB.isSelected());
      summary.setShowGroupCols(groupColumnCB.isSelected());
      // Only the in-place state is stored; the header-row button is its complement.
      summary.setInPlaceHeader(inplaceCB.isSelected());
      summary.setBreakAfter(breakCB.isSelected());
      // Empty text is stored as null, matching how populate shows a null label.
      summary.setGrandLabel(grandTF.getText().length() > 0 ? grandTF.getText() :
         null);
      summary.setSummaryLabel(sumLabelTF.getText().length() > 0 ?
         sumLabelTF.getText() : null);
      summary.setSummaryOnly(sumOnlyRB.isSelected());
      summary.setSortOnly(sortOnlyCB.isSelected());

      return true;
   }

   private void setEnabled() {
      boolean hasSummary = false, hasGroup = false;

      // Columns that are not grouped leave both flags false, which disables grouping, summary and
      // header controls.
      if(columns instanceof GroupedColumnInfo) {
         GroupedColumnInfo gc = (GroupedColumnInfo) columns;

         hasSummary = gc.hasSummary();
         hasGroup = gc.hasGroup();
      }

      // Summaries exclude sort-only: it is cleared and disabled whenever the columns have a
      // summary.
      if(hasSummary && sortOnlyCB.isSelected()) {
         sortOnlyCB.setSelected(false);
      }

      sortOnlyCB.setEnabled(!hasSummary);

      // Sort-only treats the table as ungrouped, disabling the controls below.
      if(sortOnlyCB.isSelected()) {
         hasGroup = false;
         hasSummary = false;
      }

      normalRB.setEnabled(hasSummary);
      sumOnlyRB.setEnabled(hasSummary);

      // Summary-only needs a summary; without one the selection reverts to normal grouping.
      if(!hasSummary && sumOnlyRB.isSelected()) {
         normalRB.setSelected(true);
      }

      grandCB.setEnabled(hasGroup);
      grandTF.setEnabled(hasGroup && grandCB.isSelected());

      // Example: grouped columns with no summary, an enabled pane and summary-only off give b
      // true, so labels, headers and page break are editable, while the grouping buttons stay
      // disabled.
      boolean b = enable && hasGroup && !sumOnlyRB.isSelected();

      sumLabelTF.setEnabled(b);
      groupHeaderCB.setEnabled(b);
      groupColumnCB.setEnabled(b);
      inplaceCB.setEnabled(b && groupHeaderCB.isSelected());
      headerRowCB.setEnabled(b && groupHeaderCB.isSelected());
      breakCB.setEnabled(b);
   }

   ItemListener changeListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
         setEnabled();
      }
   };

   JCheckBox grandCB = new JCheckBox(Catalog.getString("Grand Total"));
   JTextField grandTF = new JTextField2(10);
   JTextField sumLabelTF = new JTextField2(10);
   JCheckBox groupHeaderCB = new JCheckBox(Catalog.getString("Add Group Header"));
   JCheckBox groupColumnCB = new JCheckBox(Catalog.getString("Show Group Column"));
   JRadioButton inplaceCB = new JRadioButton(Catalog.getString("In-place"));
   JRadioButton headerRowCB = new JRadioButton(Catalog.getString("Add Header Row"));
   JCheckBox breakCB = new JCheckBox(Catalog.getString("Page Break After Section"));
   JRadioButton normalRB = new JRadioButton(Catalog.getString("Normal Grouping"));
   JRadioButton sumOnlyRB = new JRadioButton(Catalog.getString("Show Summary Only"));
   JCheckBox sortOnlyCB = new JCheckBox(Catalog.getString("Sort Only"));
}
