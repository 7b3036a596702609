package fendato.analytic.composition.event;

import fendato.analytic.composition.command.GetMapLayersCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.util.Catalog;
import fendato.util.ItemList;
import fendato.util.ItemMap;

import java.util.Enumeration;

/**
 * Event fired to get map layers from the map layer manager.
 */
public class GetMapLayersEvent extends AssetEvent {

   public GetMapLayersEvent() {
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Map Layers");
   }

   /**
    * Get the deviated assemblies of this event. A deviated assembly
    * is the assembly that this event itself does not directly reference,
    * but will indirectly affect because of relations between the assemblies.
    * @return the deviated assembly names, <code>null</code> for not checking.
    */
   public String[] getAssemblies() { return new String[0]; }

   /**
    * Process the event. This is called by the replay method and the
    * exec method. It should fire processing events to the command
    * such AddTreeNodeAssetCommand, RemoveTreeNodeAssetCommand,
    * VisibleAssetCommand to make changes.
    * @param box the command box used to contain processing events.
    */
   public void process(AssetCommand box) throws Exception {
      MapLayerManager mapManager = MapLayerManager.getManager();
      Enumeration layers = mapManager.getLayers();

      ItemList layerList = new ItemList("layerNames");
      while(layers.hasMoreElements()) {
         MapLayer layer = (MapLayer) layers.nextElement();

         ItemMap item = new ItemMap();
         item.putItem("name", Catalog.getCatalog().getString(layer.getName()));
         item.putItem("id", layer.getId() + "");
         item.putItem("level", layer.getLevel() + "");
         item.putItem("zoomThreshold", layer.getZoomThreshold() + "");

         layerList.addItem(item);
      }

      GetMapLayersCommand getMapsLayerCommand = new GetMapLayersCommand(layerList);
      box.addCommand(getMapsLayerCommand);
   }

}
