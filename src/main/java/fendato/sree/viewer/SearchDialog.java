/*
 * Runs a modal search dialog that turns rows of user-entered criteria into one SearchCondition.
 * showDialog builds a single shared dialog, shows it, and returns the condition the Search button
 * stored. CondPane keeps a Vector of Tuple rows. Each row holds a column field, an operator combo,
 * a ValueEditor and an and/or combo. Search folds the rows left to right into one condition and
 * saves a SearchInfo snapshot that getSearchInfo hands back. Changing a row's value type swaps
 * both its editor card and its operator list, so operator indices must be read against the code
 * array that matches the current type.
 */
package fendato.sree.viewer;

import fendato.sree.SearchCondition;
import fendato.sree.internal.SearchInfo;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;
import fendato.util.internal.JTextField2;
import fendato.widget.DateCombo;
import fendato.widget.DateTimeCombo;
import fendato.widget.TimeSpinner;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This search dialog supports or, and conditions, &gt;, &gt;=, =, &lt;=, &lt;,etc.
 * comparison operators, default value types, date, time, and time instant
 * values.
 *
 * If the search target is All, the search is not limited to a target.
 * When the target is Table, a column name may be given, in which case
 * only that column is searched.
 */
class SearchDialog extends JDialog {
   /**
    * The one instance shared by all calls, created on the first showDialog and never reset, so the
    * parent and info passed to later calls are ignored.
    */
   static SearchDialog win = null;


   /**
    * Returns whatever condition the instance holds when Tool.show returns: the folded rows after
    * Search, or null after Cancel or closing the window.
    */
   public static SearchCondition showDialog(Window parent, SearchInfo info) {
     if(win==null) {
       win = new SearchDialog(parent, info);
       win.setTitle(Catalog.getCatalog().getString("Search Report"));
     }

     Tool.show(win);
     return win.getSearchCondition();
   }

   /*
    * get the last search info
    * @return the searchinfo if there is one
    *         null elsewhere
    */
   public static SearchInfo getSearchInfo() {
      // Nothing has been shown yet, so there is no saved info.
      if(win == null)
         return null;

      // This is the info from the last successful Search, or else the info given to the
      // constructor, or an empty SearchInfo if that was null.
      return win.searchInfo;
   }

