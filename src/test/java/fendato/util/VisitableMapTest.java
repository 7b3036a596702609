/*
 * Checks two Map contracts on PatriciaTrie and RedBlackTree: containsKey is true for a key mapped
 * to null, and entrySet().remove removes an entry only when both its key and its value match.
 */
package fendato.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.AbstractMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VisitableMapTest {
   @Test
   void trieContainsKeyOfNullValue() {
      PatriciaTrie trie = new PatriciaTrie();
      trie.put("a", null);
      assertTrue(trie.containsKey("a"));
   }

   @Test
   void entrySetRemovesOnlyAMatchingEntry() {
      for(Map map : new Map[] {new PatriciaTrie(), new RedBlackTree()}) {
         map.put("a", "1");
         // The key matches but the value differs, so remove must return false and leave "1"
         // mapped.
         assertFalse(map.entrySet().remove(new AbstractMap.SimpleEntry("a", "2")));
         assertEquals("1", map.get("a"));
      }
   }
}
