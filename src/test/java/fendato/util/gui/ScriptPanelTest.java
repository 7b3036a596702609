package fendato.util.gui;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class ScriptPanelTest {
   /**
    * Replace all with a pattern that matches the empty string ends, and
    * replaces at each position once.
    */
   @Test
   void replaceAllOfEmptyMatchEnds() {
      ScriptPanel panel = new ScriptPanel(false, false, false);

      panel.setText("ab");
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> panel.replaceAll("x*", "-"));
      assertEquals("-a-b-", panel.getText());
   }

   /**
    * A function tree shows the branches of each of its descriptions and no others, whatever
    * other trees loaded before.
    */
   @Test
   void functionTreeShowsEachOfItsDescriptions() {
      String rep = "/fendato/report/design/jsFunctions.tree";
      String sree = "/fendato/sree/design/jsFunctions.tree";
      ScriptPanel one = new ScriptPanel(false, true, false);
      ScriptPanel two = new ScriptPanel(false, true, false);

      one.setFunctionTree(new String[] {sree});
      two.setFunctionTree(new String[] {rep, sree});
      assertEquals(7, two.ftree.getModel().getChildCount(two.ftree.getModel().getRoot()));
      one.setFunctionTree(new String[] {sree});
      assertEquals(1, one.ftree.getModel().getChildCount(one.ftree.getModel().getRoot()));
   }
}