   /**
    * Field initializers run before this body, including pane and its first Tuple. So caseRB and
    * wordRB are still null while rows are built, and rows read them only when Search is pressed.
    */
   public SearchDialog(Window parent, SearchInfo info) {
      super(Common2D.findFrame(parent));
      wordRB = new JCheckBox(catalog.getString("Whole word only"));
      caseRB = new JCheckBox(catalog.getString("Match case"));

      // A null info is replaced so the getMatchcase and getWholeword calls below always have an
      // object to work on.
      if(info == null) {
        this.searchInfo = new SearchInfo();
      } else {
        this.searchInfo = info;
      }

      setModal(true);
      setResizable(false);

      getContentPane().setLayout(new BorderLayout(10, 10));

      Box bbox = Box.createVerticalBox();
      bbox.add(Box.createVerticalStrut(5));
      JButton okB;
      bbox.add(okB = new JButton(catalog.getString("Search")));
      okB.addActionListener(okListener);

      bbox.add(Box.createVerticalStrut(5));

      JButton clearB;
      bbox.add(clearB = new JButton(catalog.getString("Clear Search")));
      clearB.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               pane.clear();
            }
         });
      bbox.add(Box.createVerticalStrut(5));

      JButton cancelB;
      bbox.add(cancelB = new JButton(catalog.getString("Cancel")));
      cancelB.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Clearing the condition matters because the dialog is reused. Without it, a
               // cancelled second search would return the condition from the earlier one.
               condition = null;
               dispose();
            }
         });
      bbox.add(Box.createVerticalStrut(6));

      bbox.add(caseRB);
      bbox.add(wordRB);
      // Flags are kept as strings, and only the exact text "true" checks a box. This matches the
      // Boolean.toString text that getSearchInfo writes.
      caseRB.setSelected(this.searchInfo.getMatchcase().equals("true"));
      wordRB.setSelected(this.searchInfo.getWholeword().equals("true"));

      getContentPane().add(bbox, BorderLayout.EAST);

      JPanel targetBox = new JPanel();
      JPanel bottom = new JPanel();
      bottom.add(new JLabel(catalog.getString("Search in")));
      // The stored target is used as an index into types, so it must lie in 0..3.
      targetCB.setSelectedIndex(this.searchInfo.getTarget());
      bottom.add(targetCB);
      targetBox.setLayout(new BorderLayout(5, 5));

      targetBox.add(bottom, BorderLayout.NORTH);
      targetBox.add(pane, BorderLayout.CENTER);
      getContentPane().add(targetBox, BorderLayout.CENTER);

      addWindowListener(
         new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               condition = null;
               dispose();
            }
         });

      // A target change is pushed to every row, so the column field is enabled only while Table is
      // selected.
      targetCB.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            pane.setEnabled();
         }
      });
   }

   /**
    * Get the search condition.
    */
   public SearchCondition getSearchCondition() {
      return condition;
   }

   /**
    * A null result means some row had an empty value and has already shown a message, so the
    * dialog stays open for correction. Only a complete condition replaces searchInfo and closes
    * the dialog.
    */
   ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         condition = pane.getSearchCondition();

         if(condition == null) {
            return;
         }

         searchInfo = pane.getSearchInfo();
         dispose();
      }
   };

   /**
    * Component for a search tuple, which includes a column field,
    * a combo box holding comparison operators and a value editor.
    * It also keeps a combo box holding logical operators like "and"
    * and "or".
    */
   class Tuple extends JPanel {
      /**
       * Adds the label, column field, operator combo and value editor with default constraints, so
       * they sit left to right in one row. logCB is not added here, because layoutPane places it
       * in the parent grid.
       */
      public Tuple() {
         setLayout(new GridBagLayout());
         GridBagConstraints c = new GridBagConstraints();
         c.weighty = 1;
         c.weightx = 1;
         c.insets = new Insets(2, 5, 2, 5);
         add(colL, c);

         c = new GridBagConstraints();
         c.insets = new Insets(2, 5, 2, 5);
         c.weighty = 1;
         c.weightx = 1;
         add(colTF, c);

         c = new GridBagConstraints();
         c.insets = new Insets(2, 5, 2, 5);
         c.weighty = 1;
         c.weightx = 1;
         add(opCB, c);

         c = new GridBagConstraints();
         c.insets = new Insets(2, 5, 2, 5);
         c.weighty = 1;
         c.weightx = 1;
         add(valVE, c);

         opCB.setSelectedIndex(0);
         logCB.setSelectedIndex(0);

         opCB.setFont(new Font("Dialog", Font.PLAIN, 10));
         logCB.setFont(new Font("Dialog", Font.PLAIN, 10));

         // This reads targetCB, so it depends on targetCB being initialized before any Tuple is
         // built.
         setEnabled();
      }

      /**
       * The editors start empty, and oper is applied directly as an index into the operator combo.
       */
      public Tuple(String logi, String col, int oper, String value) {
         this();
         colTF.setText(col);
         valVE.setValueNode();

         opCB.setSelectedIndex(oper);

         // Only the exact text "or" selects index 1; "and" or any other text selects index 0.
         int index = logi.equals("or") ? 1 : 0;
         logCB.setSelectedIndex(index);
      }

      /**
       * Get logical operator (e.g. "and" and "or").
       */
      public int getLogicalOp() {
         return logCB.getSelectedIndex();
      }

      public JComboBox getLogicalCB() {
         return logCB;
      }

      public void setEnabled() {
         Object val = targetCB.getSelectedItem();
         // The null check keeps an empty selection from counting as Table.
         tbl = val != null && val.equals("Table");
         colL.setEnabled(tbl);
         colTF.setEnabled(tbl);
      }

      /**
       * Get the search condition.
       */
      public SearchCondition getSearchCondition() {
         // Empty editor text stops the search here, before getValueNode reads a date or time
         // editor that has no entry.
         if(getValue().length() == 0) {
            GuiTool.showMessageDialog(this,
                catalog.getString("viewer.find.inputSearchCond"));
            valVE.requestFocus();
            return null;
         }

         String str = colTF.getText().trim();
         String target = (String) targetCB.getSelectedItem();

         // Examples: All gives a null target, so the search is not limited; Table with column "
         // price " gives "Table.price"; Text with any column gives "Text", because tbl is false.
         if(target.equals("All")) {
            target = null;
         }
         else if(tbl && str.length() > 0) {
            target += "." + colTF.getText().trim();
         }

         Object val = null;
         SearchCondition cond;

         // typeListener swaps opCB's model, so the same index means different operators per type.
         // For example, "equals" is index 5 in op_strs and index 0 in op_timeType_strs, and both
         // map to 514.
         if(valVE.typeCB.getSelectedIndex() == DEFAULT) {
            cond = SearchCondition.compare(target,
                        op_opts[opCB.getSelectedIndex()], valVE.getValueNode());
         }
         else {
            cond = SearchCondition.compare(target,
                                   op_timpType_opts[opCB.getSelectedIndex()],
                                   valVE.getValueNode());
         }

         // Leaving Match case unchecked turns ignore-case on.
         cond.setIgnoreCase(!caseRB.isSelected());
         cond.setWholeWord(wordRB.isSelected());

         return cond;
      }

      public String getCol() {
         return colTF.getText();
      }

      /**
       * Returns the raw text of the editor the value type selects, or "" for an index outside the
       * four cases.
       */
      public String getValue() {
         String value = "";

         switch(valVE.typeCB.getSelectedIndex()) {
         case DEFAULT:
            value = valVE.stringTF.getText();
            break;

         case TIMEINSTANT:
            value = valVE.datetimeCB.getText();
            break;

         case DATE:
            value = valVE.dateCB.getText();
            break;

         case TIME:
            value = valVE.timeSP.getText();
            break;
         }

         return value;
      }

      /**
       * Returns the operator code from the array matching the value type, not the combo index.
       */
      public int getOper() {
         if(valVE.typeCB.getSelectedIndex() == DEFAULT) {
            return op_opts[opCB.getSelectedIndex()];
         }

         return op_timpType_opts[opCB.getSelectedIndex()];
      }

      /**
       * Cached by setEnabled from the current target, and read by getSearchCondition to decide
       * whether to append the column.
       */
      boolean tbl = false;
      JLabel colL = new JLabel(catalog.getString("column"));
      JTextField colTF = new JTextField2(10);
      JComboBox opCB = new JComboBox(op_strs);
      ValueEditor valVE = new ValueEditor();
      JComboBox logCB = new JComboBox(log_strs); // logical operator
   }

   /**
    * Pane holds a list of search tuples.
    */
   class CondPane extends JPanel {
      /**
       * If searchInfo is set, builds one row per stored condition; otherwise builds a single empty
       * row. It then lays the rows out.
       */
      public CondPane() {
         setLayout(new BorderLayout());
         // pane here is this class's own inner panel field, not the dialog's pane field.
         pane.setLayout(new GridBagLayout());

         JPanel bbox = new JPanel();
         bbox.add(moreB);
         moreB.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  tuples.addElement(new Tuple());
                  layoutPane();
               }
            });

         bbox.add(fewerB);
         fewerB.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  // At least one row always remains; setSize drops only the last row.
                  if(tuples.size() > 1) {
                     tuples.setSize(tuples.size() - 1);
                     layoutPane();
                  }
               }
            });

         add(bbox, BorderLayout.SOUTH);
         add(pane, BorderLayout.CENTER);

         if(searchInfo == null) {
            tuples.addElement(new Tuple());
         } else {
           for(int i=0; i <searchInfo.getNumfields(); i++) {
              tuples.addElement(new Tuple(searchInfo.getLogi(i),
                                searchInfo.getCol(i),
                                searchInfo.getOper(i),
                                searchInfo.getValue(i)));
           }
         }
         layoutPane();
      }

      /**
       * Clear all the settings.
       */
      public void clear() {
         // Resets the rows only; the target and the two check boxes keep their state.
         tuples.clear();
         tuples.addElement(new Tuple());
         layoutPane();
      }

      /**
       * Re-checks every row against the newly chosen target.
       */
      public void setEnabled() {
         for(int i = 0; i < tuples.size(); i++) {
           ((Tuple) tuples.elementAt(i)).setEnabled();
         }
      }

      /**
       * Get the search condition according to the setting of this pane.
       */
      public SearchCondition getSearchCondition() {
         // Folds the rows left to right with no precedence. For example, A and B or C becomes
         // or(and(A, B), C). Each later row's getSearchCondition runs twice, once to validate and
         // once to build, and each run makes a new condition.
         SearchCondition cond;

         cond = ((Tuple) tuples.elementAt(0)).getSearchCondition();

         if(cond == null) {
            return null;
         }

         for(int i = 1; i < tuples.size(); i++) {
            Tuple tuple = (Tuple) tuples.elementAt(i);

            if(tuple.getSearchCondition() == null) {
               return null;
            }

            // The first row's logical combo is never shown or read; only rows 1 and up contribute
            // an operator.
            switch(tuple.getLogicalOp()) {
            case 0: // and
               cond = SearchCondition.and(cond, tuple.getSearchCondition());
               break;
            case 1: // or
               cond = SearchCondition.or(cond, tuple.getSearchCondition());
               break;
            }
         }

         return cond;
      }

      /*
       * get the search information
       */
      public SearchInfo getSearchInfo() {
         // Snapshots the current UI. The target is stored as its item text, and the flags as
         // "true" or "false".
         SearchInfo sinfo = new SearchInfo();
         sinfo.setTarget((String)targetCB.getSelectedItem());
         sinfo.setNumfields(tuples.size());
         sinfo.setMatchcase(new Boolean(SearchDialog.this.caseRB.isSelected()).toString());
         sinfo.setWholeword(new Boolean(SearchDialog.this.wordRB.isSelected()).toString());

         for(int i = 0; i < tuples.size(); i++) {
            Tuple tuple = (Tuple) tuples.elementAt(i);
            // The logical index becomes "and" or "or" through log_strs; the operator is stored as
            // its code from getOper.
            sinfo.setCondition(log_strs[tuple.getLogicalOp()], tuple.getCol(),
                               tuple.getOper(), tuple.getValue());
         }

         return sinfo;
      }

      /**
       * Relayout the pane since a new tuple may have been added
       * or a tuple may have been removed.
       */
      public void layoutPane() {
         // Rebuilds the grid from scratch so the rows stay contiguous after one is removed, taking
         // off the first component until none remain.
         while(pane.getComponentCount() > 0) {
            pane.remove(pane.getComponent(0));
         }

         for(int i = 0; i < tuples.size(); i++) {
            Tuple tuple = (Tuple) tuples.elementAt(i);

            // Row 0 gets no logical combo because nothing comes before it; column 0 holds the
            // combos for rows 1 and up.
            if(i > 0) {
               GridBagConstraints c = new GridBagConstraints();
               c.gridx = 0;
               c.gridy = i;
               c.anchor = GridBagConstraints.NORTH;
               c.insets = new Insets(1, 10, 1, 5);
               pane.add(tuple.getLogicalCB(), c);
            }

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 1;
            c.gridy = i;
            c.anchor = GridBagConstraints.NORTH;
            c.insets = new Insets(1, 5, 1, 5);
            c.weighty = 1;
            c.weightx = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            pane.add(tuple, c);
         }

         // pack is the dialog's own method, so the whole window resizes to the new number of rows.
         pack();
      }

      JButton moreB = new JButton(catalog.getString("More"));
      JButton fewerB = new JButton(catalog.getString("Fewer"));
      Vector tuples = new Vector();
      JPanel pane = new JPanel();
   }

   /**
    * Value editor that can edit a regular string, a date, and a time.
    */
   class ValueEditor extends JPanel {
      /**
       * Puts the card panel of editors beside the type combo; the card shown follows the selected
       * type.
       */
      protected ValueEditor() {
         setLayout(new GridBagLayout());

         GridBagConstraints c = null;
         int row = 0;

         c = new GridBagConstraints();
         c.insets = new Insets(2, 0, 2, 5);
         c.gridx = 0;
         c.gridy = row;

         c = new GridBagConstraints();
         c.gridx = 1;
         c.gridy = row;
         add(editorPane, c);

         c = new GridBagConstraints();
         c.insets = new Insets(2, 6, 2, 0);
         c.gridx = 2;
         c.gridy = row;
         add(typeCB, c);

         c = new GridBagConstraints();
         c.gridx = 2;
         c.gridy = row + 1;
         c.insets = new Insets(2, 6, 2, 0);
         c.anchor = GridBagConstraints.WEST;

         // cards are named after the value types shown in typeCB
         editorPane.setLayout(editorLO);
         // The card names equal the valueTypes entries, so typeListener can pick a card straight
         // from typeCB's selected text.
         editorPane.add(stringTF, "default");
         editorPane.add(datetimeCB, "timeInstant");
         editorPane.add(dateCB, "date");
         timeSP.setColumns(11);
         editorPane.add(timeSP, "time");
         editorLO.show(editorPane, "string");

         typeCB.addItemListener(typeListener);
      }

      /**
       * Empties the string and date editors and sets the time spinner to the current time.
       */
      public void setValueNode() {
         dateCB.setDate(null);
         datetimeCB.setDate(null);
         timeSP.setDate(new Date());
         stringTF.setText("");
      }

      /**
       * Converts the editor's value to a JDBC type built from its milliseconds: Timestamp,
       * java.sql.Date or Time. The default type gives the plain String.
       */
      public Object getValueNode() {
         Object val = null;

         switch(typeCB.getSelectedIndex()) {
         case DEFAULT:
            val = stringTF.getText();
            break;

         case TIMEINSTANT:
            val = new Timestamp(datetimeCB.getDate().getTime());
            break;

         case DATE:
            val = new java.sql.Date(dateCB.getDate().getTime());
            break;

         case TIME:
            val = new Time(timeSP.getTimeOfDay().getTime());
            break;
         }

         return val;
      }

      ItemListener typeListener =
         new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
               // The parent is the Tuple because Tuple adds valVE directly, so this cast holds
               // only while the editor sits inside a Tuple.
               Tuple tuple = (Tuple) getParent();

               editorLO.show(editorPane, (String) typeCB.getSelectedItem());

               DefaultComboBoxModel model =
                  (DefaultComboBoxModel) tuple.opCB.getModel();
               model.removeAllElements();

               // The default type gets the 11 general operators; the three time types share the 6
               // comparison operators. The new model selects its first entry.
               if(typeCB.getSelectedIndex() == DEFAULT) {
                  tuple.opCB.setModel(new DefaultComboBoxModel(op_strs));
               }
               else {
                  tuple.opCB.setModel(new DefaultComboBoxModel(op_timeType_strs));
               }

               // Refreshes the operator combo, which now holds a different number of entries.
               tuple.opCB.revalidate();
               tuple.opCB.repaint();
            }
         };

      JComboBox typeCB = new JComboBox(valueTypes);
      JTextField stringTF = new JTextField2(11);
      DateTimeCombo datetimeCB = new DateTimeCombo(11);
      DateCombo dateCB = new DateCombo(11);
      TimeSpinner timeSP = new TimeSpinner();

      CardLayout editorLO = new CardLayout();
      JPanel editorPane = new JPanel();
   }

   // test
   public static void main(String[] args) {
      // Manual test that shows the dialog over an empty frame and exits once it returns.
      JFrame frame = new JFrame();
      frame.setVisible(true);
      showDialog(frame, new SearchInfo());
      System.exit(0);
   }

   /**
    * The order is fixed: SearchInfo's target is an index into it, while "All" and "Table" are
    * matched by their text.
    */
   static final String[] types =
      new String[] { "All", "Text", "Table", "TextBox" };
   static final String[] op_strs =
      new String[] { "contains", "doesn't contain", "matches", "starts with",
                     "ends with", "equals", "not equal",
                     "greater than", "less than", "greater/equal", "less/equal" };
   /**
    * Parallel to op_strs: both have 11 entries in the same order, and each code is passed to
    * SearchCondition.compare.
    */
   static final int[] op_opts =
      new int[] { 1031, 1032, 11, 9, 10, 514, 516, 257, 259, 261, 262 };
   //used by timeType editor
   static final String[] op_timeType_strs =
      new String[] { "equals", "not equal",
                    "greater than     ", "less than", "greater/equal", "less/equal" };
   /**
    * Parallel to op_timeType_strs, 6 entries each; these are the same codes as the last six of
    * op_opts.
    */
   static final int[] op_timpType_opts =
      new int[] { 514, 516, 257, 259, 261, 262 };
   /**
    * Indices into valueTypes and typeCB; getValue, getValueNode and getOper switch on them.
    */
   static final int DEFAULT = 0;
   static final int TIMEINSTANT = 1;
   static final int DATE = 2;
   static final int TIME = 3;
   static final String[] valueTypes =
      new String[] { "default", "timeInstant", "date", "time" };
   /**
    * Index 0 is and and index 1 is or, matching the switch in CondPane.getSearchCondition.
    */
   static final String[] log_strs = new String[] { "and", "or" };

   private Catalog catalog = Catalog.getCatalog();
   /**
    * Must be declared before pane, because pane's initializer builds a Tuple whose setEnabled
    * reads targetCB.
    */
   JComboBox targetCB = new JComboBox(types);
   JCheckBox caseRB = null;
   JCheckBox wordRB = null;
   CondPane pane = new CondPane();
   /**
    * Set by Search and cleared by Cancel or closing the window; showDialog returns it.
    */
   SearchCondition condition;
   SearchInfo searchInfo;
}
