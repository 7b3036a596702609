/*
 * Removes the map name resolver stored under a key built from the event ID and the assembly name,
 * and can report the map's restored view to the client. The constructor stores the assembly name
 * in the event's properties, and process reads it back. A NormalDataCommand is added to the asset
 * command even when no resolver was found, so the reply is then sent with no data.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.NormalDataCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.map.MapResolverHelper;
import fendato.util.Catalog;
import fendato.util.DPoint;

/**
 * RemoveMapNameResolverEvent removes previously stored MapNameResolver.
 */
public class RemoveMapNameResolverEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public RemoveMapNameResolverEvent() {
   }

   /**
    * Constructor.
    */
   public RemoveMapNameResolverEvent(String assembly) {
      this();
      put("assembly", assembly);
   }

   /**
    * Get the name of the event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Remove Map Name Resolver");
   }

   /**
    * Process the event.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand acmd)
      throws Exception
   {
      String assembly = (String) get("assembly");
      // The key is the event ID, then "::", then the assembly name; for example, ID "7" and
      // assembly "Map1" give "7::Map1".
      MapNameResolver resolver = MapNameResolver.removeResolver(getID() + "::" + assembly);
      NormalDataCommand dataCommand = new NormalDataCommand();

      // The view is reported only when a resolver was removed and "update" is exactly the string
      // "true".
      if(resolver != null && "true".equals(get("update"))) {
         MapResolverHelper resolverHelper = resolver.getHelper();
         double zoom = resolverHelper.zoomBack(null);
         DPoint viewPosition = resolverHelper.getViewPosition();
         // For example, view position (120.0, 40.0) and zoom 2.0 give "120.0,40.0,2.0".
         dataCommand.put("data", viewPosition.getX() + "," + viewPosition.getY() + "," + zoom);
      }

      acmd.addCommand(dataCommand);
   }

   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Check if this event is a undoable event.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }
}
