/*
 * Property page that lets a user edit an XMLA OLAP connection: server URL, datasource name,
 * datasource info and catalog name. The four text fields are written straight into the
 * SQLServerDomain on every edit by a shared document listener. As a result, each connector that
 * the browse, test and metadata actions create works from whatever the fields currently hold. One
 * action listener sends button clicks to the prompt, test and metadata helpers. verify and
 * verifyFields check the fields in a fixed order and report through either a dialog or the report
 * log.
 */
package fendato.analytic.olap.sqlserver.gui;

import fendato.analytic.olap.sqlserver.SQLServerDomain;
import fendato.analytic.olap.sqlserver.SQLServerOlapConnector;
import fendato.report.ReportLog;
import fendato.uql.builder.DomainProperty;
import fendato.util.Catalog;
import fendato.util.gui.GuiTool;
import fendato.util.internal.Property2Panel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Microsoft SQL Server OLAP domain property dialog.
 */
public class SQLServerProperty extends DomainProperty {
   /**
    * Constructor.
    */
   public SQLServerProperty() {
      // Java runs the field initializers at the bottom of the class before this body, so the text
      // fields, buttons and catalog already exist when the layout is built.
      this.layoutUIComponent();
   }

   /**
    * Add all UI components.
    */
   protected void addUIComponent(JPanel body) {
      body.setLayout(new BorderLayout());

      Property2Panel panel = new Property2Panel();
      body.add(panel, BorderLayout.CENTER);

      // Each row pairs a label with one component or an array of components shown side by side;
      // the last row has a blank label and holds the test and metadata buttons.
      panel.add(catalog.getString("MS SQL Server Olap Datasource"),
         new Object[][] {
            new Object[] { catalog.getString("XMLA URL") + ":", urlTF },
            new Object[] { catalog.getString("Datasource Name") + ":",
               new Object[] { dxNameTF, chooseDxBtn } },
            new Object[] { catalog.getString("Datasource Info") + ":",
               dxInfoTF },
            new Object[] { catalog.getString("Catalog Name") + ":",
               new Object[] { catNameTF, chooseCatBtn } },
            new Object[] { "", new Object[] { testBtn, mdBtn }}
         });

      // One listener serves all four documents and tells them apart by document identity, so every
      // field edit is pushed into the domain.
      urlTF.getDocument().addDocumentListener(documentListener);
      dxNameTF.getDocument().addDocumentListener(documentListener);
      dxInfoTF.getDocument().addDocumentListener(documentListener);
      catNameTF.getDocument().addDocumentListener(documentListener);

      // One listener serves all four buttons and dispatches on the event source.
      chooseDxBtn.addActionListener(actionListener);
      chooseCatBtn.addActionListener(actionListener);
      testBtn.addActionListener(actionListener);
      mdBtn.addActionListener(actionListener);
   }

   /**
    * Populates the dialog with the information of the domain object.
    */
   public void populate() {
      SQLServerDomain domain = (SQLServerDomain) getDomain();
      // A null domain value keeps the current string, which starts as "", so a new domain shows
      // empty fields instead of the text "null".
      urlStr = domain.getURL() == null ? urlStr : domain.getURL();
      dxNameStr = domain.getDatasourceName() == null ? dxNameStr :
         domain.getDatasourceName();
      dxInfoStr = domain.getDatasourceInfo() == null ? dxInfoStr :
         domain.getDatasourceInfo();
      catNameStr = domain.getCatalogName() == null ? catNameStr :
         domain.getCatalogName();

      // These setText calls fire the document listener, which writes the trimmed text back into
      // the domain and sets the enabled state of the datasource browse button.
      urlTF.setText(urlStr);
      dxNameTF.setText(dxNameStr);
      dxInfoTF.setText(dxInfoStr);
      catNameTF.setText(catNameStr);

      // If the domain already has cubes, the button offers a refresh instead of a first retrieval.
      if(domain.getCubes() != null && domain.getCubes().hasMoreElements()) {
         mdBtn.setText(catalog.getString("Refresh Metadata"));
      }

      super.populate();
      // Clears the changed state last, after the programmatic setText calls above have gone
      // through the document listener.
      setValueChanged(false);
   }

   /**
    * List datasources.
    */
   private void promptDataSources() {
      try {
         // The cursor is reset on both paths because the catch block returns before the selection
         // dialog is shown.
         this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

         SQLServerOlapConnector connector = new SQLServerOlapConnector();
         connector.setDomain(this.getDomain());
         // The connector reads the domain, so it uses the URL currently typed in the field; the
         // Hashtable's keys become the datasource names offered.
         datasources = (Hashtable) connector.getDataSources();

         this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
      catch(Exception e) {
         this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.sqlServerProp.getDatasourceError",
            e.getMessage()), catalog.getString("ERROR"),
            JOptionPane.ERROR_MESSAGE);
         ReportLog.print(e, ReportLog.ERROR);
         return;
      }

