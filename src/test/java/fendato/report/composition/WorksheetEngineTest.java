/*
 * Tests that worksheet events rebuilt from XML by their class attribute are run by a
 * WorksheetEngine against sheets keyed by id and user. They also check that a reply written as XML
 * reads back the same, and that a class named in the XML which is neither a container nor a value
 * is refused before any instance is made. Each test makes its own engine, and the parse helper
 * turns an XML string into the root element that AssetContainer.createAssetContainer reads.
 */
package fendato.report.composition;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.PropertyCommand;
import fendato.uql.XPrincipal;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Principal;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Events sent by a worksheet client as XML are rebuilt by class name, processed by the engine
 * against the user's runtime sheets, and answered with a command written back as XML.
 */
class WorksheetEngineTest {
   @Test
   void clientEventClosesItsWorksheet() throws Exception {
      // A fresh engine per test means no open sheet carries over from another test.
      WorksheetEngine engine = new WorksheetEngine(null);
      Principal user = new XPrincipal("alice");
      // The returned id, together with the user, is the key the engine's lookups use below.
      String id = engine.openTemporaryWorksheet(user, null);
      assertNotNull(engine.getWorksheet(id, user));
      // another user does not see the sheet
      assertNull(engine.getSheet(id, new XPrincipal("bob")));

      // The class attribute picks the event type, and the __ID__ entry names the sheet;
      // Tool.escape keeps any markup characters in the id from breaking the XML.
      AssetEvent event = (AssetEvent) AssetContainer.createAssetContainer(parse(
         "<assetContainer class=\"fendato.report.composition.event.CloseWorksheetEvent\">" +
         "<entry key=\"__ID__\" type=\"string\">" + Tool.escape(id) + "</entry>" +
         "</assetContainer>"));
      // A completed reply with no subcommands is what a successful close returns here.
      AssetCommand cmd = engine.process(event, user);

      assertTrue(cmd.isCompleted());
      assertEquals(0, cmd.getCommandCount());
      assertNull(engine.getSheet(id, user));

      // the sheet is gone: the same event now gets an error message
      cmd = engine.process(event, user);
      assertEquals(1, cmd.getCommandCount());
      // Processing the same event again finds no sheet and answers with one error-level message
      // instead of throwing.
      assertEquals(MessageCommand.ERROR, ((MessageCommand) cmd.getCommand(0)).getLevel());
   }

   @Test
   void replyIsWrittenAndReadBackAsXML() throws Exception {
      WorksheetEngine engine = new WorksheetEngine(null);
      AssetEvent event = (AssetEvent) AssetContainer.createAssetContainer(parse(
         "<assetContainer class=\"fendato.report.composition.event.PropertyEvent\"/>"));
      // The event has no entries and no user.
      AssetCommand cmd = engine.process(event, null);

      StringWriter buf = new StringWriter();
      // The reply is written and parsed back, so the assertions read the rebuilt copy, not the
      // object the engine returned.
      cmd.writeXML(new PrintWriter(buf, true));
      AssetCommand cmd2 = (AssetCommand) AssetContainer.createAssetContainer(
         parse(buf.toString()));

      assertTrue(cmd2.isCompleted());
      assertEquals(3, cmd2.getCommandCount());
      PropertyCommand prop = (PropertyCommand) cmd2.getCommand(1);
      assertEquals("defaultColWidth", prop.getPropertyName());
      // After the round trip the width comes back as the string "70", from the second of the three
      // subcommands.
      assertEquals("70", prop.getPropertyValue());
   }

   @Test
   void commandAddedAfterARemovalIsStillHandedOut() {
      AssetCommand cmd = new AssetCommand();
      cmd.addCommand(new MessageCommand("a", 0));
      cmd.addCommand(new MessageCommand("b", 0));
      // Trace: a and b are handed out here; c is then added, giving [a, b, c]; removing index 0
      // leaves [b, c] with c at index 1. The next call must still hand out c alone.
      cmd.getCurrentCommand();
      MessageCommand last = new MessageCommand("c", 0);
      cmd.addCommand(last);
      cmd.removeCommand(0);

      AssetCommand current = cmd.getCurrentCommand();
      assertEquals(1, current.getCommandCount());
      assertSame(last, current.getCommand(0));
   }

   @Test
   void clientEventOfAClassNotAContainerIsNotBuilt() {
      // The counter is static and shared by every test in the JVM, so it is reset before each use.
      NotAnAsset.built = 0;

      assertThrows(Exception.class, () -> AssetContainer.createAssetContainer(parse(
         "<assetContainer class=\"" + NotAnAsset.class.getName() + "\"/>")));
      // A count of zero shows the refusal came before any constructor of the class ran.
      assertEquals(0, NotAnAsset.built);
   }

   @Test
   void clientEntryOfAClassNotAValueIsNotBuilt() throws Exception {
      NotAnAsset.built = 0;
      String event = "<assetContainer class=\"fendato.report.composition.event.PropertyEvent\">";
      String cls = NotAnAsset.class.getName();

      // An entry of type value whose class is Integer is built from its text, so "3" reads back as
      // the Integer 3.
      assertEquals(3, AssetContainer.createAssetContainer(parse(event +
         "<entry key=\"n\" type=\"value\" class=\"java.lang.Integer\">3</entry>" +
         "</assetContainer>")).get("n"));
      // The same refusal must hold for a value entry built from text and for an xml entry, which
      // covers both constructors.
      assertThrows(Exception.class, () -> AssetContainer.createAssetContainer(parse(event +
         "<entry key=\"n\" type=\"value\" class=\"" + cls + "\">x</entry></assetContainer>")));
      assertThrows(Exception.class, () -> AssetContainer.createAssetContainer(parse(event +
         "<entry key=\"n\" type=\"xml\" class=\"" + cls + "\"><x/></entry></assetContainer>")));
      assertEquals(0, NotAnAsset.built);
   }

   /**
    * A class of the class path that is neither a container nor a value.
    */
   public static class NotAnAsset {
      public NotAnAsset() {
         built++;
      }

      public NotAnAsset(String text) {
         this();
      }

      static int built;
   }

   /**
    * Parses the whole string and returns only its root element.
    */
   private static Element parse(String xml) throws Exception {
      return Tool.parseXML(new StringReader(xml)).getDocumentElement();
   }
}
