package fendato.sree;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RepletCommandTest {
   /**
    * The commands of listeners are collected in one list, as a replet's
    * events are: single commands flatten into it, in order, and a replet
    * finds a refresh among them.
    */
   @Test
   void commandsCollectInOrder() {
      RepletCommand rc = new RepletCommand();
      assertEquals(0, rc.getCommandCount());

      RepletCommand two = new RepletCommand();
      two.addCommand(RepletCommand.showStatus("done"));
      two.addCommand(RepletCommand.refresh());
      rc.addCommand(RepletCommand.setCursor(12));
      rc.addCommand(two);
      rc.addCommand(null);

      assertEquals(3, rc.getCommandCount());
      assertTrue(rc.getCommand(0) instanceof RepletCommand.SetCursor);
      assertEquals("done", ((RepletCommand.ShowStatus) rc.getCommand(1)).getMessage());
      assertNotNull(rc.getCommand(RepletCommand.Refresh.class));
      assertNull(rc.getCommand(RepletCommand.Reprint.class));

      RepletRequest req = new RepletRequest("next");
      RepletCommand show = RepletCommand.showReplet("a/b", null, "self");
      show.setRepletRequest(req);
      assertSame(req, ((RepletCommand.ShowReplet) show.getCommand(0)).getRepletRequest());

      rc.removeCommand(RepletCommand.Refresh.class);
      assertEquals(2, rc.getCommandCount());
   }
}
