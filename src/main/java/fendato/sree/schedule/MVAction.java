package fendato.sree.schedule;

import fendato.report.composition.optimize.MVManager;
import fendato.report.composition.optimize.MaterializedView;
import fendato.sree.SreeLog;
import fendato.sree.internal.Mailer;
import fendato.uql.asset.AssetEntry;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.security.Principal;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The schedule action that creates materialized views for an asset: each view
 * is added to the materialized view manager (which creates its table) and
 * bound to the asset that depends on it. A mail is sent to the address when
 * it is done.
 */
public class MVAction implements ScheduleAction, XMLSerializable {
   /**
    * Constructor.
    */
   public MVAction() {
   }

   /**
    * Create an action for the materialized views of an asset.
    * @param mvs the materialized views.
    * @param email the address to notify, or null.
    * @param entry the asset the views are created for.
    */
   public MVAction(MaterializedView[] mvs, String email, AssetEntry entry) {
      this.mvs = mvs == null ? new MaterializedView[0] : mvs;
      this.email = email;
      this.entry = entry;
   }

   /**
    * Get the materialized views.
    */
   public MaterializedView[] getMVs() {
      return mvs;
   }

   /**
    * Remove a materialized view from this action.
    */
   public void removeMV(String name) {
      Vector list = new Vector();

      for(int i = 0; i < mvs.length; i++) {
         if(!mvs[i].getName().equals(name)) {
            list.add(mvs[i]);
         }
      }

      mvs = (MaterializedView[]) list.toArray(new MaterializedView[list.size()]);
   }

   /**
    * Get the asset the views are created for.
    */
   public AssetEntry getEntry() {
      return entry;
   }

   /**
    * Create the materialized views.
    */
   @Override
   public void run(Principal owner) throws Throwable {
      MVManager manager = MVManager.getMVManager();
      StringBuilder done = new StringBuilder();

      for(int i = 0; i < mvs.length; i++) {
         manager.addMV(mvs[i]);

         if(entry != null) {
            manager.addDependency(mvs[i].getName(), entry);
         }

         done.append(i > 0 ? ", " : "").append(mvs[i].getName());
      }

      if(email != null && email.trim().length() > 0) {
         try {
            new Mailer().send(email, null, "Materialized views created",
                              "Materialized views created: " + done, null);
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }
   }

   /**
    * Write the action as an Action element of type MV.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<Action type=\"MV\"");

      if(email != null) {
         writer.print(" email=\"" + Tool.escape(email) + "\"");
      }

      if(entry != null) {
         writer.print(" entry=\"" + Tool.escape(entry.toIdentifier()) + "\"");
      }

      writer.println(">");

      for(int i = 0; i < mvs.length; i++) {
         mvs[i].writeXML(writer);
      }

      writer.println("</Action>");
   }

   /**
    * Read the action from an Action element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      email = Tool.getAttribute(elem, "email");
      String id = Tool.getAttribute(elem, "entry");
      entry = id == null ? null : AssetEntry.createAssetEntry(id);
      NodeList list = Tool.getChildNodesByTagName(elem, "MaterializedView");
      mvs = new MaterializedView[list.getLength()];

      for(int i = 0; i < mvs.length; i++) {
         Element node = (Element) list.item(i);
         String cls = Tool.getAttribute(node, "cls");
         mvs[i] = cls == null ? new MaterializedView() :
            (MaterializedView) Class.forName(cls).getConstructor().newInstance();
         mvs[i].parseXML(node);
      }
   }

   @Override
   public String toString() {
      return "MVAction: " + (entry == null ? "" : entry.toIdentifier());
   }

   private MaterializedView[] mvs = new MaterializedView[0];
   private String email;
   private AssetEntry entry;
}
