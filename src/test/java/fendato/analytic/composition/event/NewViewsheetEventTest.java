package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.SetViewsheetInfoCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetContainer;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A new viewsheet is answered with its info, which names the id the client
 * addresses the viewsheet by, also after the reply's XML is read back.
 */
class NewViewsheetEventTest {
   @Test
   void replyNamesTheIdOfTheNewViewsheet() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      AssetCommand cmd = engine.process(new NewViewsheetEvent(), null);
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      cmd.writeXML(writer);
      writer.flush();
      AssetCommand read = (AssetCommand) AssetContainer.createAssetContainer(
         Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());

      SetViewsheetInfoCommand info = (SetViewsheetInfoCommand) read.getCommand(0);
      assertNotNull(info.getID());
      assertNotNull(engine.getViewsheet(info.getID(), null).getViewsheet());
   }
}
