package fendato.sree.viewer;

import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.util.Catalog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * A pane that edits the parameters of a replet request as a table of names
 * and values (values are kept as the text typed). Every change is told to a
 * content pane, which marks its panel changed.
 */
public class RequestPane extends JPanel {
   /**
    * Create a request pane.
    * @param params the parameters whose names are listed first, or null.
    * @param content the pane told of the changes.
    */
   public RequestPane(RepletParameters params, final ContentPane content) {
      super(new BorderLayout());

      Catalog catalog = Catalog.getCatalog();

      model.setColumnIdentifiers(new Object[] {
         catalog.getString("Name"), catalog.getString("Value")});

      for(int i = 0; params != null && i < params.getParameterCount(); i++) {
         model.addRow(new Object[] {params.getParameter(i).getName(), ""});
      }

      JButton addB = new JButton(catalog.getString("Add"));
      JButton removeB = new JButton(catalog.getString("Remove"));
      JPanel buttons = new JPanel();

      buttons.add(addB);
      buttons.add(removeB);
      add(new JScrollPane(table), BorderLayout.CENTER);
      add(buttons, BorderLayout.SOUTH);

      addB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            model.addRow(new Object[] {"", ""});
         }
      });
      removeB.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            int row = table.getSelectedRow();

            if(row >= 0) {
               model.removeRow(row);
            }
         }
      });

      if(content != null) {
         model.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent evt) {
               content.actionPerformed(new ActionEvent(RequestPane.this,
                  ActionEvent.ACTION_PERFORMED, "change"));
            }
         });
      }
   }

   /**
    * Show the parameters of a request.
    */
   public void setRepletRequest(RepletRequest request) {
      model.setRowCount(0);

      for(Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
         String name = (String) names.nextElement();
         Object value = request.getParameter(name);

         model.addRow(new Object[] {name, value == null ? "" : value.toString()});
      }
   }

   /**
    * Get a request with the parameters of the table; rows without a name are
    * left out.
    * @param name the name of the request.
    */
   public RepletRequest getRepletRequest(String name) {
      RepletRequest request = new RepletRequest(name);

      if(table.isEditing()) {
         table.getCellEditor().stopCellEditing();
      }

      for(int i = 0; i < model.getRowCount(); i++) {
         Object pname = model.getValueAt(i, 0);

         if(pname != null && pname.toString().trim().length() > 0) {
            request.setParameter(pname.toString().trim(), model.getValueAt(i, 1));
         }
      }

      return request;
   }

   private DefaultTableModel model = new DefaultTableModel();
   private JTable table = new JTable(model);
}
