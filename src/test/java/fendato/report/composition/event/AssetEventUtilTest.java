package fendato.report.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.VariableTable;
import fendato.uql.asset.AssetVariable;
import fendato.uql.asset.DefaultVariableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.schema.UserVariable;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A report bound to a worksheet asks for the worksheet's variables, as the server does when it
 * collects a report's parameters: a stored worksheet gives back its variables, less those given.
 */
class AssetEventUtilTest {
   @Test
   void storedWorksheetAsksForItsVariables() throws Exception {
      Worksheet ws = new Worksheet();
      DefaultVariableAssembly assembly = new DefaultVariableAssembly(ws, "region");
      AssetVariable var = new AssetVariable();
      var.setName("region");
      var.setAlias("Sales Region");
      assembly.setVariable(var);
      ws.addAssembly(assembly);

      StringWriter buf = new StringWriter();
      ws.writeXML(new PrintWriter(buf, true));
      Worksheet ws2 = new Worksheet();
      ws2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());

      UserVariable[] vars = AssetEventUtil.executeVariables(new AssetQuerySandbox(ws2), null);
      assertEquals(1, vars.length);
      assertEquals("region", vars[0].getName());
      assertEquals("Sales Region", vars[0].getAlias());

      // the caller tags its copy; the worksheet's variable is not changed
      vars[0].setAlias("other");
      assertEquals("Sales Region", ((DefaultVariableAssembly) ws2.getAssembly("region"))
         .getVariable().getAlias());

      VariableTable given = new VariableTable();
      given.put("region", "East");
      assertEquals(0, AssetEventUtil.executeVariables(new AssetQuerySandbox(ws2), given).length);
   }
}
