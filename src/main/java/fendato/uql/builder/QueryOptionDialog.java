/*
 * Modal dialog that edits an XQuery's folder, description, row limit, timeout, ad hoc visibility
 * and, for some query types, its partition. The constructor loads the query's current values into
 * the widgets. The OK listener writes them back into that same query object and sets the ok flag.
 * Cancel just disposes, so the query is left unchanged. Because the dialog is modal, a caller can
 * show it and then call isOK to learn which button closed it.
 */
package fendato.uql.builder;

import fendato.report.ReportLog;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XPartition;
import fendato.uql.util.Config;
import fendato.util.Catalog;
import fendato.util.gui.CommandPanel;
import fendato.util.gui.Common2D;
import fendato.util.internal.NumField;
import fendato.util.internal.Property2Panel;
import fendato.widget.Grid2Layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * QueryOptionDialog, defines the query related options
 */
public class QueryOptionDialog extends JDialog {
   /**
    * QueryOptionDialog Constructor
    */
   public QueryOptionDialog(Component parent, XQuery query) {
      super(Common2D.findFrame(parent));
      setTitle(catalog.getString("Query Options"));
      setModal(true);

      this.query = query;

      getContentPane().setLayout(new BorderLayout(2, 2));

      DefaultComboBoxModel folders = new DefaultComboBoxModel(
         getFolders(query.getDataSource()));
      // The "(none)" entry sits at index 0, ahead of the data source's folders, so the OK listener
      // can treat index 0 as "no folder".
      folders.insertElementAt(catalog.getString("(none)"), 0);
      folderCB = new JComboBox(folders);

      JPanel namePanel = new JPanel();

      Grid2Layout layout = new Grid2Layout(new Insets(4, 4, 1, 4));
      namePanel.setLayout(layout);
      namePanel.add(new JLabel(catalog.getString("Query") + ":"), 
         layout.at(0, 0, 1, 1, Grid2Layout.RIGHT));
      namePanel.add(nameTF, layout.at(0, 1, 1, 1,
         Grid2Layout.FILL_H).setWeightX(10));
      namePanel.add(new JLabel(catalog.getString("Folder") + ":"),
         layout.at(1, 0, 1, 1, Grid2Layout.RIGHT));
      namePanel.add(folderCB, layout.at(1, 1, 1, 1,
         Grid2Layout.FILL_H).setWeightX(10));

      nameTF.setText(query.getName());
      // The name is shown for reference only; the OK listener never writes it back.
      nameTF.setEditable(false);

      if(query.getFolder() == null) {
         folderCB.setSelectedIndex(0);
      }
      else {
         folderCB.setSelectedItem(query.getFolder());
      }

      getContentPane().add(namePanel, BorderLayout.NORTH);

      Property2Panel panel = new Property2Panel();

      JScrollPane descPane = new JScrollPane(descTF);
      // The partition row is added only when Config returns a model handler class for this query
      // type; otherwise modelCombo stays null.
      boolean hasPartition =
         Config.getModelHandlerClass(query.getType()) != null;

      descPane.setPreferredSize(new Dimension(300, 100));
      descPane.setMinimumSize(new Dimension(300, 100));

      // The array has a fourth row only when hasPartition is true, and that row is filled in the
      // partition branch below; for example, three rows give Options with row limit, timeout and
      // visibility only.
      Object[][] query_prop = new Object[hasPartition ? 4 : 3][2];
      query_prop[0] = new Object[] {
         catalog.getString("Maximum Number of Rows") + ":", rowlimitTF
      };
      query_prop[1] = new Object[] {
         catalog.getString("Query Timeout (seconds)") + ":", timeoutTF
      };
      query_prop[2] = new Object[] {
         catalog.getString("common.queryOption.showQueryAdhoc"), visibleCB
      };

      if(hasPartition) {
         DefaultComboBoxModel models = new DefaultComboBoxModel();

         try {
            XDataModel model = XFactory.getRepository().getDataModel(
               query.getDataSource().getName());
            // If there is no data model, the enumeration is null, the loop is skipped, and the
            // list holds just "None".
            Enumeration en = model == null ? null : model.getPartitions();
            Vector parts = new Vector();

            while(en != null && en.hasMoreElements()) {
               parts.addElement(((XPartition) en.nextElement()).getName());
            }

            Collections.sort(parts);
            // "None" is inserted after sorting so it stays at index 0, which the OK listener maps
            // to a null partition.
            parts.insertElementAt(catalog.getString("None"), 0);
            models = new DefaultComboBoxModel(parts);
         }
         catch(Exception ex) {
            // If the lookup fails, models is still the empty model created above, so the combo has
            // no entries.
            ReportLog.print(ex);
         }

         modelCombo = new JComboBox(models);
         String partition = query.getPartition();

         if(partition == null) {
            // The size check covers the empty model left by a failed lookup, where index 0 does
            // not exist.
            if(models.getSize() > 0) {
               modelCombo.setSelectedIndex(0);
            }
         }
         else {
            modelCombo.setSelectedItem(partition);
         }

         query_prop[3] = new Object[] {
            catalog.getString("Related Partition") + ":", modelCombo
         };
      }

      panel.add(catalog.getString("Options"), query_prop);
      panel.add(catalog.getString("Description"),
                new Object[][] {{ descPane }});

      getContentPane().add(panel, BorderLayout.CENTER);
      JPanel panel2 = new CommandPanel();
      panel2.add(okB);
      panel2.add(cancelB);

      getContentPane().add(panel2, BorderLayout.SOUTH);
      okB.addActionListener(okListener);
      cancelB.addActionListener(cancelListener);

      if(query.getDescription() != null) {
         descTF.setText(query.getDescription());
      }

      // The number fields and the checkbox start from the query's current settings.
      rowlimitTF.setValue(query.getMaxRows());
      timeoutTF.setValue(query.getTimeout());
      visibleCB.setSelected(query.isVisible());

      // component names let GUI testing tools identify these components
      nameTF.setName("QueryName"); // query name
      descTF.setName("QueryDescription"); // query description
      rowlimitTF.setName("QueryMaxRows"); // query max rows
      timeoutTF.setName("QueryTimeout"); // query timeout seconds
      visibleCB.setName("QueryShownInAdhoc"); // show in ad hoc maker
   }

