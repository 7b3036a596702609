/*
 * Shows a single-select tree of query names with buttons to clear, create, edit and delete a
 * query. initTree lists the report's local queries, sorted, under LOCAL_QUERY, then the
 * repository's queries, sorted, under their data source names. Selecting a node shows the
 * repository description and recomputes which buttons are enabled. Local queries are created and
 * edited through LocalQueryDialog, and repository queries in the context's XBuildView; each add,
 * delete, rename or change ends in reInitTree, which rebuilds the tree and reapplies the inherited
 * flag.
 */
package fendato.report.design.binding;

import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.design.LocalQueryDialog;
import fendato.report.internal.FilterContext;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.builder.RemoveEvent;
import fendato.uql.builder.RemoveListener;
import fendato.uql.builder.XBuildView;
import fendato.uql.util.Config;
import fendato.util.Catalog;
import fendato.util.RenameEvent;
import fendato.util.RenameListener;
import fendato.util.Tool;
import fendato.widget.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Tab pane for local query pane.
 */
class QueryPane extends TreePane {
   public QueryPane() {
      layoutPane();
   }

   protected void layoutPane() {
      setLayout(new BorderLayout());

      // The tree goes in the centre, the read-only description below it and the button column to
      // its right; selection is limited to one node at a time, and to leaves.
      treescr = new JScrollPane(qtree);
      treescr.setPreferredSize(new Dimension(200, 100));
      add(treescr, BorderLayout.CENTER);
      add(getDescPane(), BorderLayout.SOUTH);
      add(getCommandPane(), BorderLayout.EAST);
      qtree.setMultiSelect(false);
      qtree.setSelectLeafOnly(true);
      // Sets the buttons from the current selection so they start out following setEnabled's
      // rules.
      setEnabled();
   }

   protected void initTree() {
      // The selection listener is detached while nodes are added and reattached at the end, so
      // building the tree does not run the description lookup and button update for each change.
      qtree.removeItemListener(selListener);

      // An exception from the repository is logged, leaving whatever nodes were added before
      // it.
      try {
         // data sources
         XRepository repository = ((FilterContext) context).getRepository();
         Image dicon = Config.getQueryIcon();

         // local queries
         ReportSheet report = ((FilterContext) context).getReport();
         // The report returns names as an Enumeration; they are copied into an array so Tool.qsort
         // can order them.
         Vector nvec = new Vector();
         Enumeration names = report.getQueryNames();

         while(names.hasMoreElements()) {
            nvec.addElement(names.nextElement());
         }

         String[] vec = new String[nvec.size()];
         nvec.copyInto(vec);
         Tool.qsort(vec, true);

         for(int i=0; i<vec.length; i++) {
            // All local keys share the LOCAL_QUERY group, so a query named sales gets the key
            // LOCAL_QUERY + "/sales"; setEnabled and editListener recognize local queries by this
            // prefix.
            String key = LOCAL_QUERY + "/" + vec[i];
            qtree.add(key);

            if(dicon != null) {
               qtree.setIcon(key, new ImageIcon(dicon));
            }
         }

         String[] qvec = repository.getQueryNames();
         Tool.qsort(qvec, true);

         for(int i=0; i<qvec.length; i++) {
            XQuery query = repository.getQuery(qvec[i]);

            // A repository query with no data source has no group to go under, and the getName
            // call below would throw on it, so it is left out.
            if(query.getDataSource() == null) {
               continue;
            }

            // For example, query sales on data source orders gets the key orders/sales.
            String key = query.getDataSource().getName() + "/" + query.getName();
            qtree.add(key);

            if(dicon != null) {
               qtree.setIcon(key, new ImageIcon(dicon));
            }
         }
      }
      catch(Exception e) {
         ReportLog.print(e);
      }

      qtree.addItemListener(selListener);
   }

   /**
    * Get the selected dataSource.
    */
   public String getDataSource() {
      return getPrefix();
   }

   /**
    * Get the selected query.
    */
   public String getQuery() {
      return getSuffix();
   }

   protected JPanel getCommandPane() {
      JPanel pane = new JPanel();
      pane.setLayout(new VFlowLayout(8, 10, 10));
      pane.add(new JLabel("                   ")); // spacer to set width
      pane.add(clearB);
      pane.add(newB);
      pane.add(editB);
      pane.add(deleteB);
      // fix width, want to make all the same width
      newB.setPreferredSize(deleteB.getPreferredSize());
      editB.setPreferredSize(deleteB.getPreferredSize());
      clearB.setPreferredSize(deleteB.getPreferredSize());
      editB.addActionListener(editListener);
      deleteB.addActionListener(deleteListener);
      newB.addActionListener(newListener);
      editB.setToolTipText(Catalog.getString("Edit Query"));
      deleteB.setToolTipText(Catalog.getString("Delete Query"));
      newB.setToolTipText(Catalog.getString("New Local Query"));
      clearB.addActionListener(clearListener);
      clearB.setToolTipText(Catalog.getString("Clear Query"));

      return pane;
   }

