/*
 * Lists the data models of the filter context's repository as tree nodes under the prefix path,
 * sorted by name and shown with the model icon when it loads. update writes the tree's prefix and
 * suffix into a ModelSourceInfo, creating one when none is set.
 */
package fendato.report.design.binding;

import fendato.report.Common;
import fendato.report.ReportLog;
import fendato.report.internal.FilterContext;
import fendato.report.internal.binding.ModelSourceInfo;
import fendato.uql.XRepository;

import java.awt.Image;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;

/**
 * DataModel browsing pane.
 */
class DataModelPane extends TreePane {
   /**
    * Initalize the pane.
    */
   public DataModelPane() {
      super();
      layoutPane();
   }

   /**
    * Update the pane attributes.
    */
   public boolean update() {
      if(info == null) {
         info = new ModelSourceInfo();
      }

      info.setPrefix(getPrefix());
      info.setSource(getSuffix());
      return true;
   }

   /**
    * Initalize the tree model.
    */
   protected void initTree() {
      // The listener is detached so that adding nodes does not trigger selection handling.
      qtree.removeItemListener(selListener);

      try {
         XRepository xrprep = ((FilterContext) context).getRepository();
         String[] names = xrprep.getDataModelNames();
         Image img = Common.getImage(getClass(), "/fendato/uql/builder/images/model.gif");
         Arrays.sort(names);

         for(int i = 0; i < names.length; i++) {
            xrprep.getDataModel(names[i]);
            // For example, a model named Sales becomes the path Data Model/Sales.
            String path = prefix + "/" + names[i];
            qtree.add(path);

            if(img != null) {
               qtree.setIcon(path, new ImageIcon(img));
            }
         }
      }
      catch(Exception ex) {
         // Any failure is logged; nodes added before it stay in the tree.
         ReportLog.print(ex);
      }

      // Runs after the catch, so the listener is restored even when an exception stops the
      // loop early.
      qtree.addItemListener(selListener);
   }

   String prefix = "Data Model";
   private JTabbedPane tab = new JTabbedPane();
}
