package fendato.util.gui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GuiToolTest {
   /**
    * A message with its own line breaks keeps them and shows markup
    * characters as text.
    */
   @Test
   void brokenMessageShowsMarkupAsText() {
      assertEquals("<html>Can't use &lt;b&gt; &amp; x<br>Retry?",
                   GuiTool.splitToHTML("Can't use <b> & x\nRetry?"));
   }
}
