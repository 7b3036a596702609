package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetIdentitiesModelCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.sree.security.SecurityEngine;
import fendato.uql.util.IdentityNode;
import fendato.util.Catalog;

/**
 * This event is fired to get the identities tree model.
 */
public class GetIdentitiesModelEvent extends ViewsheetEvent {
   /**
    * Constructor. Create an empty event.
    */
   public GetIdentitiesModelEvent() {
   }

   /**
    * Constructor. Construct an instance of GetIdentitiesModel event.
    * @param name name of the tree node.
    * @param type type of the tree node
    */
   public GetIdentitiesModelEvent(String name, int type) {
      this();
      put("name", name);
      put("type", type + "");
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return catalog.getString("Get Identities Tree Model");
   }

   /**
    * Check if this event is undoable or not. The is reversible flag
    * determines if it is reversible.
    * @return <code>true</code> if undoable, <code>false</code> otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the deviated assemblies of this event. A deviated assembly
    * is the assembly that this event itself does not directly reference,
    * but will indirectly affect because of relations between the assemblies.
    * @return the deviated assembly names, <code>null</code> for not checking.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event. This is called by the replay method and the
    * exec method. It should fire processing events to the command
    * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
    * VisibleAssetCommand to make changes.
    * @param cmdbox the command box used to contain processing events.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand cmdbox)
      throws Exception
   {
      String name = (String) get("name");
      int type = Integer.parseInt((String) get("type"));
      IdentityNode parent = new IdentityNode(name, type, false);

      IdentityNode[] children =
         SecurityEngine.getSecurity().getSubIdentities(parent);
      cmdbox.addCommand(new GetIdentitiesModelCommand(children));
   }

   public static final int ROOT = -1;
   public static final int USERS = -2;
   public static final int ROLES = -3;
   private Catalog catalog = Catalog.getCatalog();
}
