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
}
