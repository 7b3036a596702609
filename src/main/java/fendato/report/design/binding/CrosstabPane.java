/*
 * Implements a Swing pane for editing a crosstab summary. The user moves fields from the list of
 * available columns into row headers, column headers or summary columns, picks a formula for each
 * summary column, and sets whether group and grand totals are suppressed. populate copies a
 * CrosstabSummaryInfo into the list models, the button and list listeners move Field objects
 * between those models, and update writes the whole state back. formulaMD is kept parallel to
 * sumMD, and supmap holds each header's group-total flag. The lastSum and lastName cursors mark
 * which formula and which header flag the editors currently show, and those values are flushed
 * before switching or saving. populate expects colMD to be filled already by validate, because
 * populate only removes assigned fields from it.
 */
package fendato.report.design.binding;

import fendato.report.design.FormulaPane;
import fendato.report.ReportLog;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.CrosstabSummaryInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.HierField;
import fendato.uql.schema.XTypeNode;
import fendato.util.Catalog;
import fendato.widget.Grid2Layout;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Designer class for showing crosstab summary table.
 */
class CrosstabPane extends SummaryPane {
   /**
    * Get the name of this pane.
    */
   public static String name() {
      return Catalog.getString("Crosstab");
   }

   public String getDisplayName() {
      return name();
   }

   /**
    * Constructor.
    */
   public CrosstabPane() {
      super();
      JComponent col_sp = new JScrollPane(colLT);
      colLT.setName("colLT");
      JComponent row_sp = new JScrollPane(rowHeaderLT);
      rowHeaderLT.setName("rowHeaderLT");
      JComponent col_h_sp = new JScrollPane(colHeaderLT);
      colHeaderLT.setName("colHeaderLT");
      JComponent sum_sp = new JScrollPane(sumLT);
      sumLT.setName("sumLT");

      col_sp.setPreferredSize(new Dimension(150, 80));
      row_sp.setPreferredSize(new Dimension(150, 80));
      col_h_sp.setPreferredSize(new Dimension(150, 80));
      sum_sp.setPreferredSize(new Dimension(170, 80));

      try {
         // If loading any arrow icon throws, the exception is logged rather than propagated, and
         // the remaining buttons in this block are not created.
         leftRowB = new JButton(new ImageIcon(getClass().getResource(
            "/fendato/report/design/images/leftarrow.gif")));
         leftRowB.setName("addRowB");
         rightRowB = new JButton(new ImageIcon(getClass().getResource(
            "/fendato/report/design/images/rightarrow.gif")));
         rightRowB.setName("removeRowB");
         upColB = new JButton(new ImageIcon(getClass().getResource(
            "/fendato/report/design/images/uparrow.gif")));
         upColB.setName("addColB");
         downColB = new JButton(new ImageIcon(getClass().getResource(
            "/fendato/report/design/images/downarrow.gif")));
         downColB.setName("removeColB");
         upSumB = new JButton(new ImageIcon(getClass().getResource(
            "/fendato/report/design/images/leftarrow.gif")));
         upSumB.setName("removeSumB");
         downSumB = new JButton(new ImageIcon(getClass().getResource(
            "/fendato/report/design/images/rightarrow.gif")));
         downSumB.setName("addSumB");

         leftRowB.setPreferredSize(new Dimension(25, 25));
         rightRowB.setPreferredSize(new Dimension(25, 25));
         upColB.setPreferredSize(new Dimension(25, 25));
         downColB.setPreferredSize(new Dimension(25, 25));
         upSumB.setPreferredSize(new Dimension(25, 25));
         downSumB.setPreferredSize(new Dimension(25, 25));
      }
      catch(Exception exc) {
         ReportLog.print(exc);
      }

      Grid2Layout l2 = new Grid2Layout(new Insets(2, 2, 2, 2));

      setLayout(l2);

      // anchor values understood by Grid2Layout
      int anchor = 17;
      int top_left = 12;
      int banchor = 18;

      add(new JLabel(Catalog.getString("Column Header Columns")+":"),
          l2.at(0, 0, 1, 2, top_left));
      add(col_h_sp, l2.at(0, 2, 1, 2));
      add(new JLabel("  " + Catalog.getString("Row Header Columns") + ":"),
          l2.at(1, 0, 1, 1, top_left));
      Insets binset = new Insets(1, 30, 1, 30);
      add(upColB, l2.at(1, 2, 1, 1, banchor, binset));
      add(downColB, l2.at(1, 3, 1, 1, banchor, binset));
      add(row_sp, l2.at(2, 0, 2, 1));
      binset = new Insets(10, 1, 10, 1);
      add(leftRowB, l2.at(2, 1, 1, 1, banchor, binset));
      add(rightRowB, l2.at(3, 1, 1, 1, banchor, binset));
      add(col_sp, l2.at(2, 2, 2, 2));
      add(downSumB, l2.at(2, 4, 1, 1, banchor, binset));
      add(upSumB, l2.at(3, 4, 1, 1, banchor, binset));
      add(new JLabel(Catalog.getString("Summary Columns") + ":"),
          l2.at(1, 5, 1, 2, top_left));
      add(sum_sp, l2.at(2, 5, 2, 1));
      add(new JLabel(Catalog.getString("Formula") + ":"),
          l2.at(4, 3, 1, 1, top_left));
      add(formulaCB, l2.at(4, 4, 3, 2, anchor));

      add(supGroupTotalCB, l2.at(4, 0, 1, 3, anchor));
      add(supRowGrandTotalCB, l2.at(5, 0, 1, 3, anchor));
      add(supColGrandTotalCB, l2.at(6, 0, 1, 3, anchor));

      // Each list and button gets one listener, all of them declared as fields below. Those fields
      // are initialised before this constructor body runs, so they are non-null here.
      rowHeaderLT.addListSelectionListener(rowListener);
      colHeaderLT.addListSelectionListener(colListener);
      colLT.addListSelectionListener(selListener);
      sumLT.addListSelectionListener(sumListener);
      leftRowB.addActionListener(leftRowListener);
      rightRowB.addActionListener(rightRowListener);
      upColB.addActionListener(upColListener);
      downColB.addActionListener(downColListener);
      upSumB.addActionListener(upSumListener);
      downSumB.addActionListener(downSumListener);

      // Nothing is selected yet, so every arrow button, the formula editor and the group-total
      // checkbox start disabled, whatever the inherited enable flag holds.
      setEnabled();
   }

