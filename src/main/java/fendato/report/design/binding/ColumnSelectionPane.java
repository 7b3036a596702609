/*
 * Swing panel where a user moves fields from a tree of available columns into an ordered list of
 * chosen columns, then reads that list back as a ColumnSelection. validate(ColumnInfo) has to run
 * first: it stores the ColumnInfo that findField and checkRelation use and rebuilds the tree.
 * populate then maps each saved AttributeRef back to a Field and drops any that are not found. The
 * add, remove and move buttons all edit the shared list model colMD, and after each change
 * setEnabled() works out again which buttons are active from the enabled flag, the list selection
 * and the tree selection.
 */
package fendato.report.design.binding;

import fendato.report.ReportLog;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.FormulaField;
import fendato.report.internal.binding.HierField;
import fendato.uql.ColumnSelection;
import fendato.uql.XNode;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.DataTypeHelper;
import fendato.uql.util.ModelDataTypeHelper;
import fendato.uql.util.XUtil;
import fendato.uql.util.gui.XNodeTree;
import fendato.util.Catalog;
import fendato.widget.Grid2Layout;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * ColumnSelectionPane, the panel holds the selected table columns.
 */
public class ColumnSelectionPane extends JPanel {
   /**
    * Constructor.
    */
   public ColumnSelectionPane() {
      // The tree of all available fields goes in one scroll pane and the list of chosen columns in
      // the other.
      JComponent scrollpane1 = new JScrollPane(colTree);
      scrollpane1.setPreferredSize(new Dimension(200, 200));
      colTree.setName("AllColumns");
      JComponent scrollpane2 = new JScrollPane(colLT);
      scrollpane2.setPreferredSize(new Dimension(160, 200));
      colLT.setName("VisibleColumns");

      // All six buttons are created in one try block, so an exception from any icon load is logged
      // instead of ending construction.
      try {
         rmColB = new JButton(new ImageIcon(getClass().getResource(srmgif)));
         rmColB.setName("UpColB");
         rmColB.setToolTipText("Remove selected column");
         addColB = new JButton(new ImageIcon(getClass().getResource(saddgif)));
         addColB.setName("DownColB");
         addColB.setToolTipText("Add selected column");
         addAllColB = new JButton(new ImageIcon(getClass().getResource(addgif)));
         addAllColB.setName("DownAllColB");
         addAllColB.setToolTipText("Add all columns");
         rmAllColB = new JButton(new ImageIcon(getClass().getResource(rmgif)));
         rmAllColB.setName("UpAllColB");
         rmAllColB.setToolTipText("Remove all columns");
         moveupB = new JButton(new ImageIcon(getClass().getResource(supgif)));
         moveupB.setName("MoveupB");
         moveupB.setToolTipText("Up");
         movedownB = new JButton(new ImageIcon(getClass().getResource(sdngif)));
         movedownB.setName("MovedownB");
         movedownB.setToolTipText("Down");

         rmColB.setPreferredSize(new Dimension(25, 25));
         addColB.setPreferredSize(new Dimension(25, 25));
         rmAllColB.setPreferredSize(new Dimension(25, 25));
         addAllColB.setPreferredSize(new Dimension(25, 25));
         moveupB.setPreferredSize(new Dimension(25, 25));
         movedownB.setPreferredSize(new Dimension(25, 25));
         // Only four of the six buttons lose their border; the add-all and remove-all buttons keep
         // theirs.
         rmColB.setBorder(null);
         addColB.setBorder(null);
         moveupB.setBorder(null);
         movedownB.setBorder(null);
      }
      catch(Exception ex) {
         ReportLog.print(ex);
      }

      Grid2Layout layout = new Grid2Layout(new Insets(0, 0, 0, 0));
      setLayout(layout);

      int ANCHOR = GridBagConstraints.NORTHWEST;
      Insets buttonInsets = new Insets(0, 2, 0, 2);
      add(new JLabel(Catalog.getString("Columns") + ":"),
          layout.at(0, 0, 1, 1).setWeightY(0.1));
      add(scrollpane1, layout.at(1, 0, 4, 1));
      add(addAllColB, layout
          .at(1, 1, 1, 1, ANCHOR, buttonInsets).setWeightX(0.1));
      add(addColB, layout
          .at(2, 1, 1, 1, ANCHOR, buttonInsets).setWeightX(0.1));
      add(rmColB, layout
          .at(3, 1, 1, 1, ANCHOR, buttonInsets).setWeightX(0.1));
      add(rmAllColB, layout
          .at(4, 1, 1, 1, ANCHOR, buttonInsets).setWeightX(0.1));
      add(colListLB, layout.at(0, 2, 1, 1).setWeightY(0.1));
      add(scrollpane2, layout.at(1, 2, 4, 1));
      add(moveupB, layout.at(2, 3, 1, 1, ANCHOR).setWeightX(0.1));
      add(movedownB, layout.at(3, 3, 1, 1, ANCHOR).setWeightX(0.1));

      // The root row stays visible, but selListener takes row 0 out of any selection, so the root
      // node itself can never be added.
      colTree.setRootVisible(true);
      colTree.setOpenIcon("/fendato/uql/jdbc/gui/images/table.gif");
      colTree.setClosedIcon("/fendato/uql/jdbc/gui/images/table.gif");
      colTree.setLeafIcon("/fendato/uql/jdbc/gui/images/column.gif");

      // Until validate() runs, the root is an empty "Fields" node, so add-all starts disabled.
      colTree.setRoot(colRoot);
      colTree.addTreeSelectionListener(selListener);
      colLT.addListSelectionListener(colListener);

      addAllColB.addActionListener(downAllColListener);
      addColB.addActionListener(downColListener);
      rmColB.addActionListener(upColListener);
      rmAllColB.addActionListener(upAllColListener);
      moveupB.addActionListener(moveUpListener);
      movedownB.addActionListener(moveDownListener);
      // At this point the list is empty, nothing is selected in the tree and the root has no
      // children, so every button starts disabled.
      setEnabled();
   }

