/*
 * Each test gets a fresh engine, a temporary viewsheet and a map assembly over an embedded Sales
 * table of states. It also gets a map cube with one State dimension whose level uses map layer 3;
 * the setup fills three fields that the tests share. Every feature event goes through the event
 * helper, which names Map1, the cube and layer 3, and then through process. process sets the
 * viewsheet id, fails on any message with text and returns the first other command. The tests
 * cover mapping and unmapping a name, loading a mapping file, matching a row and listing
 * sub-features.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.CheckFeatureNamesCommand;
import fendato.analytic.composition.command.GetMatchingFeaturesCommand;
import fendato.analytic.composition.command.SetSubFeaturesCommand;
import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.event.AssetEventUtil;
import fendato.report.map.MapLayerManagerTest;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.VSDimensionMember;
import fendato.uql.viewsheet.VSMapCube;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.ItemList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The feature names of a map's data (states of the test's map database):
 * the names no feature has are offered for mapping, a mapping a user adds
 * resolves them and removing it drops it again, a mapping file is loaded;
 * the features matching a row and the features under a parent feature.
 */
class MapFeatureEventsTest {
   /**
    * Runs before each test, so each one starts from a new engine, viewsheet and cube.
    */
   @BeforeEach
   void open() throws Exception {
      // Runs the layer manager setup from the map layer tests ahead of the engine and viewsheet
      // built here.
      MapLayerManagerTest.manager();
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      sales.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"State", "Qty"}, {"California", 100}, {"Kansas", 7}}));
      AssetEventUtil.initColumnSelection(null, sales);
      ws.addAssembly(sales);

      engine = new ViewsheetEngine(null);
      id = engine.openTemporaryViewsheet(null, null, null);
      RuntimeViewsheet rvs = engine.getViewsheet(id, null);
      Viewsheet vs = rvs.getViewsheet();
      vs.setBaseWorksheet(ws);
      MapVSAssembly map = new MapVSAssembly(vs, "Map1");
      map.setSourceInfo(new SourceInfo(0, null, "Sales"));
      vs.addAssembly(map);

      VSDimensionMember level = new VSDimensionMember();
      level.setDataRef(new AttributeRef(null, "State"));
      // Layer 3 is also the layerId put on each event by the helper and the layer named in the
      // mapping file.
      level.setMapLayerID(3);
      VSDimension dim = new VSDimension("State");
      dim.addLevel(level);
      ArrayList dims = new ArrayList();
      dims.add(dim);
      cube = new VSMapCube();
      cube.setDimensions(dims);
   }

   @Test
   void unknownNamesAreMappedAndUnmapped() throws Exception {
      CheckFeatureNamesCommand check = (CheckFeatureNamesCommand)
         process(event(new CheckFeatureNamesEvent()));
      ItemList source = (ItemList) check.get("sourceData");
      // The source list has two items with Kansas first; its second item is passed back unchanged
      // as the row of the mapping.
      assertEquals(2, source.size());
      assertEquals("Kansas", source.getItem(0));
      // The layers list names State, the name used for both the dimension and its column.
      assertEquals("State", ((ItemList) check.get("layers")).getItem(0));

      AssetEvent add = event(new AddFeatureNameEvent());
      add.put("row", source.getItem(1));
      add.put("code", "NV");
      check = (CheckFeatureNamesCommand) process(add);
      // Once the mapping is added, no unmatched name is left.
      assertEquals(0, ((ItemList) check.get("sourceData")).size());
      ItemList mapped = (ItemList) check.get("mappedData");
      assertTrue(indexOf(mapped, "Kansas") > 0, () -> mapped.toString());
      // Kansas is not at index 0 of mappedData, and the item right after it is Nevada, the feature
      // name for code NV.
      assertEquals("Nevada", mapped.getItem(indexOf(mapped, "Kansas") + 1));

      // the same name to the same feature again is a duplicate
      add = event(new AddFeatureNameEvent());
      add.put("row", source.getItem(1));
      add.put("code", "NV");
      // This event goes straight to the engine rather than through process, so its message command
      // can be read instead of failing the test.
      add.setID(id);
      assertEquals("Duplicate Mapping",
         ((MessageCommand) engine.process(add, null).getCommand(0)).getMessage());

      // Removing the mapping by its code NV puts Kansas back among the unmatched names.
      AssetEvent remove = event(new RemoveFeatureNameEvent());
      remove.put("code", "NV");
      check = (CheckFeatureNamesCommand) process(remove);
      assertEquals("Kansas", ((ItemList) check.get("sourceData")).getItem(0));
   }

   @Test
   void mappingFileIsLoaded(@TempDir File dir) throws Exception {
      // The file maps the name Kansas to feature NV on layer 3; the directory property set next
      // points the loader at the temporary folder.
      Files.writeString(new File(dir, "kansas.xml").toPath(),
         "<mapping><featureNames><featureName layer=\"3\" feature=\"NV\">" +
         "<attribute name=\"NATION_CODE\" isNull=\"true\"/>" +
         "<attribute name=\"FEATURE_NAME\" isNull=\"false\"><![CDATA[Kansas]]></attribute>" +
         "</featureName></featureNames></mapping>");
      ReportEnv.setProperty("map.mapping.dir", dir.getPath());
      AssetEvent load = event(new LoadMappingEvent());
      load.put("mapping", "kansas.xml");
      CheckFeatureNamesCommand check = (CheckFeatureNamesCommand) process(load);
      ItemList mapped = (ItemList) check.get("mappedData");
      assertEquals("Nevada", mapped.getItem(indexOf(mapped, "Kansas") + 1));
   }

   @Test
   void matchingAndSubFeatures() throws Exception {
      AssetEvent match = event(new GetMatchingFeaturesEvent());
      // Rows and layer ids travel as strings on these events.
      match.put("row", "1");
      GetMatchingFeaturesCommand matching = (GetMatchingFeaturesCommand) process(match);
      assertEquals("California", ((ItemList) matching.get("featureNames")).getItem(0));

      AssetEvent sub = event(new GetSubFeaturesEvent());
      // the states of the nation, the data's Kansas being no feature
      sub.put("layerId", "2");
      // layerId was first set to 3 by the helper and is overwritten with 2 just above; curLayerId
      // carries the data's layer 3.
      sub.put("row", "1");
      sub.put("code", "US");
      sub.put("curLayerId", "3");
      ItemList features = (ItemList) process(sub).get("features");
      assertEquals(6, features.size(), () -> features.toString());
      assertEquals("California", features.getItem(0));
      assertEquals("NV", features.getItem(4));
      // The last item is the text 3, not a number, so the layer id comes back as a string.
      assertEquals("3", features.getItem(5));
   }

   /**
    * Puts the map name, the cube and layer 3 on every event; a test may overwrite layerId
    * afterwards.
    */
   private AssetEvent event(AssetEvent event) {
      event.put("assembly", "Map1");
      event.put("cube", cube);
      event.put("layerId", "3");
      return event;
   }

   /**
    * Linear search by equals, so item must be non-null.
    */
   private static int indexOf(ItemList list, Object item) {
      for(int i = 0; i < list.size(); i++) {
         if(item.equals(list.getItem(i))) {
            return i;
         }
      }

      // Returns -1 when absent, which fails the > 0 check and makes the indexOf + 1 lookups read
      // item 0 instead of the mapped name.
      return -1;
   }

   /**
    * Run an event on the viewsheet; answer the command it sends.
    */
   private AssetCommand process(AssetEvent event) {
      // Sets the id so the engine finds the viewsheet opened in open().
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);
      AssetCommand found = null;

      // A message command with text fails the test at once; of the other commands only the first
      // is returned.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof MessageCommand) {
            String msg = ((MessageCommand) cmd.getCommand(i)).getMessage();
            assertTrue(msg == null || msg.length() == 0, msg);
         }
         else if(found == null) {
            found = cmd.getCommand(i);
         }
      }

      assertNotNull(found, () -> cmd.toString());
      return found;
   }

   /**
    * engine, id and cube are set anew by open() before each test.
    */
   private ViewsheetEngine engine;
   private String id;
   private VSMapCube cube;
}
