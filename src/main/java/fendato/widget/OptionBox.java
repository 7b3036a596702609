package fendato.widget;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

/**
 * OptionBox shows a group of check boxes in a grid, each with a label and
 * the value it stands for. Any number of them can be selected.
 */
public class OptionBox extends JPanel implements ItemSelectable {
   /**
    * Create an option box.
    */
   public OptionBox() {
      this(1, 1);
   }

   /**
    * Create an option box.
    * @param rows the rows of the grid, 0 for as many as needed.
    * @param cols the boxes in a row, 0 for as many as needed.
    */
   public OptionBox(int rows, int cols) {
      super(new BorderLayout());
      // a grid needs rows or columns
      pnl.setLayout(new GridLayout(rows, rows == 0 && cols == 0 ? 1 : cols));
      add(pnl, BorderLayout.CENTER);
   }

   /**
    * Show a title around the boxes.
    */
   public void setTitle(String title) {
      setBorder(new TitledBorder(title));
   }

   /**
    * Add a box.
    * @param idx the position of the box.
    * @param label the label of the box.
    * @param value the value the box stands for.
    */
   public void add(int idx, String label, Object value) {
      JToggleButton box = createCheckbox(label, false);

      box.addItemListener(boxListener);
      int n = pnl.getComponentCount();
      pnl.add(box, idx);

      // boxes after the new one move down one position
      for(int i = n - 1; idx >= 0 && i >= idx; i--) {
         Object v = values.remove("id" + i);

         if(v != null) {
            values.put("id" + (i + 1), v);
         }
      }

      if(value != null) {
         values.put("id" + idx, value);
      }
   }

   /**
    * Select the box of a value.
    */
   public void setSelectedItem(Object value) {
      for(int i = 0; i < pnl.getComponentCount(); i++) {
         if(pnl.getComponent(i) instanceof JToggleButton && value != null &&
            value.equals(getValue("id" + i)))
         {
            ((JToggleButton) pnl.getComponent(i)).setSelected(true);
         }
      }
   }

   /**
    * Get the values of the boxes selected.
    */
   @Override
   public Object[] getSelectedObjects() {
      Vector sel = new Vector();

      for(int i = 0; i < pnl.getComponentCount(); i++) {
         if(pnl.getComponent(i) instanceof JToggleButton &&
            ((JToggleButton) pnl.getComponent(i)).isSelected())
         {
            sel.addElement(getValue("id" + i));
         }
      }

      return sel.toArray();
   }

   /**
    * Add a listener to the boxes selected and unselected.
    */
   @Override
   public void addItemListener(ItemListener l) {
      listeners.addElement(l);
   }

   /**
    * Remove an item listener.
    */
   @Override
   public void removeItemListener(ItemListener l) {
      listeners.removeElement(l);
   }

   /**
    * Get the value of a box.
    * @param id "id" and the position of the box.
    */
   protected Object getValue(String id) {
      return values.get(id);
   }

   /**
    * Create a box.
    */
   protected JToggleButton createCheckbox(String label, boolean state) {
      return new JCheckBox(label, state);
   }

   private ItemListener boxListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent evt) {
         ItemEvent evt2 = new ItemEvent(OptionBox.this, evt.getID(), evt.getItem(),
                                        evt.getStateChange());
         Vector list = (Vector) listeners.clone();

         for(int i = 0; i < list.size(); i++) {
            ((ItemListener) list.elementAt(i)).itemStateChanged(evt2);
         }
      }
   };

   /**
    * The panel of the boxes.
    */
   protected JPanel pnl = new JPanel();
   private Hashtable values = new Hashtable();
   private Vector listeners = new Vector();
}