   /**
    * Validate crosstab settings.
    */
   public void validate(ColumnInfo table) {
      // Rebuilds the available-column list from the table, replacing anything colMD held before,
      // and gives the formula editor the same table.
      super.validate(table);
      populateColumnList(table);
      formulaCB.setTable(table);
   }

   /**
    * Get the column info table.
    */
   public ColumnInfo getColumnInfo() {
      // update runs first so the summary reflects any edits still pending in the checkbox or the
      // formula editor before the column info is built from it.
      update();
      return summary.getColumnInfo(context, columns);
   }

   /**
    * Initialize content.
    */
   public void populate() {
      CrosstabSummaryInfo summary = (CrosstabSummaryInfo) this.summary;
      String list[] = summary.getRowHeaders();
      Field field;

      // Each header name is looked up in columns, and names with no matching field are skipped
      // silently. A found field is also removed from colMD so it cannot appear both as available
      // and as assigned.
      rowHeaderMD.removeAllElements();

      for(int i = 0; i < list.length; i++) {
         field = columns.findField(list[i]);

         if(field != null) {
            rowHeaderMD.addElement(field);
            colMD.removeElement(field);
            supmap.put(field, new Boolean(
               summary.getSuppressRowGroupTotal(list[i])));
         }
      }

      list = summary.getColHeaders();
      colHeaderMD.removeAllElements();

      for(int i = 0; i < list.length; i++) {
         field = columns.findField(list[i]);

         if(field != null) {
            colHeaderMD.addElement(field);
            colMD.removeElement(field);
            supmap.put(field, new Boolean(
               summary.getSuppressColumnGroupTotal(list[i])));
         }
      }

      // sumMD and formulaMD are filled together and only when the field is found, so index i in
      // both refers to the same summary column. The formula is read by the position in the
      // summary's list.
      list = summary.getSummaryCol();
      sumMD.removeAllElements();
      formulaMD.removeAllElements();

      for(int i = 0; i < list.length; i++) {
         field = columns.findField(list[i]);

         if(field != null) {
            sumMD.addElement(field);
            colMD.removeElement(field);
            formulaMD.addElement(summary.getFormula(i));
         }
      }

      // Resetting lastSum means no summary row counts as selected, so the next update or selection
      // change will not write the editor's text over a row's stored formula.
      lastSum = -1;

      // The editor is preloaded with the first summary column's formula and type even though that
      // row is not selected in sumLT.
      if(formulaMD.size() > 0) {
         field = (Field) sumMD.elementAt(0);
         XTypeNode type = columns.getDataTypeHelper()
            .getDataType(field.createAttributeRef());
         formulaCB.setFormula((String) formulaMD.elementAt(0), type);
      }

      supRowGrandTotalCB.setSelected(summary.isSuppressRowGrandTotal());
      supColGrandTotalCB.setSelected(summary.isSuppressColumnGrandTotal());

      setEnabled();
   }

