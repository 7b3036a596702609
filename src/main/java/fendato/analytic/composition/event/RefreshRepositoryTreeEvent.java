/*
 * Answers a repository tree request. process reads the optional properties permission (default
 * "w"), selector (default 127) and detailType (default empty), passes them with pentries to
 * VSEventUtil.getRepositoryEntries, and sends the result in a RefreshRepositoryTreeCommand
 * followed by an OK message. pentries travels with the event in its XML form: writeContents writes
 * it as an <entries> element, and parseContents reads it back.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.RefreshRepositoryTreeCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.sree.RepositoryEntry;
import fendato.sree.internal.AnalyticEngine;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Refresh repository tree.
 *
 */
public class RefreshRepositoryTreeEvent extends ViewsheetEvent
{
   /**
     * Constructor of RefreshRepositoryTreeEvent.
     */
   public RefreshRepositoryTreeEvent() {
   }

   /**
    * Constructor of RefreshRepositoryTreeEvent.
    */
   public RefreshRepositoryTreeEvent(RepositoryEntry entry) {
      this();

      // Stores the entry under the "entry" property; process does not read it.
      put("entry", entry);
   }

   /**
    * Get the command name.
    * @return the command name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Refresh Repository Tree");
   }

   /**
    * Whether this event is a storage event
    * (belongs to a viewsheet)
    */
   public boolean isStorageEvent() {
      return true;
   }

   /**
    * Check if is undoable.
    * @return true if undoable, false otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assembly name.
    * @return the assembly name.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    * @param rvs runtime viewsheet.
    * @param command the command.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      String permission = get("permission") == null ? "w" : (String) get("permission");
      // The selector arrives as a string, so a non-numeric value makes parseInt throw a
      // NumberFormatException.
      int selector = get("selector") == null ? 127 : Integer.parseInt((String) get("selector"));
      String detailType = get("detailType") == null ? "" : (String) get("detailType");

      // The asset repository is cast to AnalyticEngine, which the lookup requires.
      RepositoryEntry[] entries = VSEventUtil.getRepositoryEntries((AnalyticEngine) getAssetRepository(),
                                                                   getUser(), permission,
                                                                   selector, detailType, pentries);
      command.addCommand(new RefreshRepositoryTreeCommand(entries));
      // The empty OK message is queued after the tree command.
      command.addCommand(new MessageCommand("", MessageCommand.OK));
   }

   /**
    * Write contents in xml form.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // The <entries> element is written only when pentries is set.
      if(pentries != null) {
         writer.print("<entries>");

         for(int i = 0; i < pentries.length; i++) {
            pentries[i].writeXML(writer);
         }

         writer.print("</entries>");
      }
   }

   /**
    * Parse attributes.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      // elem is replaced by its "entries" child. When that child is missing, pentries is left
      // unchanged.
      elem = Tool.getChildNodeByTagName(elem, "entries");

      if(elem != null) {
         java.util.List<RepositoryEntry> entries = new ArrayList<>();
         NodeList nodes = elem.getChildNodes();

         for(int i = 0; i < nodes.getLength(); i++) {
            RepositoryEntry entry = new RepositoryEntry();
            // Each child node is cast to Element and parsed into a new RepositoryEntry.
            entry.parseXML((Element) nodes.item(i));
            entries.add(entry);
         }

         // An empty <entries> element leaves pentries as it was, null if it was never set.
         if(entries.size() > 0) {
            pentries = new RepositoryEntry[entries.size()];
            entries.toArray(pentries);
         }
      }
   }

   private RepositoryEntry[] pentries;
   private Catalog catalog = Catalog.getCatalog();
}
