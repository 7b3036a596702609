/*
 * Swing editor for a ConditionList in which Append places a junction operator between each pair of
 * condition items. The top row edits one condition, and the center list shows the whole
 * ConditionList. The Append, Modify and Remove buttons copy the editor row into the list or take
 * an item out. Selecting a row loads that condition back into the editor through showItem, and
 * each change ends in refresh or setEnabled, so the buttons match the selection. No condition can
 * be made until validate has supplied columns.
 */
package fendato.report.design;

import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.util.HierarchyListModel;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A pane to edit a list of conditions on the columns of a table: each
 * condition is a column, an operation and its values, joined to the one
 * before it by "and" or "or". Several values (one of, between) are entered
 * separated by commas.
 */
public class ConditionPane extends JPanel {
   /**
    * Create an empty condition pane.
    */
   public ConditionPane() {
      setLayout(new BorderLayout(5, 5));

      JPanel epane = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
      ButtonGroup group = new ButtonGroup();
      group.add(andRB);
      group.add(orRB);
      // And is the default junction for new conditions.
      andRB.setSelected(true);
      epane.add(andRB);
      epane.add(orRB);
      epane.add(columnCB);
      epane.add(notCB);
      epane.add(opCB);
      epane.add(equalCB);
      epane.add(valueTF);
      add(epane, BorderLayout.NORTH);
      add(new JScrollPane(condLT), BorderLayout.CENTER);

      // The buttons sit in a 3x1 grid at the top of the east area, so they keep their height
      // instead of stretching with the list.
      JPanel bpane = new JPanel(new GridLayout(3, 1, 2, 2));
      bpane.add(appendB);
      bpane.add(modifyB);
      bpane.add(removeB);
      JPanel bpane2 = new JPanel(new BorderLayout());
      bpane2.add(bpane, BorderLayout.NORTH);
      add(bpane2, BorderLayout.EAST);

      appendB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            ConditionItem item = createItem();

            if(item != null) {
               // A junction goes before every condition except the first, joining it to the
               // condition before it with the current And/Or choice.
               if(!list.isEmpty()) {
                  list.append(new JunctionOperator(getJunction(), 0));
               }

               list.append(item);
               // The new condition is the last entry, so it is the one selected and shown.
               refresh(list.getSize() - 1);
            }
         }
      });
      modifyB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            int idx = condLT.getSelectedIndex();
            ConditionItem item = createItem();

            if(idx >= 0 && item != null) {
               // Only a condition item is replaced here, because setEnabled enables Modify only
               // when such an item, not a junction, is selected.
               list.setItem(idx, item);

               // The junction before the item also takes the current And/Or choice; the first
               // condition has no junction before it.
               if(idx > 0 && list.isJunctionOperator(idx - 1)) {
                  list.getJunctionOperator(idx - 1).setJunction(getJunction());
               }

               refresh(idx);
            }
         }
      });
      removeB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            int idx = condLT.getSelectedIndex();

            if(idx >= 0) {
               // The removal is left to HierarchyListModel, which works directly on the pane's
               // list.
               new HierarchyListModel(list).removeConditionItem(idx);
               refresh(-1);
            }
         }
      });
      condLT.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            // Loading the selected condition into the editor also updates which buttons apply to
            // it.
            showItem();
            setEnabled();
         }
      });

      // The combo's index plus one is the XCondition operation number, so these entries must stay
      // in OPERATIONS order.
      for(int i = 0; i < OPERATIONS.length; i++) {
         opCB.addItem(Catalog.getString(OPERATIONS[i]));
      }

      valueTF.setColumns(12);
      setEnabled();
   }

   /**
    * Show a list of conditions to edit. The pane edits a copy, read back
    * with getConditionList.
    * @param conds the conditions, null for none.
    */
   public void populate(ConditionList conds) {
      // A clone is edited, so the caller's list stays unchanged until it reads getConditionList.
      list = conds == null ? new ConditionList() : (ConditionList) conds.clone();
      refresh(-1);
   }

   /**
    * Get the edited list of conditions.
    */
   public ConditionList getConditionList() {
      // The pane's own list is returned, not a copy, so later edits in the pane change it too.
      return list;
   }

   /**
    * Offer the columns of a table for the conditions.
    */
   public void validate(ColumnInfo columns) {
      // The items are Field objects: createItem uses the selected one as the condition's
      // attribute, and showItem matches rows to them by name.
      columnCB.removeAllItems();

      for(int i = 0; columns != null && i < columns.size(); i++) {
         columnCB.addItem(columns.fieldAt(i));
      }

      setEnabled();
   }

   /**
    * Enable or disable the pane and its controls.
    */
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      setEnabled();
   }

   /**
    * Enable the controls for the current selection.
    */
   private void setEnabled() {
      boolean enabled = isEnabled();
      // Append needs only a column to build a condition from. Modify also needs a selected
      // condition item, while Remove needs only that selection.
      boolean column = enabled && columnCB.getItemCount() > 0;
      int idx = condLT.getSelectedIndex();
      Component[] comps = {andRB, orRB, columnCB, notCB, opCB, equalCB, valueTF, condLT};

      for(int i = 0; i < comps.length; i++) {
         comps[i].setEnabled(enabled);
      }

      appendB.setEnabled(column);
      modifyB.setEnabled(column && idx >= 0 && list.isConditionItem(idx));
      removeB.setEnabled(enabled && idx >= 0 && list.isConditionItem(idx));
   }

   /**
    * Show the list again, selecting an item.
    */
   private void refresh(int sel) {
      // The list data is rebuilt from scratch; a sel that is negative or past the end selects
      // nothing here.
      Object[] items = new Object[list.getSize()];

      for(int i = 0; i < items.length; i++) {
         items[i] = list.getItem(i);
      }

      condLT.setListData(items);

      if(sel >= 0 && sel < items.length) {
         condLT.setSelectedIndex(sel);
      }

      setEnabled();
   }

   /**
    * Show the selected condition in the editor.
    */
   private void showItem() {
      int idx = condLT.getSelectedIndex();

      // With no selection or a junction row, the editor keeps what it shows.
      if(idx < 0 || !list.isConditionItem(idx)) {
         return;
      }

      ConditionItem item = list.getConditionItem(idx);

      // Columns match by name; with no match the combo keeps its choice, and with several matches
      // the last one wins.
      for(int i = 0; i < columnCB.getItemCount(); i++) {
         Field field = (Field) columnCB.getItemAt(i);

         if(Tool.equals(field.getName(), item.getAttribute().getName())) {
            columnCB.setSelectedIndex(i);
         }
      }

      XCondition xcond = item.getXCondition();
      notCB.setSelected(xcond.isNegated());
      // Operation numbers start at 1 and combo indexes at 0; any number below 1 shows as the first
      // entry.
      opCB.setSelectedIndex(Math.max(0, xcond.getOperation() - 1));

      if(xcond instanceof Condition) {
         Condition cond = (Condition) xcond;
         StringBuffer buf = new StringBuffer();

         for(int i = 0; i < cond.getValueCount(); i++) {
            // Values are joined with commas, the same form createItem splits, e.g. "1,5" for
            // between 1 and 5.
            buf.append(i > 0 ? "," : "").append(Condition.getValueString(cond.getValue(i)));
         }

         equalCB.setSelected(cond.isEqual());
         valueTF.setText(buf.toString());
      }

      // The And/Or buttons show the junction before the item; for the first item they keep their
      // last state.
      if(idx > 0 && list.isJunctionOperator(idx - 1)) {
         boolean or = list.getJunctionOperator(idx - 1).getJunction() == JunctionOperator.OR;
         orRB.setSelected(or);
         andRB.setSelected(!or);
      }
   }

   /**
    * Make a condition of the editor's values, null if no column is chosen.
    */
   private ConditionItem createItem() {
      Field field = (Field) columnCB.getSelectedItem();

      if(field == null) {
         return null;
      }

      // A column with no data type is treated as a string, which decides how Condition.getObject
      // parses the typed text.
      String type = field.getDataType() == null ? "string" : field.getDataType();
      Condition cond = new Condition(type);
      int op = opCB.getSelectedIndex() + 1;
      cond.setOperation(op);
      cond.setNegated(notCB.isSelected());
      cond.setEqual(equalCB.isSelected());

      // The null operation takes no value, so the text field is ignored for it.
      if(op != XCondition.NULL) {
         String[] vals = Tool.split(valueTF.getText(), ',');

         // one value, except for "one of" (any number) and "between" (two)
         for(int i = 0; i < vals.length; i++) {
            // With the text 3,8,12: equal to keeps 3, between keeps 3 and 8, and one of keeps all
            // three.
            if(i == 0 || op == XCondition.ONE_OF || op == XCondition.BETWEEN && i < 2) {
               cond.addValue(Condition.getObject(type, vals[i].trim()));
            }
         }
      }

      return new ConditionItem(field, cond, 0);
   }

   /**
    * Get the junction chosen for a new condition.
    */
   private int getJunction() {
      return orRB.isSelected() ? JunctionOperator.OR : JunctionOperator.AND;
   }

   // the operations in the order of their XCondition numbers, from 1
   private static final String[] OPERATIONS = {
      "equal to", "one of", "less than", "greater than", "between",
      "starting with", "contains", "null"};

   /**
    * Starts empty, so the pane works before populate is called; populate replaces it with a copy.
    */
   private ConditionList list = new ConditionList();
   private JList condLT = new JList();
   private JComboBox columnCB = new JComboBox();
   private JComboBox opCB = new JComboBox();
   private JCheckBox notCB = new JCheckBox(Catalog.getString("is not"));
   private JCheckBox equalCB = new JCheckBox(Catalog.getString("or equal to"));
   private JTextField valueTF = new JTextField();
   private JRadioButton andRB = new JRadioButton(Catalog.getString("and"));
   private JRadioButton orRB = new JRadioButton(Catalog.getString("or"));
   private JButton appendB = new JButton(Catalog.getString("Append"));
   private JButton modifyB = new JButton(Catalog.getString("Modify"));
   private JButton removeB = new JButton(Catalog.getString("Remove"));
}