   /**
    * Update the crosstab values from the ui to the summary table.
    */
   public boolean update() {
      CrosstabSummaryInfo summary = (CrosstabSummaryInfo) this.summary;

      // Pending edits are flushed first: the group-total checkbox goes into supmap for lastName,
      // and the editor's formula goes into formulaMD at lastSum. The false result from
      // updateFormula is not checked here.
      updateGroupTotal(lastName);
      updateFormula(lastSum);

      // The summary is rebuilt from scratch, so list order in the models becomes header and
      // summary order in the summary.
      summary.removeAllSummaryInfo();

      for(int i = 0; i < rowHeaderMD.size(); i++) {
         Field field = (Field) rowHeaderMD.elementAt(i);
         Boolean sup = (Boolean) supmap.get(field);

         summary.addRowHeader(field);
         // A header with no entry in supmap is saved with its group total suppressed, the same
         // default populateGroupTotal shows.
         summary.setSuppressRowGroupTotal(field,
            (sup == null) ? true : sup.booleanValue());
      }

      for(int i = 0; i < colHeaderMD.size(); i++) {
         Field field = (Field) colHeaderMD.elementAt(i);
         Boolean sup = (Boolean) supmap.get(field);

         summary.addColHeader(field);
         summary.setSuppressColumnGroupTotal(field,
            (sup == null) ? true : sup.booleanValue());
      }

      for(int i = 0; i < sumMD.size(); i++) {
         summary.setSummaryCol((Field) sumMD.elementAt(i));
         String tmp = (String) formulaMD.elementAt(i);
         // A summary column whose formula slot is null is saved with the formula "none".
         summary.setFormula(tmp == null ? "none" : tmp);
      }

      summary.setSuppressRowGrandTotal(supRowGrandTotalCB.isSelected());
      summary.setSuppressColumnGrandTotal(supColGrandTotalCB.isSelected());

      return true;
   }

