package fendato.report.design;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.uql.XDataSource;
import fendato.uql.XQuery;
import fendato.uql.jdbc.JDBCQuery;
import fendato.uql.service.DataSourceRegistry;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.internal.Common2D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A dialog to define a local query, a SQL query kept in the report: its
 * name, its data source and its SQL.
 */
public class LocalQueryDialog extends JDialog {
   /**
    * Define a new local query of a report. When it is saved the listener is
    * told, with the name of the query as the action command.
    * @param comp the parent component.
    * @param report the report that keeps the query.
    * @param listener the listener told of the new query.
    */
   public static void newQuery(Component comp, ReportSheet report, ActionListener listener) {
      LocalQueryDialog dialog = new LocalQueryDialog(comp, report, null);
      dialog.listener = listener;
      Tool.show(dialog);
   }

   /**
    * Edit a local query of a report.
    * @param comp the parent component.
    * @param report the report that keeps the query.
    * @param name the name of the query.
    */
   public static void editQuery(Component comp, ReportSheet report, String name) {
      Tool.show(new LocalQueryDialog(comp, report, report.getQuery(name)));
   }

   /**
    * Create the dialog of a query, null for a new one.
    */
   private LocalQueryDialog(Component comp, ReportSheet report, XQuery query) {
      super(Common2D.findFrame(comp), Catalog.getString("Local Query"), true);
      this.report = report;
      this.query = query;

      String[] names = DataSourceRegistry.getRegistry().getDataSourceNames();

      for(int i = 0; i < names.length; i++) {
         XDataSource ds = DataSourceRegistry.getRegistry().getDataSource(names[i]);

         if(XDataSource.JDBC.equals(ds.getType())) {
            sourceCB.addItem(names[i]);
         }
      }

      if(query != null) {
         nameTF.setText(query.getName());

         if(query.getDataSource() != null) {
            sourceCB.setSelectedItem(query.getDataSource().getName());
         }

         if(query instanceof JDBCQuery) {
            sqlTA.setText(((JDBCQuery) query).getSQLAsString());
         }
      }

      JPanel npane = new JPanel(new GridLayout(2, 2, 5, 5));
      npane.add(new JLabel(Catalog.getString("Name") + ":"));
      npane.add(nameTF);
      npane.add(new JLabel(Catalog.getString("Data Source") + ":"));
      npane.add(sourceCB);

      JPanel bpane = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
      JButton okB = new JButton(Catalog.getString("OK"));
      JButton cancelB = new JButton(Catalog.getString("Cancel"));
      bpane.add(okB);
      bpane.add(cancelB);

      getContentPane().setLayout(new BorderLayout(5, 5));
      getContentPane().add(npane, BorderLayout.NORTH);
      getContentPane().add(new JScrollPane(sqlTA), BorderLayout.CENTER);
      getContentPane().add(bpane, BorderLayout.SOUTH);

      okB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if(save()) {
               dispose();
            }
         }
      });
      cancelB.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dispose();
         }
      });
   }

   /**
    * Keep the query in the report, false if its name or SQL is missing.
    */
   private boolean save() {
      String name = nameTF.getText().trim();
      String sql = sqlTA.getText().trim();

      if(name.length() == 0 || sql.length() == 0) {
         JOptionPane.showMessageDialog(this,
            Catalog.getString("A query needs a name and its SQL!"));
         return false;
      }

      String oname = query == null ? null : query.getName();
      JDBCQuery nquery = query instanceof JDBCQuery ? (JDBCQuery) query : new JDBCQuery();
      nquery.setName(name);
      nquery.setSQLString(sql);

      if(sourceCB.getSelectedItem() != null) {
         nquery.setDataSource(DataSourceRegistry.getRegistry().getDataSource(
            (String) sourceCB.getSelectedItem()));
      }

      try {
         report.updateQuery(nquery, oname);
      }
      catch(Exception ex) {
         ReportLog.print(ex);
         return false;
      }

      if(listener != null) {
         listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name));
      }

      return true;
   }

   private ReportSheet report;
   private XQuery query;
   private ActionListener listener;
   private JTextField nameTF = new JTextField(20);
   private JComboBox sourceCB = new JComboBox();
   private JTextArea sqlTA = new JTextArea(10, 40);
}