   /**
    * Populate the pane with the columnSelection info passed in.
    * @param colSelection give the column ref array for adding them into the pane.
    */
   public void populate(ColumnSelection colSelection) {
      // The listener is detached while the model is rebuilt, so clearing and refilling the list
      // does not call setEnabled for each change. It is called once at the end instead.
      colLT.removeListSelectionListener(colListener);
      colMD.removeAllElements();

      if(colSelection != null) {
         for(Enumeration e = colSelection.getAttributes();
             e.hasMoreElements();) {
            AttributeRef attr = (AttributeRef) e.nextElement();
            // A reference with no match in the current ColumnInfo is skipped without notice.
            // Before validate() has run, every reference is skipped.
            Field field = findField(attr.getEntity(), attr.getAttribute());

            if(field != null) {
               colMD.addElement(field);
            }
         }
      }

      colLT.addListSelectionListener(colListener);
      setEnabled();
   }

   /**
    * Find field in column info.
    */
   private Field findField(String entity, String attr) {
      // With no ColumnInfo yet, no field can be matched, so populate keeps nothing.
      if(columns == null) {
         return null;
      }

      return columns.findField(entity, attr);
   }

   /**
    * Get the column selection of this pane.
    * @param name give the column selection a name.
    * @return the complete ColumnSelection object.
    */
   public ColumnSelection getColumnSelection(String name) {
      // Attributes are added in list order, so the ordering set with the move buttons is kept. An
      // empty list gives a selection that has only the name.
      ColumnSelection colSelection = new ColumnSelection(name);

      for(int i = 0; i < colMD.size(); i++) {
         colSelection.addAttribute(((Field) colMD.elementAt(i)).createAttributeRef());
      }

      return colSelection;
   }

   /**
    * Validate this pane with the ColumnInfo.
    * @param columns the ColumnInfo object for validating.
    */
   public void validate(ColumnInfo columns) {
      // The chosen list is not cleared here, so columns already in it stay even if the new
      // ColumnInfo has no such field.
      this.columns = columns;
      populateColumnTree(columns);
   }

   /**
    * Set if this pane is enabled.
    * @param enabled boolean value showing if the pane is enabled.
    */
   public void setEnabled(boolean enabled) {
      // This stores the flag and refreshes the buttons and list at once.
      this.enabled = enabled;
      setEnabled();
   }

   /**
    * Check if the buttons and lists of the pane are enabled or not.
    */
   private void setEnabled() {
      // Example: with three chosen columns and indices {1,2} selected, move-down is disabled
      // because the last index 2 is not below 2, and move-up is enabled because the first index 1
      // is above 0.
      rmColB.setEnabled(enabled && colMD.size() > 0 && 
                        colLT.getSelectedIndex() >= 0);
      rmAllColB.setEnabled(enabled && colMD.size() > 0);
      addColB.setEnabled(enabled && colTree.getSelectedNode() != null);
      addAllColB.setEnabled(enabled && colRoot.getChildCount() > 0);
      colLT.setEnabled(enabled);

      int[] indexes = colLT.getSelectedIndices();

      if(indexes.length > 0 && colMD.size() > 0) {
         movedownB.setEnabled(enabled &&
            indexes[indexes.length-1] < colMD.size() - 1);
         moveupB.setEnabled(enabled &&
            indexes[0] > 0);
      }
      else {
         moveupB.setEnabled(false);
         movedownB.setEnabled(false);
      }
   }

