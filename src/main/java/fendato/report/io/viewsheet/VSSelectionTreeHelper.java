package fendato.report.io.viewsheet;

import fendato.uql.viewsheet.CompositeSelectionValue;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.internal.SelectionTreeVSAssemblyInfo;
import fendato.util.Catalog;

import java.util.Vector;

/**
 * Base of the exporters of a selection tree: it lists the values of the
 * tree in the rows the assembly has.
 */
public abstract class VSSelectionTreeHelper extends ExporterHelper {
   /**
    * The label of the last row when the tree has more values than rows.
    */
   protected static final String STR_MORE =
      Catalog.getCatalog().getString("More") + "...";

   /**
    * List the values of a tree as its rows show them: the root first (the
    * title row), then each value followed by the values under it. When
    * the values don't fit in the rows of the assembly, the last row shows
    * STR_MORE.
    * @param info the selection tree.
    * @param displays receives the values of the rows.
    * @param buf receives ", " and the label of each selected value.
    */
   protected void prepareDisplayList(SelectionTreeVSAssemblyInfo info,
                                     Vector displays, StringBuffer buf)
   {
      CompositeSelectionValue root = info.getCompositeSelectionValue();
      Vector all = new Vector();

      if(root != null) {
         addValues(root.getSelectionList(), all, buf);
      }

      int rows = info.getSize().height;
      displays.add(root);

      for(int i = 0; i < all.size(); i++) {
         if(displays.size() == rows - 1 && i < all.size() - 1) {
            displays.add(new SelectionValue(STR_MORE, STR_MORE));
            break;
         }

         displays.add(all.get(i));
      }
   }

   /**
    * Add the values of a list, each followed by the values under it.
    */
   private void addValues(SelectionList list, Vector values, StringBuffer buf) {
      for(int i = 0; list != null && i < list.getSelectionValueCount(); i++) {
         SelectionValue value = list.getSelectionValue(i);
         values.add(value);

         if(value.isSelected()) {
            buf.append(", ").append(value.getLabel());
         }

         if(value instanceof CompositeSelectionValue) {
            addValues(((CompositeSelectionValue) value).getSelectionList(),
                      values, buf);
         }
      }
   }
}
