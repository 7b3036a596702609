/*
 * Sends a list of ids under the "list" key. The array constructor joins all ids into one
 * semicolon-separated item, while the other constructor stores a prebuilt ItemList as given.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.util.ItemList;

/**
 * LoadFaceIDsCommand is used to send a list of ids.
 *
 *
 */
public class LoadFaceIDsCommand extends AssetCommand {
   /**
    * Constructor.
    */
   public LoadFaceIDsCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public LoadFaceIDsCommand(String key, String[] list) {
      this();
      ItemList lst = new ItemList(key);
      StringBuffer buffer = new StringBuffer();

      // A null array skips the loop, so the list still holds one item built from an empty buffer.
      if(list != null) {
         for(int i = 0; i < list.length; ++i) {
            buffer.append(list[i]);

            // The separator goes only between ids. For example, {"a","b","c"} becomes "a;b;c" with
            // no trailing semicolon.
            if(i < list.length - 1) {
               buffer.append(";");
            }
         }
      }

      lst.addItem(buffer.toString());
      put("list", lst);
   }

   /**
    * Constructor.
    */
   public LoadFaceIDsCommand(ItemList list) {
      this();
      put("list", list);
   }
}
