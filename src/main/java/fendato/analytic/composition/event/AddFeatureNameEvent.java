package fendato.analytic.composition.event;

import fendato.report.composition.RuntimeViewsheet;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapResolverHelper;
import fendato.uql.viewsheet.VSCube;
import fendato.util.Catalog;

import java.util.HashMap;

/**
 * Add unmapped feature name to location.
 *
 * 
 */
public class AddFeatureNameEvent extends CheckFeatureNamesEvent {
   /**
    * Constructor.
    */
   public AddFeatureNameEvent() {
      super();
   }

   /**
    * Check feature names.
    * @param vs VSCubevsassembly
    * @param layer MapLayer
    */
   public AddFeatureNameEvent(VSCube vs, MapLayer layer) {
      super(vs, layer);
   }

   /**
    * Get the event name.
    * @return the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Add Feature Name");
   }

   /**
    * Get the name resolver.
    * @param viewsheet the specifiedruntime viewsheet.
    * @return the  resolver.
    */
   protected MapNameResolver getResolver(RuntimeViewsheet viewsheet)
         throws Exception {
      // The base resolver is used, and one mapping is added from the row's feature name to the
      // feature with the given code.
      MapNameResolver resolver = super.getResolver(viewsheet);
      MapResolverHelper helper = resolver.getHelper();
      MapLayerManager manager = MapLayerManager.getManager();
      // layerId and row arrive as decimal strings. A missing or non-numeric value throws
      // NumberFormatException.
      int layerId = Integer.parseInt((String) get("layerId"));
      int row = Integer.parseInt((String) get("row"));
      String code = (String) get("code");
      MapLayer layer = manager.getLayer(layerId);
      MapFeature feature = layer.getFeature(code);

      HashMap attr = helper.getAttributes(layer, row);
      String name = helper.getFeatureName(layer, row);
      // The row's feature name goes into the attributes before the duplicate check, so the check
      // also compares the name.
      attr.put("FEATURE_NAME", name);

      // When this mapping duplicates an existing one, nothing is changed and the event fails with
      // a localized message.
      if(resolver.isDuplicatedMapping(new Integer(layerId), code, attr)) {
         throw new DulipcatedMappingException();
      }

      // add name mapping
      resolver.resolve(attr, name, feature);
      // remove name to different id
      resolver.removeDuplicatedMapping(feature, attr);

      helper.getFeature(layer, feature.getCode());

      return resolver;
   }

   static class DulipcatedMappingException extends Exception {
      public String getMessage() {
         return Catalog.getCatalog().getString("Duplicate Mapping");
      }
   }
}