   private JScrollPane getDescPane() {
      JScrollPane pane = new JScrollPane(descTF);
      descTF.setEditable(false);
      descTF.setBackground(getBackground());
      pane.setPreferredSize(new Dimension(200, 60));
      return pane;
   }

   public void setInherited(boolean inherit) {
      super.setInherited(inherit);
      // Kept here because setEnabled reads it to disable Edit and reInitTree reapplies it after
      // each rebuild.
      this.inherit = inherit;
   }

   private void setEnabled() {
      // Clear needs any selection, Edit also needs the pane not to be inherited, and Delete is
      // only for paths under LOCAL_QUERY, because deleteListener removes the query from the
      // report.
      String selected = getSelectedPath();

      clearB.setEnabled(selected != null);
      editB.setEnabled(!inherit && selected != null);
      deleteB.setEnabled(selected != null && selected.startsWith(LOCAL_QUERY));
   }

   private void reInitTree() {
      // Called by every listener that changes the set of queries: init rebuilds the tree, then the
      // inherited flag is reapplied and populate runs again.
      init();
      // restore state
      setInherited(inherit);
      populate();
   }

   // listener that pops up XBuildView when 'edit' is clicked
   ActionListener editListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // dsource is the full selected path, used only to tell local queries from repository
         // ones; query is the name handed to the editor.
         String dsource = getSelectedPath();
         String query = getQuery();

         update();

         if(query != null) {
            if(dsource.startsWith(LOCAL_QUERY)) {
               ReportSheet report = ((FilterContext) context).getReport();

               LocalQueryDialog.editQuery(QueryPane.this, report, query);
            }
            else {
               XBuildView view = context.getXBuildView();
               view.showQuery(query);
               Tool.show((Window) view);
               // Each listener is removed before being added, so repeated edits on the same view
               // do not register it twice and one change does not trigger several rebuilds.
               view.removeRenameListener(renameListener);
               view.removeActionListener(actionListener);
               view.removeRemoveListener(removeListener);
               view.addRenameListener(renameListener);
               view.addActionListener(actionListener);
               view.addRemoveListener(removeListener);
            }
         }
      }
   };


   // delete query listener
   ActionListener deleteListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         String query = getQuery();

         if(query != null) {
            ReportSheet report = ((FilterContext) context).getReport();
            // Scans every element's query property; the first match asks once for confirmation,
            // any answer but Yes cancels the delete, and Yes ends the scan.
            Vector allElements = report.getAllElements();

            // if the query is used in report, prompt confirmation first
            for(int i=0; i<allElements.size(); i++) {
               ReportElement elem = (ReportElement) allElements.get(i);
               String qname = elem.getProperty("query");

               if(qname != null && qname.equals(query)) {
                  if(JOptionPane.showConfirmDialog(QueryPane.this, msg1)
                     != JOptionPane.YES_OPTION) {
                     return;
                  }

                  break;
               }
            }

            // When no element uses the query, it is deleted without asking.
            report.removeQuery(query);

            // re-init the query tree
            reInitTree();
         }
      }
   };

   // re-init tree if query deleted from the builder
   RemoveListener removeListener = new RemoveListener() {
      public void actionPerformed(RemoveEvent e) {
         // re-init the query tree
         reInitTree();
      }
   };

   // re-init tree if item renamed from the builder
   RenameListener renameListener = new RenameListener() {
      public void valueChanged(RenameEvent e) {
         // re-init the query tree
         reInitTree();
      }
   };

   // re-init tree if query changed from the builder
   ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         // re-init the query tree
         reInitTree();
      }
   };

   // listener that pops up local query dialog
   ActionListener newListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         ReportSheet report = ((FilterContext) context).getReport();

         // The callback's action command carries the new query's name, used after the rebuild to
         // select its node under LOCAL_QUERY.
         LocalQueryDialog.newQuery(QueryPane.this, report, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               update();
               reInitTree();
               // set it so that we get 'edit' button enabled
               qtree.setSelected(LOCAL_QUERY + "/" + e.getActionCommand(), true);
            }
         });
      }
   };

   // listener called when select a item
   ItemListener selListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
         // Cleared first so an earlier description does not remain after a new selection.
         descTF.setText("");

         try {
            XRepository xrep = ((FilterContext) context).getRepository();
            // A name not found in the repository, or no selection, lands in the ignored exception
            // and leaves the description empty; buttons are still updated.
            XQuery query = xrep.getQuery(getQuery());

            descTF.setText(query.getDescription());
         }
         catch(Exception ex) {
         }

         // Buttons are updated whether or not the lookup succeeded.
         setEnabled();
      }
   };

   /**
    * This localized label is both the group node for local queries and the prefix tested to choose
    * edit and delete behavior.
    */
   static final String LOCAL_QUERY = Catalog.getString("Local Query");
   static final String msg1 = Catalog.getString("Query used in report, delete anyway?");
   /**
    * False until setInherited changes it; while true, Edit stays disabled.
    */
   boolean inherit = false;
   private JTextArea descTF = new JTextArea();
   private JButton editB = new JButton(Catalog.getString("Edit"));
   private JButton newB = new JButton(Catalog.getString("New"));
   private JButton deleteB = new JButton(Catalog.getString("Delete"));
}
