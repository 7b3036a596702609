/*
 * Packs the properties of a MapLayer into a data command as named entries. Its id, level, point
 * type, zoom threshold and incomplete flag are turned into strings, and its identifying attributes
 * are gathered into one ItemList stored under "identifyingAttributes".
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.report.map.MapLayer;
import fendato.util.ItemList;

/**
 * GetMapLayerInfoCommand is used to retrieve a map layer information from a
 * vsobject.
 *
 *
 */
public class GetMapLayerInfoCommand extends AssetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetMapLayerInfoCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetMapLayerInfoCommand(MapLayer layer) {
      this();

      put("layerId", Integer.toString(layer.getId()));
      final ItemList attrs = new ItemList("identifyingAttributes");

      // Attributes are copied in the layer's iteration order, so a receiver reading the list sees
      // the same order.
      for(Object o : layer.getIdentifyingAttributes()) {
         attrs.addItem(o);
      }

      put("identifyingAttributes", attrs);
      put("level", Integer.toString(layer.getLevel()));
      put("name", layer.getName());
      put("pointType", Boolean.toString(layer.isPointType()));
      put("zoomThreshold", Double.toString(layer.getZoomThreshold()));

      // The "codeAttribute" key is only present when the layer has a code attribute, so a reader
      // must treat a missing key as "none".
      if(layer.getCodeAttribute() != null) {
         put("codeAttribute", layer.getCodeAttribute());
      }

      put("incomplete", Boolean.toString(layer.isIncomplete()));
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return null;
   }
}