   /**
    *  initialize the enabled state of the components
    */
   private void setEnabled() {
      colLT.setEnabled(enable);
      sumLT.setEnabled(enable);
      rowHeaderLT.setEnabled(enable);
      colHeaderLT.setEnabled(enable);
      // Each move button is enabled only when its source list has a selection. For example,
      // rightRowB moves out of the row headers, so it depends on rowHeaderLT.
      rightRowB.setEnabled(enable && rowHeaderLT.getSelectedIndex() >= 0);
      leftRowB.setEnabled(enable && colLT.getSelectedIndex() >= 0);
      upColB.setEnabled(enable && colLT.getSelectedIndex() >= 0);
      downColB.setEnabled(enable && colHeaderLT.getSelectedIndex() >= 0);

      downSumB.setEnabled(enable && colLT.getSelectedIndex() >= 0);
      upSumB.setEnabled(enable && sumLT.getSelectedIndex() >= 0);
      formulaCB.setEnabled(enable && sumLT.getSelectedIndex() >= 0);

      int idx1 = rowHeaderLT.getSelectedIndex();
      int idx2 = colHeaderLT.getSelectedIndex();

      // The group-total checkbox is enabled only when the selected row or column header is not the
      // last one in its list. With three row headers, selecting index 0 or 1 enables it and
      // selecting index 2 does not. The && conditions bind before the ||.
      supGroupTotalCB.setEnabled(enable && (idx1 >= 0 &&
         idx1 < rowHeaderMD.getSize() - 1 ||
         idx2 >= 0 && idx2 < colHeaderMD.getSize() - 1));
   }

   /**
    * Only leaf fields are listed. A null column leaves colMD unchanged.
    */
   private void populateColumnList(ColumnInfo column) {
      // selListener is detached while colMD is emptied and refilled, so selection events raised by
      // the rebuild do not reach it. It is attached again afterwards.
      colLT.removeListSelectionListener(selListener);

      if(column != null) {
         colMD.removeAllElements();

         for(int i = 0; i < column.size(); i++) {
            addFieldToList(colMD, column.fieldAt(i));
         }
      }

      colLT.addListSelectionListener(selListener);
   }

   /**
    * Flattens hierarchies recursively. For example, a HierField holding one plain field and one
    * HierField of two fields adds three entries, and a HierField itself is never added.
    */
   private void addFieldToList(DefaultListModel dlm, Field field) {
      if(field instanceof HierField) {
         HierField hf = (HierField) field;

         for(int i = 0; i < hf.size(); i++) {
            addFieldToList(dlm, hf.fieldAt(i));
         }
      }
      else {
         dlm.addElement(field);
      }
   }

   private void populateGroupTotal(Field name) {
      Boolean sup = (Boolean) supmap.get(name);

      // A header with no stored flag shows as suppressed, which matches the default update uses.
      supGroupTotalCB.setSelected((sup == null) ? true : sup.booleanValue());
   }

   private void updateGroupTotal(Field name) {
      boolean sup = supGroupTotalCB.isSelected();
      // Always records an entry, even when no header has been selected yet, keyed by the initial
      // lastName.
      supmap.put(name, new Boolean(sup));
   }

   /**
    * Writes the editor's formula into slot last of formulaMD. It returns false and leaves the slot
    * untouched when the editor reports "ERROR". It does nothing when last is -1 or there are no
    * formulas.
    */
   private boolean updateFormula(int last) {
      if(last >= 0 && formulaMD.getSize() > 0) {
         String tmp = formulaCB.getFormula();

         if(tmp != null && tmp.equals("ERROR")) {
            return false;
         }

         formulaMD.setElementAt(tmp, last);
      }

      return true;
   }

   /**
    * Listener for the column attached JList.
    */
   ListSelectionListener selListener = new ListSelectionListener() {
      // Selecting an available column clears the selections of the three other lists.
      public void valueChanged(ListSelectionEvent e) {
         setEnabled();
         rowHeaderLT.clearSelection();
         colHeaderLT.clearSelection();
         sumLT.clearSelection();
      }
   };

   /**
    *  listener for the row header JList
    */
   ListSelectionListener rowListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
         // Before showing the newly selected row header's flag, the checkbox's current state is
         // saved under the previously shown header. Without this, toggling the box and then
         // switching headers would lose the change.
         int idx = rowHeaderLT.getSelectedIndex();

         if(idx >= 0) {
            Field name = (Field) rowHeaderMD.elementAt(idx);
            updateGroupTotal(lastName);
            populateGroupTotal(name);
            lastName = name;
         }

