package fendato.uql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The children of a node.
 */
public class XNodeTest {
   @Test
   void removeChildRemovesThatChildAlone() {
      XNode root = new XNode("root");
      XNode first = new XNode("item");
      XNode second = new XNode("item");
      root.addChild(first);
      root.addChild(second);

      root.removeChild(second);

      assertEquals(1, root.getChildCount());
      assertSame(first, root.getChild(0));
      assertSame(root, first.getParent());
      assertNull(second.getParent());
   }
}
