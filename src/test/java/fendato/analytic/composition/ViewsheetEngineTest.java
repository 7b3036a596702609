/*
 * Tests drive a ViewsheetEngine with events and check the AssetCommand it returns, whose
 * sub-commands are scanned by type. The first test opens a sheet for one principal with a
 * NewViewsheetEvent and adds a text assembly straight to the model. A refresh under that principal
 * must then send the viewsheet info first and exactly one add command, while the same refresh
 * under another principal must fail. The second test sends the same primary-toggle event twice to
 * a temporary sheet. hasError is the shared check that fails a result holding an ERROR-level
 * message.
 */
package fendato.analytic.composition;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.command.AddVSObjectCommand;
import fendato.analytic.composition.command.SetViewsheetInfoCommand;
import fendato.analytic.composition.command.RefreshVSObjectCommand;
import fendato.analytic.composition.event.NewViewsheetEvent;
import fendato.analytic.composition.event.SetPrimaryVSAssemblyEvent;
import fendato.analytic.composition.event.VSRefreshEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.XPrincipal;
import fendato.uql.viewsheet.TextVSAssembly;
import fendato.uql.viewsheet.Viewsheet;

import java.security.Principal;

import org.junit.jupiter.api.Test;

/**
 * A viewsheet is opened through the engine by a new-viewsheet event, and a refresh event processed
 * against it sends the client the viewsheet info and each of its assemblies.
 */
class ViewsheetEngineTest {
   @Test
   void refreshEventSendsTheOpenedViewsheet() throws Exception {
      // Each test builds its own engine, so no open sheet or ID carries over from one test to
      // another.
      ViewsheetEngine engine = new ViewsheetEngine(null);
      Principal user = new XPrincipal("alice");

      AssetCommand cmd = engine.process(new NewViewsheetEvent(), user);
      String id = cmd.getID();
      assertNotNull(id);
      assertFalse(hasError(cmd));
      // The assembly goes straight into the runtime model and not through an event, so only the
      // refresh that follows can report it to the client.
      Viewsheet vs = engine.getViewsheet(id, user).getViewsheet();
      TextVSAssembly text = new TextVSAssembly(vs, "Text1");
      vs.addAssembly(text);

      VSRefreshEvent refresh = new VSRefreshEvent();
      refresh.setID(id);
      cmd = engine.process(refresh, user);

      assertTrue(cmd.isCompleted());
      assertFalse(hasError(cmd));
      assertTrue(cmd.getCommand(0) instanceof SetViewsheetInfoCommand);
      AssetCommand add = null;

      // The loop keeps the one add command and also enforces that there is one: a second
      // AddVSObjectCommand finds add already set and fails the assertNull.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof AddVSObjectCommand) {
            assertNull(add, "one assembly, one add command");
            add = cmd.getCommand(i);
         }
      }

      assertNotNull(add);
      // assertSame demands the very info object the assembly holds, not an equal copy.
      assertSame(text.getVSAssemblyInfo(), add.get("info"));
      // opened in the designer: design mode
      assertEquals("1", add.get("mode"));

      // another user can't refresh it: the sheet is not found for him
      refresh = new VSRefreshEvent();
      refresh.setID(id);
      // The ID is valid but the principal differs, and the test requires an ERROR-level message
      // back.
      assertTrue(hasError(engine.process(refresh, new XPrincipal("bob"))));
   }

   @Test
   void setPrimaryEventTogglesEachNamedAssembly() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      // The sheet is opened without a principal, and every later lookup and event here also passes
      // null.
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      TextVSAssembly text = new TextVSAssembly(vs, "Text1");
      vs.addAssembly(text);
      // The starting flag is recorded so the test holds whatever the default is, since it only
      // checks that each event flips it.
      boolean primary = text.isPrimary();

      SetPrimaryVSAssemblyEvent event = new SetPrimaryVSAssemblyEvent();
      event.setID(id);
      event.put("names", "Text1");
      AssetCommand cmd = engine.process(event, null);

      assertEquals(!primary, text.isPrimary());
      assertTrue(cmd.getCommand(0) instanceof RefreshVSObjectCommand);
      // the same event again restores the state
      engine.process(event, null);
      assertEquals(primary, text.isPrimary());
   }

   /**
    * Only a MessageCommand at ERROR level counts; messages at other levels and all other command
    * types are ignored.
    */
   private static boolean hasError(AssetCommand cmd) {
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof MessageCommand &&
            ((MessageCommand) cmd.getCommand(i)).getLevel() == MessageCommand.ERROR)
         {
            return true;
         }
      }

      return false;
   }
}