   /**
    * Check status of dialog.
    */
   public boolean isOK() {
      return ok;
   }

   @Override
   public void setEnabled(boolean b) {
      // This only toggles the folder combo, and when it is disabled it resets the combo to
      // "(none)", so OK then clears the folder.
      folderCB.setEnabled(b);

      if(!folderCB.isEnabled()) {
         folderCB.setSelectedIndex(0);
      }
   }

   /**
   *  Get the folders of the data source.
   */
   private Object[] getFolders(XDataSource source) {
      return source.getFolders();
   }

   /**
    * Check if the query is in the repository.
    */
   private boolean containsInRepository(XQuery query) {
      try {
         // This returns false both when the repository has no query of that name and when the
         // lookup throws.
         return XFactory.getRepository().getQuery(query.getName()) != null;
      }
      catch(Exception e) {
         return false;
      }
   }

   /**
    * Ok listener.
    */
   ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // An index below 1 covers both the "(none)" entry at 0 and -1, where nothing is selected;
         // both store a null folder.
         if(folderCB.getSelectedIndex() < 1) {
            QueryOptionDialog.this.query.setFolder(null);
         }
         else {
            QueryOptionDialog.this.query.setFolder(
              (String) folderCB.getSelectedItem());
         }

         QueryOptionDialog.this.query.setDescription(descTF.getText());
         QueryOptionDialog.this.query.setMaxRows(rowlimitTF.intValue());
         QueryOptionDialog.this.query.setTimeout(timeoutTF.intValue());
         QueryOptionDialog.this.query.setVisible(visibleCB.isSelected());

         // With no partition row, the query's partition is left untouched. With an empty combo,
         // the index is -1, so the else branch stores the null selected item.
         if(modelCombo != null) {
            if(modelCombo.getSelectedIndex() == 0) {
               query.setPartition(null);
            }
            else {
               query.setPartition((String) modelCombo.getSelectedItem());
            }
         }

         // The ok flag is set before dispose, so isOK reports true once the modal dialog returns
         // control to the caller.
         ok = true;
         QueryOptionDialog.this.dispose();
      }
   };

   /**
    * Cancel listener.
    */
   ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // Only dispose runs here, so ok stays false and none of the query's setters are called.
         QueryOptionDialog.this.dispose();
      }
   };

   // member vars
   private Catalog catalog = Catalog.getCatalog();
   private XQuery query;
   private boolean ok = false;
   /**
    * Field initializers run in textual order, so catalog is already set when these button labels
    * are looked up.
    */
   private JButton okB = new JButton(catalog.getString("OK"));
   private JButton cancelB = new JButton(catalog.getString("Cancel"));
   private JTextField nameTF = new JTextField(25);
   private JComboBox folderCB;
   private JTextArea descTF = new JTextArea();
   private NumField rowlimitTF = new NumField(5, true);
   private NumField timeoutTF = new NumField(5, true);
   private JCheckBox visibleCB = new JCheckBox("");
   /**
    * A null value here marks that the partition row was never built; the OK listener checks this.
    */
   private JComboBox modelCombo = null;
}
