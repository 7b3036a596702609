/*
 * A Swing panel that edits the connection settings of a DB2Domain and shows its cubes, dimensions
 * and levels as a tree whose level names can be renamed. Six text fields share one document
 * listener, which copies their trimmed text into private string fields and calls valueChanged. The
 * Test and Retrieve Metadata buttons first run verifyFields, which writes the field values into
 * the domain before connecting or fetching metadata. populate reloads the fields from the domain
 * with the listeners detached, rebuilds the tree and then defers to the superclass. Level renames
 * pass through the mouse adapter, which records the selected node, and then the cell editor
 * listener, which checks and applies the new name.
 */
package fendato.analytic.olap.db2.gui;

import fendato.analytic.olap.db2.DB2Cube;
import fendato.analytic.olap.db2.DB2CubeMember;
import fendato.analytic.olap.db2.DB2Dimension;
import fendato.analytic.olap.db2.DB2Domain;
import fendato.analytic.olap.db2.DB2OlapConnector;
import fendato.report.ReportLog;
import fendato.uql.builder.DomainProperty;
import fendato.util.Catalog;
import fendato.util.gui.GuiTool;
import fendato.util.internal.Property2Panel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Property panel for DB2 OLAP data source.
 */
public class DB2Property extends DomainProperty {
   /**
    * Constructor.
    */
   public DB2Property() {
      // Java runs this class's field initializers right after super() returns, so the text fields,
      // buttons, tree and listeners below already exist when the panel is laid out here.
      super();
      layoutUIComponent();
   }

   /**
    * Builds two tabs: "Properties" holds a labelled grid of the six connection fields plus a row
    * with both buttons under an empty label, and "Level Names" holds the level tree in its scroll
    * pane.
    */
   @Override
   protected void addUIComponent(JPanel dialogPane) {
      JTabbedPane tabbedPane = new JTabbedPane();
      JPanel domainPane = new JPanel();
      JPanel levelPane = new JPanel();
      Property2Panel dataPane = new Property2Panel();

      dialogPane.setLayout(new BorderLayout());
      domainPane.setLayout(new BorderLayout());
      levelPane.setLayout(new BorderLayout());

      dataPane.add(catalog.getString("Essbase OLAP Datasource"),
         new Object[][]{
         {catalog.getString("Username") + ":", usernameTF},
         {catalog.getString("Password") + ":", passwordTF},
         {catalog.getString("Domain Name") + ":", domainNameTF},
         {catalog.getString("Enterprise Services Server Name") + ":",
         eesServerNameTF},
         {catalog.getString("Essbase OLAP Server Name") + ":",
          olapServerNameTF},
         {catalog.getString("Port") + ":", portTF},
         {"", new Object[]{
            testB, metaDataB}
         }
      });

      // Listeners are attached once here; populate detaches and reattaches them around its own
      // setText calls.
      usernameTF.getDocument().addDocumentListener(documentListener);
      passwordTF.getDocument().addDocumentListener(documentListener);
      domainNameTF.getDocument().addDocumentListener(documentListener);
      eesServerNameTF.getDocument().addDocumentListener(documentListener);
      olapServerNameTF.getDocument().addDocumentListener(documentListener);
      portTF.getDocument().addDocumentListener(documentListener);
      testB.addActionListener(actionListener);
      metaDataB.addActionListener(actionListener);
      domainPane.add(dataPane, BorderLayout.CENTER);
      levelPane.add(levNameSP, BorderLayout.CENTER);
      tabbedPane.addTab(catalog.getString("Properties"), domainPane);
      tabbedPane.addTab(catalog.getString("Level Names"), levelPane);
      dialogPane.add(tabbedPane);
   }

