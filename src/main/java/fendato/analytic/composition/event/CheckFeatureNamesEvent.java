/*
 * Builds the data for a map's feature-name checking dialog: it lists the geography layers that
 * support mapping and sorts each table row of the chosen layer into unmatched source names,
 * resolved mappings or automatic matches. process gets its resolver through getResolver, which
 * runs a map query on the assembly named by the "assembly" property and pairs the resulting table
 * with the cube stored under "cube". After the scan, the cube's map data is rebuilt from the
 * resolved features of every resolver layer. The four lists, the cube and the layer id are then
 * returned in one command. A duplicate-mapping failure while building the resolver ends processing
 * with only a message.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.CheckFeatureNamesCommand;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.MapVSAQuery;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.report.map.MapResolverHelper;
import fendato.uql.viewsheet.VSCube;
import fendato.uql.viewsheet.VSMapCube;
import fendato.util.Catalog;
import fendato.util.ItemList;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * Check feature names between vs cube and viewsheet.
 *
 */
public class CheckFeatureNamesEvent extends ViewsheetEvent  {
   /**
    * Constructor.
    */
   public CheckFeatureNamesEvent() {
   }

   /**
    * Constructor.
    * @param vscube the specified cube.
    * @param layer the specified map layer.
    */
   public CheckFeatureNamesEvent(VSCube vscube, MapLayer layer) {
      // The cube and the layer id are kept as event properties; the id is stored as text and
      // process turns it back with Integer.parseInt.
      put("cube", vscube);
      put("layerId", Integer.toString(layer.getId()));
   }

   /**
    * Get the name of this event.
    * @return the event name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Check Feature Names");
   }

   /**
    * Check if this coordinate execution is undoable.
    * @return true if undoable, false otherwise.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get assemblies that this event is associated to.
    * @return the GUI names of associated assemblies.
    */
   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Get the map name resolver.
    */
   protected MapNameResolver getResolver(RuntimeViewsheet rvs)
      throws Exception
   {
      String assembly = (String) get("assembly");
      VSMapCube cube = (VSMapCube) get("cube");
      ViewsheetSandbox viewBox = rvs.getViewsheetSandbox();
      MapVSAQuery box = new MapVSAQuery(viewBox, assembly, false);
      TableLens table = box.getTableLens();

      // The resolver is requested under a key made of the event ID and the assembly name, so an ID
      // "e1" with assembly "Map1" gives "e1::Map1".
      return MapNameResolver.getResolver(getID() + "::" + assembly,
                                         cube, table);
   }

   /**
    * Process this viewsheet event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      String layerId = (String) get("layerId");
      VSMapCube cube = (VSMapCube) get("cube");
      // Only the exact string "true" lists unbound automatic matches; a missing or different value
      // counts as false.
      boolean showUnbound = "true".equals(get("showUnbound"));
      MapLayerManager mgr = MapLayerManager.getManager();

      ItemList layers = new ItemList("layers");
      ItemList autoData = new ItemList("autoData");
      ItemList sourceData = new ItemList("sourceData");
      ItemList mappedData = new ItemList("mappedData");
      MapLayer parentLayer = null;
      MapLayer mapLayer = null;
      TableLens table = null;
      Map resolvedFeatures = null;

      MapNameResolver resolver = null;
      MapResolverHelper helper = null;
      
      try {
         resolver = getResolver(rvs);
         helper = resolver.getHelper();
      } catch (AddFeatureNameEvent.DulipcatedMappingException e) {
         // A duplicate mapping is reported to the client as a message, and no check command is
         // sent.
         command.addCommand(new MessageCommand(e.getMessage()));
         return;
      }

      // The literal text "null" is treated like a missing id, so the resolver's last layer is
      // chosen instead.
      if("null".equals(layerId)) {
         layerId = null;
      }

      if(layerId != null) {
         mapLayer = mgr.getLayer(Integer.parseInt(layerId));
      }
      else {
         mapLayer = resolver.getLastLayer();
         // The fallback layer's id is recorded so the returned command names the layer that was
         // actually scanned.
         layerId = Integer.toString(mapLayer.getId());
      }

      for(Enumeration layers0 = mgr.getLayers(); layers0.hasMoreElements();) {
         MapLayer layer = (MapLayer) layers0.nextElement();

         if(!resolver.isGeographyColumn(layer) || !layer.isMapping()) {
            continue;
         }

         // The layers list is flat, with name then id for each qualifying layer, so two layers
         // give four items.
         layers.addItem(layer.getName());
         layers.addItem(Integer.toString(layer.getId()));

         // Only the selected layer's rows are scanned; other qualifying layers appear only in the
         // layers list.
         if(!layer.equals(mapLayer)) {
            continue;
         }

         parentLayer = helper.getParentLayer(mapLayer);
         table = helper.getTable(layer);
         resolvedFeatures = resolver.getResolvedFeatures(layer);

         // Scanning starts after the header rows, and moreRows stops it at the end of the table.
         int rowCnt = table.getHeaderRowCount();

         while (table.moreRows(rowCnt)) {
            // With no parent layer, prow stays -1 and the parent check below is skipped.
            int prow = parentLayer == null ? -1 :
               helper.getParentRow(mapLayer, parentLayer, rowCnt);

            // When a parent layer exists, a row is only considered if it has a parent row and
            // that row has a code.
            if (parentLayer == null ||
                prow >= 0 && helper.getCode(parentLayer, prow) != null) {
               String dataVal = helper.getFeatureName(layer, rowCnt);
               String keycode = helper.getCode(layer, rowCnt);

               // A name that has no code goes to sourceData as a pair of the name and its row
               // index.
               if(dataVal != null && keycode == null) {
                  sourceData.addItem(dataVal);
                  sourceData.addItem(Integer.toString(rowCnt));
               }
               else if(dataVal != null && keycode != null) {
                  MapFeature feature = layer.getFeature(keycode);

                  // A resolved feature adds four items (attribute key, code, data value, feature
                  // name); an unresolved one adds a pair to autoData only when showUnbound is set.
                  if(resolver.isResolved(feature, false)) {
                     mappedData.addItem(MapResolverHelper.getKey(helper.getAttributes(layer, rowCnt),
                                                         layer));
                     mappedData.addItem(keycode);
                     mappedData.addItem(dataVal);
                     mappedData.addItem(feature.getName());
                  }
                  else if(showUnbound) {
                     autoData.addItem(dataVal);
                     autoData.addItem(feature.getName());
                  }
               }
            }

            rowCnt++;
         }

      }

      // The old map data is cleared so that only mappings the resolver currently holds remain in
      // the cube.
      cube.clearMapData();

      for(Enumeration rlayers = resolver.getLayers(); rlayers.hasMoreElements();) {
         MapLayer rmapLayer = (MapLayer) rlayers.nextElement();
         Map rfeatures = resolver.getResolvedFeatures(rmapLayer);

         for(Iterator ite = rfeatures.keySet().iterator(); ite.hasNext();) {
            Map row = (Map) ite.next();
            String featureName = (String) rfeatures.get(row);
            // Resolved features are keyed by attribute row maps, which are turned into the cube's
            // string key with the layer.
            String key = MapResolverHelper.getKey(row, rmapLayer);

            cube.addMapData(key, featureName);
         }
      }

      command.addCommand(new CheckFeatureNamesCommand(layers, sourceData, mappedData, autoData,
                          cube, layerId));
   }
}
