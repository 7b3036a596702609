package fendato.report.design.binding;

import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.OrderInfo;
import fendato.util.Catalog;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * SortPane edits the order of a group column of the group pane: ascending,
 * descending or as the data comes, and the named groups its values are
 * gathered in (edited in the named group dialog).
 */
class SortPane extends JPanel {
   /**
    * Create the pane; it shows nothing to edit until populate is called.
    */
   public SortPane() {
      setLayout(new FlowLayout(FlowLayout.LEFT));
      add(new JLabel(Catalog.getString("Sort")));
      add(orderCB);
      add(groupB);
      groupB.addActionListener(groupListener);
      setEnabled();
   }

   /**
    * Show the order of a group column.
    * @param order the order, edited on a copy.
    * @param columns the columns the named group conditions may test.
    * @param field the group column.
    */
   public void populate(OrderInfo order, ColumnInfo columns, Field field) {
      this.order = order == null ? new OrderInfo() : (OrderInfo) order.clone();
      this.columns = columns;
      this.field = field;

      for(int i = 0; i < ORDERS.length; i++) {
         if(ORDERS[i] == this.order.getOrder()) {
            orderCB.setSelectedIndex(i);
         }
      }

      setEnabled();
   }

   /**
    * Get the order edited, null if none was shown.
    */
   public OrderInfo getSort() {
      if(order != null) {
         order.setOrder(ORDERS[orderCB.getSelectedIndex()]);
      }

      return order;
   }

   /**
    * Enable or disable the pane.
    */
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      setEnabled();
   }

   /**
    * Enable the order and the named groups when the pane is enabled and
    * shows a group column.
    */
   public void setEnabled() {
      boolean enabled = isEnabled() && order != null;

      orderCB.setEnabled(enabled);
      groupB.setEnabled(enabled && field != null);
   }

   // open the named group dialog on the order shown; it writes the
   // groups back into the order when OK is pressed
   private ActionListener groupListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, SortPane.this);
         NamedGroupDialog dialog = new NamedGroupDialog(frame, columns, order);

         dialog.pack();
         dialog.setLocationRelativeTo(SortPane.this);
         dialog.setVisible(true);
      }
   };

   private static final int[] ORDERS = {
      OrderInfo.SORT_ASC, OrderInfo.SORT_DESC, OrderInfo.SORT_ORIGINAL};
   private JComboBox orderCB = new JComboBox(new String[] {
      Catalog.getString("Ascending"), Catalog.getString("Descending"),
      Catalog.getString("Original")});
   private JButton groupB = new JButton(Catalog.getString("Named Groups") + "...");
   private OrderInfo order;
   private ColumnInfo columns;
   private Field field;
}
