/*
 * Runs a step-by-step binding editor: the panes of a FilterPaneHolder are shown as tabs, and Back,
 * Next or a tab click move the holder's current pane. Only panes whose isPaneVisible is true get
 * tabs, so panemap and foldermap translate between pane indices and tab indices, and both are
 * rebuilt whenever a pane reports a binding change. Finish, if the holder validates, stores the
 * filter attributes on the element, refreshes its metadata, notifies the caller's listener and
 * closes the dialog; Cancel or closing the window just disposes it.
 */
package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.DesignRuntime;
import fendato.report.design.DesignView;
import fendato.report.internal.BindableElement;
import fendato.report.internal.DesignSession;
import fendato.report.internal.FilterContext;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.ReportLog;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * BindingDialog, binding property sheet frame.
 */
public class BindingDialog extends JDialog {
   /**
    * Open the binding dialog.
    * @param parent the parent frame.
    * @param view the design view.
    * @param runtime the design runtime.
    * @param element the element to bind.
    * @param listener the action listener to listen for binding
    * finish event.
    */
   public static void show(Frame parent, DesignView view,
                           DesignRuntime runtime,
                           BindableElement element,
                           ActionListener listener)
   {
      // The filter context bundles the runtime's session manager, which must be a DesignSession,
      // its builder, the element and the view.
      BindingDialog dlg =
         new BindingDialog(parent,
                           new DesignFilterContext((DesignSession)
                           runtime.getSessionManager(),
                           runtime.getBuilder(), element, view));
      dlg.setActionListener(listener);
      Tool.show(dlg);
   }

