/*
 * Tests drilling up on a crosstab through the engine. The crosstab starts with two drill levels on
 * the Region column, each with one selected value: America at level 0 and East at level 1. A
 * DrillUpEvent naming Region must replace the deepest level's selection with a single selected
 * __all__ value and leave level 0 at America.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.uql.erm.AttributeRef;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DrillLevel;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;

import org.junit.jupiter.api.Test;

/**
 * Drilling a crosstab up through the viewsheet engine opens the deepest
 * drilled level of the column to all its values.
 */
class DrillEventTest {
   @Test
   void drillUpOpensTheDeepestLevelToAllValues() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      CrosstabVSAssembly crosstab = new CrosstabVSAssembly(vs, "Crosstab1");
      vs.addAssembly(crosstab);
      DrillBoxInfo dinfo = new DrillBoxInfo();
      // Each level holds a single selected value. Level 1 is the deepest, so it is the one the
      // drill-up opens.
      dinfo.setDrillLevels(new DrillLevel[] {level(0, "America"), level(1, "East")});
      crosstab.setStateDrillBoxInfo(dinfo);

      DrillUpEvent event = new DrillUpEvent("Crosstab1");
      event.setID(id);
      // The ref names the same Region column that level builds every drill level on.
      event.put("ref", new VSDimensionRef(new AttributeRef(null, "Region")));
      engine.process(event, null);

      DrillBoxInfo ninfo = crosstab.getStateDrillBoxInfo();
      // The level is read from the state drill info, where the engine left the result of the
      // event.
      SelectionList deepest = ninfo.getDrillLevel(1).getSelectionList();
      assertEquals(1, deepest.getSelectionValueCount());
      assertEquals("__all__", deepest.getSelectionValue(0).getValue());
      assertTrue(deepest.getSelectionValue(0).isSelected());
      assertEquals("America",
         ninfo.getDrillLevel(0).getSelectionList().getSelectionValue(0).getValue());
   }

   /**
    * Builds a drill level on Region at depth n whose selection list holds the one given value,
    * marked selected.
    */
   private static DrillLevel level(int n, String value) {
      DrillLevel level = new DrillLevel();
      level.setDataRef(new AttributeRef(null, "Region"));
      level.setLevel(n);
      SelectionList list = new SelectionList();
      SelectionValue val = new SelectionValue(value, value);
      val.setSelected(true);
      list.addSelectionValue(val);
      level.setSelectionList(list);
      return level;
   }
}
