/*
 * Opens two temporary viewsheets for alice and one for bob, each with a selection list tied to the
 * filter id region-filter. It then applies a selection of East to alice's first list. The test
 * checks that alice's second list, though named differently, holds East selected in its state
 * list, and that bob's list stays empty.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.report.composition.AssetCommand;
import fendato.uql.XPrincipal;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.Viewsheet;

import java.security.Principal;

import org.junit.jupiter.api.Test;

/**
 * A selection made in a list with a shared filter reaches the list of the
 * same filter in the user's other open viewsheets, and no one else's.
 */
class SharedSelectionTest {
   @Test
   void selectionReachesTheSameFilterInTheUsersOtherViewsheets() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      Principal alice = new XPrincipal("alice");
      String id1 = engine.openTemporaryViewsheet(null, alice, null);
      String id2 = engine.openTemporaryViewsheet(null, alice, null);
      // Bob's list carries the same name as alice's first list, so only the user tells the two
      // apart.
      String id3 = engine.openTemporaryViewsheet(null, new XPrincipal("bob"), null);
      list(engine.getViewsheet(id1, alice).getViewsheet(), "List1");
      SelectionListVSAssembly other =
         list(engine.getViewsheet(id2, alice).getViewsheet(), "Regions");
      SelectionListVSAssembly bobs =
         list(engine.getViewsheet(id3, new XPrincipal("bob")).getViewsheet(), "List1");

      SelectionList slist = new SelectionList();
      SelectionValue east = new SelectionValue("East", "East");
      east.setSelected(true);
      slist.addSelectionValue(east);
      ApplySelectionListEvent event = new ApplySelectionListEvent();
      event.setID(id1);
      event.put("objectId", "List1");
      // The selection list sent holds one value, East, already marked selected.
      event.put("sList", slist);
      AssetCommand cmd = engine.process(event, alice);

      assertTrue(cmd.isCompleted());
      assertEquals("East", other.getStateSelectionList().getSelectionValue(0).getValue());
      assertTrue(other.getStateSelectionList().getSelectionValue(0).isSelected());
      // Bob's list either has no state list or an empty one; both count as untouched.
      assertTrue(bobs.getStateSelectionList() == null ||
                 bobs.getStateSelectionList().getSelectionValueCount() == 0);
   }

   private static SelectionListVSAssembly list(Viewsheet vs, String name) {
      SelectionListVSAssembly list = new SelectionListVSAssembly(vs, name);
      vs.addAssembly(list);
      // The filter id is recorded by assembly name in the viewsheet info, and all three lists
      // share region-filter.
      vs.getViewsheetInfo().setFilterID(name, "region-filter");
      return list;
   }
}
