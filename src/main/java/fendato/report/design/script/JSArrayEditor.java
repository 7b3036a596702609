/*
 * Lets the user build a list of values in a modal dialog and inserts it at the caret as a
 * bracketed script array literal. Values typed into the input field are added to the list model by
 * the Set button or by pressing Enter in the field. Clear removes the selected entries and Clear
 * All empties the list. Each change to the field text, the list selection or the list contents
 * calls setEnabled, so a button is enabled only when it has something to act on. getText joins the
 * model's entries, quoting them when the element type is String.
 */
package fendato.report.design.script;

import fendato.util.Catalog;
import fendato.util.internal.NumField;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * JSArrayEditor, script array editor.
 */
public class JSArrayEditor extends JSValueEditor {
   /**
    * Create a array editor.
    * @param comp text component.
    * @param type element type.
    */
   public JSArrayEditor(JTextComponent comp, Class type) {
      super(comp);

      // The primitive int and double element types get a NumField that differs only in its boolean
      // argument; every other type, String included, gets a plain text field.
      if(type == Integer.TYPE) {
	 pos = new NumField(10, true);
      }
      else if(type == Double.TYPE) {
	 pos = new NumField(10, false);
      }
      else {
	 pos = new JTextField(10);
      }

      this.type = type;

      JPanel spane = new JPanel();
      Grid2Layout layout = new Grid2Layout(new Insets(5,5,5,5));
      spane.setLayout(layout);

      JComponent sp = new JScrollPane(stops);
      JPanel p1 = new JPanel();
      p1.setLayout(new BorderLayout(5,10));
      p1.add(clearB, BorderLayout.NORTH);
      p1.add(clearAllB, BorderLayout.SOUTH);
      sp.setPreferredSize(new Dimension(120, 100));
      spane.add(pos, layout.at(0, 0));
      spane.add(setB, layout.at(0, 1));
      spane.add(sp, layout.at(1, 0));
      spane.add(p1, layout.at(1, 1));

      clearAllB.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
               model.removeAllElements();
	       setEnabled();
	    }
      });

      clearB.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	       int[] sel = stops.getSelectedIndices();

	       // Removing from the highest index down keeps the lower selected indices valid; with
	       // selected indices 1 and 3, removing 1 first would shift the old entry 3 to index 2 and
	       // delete the wrong entry.
	       for(int i = sel.length - 1; i >= 0; i--) {
                  model.removeElementAt(sel[i]);
	       }

	       setEnabled();
	    }
      });

      // Any edit to the input field re-evaluates the buttons, so Set becomes enabled as soon as
      // the field holds text.
      pos.getDocument().addDocumentListener(new DocumentListener() {
	    public void insertUpdate(DocumentEvent e) { setEnabled(); }
	    public void removeUpdate(DocumentEvent e) { setEnabled(); }
	    public void changedUpdate(DocumentEvent e) { setEnabled(); }
      });

      pos.addActionListener(setListener);
      setB.addActionListener(setListener);
      stops.addListSelectionListener(listListener);
      stops.setModel(model);
      setEnabled();
      addEditorComponent(spane);
      setTypeName("Array");
   }

   /**
    * Shared by Enter in the field and the Set button; empty text is ignored, otherwise the text is
    * appended as typed, duplicates included, and the field is cleared for the next value.
    */
   ActionListener setListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	 if(pos.getText().length() == 0) {
	    return;
	 }

	 model.addElement(pos.getText());
	 pos.setText("");
	 setEnabled();
      }
   };

   ListSelectionListener listListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
	 setEnabled();
      }
   };

   protected String getText() {
      StringBuffer buf = new StringBuffer("[");

      for(int i = 0; i < model.size(); i++) {
	 if(i > 0) {
	    buf.append(",");
	 }

	 // Only String elements are wrapped in single quotes, with their text otherwise unchanged;
	 // entries a and b give ['a','b'], numeric entries 1 and 2 give [1,2], and an empty list gives
	 // [].
	 if(type == String.class) {
	    buf.append("'");
	 }

         buf.append(model.getElementAt(i).toString());

	 if(type == String.class) {
	    buf.append("'");
	 }
      }

      buf.append("]");
      return buf.toString();
   }

   /**
    * Set needs text in the field, Clear needs at least one selected row, and Clear All needs a
    * non-empty list.
    */
   private void setEnabled() {
      setB.setEnabled(pos.getText().length() > 0);
      clearB.setEnabled(stops.getSelectedIndex() >= 0);
      clearAllB.setEnabled(model.size() > 0);
   }

   JTextField pos;
   JList stops = new JList();
   JButton clearAllB = new JButton(Catalog.getString("Clear All")),
      setB = new JButton(Catalog.getString("Set")) {
	 public void processMouseEvent(MouseEvent e) {
	    int mask = InputEvent.BUTTON2_MASK|InputEvent.BUTTON3_MASK;

	    // convert alt-mouse to right mouse click
	    if((e.getID() == MouseEvent.MOUSE_PRESSED) &&
	       ((e.getModifiers() & InputEvent.ALT_MASK) != 0)) {
	       // The rebuilt press keeps the component, time, position and click count, clears the
	       // button-1 modifier, adds buttons 2 and 3, and sets popupTrigger to false.
	       e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(),
				  (e.getModifiers() | mask) & ~InputEvent.BUTTON1_MASK,
				  e.getX(), e.getY(), e.getClickCount(), false);
	    }

	    super.processMouseEvent(e);
	 }
      },
      clearB = new JButton(Catalog.getString("Clear")) {
	 public void processMouseEvent(MouseEvent e) {
	    int mask = InputEvent.BUTTON2_MASK|InputEvent.BUTTON3_MASK;

	    // convert alt-mouse to right mouse click
	    if((e.getID() == MouseEvent.MOUSE_PRESSED) &&
	       ((e.getModifiers() & InputEvent.ALT_MASK) != 0)) {
	       e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(),
				  (e.getModifiers() | mask) & ~InputEvent.BUTTON1_MASK,
				  e.getX(), e.getY(), e.getClickCount(), false);
	    }

	    super.processMouseEvent(e);
	 }
      };
   /**
    * Holds the entries as the strings typed in the field; getText reads them back with toString.
    */
   DefaultListModel model = new DefaultListModel();
   Class type;
}