   /**
    * Build the level tree of this object.
    */
   private void buildTree() {
      // Rebuilds the tree in three tiers under the hidden root: cube name strings, then dimension
      // name strings, then one leaf per level. Each leaf's user object is the DB2CubeMember
      // itself, so the editor listener can rename the member directly.
      Enumeration cube = ((DB2Domain) getDomain()).getCubes();
      DefaultMutableTreeNode root =
         (DefaultMutableTreeNode) levTree.getModel().getRoot();
      DefaultMutableTreeNode cnode;
      DefaultMutableTreeNode dnode;
      DefaultMutableTreeNode mnode;

      // With the root hidden, cubes appear as top rows. Clearing the root's children first keeps
      // repeated calls from stacking duplicate cubes, and it also removes the sample nodes a
      // no-argument JTree starts with.
      levTree.setRootVisible(false);
      root.removeAllChildren();

      // With no cube enumeration the tree is simply left empty.
      if(cube == null) {
         return;
      }

      while(cube.hasMoreElements()) {
         DB2Cube c = (DB2Cube) cube.nextElement();

         cnode = new DefaultMutableTreeNode(c.getName());
         root.add(cnode);

         Enumeration e = c.getDimensions();
         
         while(e.hasMoreElements()) {
            DB2Dimension dim = (DB2Dimension) e.nextElement();

            dnode = new DefaultMutableTreeNode(dim.getName());
            cnode.add(dnode);

            int levelCount = dim.getLevelCount();

            // Levels are read by index from 0 to getLevelCount()-1. A dimension with a count of 0
            // becomes a childless, leaf-like node.
            for(int i = 0; i < levelCount; i++) {
               DB2CubeMember level = (DB2CubeMember) dim.getLevelAt(i);

               mnode = new DefaultMutableTreeNode(level);
               dnode.add(mnode); 
            } 
         } 
      }
   }

   /**
    * Populate the property dialog with the data from domain.
    */
   public void populate() {
      // Copies the domain's stored values into the string fields, which then mirror what is shown.
      DB2Domain domain = (DB2Domain) getDomain();

      username = domain.getUserName();
      password = domain.getPassword();
      domainName = domain.getDomainName();
      eesServerName = domain.getEesServerName();
      olapServerName = domain.getOlapServerName();
      port = domain.getPort();

      // Listeners are removed so that the setText calls below do not run changedUpdate and call
      // valueChanged merely because values were loaded.
      usernameTF.getDocument().removeDocumentListener(documentListener);
      passwordTF.getDocument().removeDocumentListener(documentListener);
      domainNameTF.getDocument().removeDocumentListener(documentListener);
      eesServerNameTF.getDocument().removeDocumentListener(documentListener);
      olapServerNameTF.getDocument().removeDocumentListener(documentListener);
      portTF.getDocument().removeDocumentListener(documentListener);

      usernameTF.setText(username);
      passwordTF.setText(password);
      domainNameTF.setText(domainName);
      eesServerNameTF.setText(eesServerName);
      olapServerNameTF.setText(olapServerName);
      portTF.setText(port);

      usernameTF.getDocument().addDocumentListener(documentListener);
      passwordTF.getDocument().addDocumentListener(documentListener);
      domainNameTF.getDocument().addDocumentListener(documentListener);
      eesServerNameTF.getDocument().addDocumentListener(documentListener);
      olapServerNameTF.getDocument().addDocumentListener(documentListener);
      portTF.getDocument().addDocumentListener(documentListener);

      // The nodes are changed directly rather than through model events, so updateUI is called
      // afterwards to make the tree redraw the new structure.
      buildTree();

      levTree.updateUI();
      levTree.setEditable(true);
      // The remove-then-add pairs keep repeated populate calls, such as the one after
      // retrieveMetaData, from registering the same listener twice.
      levTree.removeMouseListener(mouseAdapter);
      levTree.addMouseListener(mouseAdapter);
      levTree.getCellEditor().removeCellEditorListener(editorListener);
      levTree.getCellEditor().addCellEditorListener(editorListener);
      // With this set, leaving an edit (for example by clicking another node) commits it and fires
      // editingStopped rather than discarding it.
      levTree.setInvokesStopCellEditing(true);

      // The button reads "Refresh Metadata" when the domain already has at least one cube, and
      // "Retrieve Metadata" otherwise. getCubes is called afresh for the check, so a new
      // enumeration is tested.
      if(((DB2Domain) getDomain()).getCubes() != null &&
         ((DB2Domain) getDomain()).getCubes().hasMoreElements()) {
         metaDataB.setText(catalog.getString("Refresh Metadata"));
      }
      else {
         metaDataB.setText(catalog.getString("Retrieve Metadata"));
      }

      // The superclass refresh runs last, after the fields and tree hold the domain's values.
      super.populate();
   }

