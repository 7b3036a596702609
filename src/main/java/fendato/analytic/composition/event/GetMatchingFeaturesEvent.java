package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetMatchingFeaturesCommand;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.MapVSAQuery;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.map.MapFeature;
import fendato.report.map.MapLayer;
import fendato.report.map.MapLayerManager;
import fendato.uql.viewsheet.VSMapCube;
import fendato.util.Catalog;
import fendato.util.ItemList;

import java.util.Enumeration;

/**
 * Event fired to get the matching map layer values for the runtime map layer.
 */
public class GetMatchingFeaturesEvent extends ViewsheetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Matching Features");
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
    * @param box the command box used to contain processing events.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand box) throws Exception {
      String aname = (String) get("assembly");
      int layerId = Integer.parseInt((String) get("layerId"));
      int row = Integer.parseInt((String) get("row"));
      VSMapCube cube = (VSMapCube) get("cube");

      ViewsheetSandbox box2 = rvs.getViewsheetSandbox();
      TableLens map = new MapVSAQuery(box2, aname, false).getTableLens();
      MapLayerManager mapManager = MapLayerManager.getManager();

      String prefix = getID() + "::" + aname;
      MapNameResolver resolver = MapNameResolver.getResolver(prefix, cube, map);
      MapLayer layer = mapManager.getLayer(layerId);
      ItemList names = new ItemList();
      ItemList keys = new ItemList();

      for(Enumeration en = layer.getMatchingFeatures(
             resolver.getHelper().getAttributes(layer, row),
             resolver.getHelper().getFeatureName(layer, row));
          en.hasMoreElements();) {
         MapFeature feature = (MapFeature) en.nextElement();

         names.addItem(feature.getName());
         keys.addItem(feature.getCode());
      }

      GetMatchingFeaturesCommand matchingFeatureCmd =
         new GetMatchingFeaturesCommand(names, keys);

      box.addCommand(matchingFeatureCmd);
   }
}
