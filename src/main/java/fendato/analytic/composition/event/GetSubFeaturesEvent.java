/*
 * Looks up the map features that lie under one parent feature and sends them to the client as a
 * flat list. The constructor stores the layer index, parent code, assembly name and cube as event
 * properties. process reads back the layer and code, together with a row and a current layer id
 * that the constructor does not set. It asks the resolver's helper for the sub features and wraps
 * the result in a SetSubFeaturesCommand.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.command.SetSubFeaturesCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayerManager;
import fendato.uql.viewsheet.VSCube;
import fendato.util.Catalog;
import fendato.util.ItemList;

public class GetSubFeaturesEvent extends CheckFeatureNamesEvent {
   public GetSubFeaturesEvent() {
   }
   
   public GetSubFeaturesEvent(int entryIndex, String parentName, String assemblyName, VSCube cube) {
      this();
      // The index is stored as a string because process reads it back with Integer.parseInt.
      put("layerId", entryIndex+"");
      put("code", parentName);
      put("assembly", assemblyName);
      put("cube", cube);
   }
   
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Get Sub Features");
   }   
   
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
      int entryIndex =  Integer.parseInt((String) get("layerId"));
      String parentName = (String) get("code");
      // row and curLayerId must be put on the event by the sender; if either is absent, parseInt
      // receives null and throws.
      int rawId = Integer.parseInt((String) get("row"));
      int parentId = Integer.parseInt((String) get("curLayerId"));
      MapLayerManager layerManager = MapLayerManager.getManager();
      // The parent feature is looked up by code in the layer for layerId, while the first argument
      // is the layer for curLayerId, so the two ids may name different layers.
      MapFeature[] features = getResolver(rvs).getHelper().getSubFeatures(
                                          layerManager.getLayer(parentId),
                                          layerManager.getLayer(entryIndex).getFeature(parentName),
                                          rawId);
      ItemList list = new ItemList();
      
      // Each feature adds three items in a fixed order: name, code, layer id. Two features give
      // six items, so the reader must walk the list in triples.
      for(int i = 0; i<features.length; i++) {
         MapFeature feature = features[i];
         list.addItem(feature.getName());
         list.addItem(feature.getCode());
         list.addItem(feature.getLayer().getId()+"");
      }
      
      command.addCommand(new SetSubFeaturesCommand(list));
   }
}
