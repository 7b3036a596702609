/*
 * Lets the user list, add, edit, rename and delete the formula fields of a binding. populate
 * copies the fields of the pane's FormulaFieldAttr into a FormulaModel shown in the list. The four
 * buttons change that model through name prompts and a modal ScriptDialog, and update later builds
 * a fresh FormulaFieldAttr from the model. validate must supply the table columns before names are
 * checked, and setContext must supply a context that is also a FilterContext before New or Edit
 * can find the report.
 */
package fendato.report.design.binding;

import fendato.report.ReportSheet;
import fendato.report.design.DesignFilterContext;
import fendato.report.design.ScriptDialog;
import fendato.report.internal.BaseElement;
import fendato.report.internal.FilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.FormulaField;
import fendato.report.internal.binding.FormulaFieldAttr;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.widget.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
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

/**
 * Edit the formula fields of a binding.<p>
 *
 *
 */
class FormulaFieldPane extends FilterPane {
   /**
    * Constructor.
    */
   public FormulaFieldPane() {
      super();

      setLayout(new BorderLayout());

      JScrollPane sc = new JScrollPane(colLT);

      sc.setPreferredSize(new Dimension(200, 150));
      add(sc, BorderLayout.CENTER);

      JLabel toplb = new JLabel(Catalog.getString("Formula Column") + ":");
      add(toplb, BorderLayout.NORTH);

      JPanel rightp = new JPanel();

      add(rightp, BorderLayout.EAST);
      rightp.setLayout(new VFlowLayout(8, 10, 10));

      rightp.add(new JLabel(""));
      rightp.add(newB);
      rightp.add(editB);
      rightp.add(renameB);
      rightp.add(deleteB);

      newB.addActionListener(newListener);
      editB.addActionListener(editListener);
      renameB.addActionListener(renameListener);
      deleteB.addActionListener(deleteListener);

      colLT.addListSelectionListener(listListener);

      // All four buttons take the Rename button's preferred size so the column of buttons lines
      // up.
      newB.setPreferredSize(renameB.getPreferredSize());
      editB.setPreferredSize(renameB.getPreferredSize());
      deleteB.setPreferredSize(renameB.getPreferredSize());

      // Keeps the default text rendering of each entry but adds the shared script icon.
      colLT.setCellRenderer(new DefaultListCellRenderer() {
         public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
         {
            JLabel label = (JLabel) super.getListCellRendererComponent(
               list, value, index, isSelected, cellHasFocus);
            label.setIcon(scriptIcon);

            return label;
         }
      });

      // The list has no selection yet, so Edit, Rename and Delete start disabled.
      setEnabled();
   }

   /**
    * Populate the content in the ui component with attribute.
    */
   public void populate() {
      FormulaFieldAttr attr = (FormulaFieldAttr) this.attr;

      // A new model is built on every populate, so the list mirrors the current attribute; update,
      // inputName and the button actions all use colMD and so need populate to have run first.
      colLT.setModel(colMD = new FormulaModel(this, attr));
   }

   /**
    * Update the data from ui component(s) to attribute.
    */
   protected boolean update(boolean apply) {
      // The pane's attribute is replaced by a new one holding the model's fields in list order, so
      // additions and deletions made in the list take effect here.
      FormulaFieldAttr attr = new FormulaFieldAttr();

      for(int i = 0; i < colMD.getSize(); i++) {
	 attr.add((FormulaField) colMD.getElementAt(i));
      }

      this.attr = attr;
      // Always succeeds: no check here rejects the edited fields.
      return true;
   }

   /**
    * Validate columns information of the ui component. This method is
    * called before populate() and after update().
    */
   public void validate(ColumnInfo columns) {
      this.columns = columns;
   }

   /**
    * Set the dialog's <tt>DesignFilterContext</tt>.
    * @param context the <tt>DesignFilterContext</tt>.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      return new FormulaFieldPane();
   }

   /**
    * Set button enabled.
    */
   public void setEnabled() {
      // Edit and Rename need exactly one selected row, Delete needs at least one: with rows 0 and
      // 2 selected only Delete is enabled.
      boolean b = colLT.getSelectedIndex() >= 0;
      boolean b2 = colLT.getSelectedIndices().length == 1;

      editB.setEnabled(b && b2);
      renameB.setEnabled(b && b2);
      deleteB.setEnabled(b);
   }

   // input name checker
   private static String inputName(ColumnInfo columns,
				   FormulaModel model, Object value,
				   Component root)
   {
      String name = null;

      // Keeps prompting until the name clashes with neither another formula nor a table column.
      // value is the name being replaced, or empty for a new field, so renaming a field to its own
      // name passes the formula check. A cancelled prompt returns null, which callers treat like
      // an empty name and ignore.
      while(true) { // repeat until really non-duplicate
	 name = JOptionPane.showInputDialog(root, 
	    Catalog.getString("Formula Name") + ":");

	 if(name != null && model.exists(name) && !name.equals(value.toString())) {
	    JOptionPane.showMessageDialog(root, dup_msg);
	    continue;
	 }

	 if(isFieldExists(columns, name)) {
	    JOptionPane.showMessageDialog(root, dup2_msg);
	    continue;
	 }

	 return name;
      }
   }

   /**
    * Compares with equals against each fieldNameAt entry, so only an exact match counts.
    */
   private static boolean isFieldExists(ColumnInfo columns, String name) {
      for(int i = 0; i < columns.size(); i++) {
         if(columns.fieldNameAt(i).equals(name)) {
	    return true;
	 }
      }

      return false;
   }

