package fendato.report.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;

import org.junit.jupiter.api.Test;

class EmptyGraphicsTest {
   /**
    * A translate and a clip on a created graphics end when it is disposed.
    */
   @Test
   void createdGraphicsDisposedLeavesTransformAndClip() {
      EmptyGraphics g = new EmptyGraphics();
      Graphics g2 = g.create();

      g2.translate(10, 20);
      g2.clipRect(0, 0, 5, 5);
      g2.dispose();

      assertTrue(g.getTransform().isIdentity());
      assertNull(g.getClipBounds());
   }
}