   /**
    * Constructor.
    */
   protected BindingDialog(Frame parent, DesignFilterContext context) {
      super(parent);
      this.context = context;
      setTitle(Catalog.getString("Data Binding"));
      getContentPane().setLayout(new BorderLayout(5, 5));
      // createTabFolder adds a tab for every pane and sets identity maps; syncFolders then removes
      // the tabs of panes that are not visible, so it must run after the folder exists.
      panes = FilterPaneFactory.createFilterPaneHolder(context);
      folder = createTabFolder(panes);
      getContentPane().add(folder, BorderLayout.CENTER);
      getContentPane().add(createCommandPane(),
         BorderLayout.SOUTH);

      // The first pane becomes current before its tab is selected; selection goes through
      // getFolderIndex because hidden panes have no tab.
      panes.setCurrent(0);
      syncFolders(panes);
      folder.setSelectedIndex(getFolderIndex(panes.currentIndex()));
      setEnabled();
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            dispose();
         }
      });
   }

   /**
    * Set the listener which listen to the binding finish event.
    */
   public void setActionListener(ActionListener listener) {
      this.listener = listener;
   }

   /**
    * Create the command buttonpane.
    */
   private JPanel createCommandPane() {
      JPanel gui = new JPanel();

      backB  = new JButton("<<" + Catalog.getString("Back"));
      nextB = new JButton(Catalog.getString("Next") + ">>");
      finishB = new JButton(Catalog.getString("Finish"));
      cancelB = new JButton(Catalog.getString("Cancel"));
      gui.add(backB);
      gui.add(nextB);
      gui.add(new JLabel("     "));
      gui.add(finishB);
      gui.add(cancelB);
      backB.addActionListener(backListener);
      nextB.addActionListener(nextListener);
      finishB.addActionListener(finishListener);
      cancelB.addActionListener(cancelListener);
      return gui;
   }

   /**
    * Create tab folder.
    */
   private JTabbedPane createTabFolder(FilterPaneHolder holder) {
      JTabbedPane folder = new JTabbedPane();

      foldermap = new int[holder.size()];
      panemap = new int[holder.size()];

      for(int i = 0; i < holder.size(); i++) {
         FilterPane pane = holder.getFilterPane(i);

         pane.addBindingChangeListener(bindListener);
         folder.add(pane, pane.getName());
         foldermap[i] = i;
         panemap[i] = i;
      }

      folder.addChangeListener(folderListener);
      return folder;
   }

   /**
    * Update pane folder according to current holder. some pane
    * maybe added or removed.
    */
   private void reconstructFolder() {
      // The folder listener is detached while tabs are removed and inserted, so selection changes
      // fired during that work don't read maps that are only half rebuilt.
      folder.removeChangeListener(folderListener);
      syncFolders(panes);
      folder.addChangeListener(folderListener);
   }

   /**
    * Sync the folders with the holder.
    */
   private void syncFolders(FilterPaneHolder holder) {
      // newmap gives each pane its new tab index or -1, and newmap2 gives each tab its pane index;
      // with three panes where the middle one is hidden, newmap is {0,-1,1} and newmap2 is
      // {0,2,-1}. panemap must still hold an entry for every pane of this holder.
      int[] newmap = new int[holder.size()];
      int[] newmap2 = new int[holder.size()];

      for(int i = 0; i < holder.size(); i++) {
         newmap[i] = -1;
         newmap2[i] = -1;
      }

      int nidx = 0;

      for(int i = 0; i < holder.size(); i++) {
         FilterPane pane = holder.getFilterPane(i);

         if(pane.isPaneVisible()) {
            newmap2[nidx] = i;
            newmap[i] = nidx++;
         }
      }

      // remove panes.
      for(int i = newmap.length - 1; i >= 0; i--) {
         FilterPane pane = holder.getFilterPane(i);

         // Tabs are removed from the last pane down, so removing one does not shift the tab index,
         // taken from the old panemap, of a pane still to be removed.
         if(newmap[i] == -1 && panemap[i] != -1) {
            folder.removeTabAt(panemap[i]);
            pane.removeBindingChangeListener();
         }
      }

      // add panes.
      for(int i = 0; i < newmap.length; i++) {
         FilterPane pane = holder.getFilterPane(i);

         // Insertion runs upward, so each earlier visible pane already sits at its final tab index
         // when newmap[i] is used as the insert position.
         if(newmap[i] != -1 && panemap[i] == -1) {
            pane.addBindingChangeListener(bindListener);
            folder.insertTab(pane.getName(), null, pane, null, newmap[i]);
         }
      }

      // update mapping.
      foldermap = newmap2;
      panemap = newmap;
   }

   /**
    * Get folder index from pane index.
    */
   private int getFolderIndex(int pidx) {
      // Returns -1 when the pane is hidden.
      return panemap[pidx];
   }

   /**
    * Get pane index from folder index.
    */
   private int getPaneIndex(int folderidx) {
      return foldermap[folderidx];
   }

   /**
    * Set enabled.
    */
   private void setEnabled() {
      // Next is off at the holder's end, and Back at its start.
      nextB.setEnabled(!panes.eof());
      backB.setEnabled(!panes.bof());
   }

   // Back event listener
   ActionListener backListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         panes.prev();
         folder.setSelectedIndex(getFolderIndex(panes.currentIndex()));
         setEnabled();
      }
   };
   // Next event listener
   ActionListener nextListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         panes.next();
         folder.setSelectedIndex(getFolderIndex(panes.currentIndex()));
         setEnabled();
      }
   };
   // bind change listener
   BindingChangeListener bindListener = new BindingChangeListener() {
      /**
       * Triggered when a binding item is changed.
       */
      public void bindingChanged(BindingChangeEvent e) {
         // A binding change may show or hide panes, for example AggregatePane.validate sets
         // visibility from the source type, so the tabs are resynced and the current pane's tab is
         // reselected.
         panes.isValid();
         reconstructFolder();
         folder.setSelectedIndex(getFolderIndex(panes.currentIndex()));
         setEnabled();
      }
   };

   // Finish command listener
   ActionListener finishListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         if(panes.isValid()) {
            BindableElement element =
               ((FilterContext) context).getReportElement();

            FilterAttrHolder holder = panes.getFilterAttrHolder();

            element.setFilterAttrHolder(holder);

            // an element of the current generation keeps no filter
            // attributes: its binding takes their source (their columns
            // name fields of the older generation, which its binding does
            // not read)
            if(element.getFilterAttrHolder() == null) {
               // An existing binding is reused; otherwise one is created for the element's class.
               BindingAttr binding = element.getBindingAttr() != null ?
                  element.getBindingAttr() : new BindingAttr(element.getClass());

               binding.setSourceAttr((SourceAttr) holder.getFilterAttr(SourceAttr.name()));
               element.setBindingAttr(binding);
            }

            // Metadata is loaded only for a non-blank source; a failure is logged, and the dialog
            // still notifies and closes.
            if(!element.getSourceAttr().isBlank()) {
               try {
                  ((FilterContext) context).getDesignSession().
                     populateMetaData(element);
               }
               catch(Exception ex) {
                  ReportLog.print(ex);
               }
            }

            // The caller's listener receives the Finish button's event before the dialog is
            // disposed.
            if(listener != null) {
               listener.actionPerformed(e);
            }

            dispose();
         }
      }
   };
   // Cancel command listener
   ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         dispose();
      }
   };
   // Folder change listener
   ChangeListener folderListener = new ChangeListener() {
      /**
       * Invoked when a folder item is changed.
       */
      public void stateChanged(ChangeEvent e) {
         // A clicked tab makes its pane current; if the holder leaves the current pane elsewhere,
         // the second check moves the tab selection back to that pane's tab.
         if(folder.getSelectedIndex() !=
            getFolderIndex(panes.currentIndex()))
         {
            panes.setCurrent(getPaneIndex(folder.getSelectedIndex()));
         }

         if(folder.getSelectedIndex() !=
            getFolderIndex(panes.currentIndex())) {
            folder.setSelectedIndex(getFolderIndex(panes.currentIndex()));
         }

         setEnabled();
      }
   };

   private JButton backB;
   private JButton nextB;
   private JButton finishB;
   private JButton cancelB;
   private JPanel masterpane = new JPanel();
   private JTabbedPane folder = new JTabbedPane();
   private FilterPaneHolder panes = new FilterPaneHolder();
   /**
    * Maps a pane index to its tab index, or -1 for a pane without a tab.
    */
   private int[] panemap;
   /**
    * Maps a tab index to its pane index; entries past the last tab are -1.
    */
   private int[] foldermap;
   private ActionListener listener;
   private DesignFilterContext context;
}
