package fendato.widget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A combo box whose drop down is a tree of paths (an STree): picking a
 * leaf puts its path in the text field.
 */
public class TreeCombo extends ComboBase {
   /**
    * Create a tree combo.
    * @param cols the width of the text field in columns.
    */
   public TreeCombo(int cols) {
      super(cols);

      tree.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent evt) {
            STree.Node node = tree.getSelectedNode();

            if(node != null && node.isLeaf() && !node.getPath().equals(getText())) {
               setText(node.getPath());
               popdown();
               eventMgr.postEvent(new ActionEvent(TreeCombo.this,
                  ActionEvent.ACTION_PERFORMED, getText()));
            }
         }
      });
      getTextField().getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            fireText();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            fireText();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
         }
      });
   }

   /**
    * Set the separator of the parts of the paths.
    */
   public void setSeparator(char sep) {
      tree.setSeparator(sep);
   }

   /**
    * Add a path to the tree.
    */
   public void add(String path) {
      tree.add(path);
   }

   /**
    * Remove all paths and the text.
    */
   @Override
   public void removeAll() {
      tree.removeAll();
      setText("");
   }

   /**
    * Select (show in the text) or unselect a path.
    */
   public void setSelected(String path, boolean sel) {
      tree.setSelected(path, sel);
      setText(sel ? path : "");
   }

   /**
    * Get the path in the text field, null if it is empty.
    */
   public String getSelectedPath() {
      String text = getText().trim();

      return text.length() == 0 ? null : text;
   }

   /**
    * Add a listener to the paths selected in the tree.
    */
   public void addItemListener(ItemListener l) {
      tree.addItemListener(l);
   }

   /**
    * Remove an item listener.
    */
   public void removeItemListener(ItemListener l) {
      tree.removeItemListener(l);
   }

   /**
    * Add a listener to the changes of the text.
    */
   public void addTextListener(TextListener l) {
      textListeners.addElement(l);
   }

   /**
    * Remove a text listener.
    */
   public void removeTextListener(TextListener l) {
      textListeners.removeElement(l);
   }

   /**
    * Create the drop down: the tree.
    */
   @Override
   protected JPanel createMenu() {
      JPanel menu = new JPanel(new BorderLayout());
      JScrollPane pane = new JScrollPane(tree);

      pane.setPreferredSize(new Dimension(Math.max(200, getSize().width), 200));
      menu.add(pane, BorderLayout.CENTER);
      return menu;
   }

   private void fireText() {
      TextEvent evt = new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED);
      Vector list = (Vector) textListeners.clone();

      for(int i = 0; i < list.size(); i++) {
         ((TextListener) list.elementAt(i)).textValueChanged(evt);
      }
   }

   private STree tree = new STree();
   private Vector textListeners = new Vector();
}