   /**
    * One listener serves all six documents. The changed field is found by comparing the event's
    * document with each field's document, and only that field's string copy is updated.
    */
   private final DocumentListener documentListener = new DocumentListener() {
      public void changedUpdate(DocumentEvent e) {
         DB2Domain domain = (DB2Domain) getDomain();

         if(e.getDocument() == usernameTF.getDocument()) {
            username = usernameTF.getText().trim();
         }
         else if (e.getDocument() == passwordTF.getDocument()) {
            // The password is read from the field's char array and turned into a string before
            // trimming.
            password = new String(passwordTF.getPassword()).trim();
         }
         else if(e.getDocument() == domainNameTF.getDocument()) {
            domainName = domainNameTF.getText().trim();
         }
         else if(e.getDocument() == eesServerNameTF.getDocument()) {
            eesServerName = eesServerNameTF.getText().trim();
         }
         else if(e.getDocument() == olapServerNameTF.getDocument()) {
           olapServerName = olapServerNameTF.getText().trim();
         }
         else if(e.getDocument() == portTF.getDocument()) {
            port = portTF.getText().trim();
         }

         // Runs for every insert, remove or change, including single keystrokes.
         valueChanged();
      }

      // Removals and insertions are treated the same as changes, so every edit refreshes the
      // matching string field.
      public void removeUpdate(DocumentEvent e) {
         changedUpdate(e);
      }

      public void insertUpdate(DocumentEvent e) {
         changedUpdate(e);
      }
   };

