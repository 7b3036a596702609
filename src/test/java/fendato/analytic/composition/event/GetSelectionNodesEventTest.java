/*
 * Builds a selection tree whose top level holds East and West; East has the children NY and
 * Boston, and Boston has Back Bay below it. It then asks the engine for the nodes at two
 * comma-separated paths. The first reply command lists one node per path in path order. The node
 * helper wraps child values in a composite value.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.GetSelectionNodesCommand;
import fendato.report.composition.AssetCommand;
import fendato.uql.viewsheet.CompositeSelectionValue;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.ItemList;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A selection tree loads its nodes as the user opens them: each node asked
 * for by its path comes with the values of the next level only.
 */
class GetSelectionNodesEventTest {
   @Test
   void nodesComeWithOneLevelBelowThem() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      SelectionTreeVSAssembly tree = new SelectionTreeVSAssembly(vs, "Tree1");
      vs.addAssembly(tree);
      // Boston is kept in a variable so the test can check that the reply hands back this same
      // object.
      CompositeSelectionValue boston = node("Boston", new SelectionValue("Back Bay", "Back Bay"));
      SelectionList top = new SelectionList();
      top.addSelectionValue(node("East", new SelectionValue("NY", "NY"), boston));
      top.addSelectionValue(new SelectionValue("West", "West"));
      tree.setSelectionList(top);

      GetSelectionNodesEvent event = new GetSelectionNodesEvent();
      event.setID(id);
      event.put("name", "Tree1");
      // Paths are separated by commas and levels by slashes: first East, then Boston under East.
      event.put("ppaths", "East,East/Boston");
      AssetCommand cmd = engine.process(event, null);

      GetSelectionNodesCommand nodes = (GetSelectionNodesCommand) cmd.getCommand(0);
      ItemList list = (ItemList) nodes.getData();
      assertEquals(2, list.size());
      // The second node is the very Boston object built above, not an equal copy.
      assertSame(boston, list.getItem(1));

      // Writing East's XML shows its child Boston but not Back Bay, which sits two levels down, so
      // only one level below the requested node is sent.
      StringWriter buf = new StringWriter();
      ((CompositeSelectionValue) list.getItem(0)).writeXML(new PrintWriter(buf, true), 1, null);
      assertTrue(buf.toString().contains("Boston"));
      assertFalse(buf.toString().contains("Back Bay"));
   }

   /**
    * The text serves as both the value and the label of the node; the children go into a new list
    * in the order given.
    */
   private static CompositeSelectionValue node(String value, SelectionValue... children) {
      CompositeSelectionValue node = new CompositeSelectionValue(value, value);
      SelectionList list = new SelectionList();

      for(int i = 0; i < children.length; i++) {
         list.addSelectionValue(children[i]);
      }

      node.setSelectionList(list);
      return node;
   }
}