   /**
    * Check if the field can be showed in the visible column list.
    * @param newField it is tested showing if the field is OK to be add into
    * the jlist.
    * @return boolean value showing if the field is related to the selected
    * columns.
    */
   private boolean checkRelation(Field newField) {
      DataTypeHelper dataTypeHelper = columns.getDataTypeHelper();

      // Formula fields skip the relation check. So does any source whose helper is not a
      // ModelDataTypeHelper, and any field is accepted there.
      if(newField instanceof FormulaField || dataTypeHelper == null ||
         !(dataTypeHelper instanceof ModelDataTypeHelper)) {
         return true;
      }
      else {
         // The candidate goes first, followed by every chosen field that is not a formula.
         // Example: with the chosen list [F (formula), B], adding C checks [C, B] against the
         // model.
         Vector selects = new Vector();
         selects.add(newField.createAttributeRef());

         for(int i = 0; i < colMD.size(); i++) {
            Field field = (Field) colMD.elementAt(i);

            if (!(field instanceof FormulaField)) {
               selects.add(field.createAttributeRef());
            }
         }

         AttributeRef[] attCols = new AttributeRef[selects.size()];
         selects.copyInto(attCols);

         ModelDataTypeHelper helper =
            (ModelDataTypeHelper) dataTypeHelper;
         return XUtil.checkSelection(helper.getModel(), attCols);
      }
   }

   /**
    * Add a new field to the visible column list.
    */
   private void addField(Field newField) {
      if(newField == null) {
         return;
      }

      // A hierarchy field is never added itself. Each of its children is added recursively, and
      // each child is deduplicated and relation-checked on its own.
      if(newField instanceof HierField) {
         for(int i = 0; i < ((HierField)newField).size(); i++) {
            Field col = ((HierField)newField).fieldAt(i);
            addField(col);
         }
      }
      else if(!isColumnExisted(newField)){ 
         if(!checkRelation(newField)) {
            // A dialog is shown for each rejected field, so one add-all can show several dialogs
            // in a row.
            JOptionPane.showMessageDialog(this, noRelation);
         }
         else {
            colMD.addElement(newField);
         }
      }
   }