   private final ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // The wait cursor is shown while test or retrieveMetaData runs synchronously on the event
         // thread. Both methods catch their own exceptions, so control returns here to restore the
         // default cursor.
         if(e.getSource() == testB) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            test();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }

         if(e.getSource() == metaDataB) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            retrieveMetaData();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
         }
      }
   };

   /**
    * Test connection of this object.
    */
   private void test() {
      try {
         // verifyFields(true) reports a bad field in a dialog and, on success, copies all fields
         // into the domain, which the connector then uses.
         if(!verifyFields(true)) {
            return;
         }

         DB2OlapConnector connector = new DB2OlapConnector();

         connector.setDomain(getDomain());
         connector.testConnection();
      }
      catch(Exception e) {
         // On any exception the user sees the exception message in an error dialog and the error
         // is logged. The early return keeps the success dialog from also appearing.
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.testNotSuccess", e.getMessage()),
            catalog.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
         ReportLog.print(e, ReportLog.ERROR);

         return;
      }

      GuiTool.showMessageDialog(this,
         catalog.getString("viewer.common.olap.testSuccess"),
         catalog.getString("Success"), JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * Retrieve the meta data of this DB2 OLAP object.
    */
   protected void retrieveMetaData() {
      // The fields are verified and written into the domain before its metadata is fetched.
      // populate then rebuilds the tree and relabels the button from the new cube list.
      try {
         if(!verifyFields(true)) {
            return;
         }

         ((DB2Domain) getDomain()).getMetaData();
         populate();
      }
      catch(Exception ex) {
         // A failed fetch shows the exception message, logs it and returns before the cube-count
         // message below.
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.retrieveMetadataError",
               ex.getMessage()),
            catalog.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
         ReportLog.print(ex, ReportLog.ERROR);

         return;
      }
      
      // The fetch can succeed yet yield no cubes. That case gets an error dialog instead of the
      // success message.
      if(((DB2Domain) getDomain()).getCubes() != null &&
         ((DB2Domain) getDomain()).getCubes().hasMoreElements()) {
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.metadataRetrieved"),
            catalog.getString("Success"), JOptionPane.INFORMATION_MESSAGE);
      }
      else {
         GuiTool.showMessageDialog(this,
            catalog.getString("viewer.common.olap.cubesNotFound"),
            catalog.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Verify the fields of this domain.
    */
   public boolean verifyFields(boolean msg) {
      // Checks the fields in a fixed order and stops at the first failure. An empty field is
      // refilled with the domain's stored value, both in the string copy and on screen, so the
      // form never keeps a blank. msg chooses between an error dialog and a logged warning.
      DB2Domain domain = (DB2Domain) getDomain();
      final String error = catalog.getString("Invalid Field");

      if(usernameTF.getText().trim().length() == 0) {
         username = domain.getUserName();
         // Because the document listener is attached here, this setText also runs changedUpdate
         // and valueChanged.
         usernameTF.setText(username);

         String text = catalog.getString("viewer.db2Prop.usernameEmpty");

         if(msg) {
            GuiTool.showMessageDialog(this, text, error,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(text, ReportLog.WARNING);
         }

         return false;
      }

      if(new String(passwordTF.getPassword()).trim().length() == 0) {
         password = domain.getPassword();
         passwordTF.setText(password);

         String text = catalog.getString("viewer.db2Prop.pwdEmpty");

         if(msg) {
            GuiTool.showMessageDialog(this, text, error,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(text, ReportLog.WARNING);
         }

         return false;
      }

      if(domainNameTF.getText().trim().length() == 0) {
         domainName = domain.getDomainName();
         domainNameTF.setText(domainName);

         String text = catalog.getString("viewer.db2Prop.domainNameEmpty");

         if(msg) {
            GuiTool.showMessageDialog(this, text, error,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(text, ReportLog.WARNING);
         }

         return false;
      }

      if(eesServerNameTF.getText().trim().length() == 0) {
         eesServerName = domain.getEesServerName();
         eesServerNameTF.setText(eesServerName);

         String text = catalog.getString("viewer.db2Prop.enterpriseServerNameEmpty");

         if(msg) {
            GuiTool.showMessageDialog(this, text, error,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(text, ReportLog.WARNING);
         }

         return false;
      }

      if(olapServerNameTF.getText().trim().length() == 0) {
         olapServerName = domain.getOlapServerName();
         olapServerNameTF.setText(olapServerName);

         String text = catalog.getString("viewer.essbaseOlAP.ServerNameEmpty");

         if(msg) {
            GuiTool.showMessageDialog(this, text, error,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(text, ReportLog.WARNING);
         }

         return false;
      }

      if(portTF.getText().trim().length() == 0) {
         port = domain.getPort();
         portTF.setText(port);

         String text = catalog.getString("viewer.db2Prop.portNumEmpty");

         if(msg) {
            GuiTool.showMessageDialog(this, text, error,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(text, ReportLog.WARNING);
         }

         return false;
      }

      // The port must parse as an int. For example, "5001" passes, while "50a1" throws, and the
      // field reverts to the domain's port.
      try {
         Integer.parseInt(portTF.getText().trim());
      }
      catch(Exception ex) {
         port = domain.getPort();
         portTF.setText(port);

         String text = catalog.getString("viewer.db2Prop.invalidPortNum");

         if(msg) {
            GuiTool.showMessageDialog(this, text, error,
               JOptionPane.ERROR_MESSAGE);
         }
         else {
            ReportLog.print(text, ReportLog.WARNING);
         }

         return false;
      }

      // Reached only when all six checks pass. The trimmed field values are then written into the
      // domain together.
      domain.setUserName(usernameTF.getText().trim());
      domain.setPassword(new String(passwordTF.getPassword()).trim());
      domain.setDomainName(domainNameTF.getText().trim());
      domain.setEesServerName(eesServerNameTF.getText().trim());
      domain.setOlapServerName(olapServerNameTF.getText().trim());
      domain.setPort(portTF.getText().trim());

      return true;
   }

   /**
    * Verify the contents on the property panel.
    */
   public boolean verify(boolean msg) {
      // A panel is complete only if its fields are valid and the domain has at least one cube. The
      // second check means metadata must have been retrieved before the panel can be accepted.
      if(!verifyFields(msg)) {
         return false;
      }

      if(((DB2Domain) getDomain()).getCubes() != null &&
      ((DB2Domain) getDomain()).getCubes().hasMoreElements()) {
         return true;
      }

      // A missing cube list is shown as a warning dialog titled "Retrieve Metadata" when msg is
      // set, or logged at error level otherwise.
      String text = catalog.getString("viewer.cubes.notInit");

      if(msg) {
         GuiTool.showMessageDialog(this, text,
            catalog.getString("Retrieve Metadata"),
            JOptionPane.WARNING_MESSAGE);
      }
      else {
         ReportLog.print(text, ReportLog.ERROR);
      }

      return false;
   }

   /**
    * Mouse adapter for tree.
    */
   MouseAdapter mouseAdapter = new MouseAdapter() {
      // Records the selected path, its node and the node's original user object before any edit
      // begins, so that editorListener can put the original back if the new name is rejected.
      public void mousePressed(MouseEvent e) {
         JTree tree = (JTree)e.getSource();
         selectedPath = tree.getSelectionPath();

         if (selectedPath != null) {
            selectedNode = selectedPath.getLastPathComponent();
            selectedLevel = ((DefaultMutableTreeNode) selectedNode).
               getUserObject();

            // Only leaves start editing; cube and dimension rows switch editing off. A dimension
            // with no levels is also a leaf and can be edited, but editorListener only applies
            // names when the user object is a DB2CubeMember.
            if(((DefaultMutableTreeNode) selectedNode).isLeaf()) {
               tree.setEditable(true);
               tree.startEditingAtPath(selectedPath);
            }
            else {
               tree.setEditable(false);
            }
         }
      }
   };

   /**
    * The CellEditorListener to listen for changes made in the jtree.
    */
   CellEditorListener editorListener = new CellEditorListener() {
      public void editingCanceled(ChangeEvent e) {}

      // The editor's value is cast to String, which is what the tree's text editor yields for the
      // typed name.
      public void editingStopped(ChangeEvent e) {
         CellEditor ce = (CellEditor)e.getSource();
         String newName = (String) ce.getCellEditorValue();

         // A blank name is rejected. setUserObject restores the original member on the node, in
         // case the tree model has already replaced it with the edited text, and reloadTree
         // refreshes the view.
         if (newName.trim().equals("")) {
            GuiTool.showMessageDialog(getParent(), //parent frame
               catalog.getString("viewer.db2Prop.levelNameBlank"),
               catalog.getString("ERROR"), JOptionPane.ERROR_MESSAGE);

            ((DefaultMutableTreeNode)selectedNode).setUserObject(
               selectedLevel);
            reloadTree();

            return;
         }

         // Names containing "^" are rejected the same way as blank names.
         if (newName.trim().indexOf("^") >= 0) {
            GuiTool.showMessageDialog(getParent(), //parent frame
               catalog.getString("viewer.db2Prop.levelNameError"),
               catalog.getString("ERROR"), JOptionPane.ERROR_MESSAGE);

            ((DefaultMutableTreeNode)selectedNode).setUserObject(
               selectedLevel);
            reloadTree();

            return;
         }

         // Counts the siblings under the same dimension whose name equals newName, comparing
         // either the member's name or a plain String user object.
         if (selectedLevel instanceof DB2CubeMember) {
            Enumeration children = ((DefaultMutableTreeNode)selectedNode).
               getParent().children();
            DefaultMutableTreeNode child;
            Object level;
            DB2CubeMember member;
            String memberName;
            int existCount = 0;

            while (children.hasMoreElements()) {
               child = (DefaultMutableTreeNode) children.nextElement();
               level = child.getUserObject();

               if (level instanceof DB2CubeMember) {
                  member = (DB2CubeMember) level;
                  memberName = member.getName();

                  if (memberName.equals(newName)) {
                     existCount++;
                  }
               }
               else if (level instanceof String) {
                  memberName = (String) level;

		  if (memberName.equals(newName)) {
                     existCount++;
                  }
               }
            }

            // When the edited node already holds the new text as a String, it counts once itself,
            // so 2 means exactly one other sibling shares the name. For example, with siblings
            // "Year" and "Quarter", renaming "Quarter" to "Year" gives a count of 2 and is
            // rejected.
            if (existCount == 2) {
               GuiTool.showMessageDialog(getParent(), //parent frame
                  catalog.getString("viewer.DB2Prop.cube"),
                  catalog.getString("ERROR"), JOptionPane.ERROR_MESSAGE);

               ((DefaultMutableTreeNode)selectedNode).setUserObject(
                  selectedLevel);
               reloadTree();
            }
            else {
               (( DB2CubeMember) selectedLevel).setName(newName);
               ((DefaultMutableTreeNode)selectedNode).setUserObject(
                  selectedLevel);
               // On acceptance the member itself is renamed and put back on the node. valueChanged
               // then marks the panel changed before the view is refreshed.
               valueChanged();
               reloadTree();
            }
         }
      }
   };

   /**
    * Reload the tree.
    */
   protected void reloadTree() {
      // Calls only the superclass refresh, so the fields and tree structure are left as they are
      // instead of being rebuilt from the domain.
      super.populate();
   }

   /**
    * Catalog for user locale.
    */
   protected Catalog catalog = Catalog.getCatalog();

   /**
    * The username of the DB2 OLAP connection.
    */
   private JTextField usernameTF = new JTextField(20);

   /**
    * The password of the DB2 OLAP connection.
    */
   private JPasswordField passwordTF = new JPasswordField(20);

   /**
    * The ESSBASE domain name of the DB2 OLAP connection.
    */
   private JTextField domainNameTF = new JTextField(20);

   /**
    * The ESSBASE Enterprise Services server name of the DB2 OLAP connection.
    */
   private JTextField eesServerNameTF = new JTextField(20);

   /**
    * The ESSBASE OLAP server name of the DB2 OLAP connection.
    */
   private JTextField olapServerNameTF = new JTextField(20);

   /**
    * The port number of the DB2 OLAP connection.
    */
   private JTextField portTF = new JTextField(4);

   /**
    * Button for test the DB2 OLAP connection.
    */
   protected JButton testB = new JButton(catalog.getString("Test"));

   /**
    * Button for retrieve meta data.
    */
   protected JButton metaDataB =  new JButton();

   /**
    * String copies of the six fields. populate and verifyFields load them from the domain, and the
    * document listener keeps them in step with typing.
    */
   private String username = "";
   private String password = "";
   private String domainName = "";
   private String eesServerName = "";
   private String olapServerName = "";
   /**
    * "5001" is the port shown until populate loads the domain's own value.
    */
   private String port = "5001";

   /**
    * The tree keeps the default model created by the no-argument JTree; buildTree fills it by
    * editing the model's root node directly.
    */
   private JTree levTree = new JTree();
   private JScrollPane levNameSP = new JScrollPane(levTree);
   /**
    * Written by mouseAdapter on each press and read by editorListener. selectedLevel keeps the
    * node's original user object so that a rejected rename can be undone.
    */
   private Object selectedNode = null;
   private Object selectedLevel = null;
   private TreePath selectedPath = null;
}
