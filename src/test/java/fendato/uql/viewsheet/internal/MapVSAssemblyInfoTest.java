package fendato.uql.viewsheet.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.map.MapLayer;
import fendato.uql.viewsheet.DynamicValue;

import org.junit.jupiter.api.Test;

/**
 * The layers a user hides on a map are kept as a list of layer ids, read
 * back when the map is painted.
 */
class MapVSAssemblyInfoTest {
   @Test
   void hiddenLayersAreTheirWholeIds() {
      MapVSAssemblyInfo info = new MapVSAssemblyInfo();
      DynamicValue hidden = info.getNonVisibleLayersValue();
      info.setLayerVisible(layer(11), false);
      hidden.setRValue(hidden.getDValue());
      info.setLayerVisible(layer(1), false);
      hidden.setRValue(hidden.getDValue());

      assertEquals(",11,1", hidden.getDValue());
      assertFalse(info.isLayerVisible(layer(1)));
      assertTrue(info.isLayerVisible(layer(2)));
   }

   private static MapLayer layer(int id) {
      MapLayer layer = new MapLayer();
      layer.setId(id);
      return layer;
   }
}
