/*
 * Pairs selection paths with their selection nodes. The constructor fills a "paths" list and a
 * "nodes" list side by side, so index i of one matches index i of the other. The nodes list uses a
 * private ItemList subclass that writes each node as VSValue XML but still reports itself as a
 * plain ItemList. getData hands back only the nodes list.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.uql.viewsheet.VSValue;
import fendato.util.CustomXMLSerializable;
import fendato.util.ItemList;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * GetSelectionNodesCommand is used to retrieve selection nodes from a vsobject.
 *
 *
 */
public class GetSelectionNodesCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetSelectionNodesCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetSelectionNodesCommand(String[] mappings, List nodes) {
      this();

      ItemList paths = new ItemList("paths");
      // ItemList2 is used so that each node is written through its own VSValue XML rather than as
      // a generic item.
      ItemList nds = new ItemList2("nodes");
      Iterator iterator = nodes.iterator();

      // Stops at the shorter input. For example, 3 mappings and 2 nodes give 2 paths and 2 nodes,
      // and the third mapping is dropped.
      for(int i = 0; i < mappings.length && iterator.hasNext(); i++) {
         paths.addItem(mappings[i]);
         nds.addItem(iterator.next());
      }

      put("paths", paths);
      put("nodes", nds);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return get("nodes");
   }

   private static class ItemList2 extends ItemList
      implements CustomXMLSerializable
   {
      public ItemList2(String name) {
         super(name);
      }

      /**
       * Names ItemList as the class to record, so the serialized form reads back as an ordinary
       * ItemList.
       */
      public Class getSerializedClass() {
         return ItemList.class;
      }

      /**
       * Every item must be a VSValue, or the cast throws ClassCastException during writing.
       */
      protected void writeSerializableObject(Object val,
                                             PrintWriter writer) {
         // each item is a VSValue written as its own xml
         ((VSValue)val).writeXML(writer, 1, null);
      }
   }
}
