/*
 * Checks the portal style classes in two ways. The first test runs PortalStyle's main in a child
 * JVM whose sree.home and working directory are the temporary folder, captures its merged output
 * in a file, and searches that text for the portal's title, its skin and the four skin style
 * elements. The second test writes a toolbar, a tree and a skin into one XML string, parses it,
 * and compares the Name attribute of each top-level element.
 */
package fendato.sree.web.portal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PortalStyleTest {
   @TempDir
   Path home;

   /**
    * The style main reads the portal style of portal_repository.xml, whose
    * skin names the icon, toolbar, tree and list styles of PortalSkins.xml,
    * and prints it back with the styles found there.
    */
   @Test
   void mainPrintsTheStyleWithItsSkin() throws Exception {
      Path out = home.resolve("out.txt");
      // The child uses the running JVM's own java binary and class path, so it loads the same
      // classes as the test. Its error stream is merged into out.txt, so any stack trace ends up
      // in the text the last assertion searches.
      Process proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Dsree.home=" + home, "-cp", System.getProperty("java.class.path"),
         PortalStyle.class.getName())
         .directory(home.toFile()).redirectErrorStream(true)
         .redirectOutput(out.toFile()).start();
      // waitFor returns false if the child is still running after 60 seconds, which fails the test
      // instead of hanging it. The child's exit code is not checked.
      assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
      String text = Files.readString(out);

      assertTrue(text.contains("<TitleText><![CDATA[Report Portal]]></TitleText>"), text);
      assertTrue(text.contains("<PortalSkin Name=\"standard\">"), text);

      // Each of the four parts of the skin must name the standard style.
      for(String tag : new String[] {"SkinIcon", "SkinToolbar", "SkinTree", "SkinList"}) {
         assertTrue(text.contains("<" + tag + " Style=\"standard\""), text);
      }

      assertFalse(text.contains("Exception"), text);
   }

   /**
    * A toolbar and a skin whose names hold XML's special characters are
    * written as XML that reads back to the same names.
    */
   @Test
   void stylesWithSpecialNamesReadBack() throws Exception {
      PortalToolbar toolbar = new PortalToolbar();
      toolbar.setName("Sales & \"Marketing\"");
      PortalTree tree = new PortalTree();
      tree.setName("<Tree>");
      PortalSkin skin = new PortalSkin(null);
      skin.setName("Sales & Marketing");
      // The skin refers to the tree by its name, so its SkinTree element carries the raw "<Tree>"
      // as Style (checked at the end).
      skin.setPortalToolbar(toolbar);
      skin.setPortalTree(tree);
      StringWriter xml = new StringWriter();
      PrintWriter writer = new PrintWriter(xml);
      // All three writeXML calls go inside one root element so the text parses as a single
      // document. The order toolbar, tree, skin fixes the order of names expected below.
      writer.println("<PortalSkins>");
      toolbar.writeXML(writer);
      tree.writeXML(writer);
      skin.writeXML(writer);
      writer.println("</PortalSkins>");
      writer.flush();

      Document doc = Tool.parseXML(new StringReader(xml.toString()));
      // The raw XML is the failure message, so an escaping error can be seen directly.
      assertNotNull(doc, xml.toString());
      NodeList nodes = doc.getDocumentElement().getChildNodes();
      List<String> names = new ArrayList<>();

      // Only Element children are counted, which skips the whitespace text nodes left between the
      // printed lines.
      for(int i = 0; i < nodes.getLength(); i++) {
         if(nodes.item(i) instanceof Element) {
            names.add(((Element) nodes.item(i)).getAttribute("Name"));
         }
      }

      assertEquals(List.of("Sales & \"Marketing\"", "<Tree>", "Sales & Marketing"), names);
      Element skinTree = (Element) doc.getElementsByTagName("SkinTree").item(0);
      assertEquals("<Tree>", skinTree.getAttribute("Style"));
   }
}