   /**
    * Check if the field exists in selected column list.
    */
   private boolean isColumnExisted(Field field) {
      for(int i = 0; i < colMD.size(); i++) {
         Field col = (Field) colMD.elementAt(i);

         // Two different Field objects with the same display text count as the same column.
         if(col.toString().equals(field.toString())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Populate all the columns into the column tree.
    * @param columnInfo give the column info object in order to populate it
    * into the column tree in this pane.
    */
   private void populateColumnTree(ColumnInfo columnInfo) {
      // The new root is named after the ColumnInfo. Because setEnabled is not called here, add-all
      // keeps its old state until the next selection or button event.
      colRoot = new XNode(columnInfo.getName());
      FieldNode.populateFields(colRoot, columnInfo);
      // The selection listener is detached while the root is swapped and expanded, so the tree
      // changes do not run the root-stripping logic.
      colTree.removeTreeSelectionListener(selListener);
      colTree.setRoot(colRoot);
      colTree.setRootVisible(true);
      colTree.expandAll();
      colTree.addTreeSelectionListener(selListener);
   }

   /**
    * This listener only acts when paths are added. If the root row 0 is among the selected rows,
    * it is cut out and the remaining rows are selected again. Example: rows {0,3,4} with i=0 give
    * vals {3,4}.
    */
   TreeSelectionListener selListener = new TreeSelectionListener() {
         public void valueChanged(TreeSelectionEvent e) {
            if ( e.isAddedPath() ) {
               int[] rows = colTree.getSelectionRows();

               for (int i = 0; i < rows.length; i++) {
                  if ( rows[i] == 0 ) {
                     int[] vals = new int[rows.length - 1];

                     System.arraycopy(rows, 0, vals, 0, i);
                     System.arraycopy(rows, i + 1, vals, i, vals.length - i);

                     // This call fires the listener again, but row 0 is gone by then, so the loop
                     // finds nothing and the recursion stops.
                     colTree.setSelectionRows(vals);
                     break;
                  }
               }
            }

            setEnabled();
         }
   };

   ListSelectionListener colListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
         setEnabled();
      }
   };

   ActionListener downAllColListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // Add-all replaces the list rather than appending to it. It walks only the root's direct
         // children, and addField expands any hierarchy among them.
         colMD.removeAllElements();

         for(int i = 0; i < colRoot.getChildCount(); i++) {
            addField((Field) colRoot.getChild(i).getValue());
         }

         setEnabled();
      }
   };

   ActionListener downColListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         XNode[] nodes = colTree.getSelectedNodes();

         for(int i = 0; i < nodes.length; i++) {
            addField((Field) nodes[i].getValue());
         }

         // After adding, the tree selection moves to the row just below the last selected row, so
         // repeated clicks walk down the tree one field at a time.
         int[] rows = colTree.getSelectionRows();

         if(rows != null && rows.length > 0 && rows[rows.length - 1] < 
            colTree.getRowCount()) {
            colTree.setSelectionRow(rows[rows.length - 1] + 1);
         }

         setEnabled();
      }
   };

   ActionListener upColListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // Indices are removed from highest to lowest, so the indices not yet removed still point
         // at the same items. curidx ends at the smallest selected index.
         int[] indexes = colLT.getSelectedIndices();
         int curidx = colLT.getSelectedIndex();

         for(int i = indexes.length - 1; i >= 0; i--) {
            curidx = Math.min(curidx, indexes[i]);
            colMD.removeElementAt(indexes[i]);
         }

         // Example: with five items and {1,3} selected, items 3 and then 1 are removed, leaving
         // three. curidx is 1, so index 1 is selected, the item that had followed the first
         // removed one. Otherwise selection falls back to index 0.
         if(curidx > 0 && curidx < colMD.getSize()) {
            colLT.setSelectedIndex(curidx);
         }
         else {
            colLT.setSelectedIndex(0);
         }

         setEnabled();
      }
   };

   ActionListener moveDownListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         int[] indexes = colLT.getSelectedIndices();

         if(indexes.length > 0 &&
            indexes[indexes.length-1] < colMD.size() - 1) {
            // Going from the last selected index backward lets a block of adjacent selected rows
            // move down as one unit. Example: [a,b,c,d] with {1,2} selected becomes [a,b,d,c] and
            // then [a,d,b,c], and the selection becomes {2,3}, which still holds b and c.
            for(int i = indexes.length - 1; i >= 0; i--) {
               Object dt = colMD.elementAt(indexes[i]+1);
               colMD.removeElementAt(indexes[i]+1);
               colMD.insertElementAt(dt, indexes[i]);
               indexes[i]++;
            }

            // Each index has been advanced by one, so re-selecting keeps the same items
            // highlighted after the move.
            colLT.setSelectedIndices(indexes);
         }

         setEnabled();
      }
   };

   ActionListener moveUpListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         int[] indexes = colLT.getSelectedIndices();

         if(indexes.length > 0 && indexes[0] > 0) {
            // Going forward from the first selected index moves an adjacent block up as one unit.
            // Example: [a,b,c,d] with {1,2} selected becomes [b,a,c,d] and then [b,c,a,d], and the
            // selection becomes {0,1}.
            for(int i=0; i < indexes.length; i++) {
               Object df = colMD.elementAt(indexes[i]-1);
               colMD.removeElementAt(indexes[i]-1);
               colMD.insertElementAt(df, indexes[i]);
               indexes[i]--;
            }

            colLT.setSelectedIndices(indexes);
         }

         setEnabled();
      }
   };

   ActionListener upAllColListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         colMD.removeAllElements();
         setEnabled();
      }
   };

   //the ColumnInfo object of this pane.
   ColumnInfo columns;
   //the root of the column tree.
   XNode colRoot = new XNode(Catalog.getString("Fields"));
   //the model of the chosen columns.
   DefaultListModel colMD = new DefaultListModel();
   //if this panel is enable.
   boolean enabled = true;
   //the column tree in this pane.
   XNodeTree colTree = new XNodeTree();
   //the visible list containing the chosen columns to populate.
   JList colLT = new JList(colMD);
   //button for removing the selected chosen column.
   JButton rmColB;
   //button for adding the selected tree node from the tree.
   JButton addColB;
   //button for removing all the chosen columns from the list.
   JButton rmAllColB;
   //button for adding all the columns from the tree into the list.
   JButton addAllColB;
   //label for showing "column".
   JLabel colLabel = new JLabel(Catalog.getString("Column"));
   //label for showing "visible Columns".
   JLabel colListLB = new JLabel(Catalog.getString("Visible Columns")+":");

   /**
    * Message shown by addField each time checkRelation rejects a field.
    */
   static String noRelation = Catalog.getString("Column is not related to " +
      "any selected tables!");

   /**
    * Icon resource paths for the buttons: the small left and right arrows for single remove and
    * add, the large arrows for remove-all and add-all, and the small up and down arrows for moving
    * rows.
    */
   static String srmgif = "/fendato/report/design/images/small_leftarrow.gif";
   static String saddgif = "/fendato/report/design/images/small_rightarrow.gif";
   static String rmgif = "/fendato/report/design/images/leftarrow.gif";
   static String addgif = "/fendato/report/design/images/rightarrow.gif";
   static String supgif = "/fendato/report/design/images/small_uparrow.gif";
   static String sdngif = "/fendato/report/design/images/small_downarrow.gif";

   JButton moveupB;
   JButton movedownB;
}