      // The current trimmed name is passed as the preselected choice, so an unchanged selection
      // shows the same entry.
      Object datasource = GuiTool.showInputDialog(this,
         catalog.getString("viewer.sqlServerProp.chooseDatasource"),
         catalog.getString("XMLA Datasource Selection"),
         JOptionPane.PLAIN_MESSAGE, null, datasources.keySet().toArray(),
         dxNameTF.getText().trim());

      // A null result means the dialog was cancelled and the field is left alone; otherwise
      // setText sends the new name to the domain through the document listener.
      if(datasource != null) {
         dxNameTF.setText((String) datasource);
      }
   }

   /**
    * Show all catalogs for the datasource.
    */
   private void promptCatalogs() {
      try {
         this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
         SQLServerOlapConnector connector = new SQLServerOlapConnector();
         connector.setDomain(this.getDomain());
         // The catalog list depends on the URL and datasource name already stored in the domain.
         catalogs = connector.getCatalogs();

         this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
      catch(Exception e) {
         this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.sqlServerProp.getCatalogError",
            e.getMessage()), catalog.getString("ERROR"),
            JOptionPane.ERROR_MESSAGE);
         ReportLog.print(e, ReportLog.ERROR);
         return;
      }

      Object selected = GuiTool.showInputDialog(this,
         catalog.getString("viewer.sqlServerProp.chooseCatalog"),
         catalog.getString("XMLA Catalog Selection"),
         JOptionPane.PLAIN_MESSAGE, null,
         catalogs, catNameTF.getText().trim());

      if(selected != null) {
         catNameTF.setText((String) selected);
      }
   }

   /**
    * Show a dialog prompting success or failure with an ok button.
    */
   private void test() {
      boolean result = false;

      try {
         // Blank fields stop the test here: verifyFields has already shown its own dialog, and
         // result stays false, so neither a connection attempt nor a success message follows.
         result = this.verifyFields(true);

         if(result) {
            SQLServerOlapConnector connector =
               new SQLServerOlapConnector();
            connector.setDomain(this.getDomain());
            connector.test();
         }
      }
      catch(Exception e) {
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.testNotSuccess",
            e.getMessage()),
            catalog.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
         return;
      }

      // The success dialog appears only when the fields passed and connector.test() returned
      // without throwing.
      if(result) {
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.testSuccess"),
            catalog.getString("Success"), JOptionPane.INFORMATION_MESSAGE);
      }
   }

   /**
    * Retrieve metadata button has been pressed.
    */
   private void retrieveMetaData() {
      try {
         if(!verifyFields(true)) {
            return;
         }

         ((SQLServerDomain) getDomain()).initMD();
         // This calls only the base class populate, not this class's, so the field texts are not
         // rewritten from the domain after initMD.
         super.populate();
      }
      catch(Exception e) {
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.retrieveMetadataError",
            e.getMessage()), catalog.getString("ERROR"),
            JOptionPane.ERROR_MESSAGE);
         return;
      }

      // A null enumeration and an empty one both count as "no cubes" and produce the error dialog.
      if(((SQLServerDomain) getDomain()).getCubes() != null &&
         ((SQLServerDomain) getDomain()).getCubes().hasMoreElements()) {
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.metadataRetrieved"),
            catalog.getString("Success"), JOptionPane.INFORMATION_MESSAGE);
         mdBtn.setText(catalog.getString("Refresh Metadata"));
      }
      else {
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.cubesNotFound"),
            catalog.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Document listener.
    */
   private final DocumentListener documentListener = new DocumentListener() {
      // Every edit is trimmed before it is stored, so typing "  Sales " saves "Sales" into both
      // the string field and the domain.
      public void changedUpdate(DocumentEvent evt) {
         if(evt.getDocument() == urlTF.getDocument()) {
            urlStr = urlTF.getText().trim();
            ((SQLServerDomain) getDomain()).setURL(urlStr);
            // Browsing datasources needs a server, so the button is disabled while the URL is
            // blank.
            chooseDxBtn.setEnabled(urlTF.getText().trim().length() != 0);
         }
         else if(evt.getDocument() == dxNameTF.getDocument()) {
            dxNameStr = dxNameTF.getText().trim();
            ((SQLServerDomain) getDomain()).setDatasourceName(dxNameStr);
         }
         else if(evt.getDocument() == dxInfoTF.getDocument()) {
            dxInfoStr = dxInfoTF.getText().trim();
            ((SQLServerDomain) getDomain()).setDatasourceInfo(dxInfoStr);
         }
         else if(evt.getDocument() == catNameTF.getDocument()) {
            catNameStr = catNameTF.getText().trim();
            ((SQLServerDomain) getDomain()).setCatalogName(catNameStr);
         }

         valueChanged();
      }

      // Insertions and removals take the same path as attribute changes, so every kind of edit is
      // synced.
      public void removeUpdate(DocumentEvent evt) {
         changedUpdate(evt);
      }

      public void insertUpdate(DocumentEvent evt) {
         changedUpdate(evt);
      }
   };

   /**
    * Action listener.
    */
   private final ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
         // The checks are separate ifs, but a click has only one source, so exactly one branch
         // runs.
         if(evt.getSource() == chooseDxBtn) {
            promptDataSources();
         }

         if(evt.getSource() == chooseCatBtn) {
            promptCatalogs();
         }

         if(evt.getSource() == testBtn) {
            // The wait cursor wraps the blocking network call; test() catches its own exceptions,
            // so the default cursor is always restored.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            test();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }

         if(evt.getSource() == mdBtn) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            retrieveMetaData();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }
      }
   };

   /**
    * Returns true if verification ok.
    *
    * @param showDialog <tt>true</tt> to show a warning dialog if not passed;
    * <tt>false</tt> to write a warning into the report log.
    */
   public boolean verify(boolean showDialog) {
      // check for blank values
      if(!verifyFields(showDialog)) {
         // There are three stages, each ending in false: blank fields, then a failed connection
         // test, then missing cubes; true needs all three to pass.
         return false;
      }

      // verify connection string and check that metadata is present
      SQLServerOlapConnector connector =
         new SQLServerOlapConnector();
      connector.setDomain(getDomain());

      try {
         // A connection failure is shown in a dialog when showDialog is set, and is logged
         // otherwise.
         connector.test();
      }
      catch(Exception e) {
         if(showDialog) {
            GuiTool.showMessageDialog(this,
               catalog.getString("viewer.sqlServerProp.serverConnFail",
               e.getMessage()), catalog.getString("Connection Failed"),
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(e, ReportLog.ERROR);
         }

         return false;
      }

      // For example, with valid fields and a reachable server but an empty cube enumeration, the
      // button is reset to "Retrieve Metadata" and verify returns false.
      if(((SQLServerDomain) getDomain()).getCubes() == null ||
         !((SQLServerDomain) getDomain()).getCubes().hasMoreElements()) {
         mdBtn.setText(catalog.getString("Retrieve Metadata"));

         if(showDialog) {
            GuiTool.showMessageDialog(this,
               catalog.getString("viewer.cubes.notInit"),
               catalog.getString("No Metadata"),
               JOptionPane.WARNING_MESSAGE);
         }
         else {
            ReportLog.print("Cubes not initialized, please retrieve " +
               "metadata", ReportLog.ERROR);
         }

         return false;
      }

      return true;
   }

   /**
    * Verify all fields if they contain valid values.
    *
    * @return <tt>true</tt> if all fields have valid values, <tt>false</tt>
    * otherwise.
    */
   private boolean verifyFields(boolean showDialog) {
      final String title = catalog.getString("Invalid Field");

      // Checks run in order (URL, then datasource name, then catalog name) and stop at the first
      // blank one, so only one message is reported per call.
      if(urlTF.getText().trim().length() == 0) {
         urlTF.setText(urlStr);
         String msg = catalog.getString("viewer.sqlServerProp.urlEmpty");

         if(showDialog) {
            GuiTool.showMessageDialog(this, msg, title,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(msg, ReportLog.WARNING);
         }

         return false;
      }
      else {
         // A field that passes has its trimmed text stored into the matching string.
         urlStr = urlTF.getText().trim();
      }

      if(dxNameTF.getText().trim().length() == 0) {
         dxNameTF.setText(dxNameStr);
         String msg =
            catalog.getString("viewer.sqlServerProp.datasourceNameEmpty");

         if(showDialog) {
            GuiTool.showMessageDialog(this, msg, title,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(msg, ReportLog.WARNING);
         }

         return false;
      }
      else {
         dxNameStr = dxNameTF.getText().trim();
      }

      // Datasource info is not checked, so it may be left blank and verification still passes.
      if(catNameTF.getText().trim().length() == 0) {
         catNameTF.setText(catNameStr);
         String msg =
            catalog.getString("viewer.sqlServerProp.catalogNameError");

         if(showDialog) {
            GuiTool.showMessageDialog(this, msg, title,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(msg, ReportLog.WARNING);
         }

         return false;
      }
      else {
         catNameStr = catNameTF.getText().trim();
      }

      return true;
   }

   // ui components
   private Catalog catalog = Catalog.getCatalog();
   /**
    * The numbers are preferred column widths; the URL field is wider than the three name fields.
    */
   private JTextField urlTF = new JTextField(34);
   private JTextField dxNameTF = new JTextField(20);
   private JTextField dxInfoTF = new JTextField(20);
   private JTextField catNameTF = new JTextField(20);

   private JButton chooseDxBtn = new JButton(catalog.getString("Browse Datasources"));
   private JButton chooseCatBtn = new JButton(catalog.getString("Browse Catalogs"));
   private JButton testBtn = new JButton(catalog.getString("Test"));
   private JButton mdBtn = new JButton(catalog.getString("Retrieve Metadata"));

   // property string
   private String urlStr = "";
   /**
    * These strings hold the last trimmed field values; starting them at "" gives populate its
    * fallback when the domain returns null.
    */
   private String dxNameStr = "";
   private String dxInfoStr = "";
   private String catNameStr = "";
   /**
    * Filled by the most recent datasource browse; only its keys are used.
    */
   private Hashtable datasources;
   private String[] catalogs;
}
