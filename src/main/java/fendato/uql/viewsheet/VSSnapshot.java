package fendato.uql.viewsheet;

import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * VSSnapshot is a saved state of a viewsheet: a copy of the viewsheet with
 * its selections as they were, and the entry of the viewsheet it was taken
 * of, which it depends on.
 */
public class VSSnapshot extends AbstractSheet {
   /**
    * Create an empty snapshot, to be read from XML.
    */
   public VSSnapshot() {
      super();
   }

   /**
    * Take a snapshot of a viewsheet.
    * @param entry the entry of the viewsheet.
    * @param vs the viewsheet; the snapshot keeps a copy.
    */
   public VSSnapshot(AssetEntry entry, Viewsheet vs) {
      this.entry = entry;
      this.vs = (Viewsheet) vs.clone();
   }

   /**
    * Get the entries of the sheets outside the snapshot it depends on: the
    * viewsheet it was taken of.
    */
   public AssetEntry[] getOuterDependents() {
      return entry == null ? new AssetEntry[0] : new AssetEntry[] {entry};
   }

   /**
    * Get the copy of the viewsheet.
    */
   public Viewsheet getViewsheet() {
      return vs;
   }

   /**
    * Write the snapshot: the entry of the viewsheet and the copy.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<vsSnapshot");

      if(entry != null) {
         writer.print(" entry=\"" + Tool.escape(entry.toIdentifier()) + "\"");
      }

      writer.println(">");

      if(vs != null) {
         vs.writeXML(writer);
      }

      writer.println("</vsSnapshot>");
   }

   /**
    * Read the snapshot written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String id = Tool.getAttribute(elem, "entry");
      entry = id == null ? null : AssetEntry.createAssetEntry(id);
      Element node = Tool.getChildNodeByTagName(elem, "viewsheet");
      vs = null;

      if(node != null) {
         vs = new Viewsheet();
         vs.parseXML(node);
      }
   }

   /**
    * Clone the snapshot with a copy of its viewsheet.
    */
   @Override
   public Object clone() {
      VSSnapshot shot = (VSSnapshot) super.clone();
      shot.vs = vs == null ? null : (Viewsheet) vs.clone();
      return shot;
   }

   private AssetEntry entry;
   private Viewsheet vs;
}
