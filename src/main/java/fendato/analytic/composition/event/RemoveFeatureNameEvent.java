package fendato.analytic.composition.event;

import fendato.report.composition.RuntimeViewsheet;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.uql.viewsheet.VSCube;
import fendato.util.Catalog;

/**
 * Event that removes the specified feature from an existing map.
 *
 */
public class RemoveFeatureNameEvent extends CheckFeatureNamesEvent {
   /**
    * Create a new instance of RemoveFeatureNameEvent.
    */
   public RemoveFeatureNameEvent() {
   }

   /**
    * Create a new instance of RemoveFeatureNameEvent.
    * @param cube  the cube
    * @param layer the map layer
    */
   public RemoveFeatureNameEvent(VSCube cube, MapLayer layer) {
      super(cube, layer);
   }

   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Remove Feature Name");
   }

   /**
    * Starts from the superclass resolver and removes the feature whose code is in "code" from the
    * layer given by "layerId". layerId must be a numeric string, or Integer.parseInt throws.
    */
   protected MapNameResolver getResolver(RuntimeViewsheet rvs) throws Exception {
      MapNameResolver resolver = super.getResolver(rvs);
      MapLayerManager prov = MapLayerManager.getManager();
      int layerID = Integer.parseInt((String) get("layerId"));
      final String key = (String) get("key");
      final String code = (String) get("code");
      MapLayer layer = prov.getLayer(layerID);

      resolver.remove(layer.getFeature(code));

      return resolver;
   }
}