   /**
    * Backs the list with a Vector of the attribute's fields taken at construction; add, remove and
    * rename fire the matching list events so the JList redraws.
    */
   static class FormulaModel extends AbstractListModel {
      public FormulaModel(FormulaFieldPane pane, FormulaFieldAttr attr) {
	 this.pane = pane;
	 formulas = new Vector();

	 formulas = new Vector();

         for(int i = 0; i < attr.size(); i++) {
	    formulas.addElement(attr.fieldAt(i));
	 }
      }

      public int getSize() {
	 return formulas.size();
      }

      public Object getElementAt(int index) {
	 return formulas.elementAt(index);
      }

      public void add(String name, String script) {
	 formulas.addElement(new FormulaField(name, script));
	 // The new field is appended, so the added interval is the single last index.
	 fireIntervalAdded(this, formulas.size() - 1, formulas.size() - 1);
      }

      public String getScript(int index) {
	 return ((FormulaField) getElementAt(index)).getScript();
      }

      public void setScript(int index, String script) {
	 ((FormulaField) getElementAt(index)).setScript(script);
      }

      public void remove(int index) {
	 formulas.removeElementAt(index);
	 fireIntervalRemoved(this, index, index);
      }

      public void rename(int index, String name) {
	 ((FormulaField) getElementAt(index)).setName(name);
	 fireContentsChanged(this, index, index);
      }

      /**
       * Linear scan comparing each field name with equals.
       */
      public boolean exists(String name) {
	 for(int i = 0; i < formulas.size(); i++) {
	    if(((FormulaField) getElementAt(i)).getName().equals(name)) {
	       return true;
	    }
	 }

	 return false;
      }

      private final FormulaFieldPane pane;
      Vector formulas;
   };

   static final String dup_msg = Catalog.getString("Formula name already " +
      "exists. Use another name.");
   static final String dup2_msg = Catalog.getString("Formula name conflicts " +
      "with a table column name. Use another name.");
   static final String REMOVE_MSG = Catalog.getString(
      "Delete selected formula fields") + "?";
   static final String REMOVE_TITLE =
      Catalog.getString("Delete Formula Fields");
   /**
    * Loaded once from the classpath and shared by every list cell.
    */
   static ImageIcon scriptIcon =
      new ImageIcon(FormulaFieldPane.class.getResource(
      "/fendato/report/design/images/script.gif"));

   JList colLT = new JList();
   FormulaModel colMD;
   JButton newB = new JButton(Catalog.getString("New"));
   JButton editB = new JButton(Catalog.getString("Edit"));
   JButton renameB = new JButton(Catalog.getString("Rename"));
   JButton deleteB = new JButton(Catalog.getString("Delete"));

   ActionListener newListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	 // Passing an empty current name means any existing formula name counts as a duplicate.
	 String name = inputName(columns, colMD, "", FormulaFieldPane.this);

	 if(name != null && name.length() > 0) {
            ReportSheet report = ((BaseElement) ((FilterContext) context).
               getReportElement()).getReport();
	    // The dialog receives the report, found through the context's report element, and the
	    // current columns.
	    ScriptDialog dialog = new ScriptDialog(FormulaFieldPane.this,
               report, columns);

	    dialog.setModal(true);
	    Tool.show(dialog);

	    // The name is only used if the script dialog is confirmed, so cancelling it discards the
	    // new field.
	    if(dialog.isOK()) {
	       colMD.add(name, dialog.getScript());
	    }
	 }
      }
   };

   ActionListener editListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	 // With several rows selected getSelectedIndex gives the first, though the button is only
	 // enabled for one.
	 int index = colLT.getSelectedIndex();

	 if(index >= 0) {
	    String script = colMD.getScript(index);
            ReportSheet report = ((BaseElement) ((FilterContext) context).
               getReportElement()).getReport();
	    ScriptDialog dialog = new ScriptDialog(FormulaFieldPane.this,
               report, columns);

	    dialog.setScript(script);
	    dialog.setModal(true);
	    Tool.show(dialog);

	    if(dialog.isOK()) {
	       colMD.setScript(index, dialog.getScript());
	    }
	 }
      }
   };

   ActionListener renameListener =  new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	 int index = colLT.getSelectedIndex();

	 if(index >= 0) {
	    // The selected field's own name is passed so keeping it unchanged is allowed.
	    String name = inputName(columns, colMD, colMD.getElementAt(index),
				   FormulaFieldPane.this);
	    if(name != null && name.length() > 0) {
	       colMD.rename(index, name);
            }
	 }
      }
   };
   ActionListener deleteListener =  new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	 int[] indexes = colLT.getSelectedIndices();

	 if(indexes.length > 0 &&
            JOptionPane.showConfirmDialog(FormulaFieldPane.this, REMOVE_MSG,
               REMOVE_TITLE, JOptionPane.YES_NO_OPTION) ==
            JOptionPane.YES_OPTION) {
            // Removes from the highest index down: JList returns indices in increasing order, and
            // for rows 1 and 3 removing 1 first would shift the old row 3 to index 2.
            for(int i = indexes.length - 1; i >= 0; i--) {
               colMD.remove(indexes[i]);
            }
         }
      }
   };

   ListSelectionListener listListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
         // Keeps button states in step with every selection change.
         setEnabled();
      }
   };
}
