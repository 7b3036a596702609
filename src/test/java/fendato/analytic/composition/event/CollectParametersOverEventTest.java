/*
 * Round-trips a parameter event through XML. An event holding one string variable, region, with
 * values East and West is written out and parsed back into a new container by
 * AssetContainer.createAssetContainer. The result is then written again, and its XML must end with
 * the first XML's part from <values> onward.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.composition.AssetContainer;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The parameters the user enters in the parameter dialog reach the server
 * in the event's XML.
 */
class CollectParametersOverEventTest {
   @Test
   void valuesAreReadBackFromTheXML() throws Exception {
      CollectParametersOverEvent event = new CollectParametersOverEvent(
         new CollectParametersOverEvent.VariableValue[] {
            new CollectParametersOverEvent.VariableValue("region", "string",
                                                         new String[] {"East", "West"})},
         "Sales", false);
      String xml = xml(event);
      AssetContainer read = AssetContainer.createAssetContainer(
         Tool.parseXML(new StringReader(xml)).getDocumentElement());

      // The tail from the first <values> tag onward holds the entered values. If the tag were
      // missing, indexOf would return -1 and substring would throw.
      String values = xml.substring(xml.indexOf("<values>"));
      assertTrue(xml(read).endsWith(values), xml(read));
   }

   /**
    * Serializes any container with its own writeXML. The flush makes all output reach the
    * StringWriter before it is read.
    */
   private static String xml(AssetContainer event) {
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      event.writeXML(writer);
      writer.flush();
      return buf.toString();
   }
}