         setEnabled();
         colLT.clearSelection();
         colHeaderLT.clearSelection();
         sumLT.clearSelection();
      }
   };

   /**
    *  listener for the column header JList
    */
   ListSelectionListener colListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
         // Mirrors rowListener for column headers. lastName is shared, so the flag saved can
         // belong to a row header selected earlier.
         int idx = colHeaderLT.getSelectedIndex();

         if(idx >= 0) {
            Field name = (Field) colHeaderMD.elementAt(idx);
            updateGroupTotal(lastName);
            populateGroupTotal(name);
            lastName = name;
         }

         setEnabled();
         colLT.clearSelection();
         rowHeaderLT.clearSelection();
         sumLT.clearSelection();
      }
   };

   /**
    *  listener for the summary column JList component.
    */
   ListSelectionListener sumListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
         // When a different summary row is chosen, the edited formula is written back to the
         // previous row first.
         int idx = sumLT.getSelectedIndex();

         if(idx >= 0) {
            if(idx != lastSum && lastSum >= 0) {
               // If the formula is invalid, the selection goes back to lastSum. That re-enters
               // this listener with idx equal to lastSum, which skips the write-back and reloads
               // that row's stored formula into the editor.
               if(!updateFormula(lastSum)) {
                  sumLT.setSelectedIndex(lastSum);
                  return;
               }
            }

            lastSum = idx;
            Field field = (Field) sumMD.elementAt(idx);
            XTypeNode type = columns.getDataTypeHelper()
               .getDataType(field.createAttributeRef());
            // The editor gets the stored formula together with the field's data type, which is
            // looked up through the column info.
            formulaCB.setFormula((String) formulaMD.elementAt(idx), type);
         }

         setEnabled();
         colLT.clearSelection();
         rowHeaderLT.clearSelection();
         colHeaderLT.clearSelection();
      }
   };

   /**
    * listener to move selected JList item to the left for the row headers.
    */
   ActionListener leftRowListener = new ActionListener() {
      // Moves every selected available column to the end of the row headers, with its group total
      // suppressed by default.
      public void actionPerformed(ActionEvent event) {
         int indices[] = colLT.getSelectedIndices();

         // Indices are walked from highest to lowest so each removal does not shift the ones still
         // to be removed. Selecting indices 1 and 3 removes item 3 and then item 1, which also
         // appends them to the headers in that reversed order.
         for(int i = indices.length - 1; i >= 0; i--) {
            Field tmp = (Field) colMD.elementAt(indices[i]);
            rowHeaderMD.addElement(tmp);
            supmap.put(tmp, new Boolean(true));
            colMD.removeElementAt(indices[i]);
         }

         setEnabled();
      }
   };

   /**
    * listener to move selected JList item to the right for the row headers.
    */
   ActionListener rightRowListener = new ActionListener() {
      // Returns the selected row headers to the end of the available list and drops their
      // suppression flags, so a header re-added later starts again at true.
      public void actionPerformed(ActionEvent event) {
         int indices[] = rowHeaderLT.getSelectedIndices();

         for(int i = indices.length - 1; i >= 0; i--) {
            Field field = (Field) rowHeaderMD.elementAt(indices[i]);
            colMD.addElement(field);
            rowHeaderMD.removeElementAt(indices[i]);
            supmap.remove(field);
         }

         setEnabled();
      }
   };

   /**
    * Listener to move selected JList item up for the column headers.
    */
   ActionListener upColListener = new ActionListener() {
      // Same move as leftRowListener, but into the column headers. Walking the indices in reverse
      // keeps the remaining indices valid.
      public void actionPerformed(ActionEvent event) {
         int indices[] = colLT.getSelectedIndices();

         for(int i = indices.length - 1; i >= 0; i--) {
            Field tmp = (Field) colMD.elementAt(indices[i]);
            colHeaderMD.addElement(tmp);
            supmap.put(tmp, new Boolean(true));
            colMD.removeElementAt(indices[i]);
         }

         setEnabled();
      }
   };

   /**
    * Listener to move selected JList item down for the column headers.
    */
   ActionListener downColListener = new ActionListener() {
      // Returns the selected column headers to the available list and drops their flags.
      public void actionPerformed(ActionEvent event) {
         int indices[] = colHeaderLT.getSelectedIndices();

         for(int i = indices.length - 1; i >= 0; i--) {
            Field name = (Field) colHeaderMD.elementAt(indices[i]);
            colMD.addElement(name);
            colHeaderMD.removeElementAt(indices[i]);
            supmap.remove(name);
         }

         setEnabled();
      }
   };

   /**
    * Listener to move the selected column into the summary columns.
    */
   ActionListener downSumListener = new ActionListener() {
      // Only the first selected available column is moved. The button is enabled only when colLT
      // has a selection, so index is not -1 here.
      public void actionPerformed(ActionEvent event) {
         int index = colLT.getSelectedIndex();

         sumMD.addElement(colMD.elementAt(index));
         Field field = (Field) colMD.elementAt(index);
         XTypeNode type = columns.getDataTypeHelper()
            .getDataType(field.createAttributeRef());
         // A default formula for the field's data type is appended, so formulaMD stays the same
         // length as sumMD and aligned with it.
         formulaMD.addElement(formulaCB.getDefaultFormula(type));
         colMD.removeElementAt(index);
         setEnabled();
      }
   };

   /**
    * Listener to move the selected summary column back to the column list.
    */
   ActionListener upSumListener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
         // The button is enabled only when sumLT has a selection. The row is removed from sumMD
         // and formulaMD at the same index to keep the two models parallel.
         int index = sumLT.getSelectedIndex();

         colMD.addElement(sumMD.elementAt(index));
         sumMD.removeElementAt(index);
         formulaMD.removeElementAt(index);

         // Keeps lastSum pointing at the row whose formula is in the editor after a row is
         // removed. Removing that row itself makes it -1, so its formula is not written back.
         if(index == lastSum) {
            lastSum = -1;
         }
         else if(index < lastSum) {
            // For example, with lastSum at 3, removing row 1 shifts the edited row to index 2.
            lastSum--;
         }

         setEnabled();
      }
   };

   /**
    * Maps each header Field to a Boolean saying whether its group total is suppressed. A missing
    * entry is read as true.
    */
   Hashtable supmap = new Hashtable();
   /**
    * Index into sumMD and formulaMD of the row whose formula the editor shows, or -1 when no row's
    * formula should be written back.
    */
   int lastSum = -1;
   /**
    * The header whose flag the group-total checkbox currently shows. updateGroupTotal saves into
    * supmap under this key.
    */
   Field lastName = new Field("");
   /**
    * Available columns that are not assigned as a row header, column header or summary column.
    */
   DefaultListModel colMD = new DefaultListModel();
   DefaultListModel rowHeaderMD = new DefaultListModel();
   DefaultListModel colHeaderMD = new DefaultListModel();
   DefaultListModel sumMD = new DefaultListModel();
   /**
    * Holds one formula string per entry of sumMD, at the same index.
    */
   DefaultListModel formulaMD = new DefaultListModel();
   JList colLT = new JList(colMD);
   JList rowHeaderLT = new JList(rowHeaderMD);
   JList colHeaderLT = new JList(colHeaderMD);
   JList sumLT = new JList(sumMD);
   JButton leftRowB;
   JButton rightRowB;
   JButton upColB;
   JButton downColB;
   JButton upSumB;
   JButton downSumB;
   FormulaPane formulaCB = new FormulaPane(false);
   JCheckBox supRowGrandTotalCB = new JCheckBox(
      Catalog.getString("Suppress Grand Row Total"));
   JCheckBox supColGrandTotalCB = new JCheckBox(
      Catalog.getString("Suppress Grand Column Total"));
   JCheckBox supGroupTotalCB = new JCheckBox(
      Catalog.getString("Suppress Group Total"));
}
