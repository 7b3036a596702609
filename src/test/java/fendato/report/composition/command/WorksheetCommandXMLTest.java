/*
 * Checks that five dialog commands a worksheet server sends survive XML. Each is written, rebuilt
 * by createAssetContainer from the parsed root element, and written again. The two strings must
 * match exactly, so any field that is lost, changed or reordered on reading shows up as a
 * difference.
 */
package fendato.report.composition.command;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetContainer;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AttributeRef;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The dialog commands a worksheet server sends are read back by the client from the XML they
 * write, and write the same XML again.
 */
class WorksheetCommandXMLTest {
   @Test
   void dialogCommandsAreReadBackFromTheirXML() throws Exception {
      ColumnRef region = new ColumnRef(new AttributeRef("orders", "region"));
      ColumnRef[] cols = {region, new ColumnRef(new AttributeRef("orders", "qty"))};
      ColumnSelection selection = new ColumnSelection();
      selection.addAttribute(region);
      Map groups = new HashMap();
      // The group name with an ampersand forces the written XML to escape it, or the reparse
      // fails.
      groups.put(region, new String[] {"R&D", "Sales"});

      AssetCommand[] commands = {
         new EditAggregateCommand("orders", new AggregateInfo(), groups),
         new EditGroupingCommand(cols, region),
         new EditSortInfoCommand(cols, new ColumnRef[] {region}),
         new RefreshAttributesCommand(cols),
         new EditConditionCommand(selection, null, null, null, new AggregateInfo())};

      for(int i = 0; i < commands.length; i++) {
         String xml = xml(commands[i]);
         AssetContainer back = AssetContainer.createAssetContainer(
            Tool.parseXML(new StringReader(xml)).getDocumentElement());

         // Comparing whole XML strings checks every written value at once, without a getter per
         // field.
         assertEquals(xml, xml(back));
      }
   }

   private static String xml(AssetContainer cmd) {
      StringWriter buf = new StringWriter();
      cmd.writeXML(new PrintWriter(buf, true));
      return buf.toString();
   }
}
