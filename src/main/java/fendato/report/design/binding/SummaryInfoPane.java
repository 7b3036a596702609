package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.SummaryInfo;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SummaryInfoPane is the abstract SummaryInfo pane base class. It assembles
 * one or several SummaryPane together and controls their flowing orders. In
 * other words, this class is an abstract summary pane holder.
 *
 * @see fendato.report.internal.binding.SummaryInfo
 */
abstract class SummaryInfoPane extends JPanel {
   /**
    * Initializing constructor: Create a new SummaryInfoPane.
    */
   public SummaryInfoPane() {
   }

   /**
    * Initializing constructor: Create a SummaryInfoPane.
    */
   public SummaryInfoPane(SummaryPane[] panes) {
      setLayout(new BorderLayout());
      setBorder(new EtchedBorder());

      // The holder links the panes so that each one consumes the previous pane's columns. The tab
      // indexes mirror the holder indexes.
      this.panes = prepareSummaryPanes(panes);
      this.add(tab = createTabbedPane(this.panes), BorderLayout.CENTER);
      this.tab.setTabPlacement(JTabbedPane.TOP);
      // The tab starts on the holder's current pane.
      this.tab.setSelectedIndex(this.panes.currentIndex());
   }

   /**
    * Set the context to the current pane.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;

      for(int i = 0; i < panes.size(); i++) {
	 panes.getSummaryPane(i).setContext(context);
      }
   }

   /**
    * Validate the pane with the incoming query.
    *
    * @param columns the incoming query.
    */
   public void validate(ColumnInfo columns) {
      this.columns = columns;

      // The first pane gets the query columns and each later pane gets the columns produced by the
      // one before it, so this must run in order. An empty holder is skipped.
      if(panes.size() > 0) {
         panes.getSummaryPane(0).validate(columns);
         panes.getSummaryPane(0).populate();

         for(int i = 1; i < panes.size(); i++) {
            panes.getSummaryPane(i).validate(
               panes.getSummaryPane(i - 1).getColumnInfo());
            panes.getSummaryPane(i).populate();
         }
      }
   }

   /**
    * Set the SummaryInfo information.
    */
   public final void setSummaryInfo(SummaryInfo info) {
      this.info = info;

      for(int i = 0; i < panes.size(); i++) {
         panes.getSummaryPane(i).setSummaryInfo(info);
      }
   }

   /**
    * Get the associated SummaryInfo information.
    *
    * @return SummaryInfo corresponding to this BindingPane.
    */
   public final SummaryInfo getSummaryInfo() {
      // Pushes the GUI state into info before returning it.
      update();
      return info;
   }

   /**
    * Get the associated ColumnInfo.
    *
    * @return ColumnInfo corresponding to this BindingPane.
    */
   public ColumnInfo getColumnInfo() {
      update();
      // Columns are derived after update, so they reflect the current GUI settings.
      return info.getColumnInfo(context, columns);
   }

   /**
    * Check if the contents in this Binding Pane is Ok.
    *
    * @return <code>true</code> if the content is Ok,
    *         <code>false</code> otherwise.
    */
   public boolean isValid() {
      return true;
   }

   /**
    * Syncronize the gui view with SummaryInfo.
    */
   public void populate() {
      // With no panes, the holder returns its pseudo pane here instead of failing.
      panes.getSummaryPane(0).populate();

      for(int i = 1; i < panes.size(); i++) {
         panes.getSummaryPane(i).validate(
            panes.getSummaryPane(i - 1).getColumnInfo());
         panes.getSummaryPane(i).populate();
      }
   }

   /**
    * Update the SummaryInfo information.
    *
    * @return <code>true</code> always.
    */
   public boolean update() {
      for(int i = 0; i < panes.size(); i++) {
         panes.getSummaryPane(i).update();
      }

      return true;
   }

   // create summary pane holder
   protected SummaryPaneHolder prepareSummaryPanes(SummaryPane[] panes) {
      SummaryPaneHolder holder = new SummaryPaneHolder();

      for(int i = 0; i < panes.length; i++) {
	 holder.add(panes[i]);
      }

      holder.ready();
      return holder;
   }

   // create tab, containing the summary panes
   private JTabbedPane createTabbedPane(SummaryPaneHolder holder) {
      JTabbedPane tab = new JTabbedPane();

      for(int i = 0; i < holder.size(); i++) {
	 SummaryPane pane = holder.getSummaryPane(i);
	 tab.add(pane, pane.getDisplayName());
      }

      tab.addChangeListener(folderListener);
      return tab;
   }

   ChangeListener folderListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
	 // The holder is asked to switch first. If it keeps its previous index, the tab is moved back,
	 // so tab and holder always agree.
	 if(tab.getSelectedIndex() != panes.currentIndex()) {
	    panes.setCurrent(tab.getSelectedIndex());
	 }

	 if(tab.getSelectedIndex() != panes.currentIndex()) {
	    tab.setSelectedIndex(panes.currentIndex());
	 }
      }
   };

   SummaryPaneHolder panes;
   JTabbedPane tab = new JTabbedPane();
   /**
    * SummaryInfo corresponding to the summarypane.
    */
   SummaryInfo info;

   /**
    * Current DesignFilterContext.
    */
   DesignFilterContext context;

   /**
    * Current columns in query.
    */
   ColumnInfo columns;
}
