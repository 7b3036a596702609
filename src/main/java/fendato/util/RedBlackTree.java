/*
 * Stores key-value pairs in a red-black binary search tree ordered by the overridable compare
 * method, and exposes them as a Map and as ascending, descending and range visits. Lookups walk
 * from root down to a shared BLACK SENTINEL that stands for every empty child. putEntry and delete
 * reshape the tree and then call the restore methods, which recolor nodes and use the two
 * rotations to keep it balanced. The key, value and entry views and their iterators read the outer
 * tree directly, and modCount, raised by every structural change, lets an iterator detect changes
 * made after it was created.
 */
package fendato.util;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;

/**
 * Sorted map backed by a red-black tree.
 */
public class RedBlackTree extends AbstractMap implements VisitableMap {
   /**
    * Tree node and map entry in one; color and the three links are managed only by the enclosing
    * tree. Equality needs another Entry with equal key and value, and the hash uses only the key,
    * which agrees with equals because equal entries share a key.
    */
   public static class Entry implements Map.Entry {
      public Object getKey() {
         return key;
      }

      public Object getValue() {
         return value;
      }

      public Object setValue(Object newValue) {
         Object oldValue = value;
         value = newValue;
         return oldValue;
      }

      public boolean equals(Object o) {
         boolean result = false;
         if(o instanceof Entry) {
            Entry e = (Entry)o;
            result = (key == null && e.key == null || key != null && key.equals(e.key)) && (value == null && e.value == null || value != null && value.equals(e.value));
         }
         return result;
      }

      public int hashCode() {
         return key == null ? 0 : key.hashCode();
      }

      public String toString() {
         return key + "=" + value;
      }

      private Object key;
      private Object value;
      private int color;
      private Entry left;
      private Entry right;
      private Entry parent;
   }

   public RedBlackTree() {
      root = SENTINEL;
      size = 0;
   }

   public int size() {
      return size;
   }

   public boolean isEmpty() {
      return size == 0;
   }

   public boolean containsKey(Object key) {
      // A key mapped to a null value reports false here, since get returns null both for an absent
      // key and for a stored null.
      return get(key) != null;
   }

   public Object get(Object key) {
      Object result = null;
      Entry e = findNode(key);
      if(e != null) {
         result = e.value;
      }
      return result;
   }

   /**
    * Returns null rather than SENTINEL when the key is absent, and callers test for null.
    */
   private Entry findNode(Object key) {
      Entry result = null;
      Entry p = root;
      while(p != SENTINEL) {
         int k = compare(key, p.key);
         if(k == 0) {
            result = p;
            break;
         }
         else if(k < 0) {
            p = p.left;
         }
         else {
            p = p.right;
         }
      }

      return result;
   }

   /**
    * Returns the last real node on the search path: either the match or the node where the search
    * ran off the tree, which holds a neighbouring key. With an empty tree, root is SENTINEL and
    * that is what comes back.
    */
   private Entry findNearestNode(Object key) {
      Entry result = null;
      Entry p = root;
      while(p != SENTINEL) {
         result = p;
         int k = compare(key, p.key);
         if(k == 0) {
            break;
         }
         else if(k > 0) {
            p = p.right;
         }
         else {
            p = p.left;
         }
      }

      if(result == null) {
         result = root;
      }

      return result;
   }

   /**
    * A missing key is first inserted with a null value, so the returned old value is null both for
    * a new key and for a key that held null.
    */
   public Object put(Object key, Object value) {
      Map.Entry e = putEntry(key);
      Object oldValue = e.getValue();
      e.setValue(value);
      return oldValue;
   }

   /**
    * Returns the existing node unchanged when the key is present, so size and modCount move only
    * for a real insert. A new node's value stays null until the caller sets it.
    */
   public Map.Entry putEntry(Object key) {
      Entry x = new Entry();
      Entry y = root;

      boolean goLeft = false;

      // When the loop ends, x.parent is the last real node visited and goLeft is the direction of
      // the final step, which is where the new leaf hangs.
      while(y != SENTINEL) {
         x.parent = y;
         int k = compare(key, y.key);
         if(k == 0) {
            return y;
         }
         else if(k > 0) {
            y = y.right;
            goLeft = false;
         }
         else {
            y = y.left;
            goLeft = true;
         }
      }

      // The new node keeps color 0, which is RED, as a fresh insert must be before rebalancing.
      x.key = key;
      x.left = SENTINEL;
      x.right = SENTINEL;

      if(x.parent == null) {
         root = x;
      }
      else if(goLeft) {
         x.parent.left = x;
      }
      else {
         x.parent.right = x;
      }

      restoreAfterInsert(x);
      modCount++;
      size++;
      return x;
   }

   public Object remove(Object key) {
      Object result = null;

      Entry p = root;
      while(p != SENTINEL) {
         int k = compare(key, p.key);
         if(k == 0) {
            break;
         }
         else if(k < 0) {
            p = p.left;
         }
         else {
            p = p.right;
         }
      }

      // remove node
      if(p != SENTINEL) {
         result = p.value;
         // delete may copy another node's key and value into p, so the value is read first.
         delete(p);
         size--;
         modCount++;
      }

      return result;
   }

   public void clear() {
      modCount++;
      root = SENTINEL;
      size = 0;
   }

   /**
    * The view is created once under the tree's lock and then shared by every caller.
    */
   public Set keySet() {
      synchronized (this) {
         if(keySet == null) {
            keySet = new KeySet();
         }
      }
      return keySet;
   }

   public Collection values() {
      synchronized (this) {
         if(values == null) {
            values = new Values();
         }
      }
      return values;
   }

   public Set entrySet() {
      synchronized (this) {
         if(entrySet == null) {
            entrySet = new EntrySet();
         }
      }
      return entrySet;
   }

   public void acceptAscending(MapVisitor v) {
      preDepthFirstSearch(v, root);
   }

   /**
    * Visits the left subtree, then the node, then the right subtree, so keys arrive in ascending
    * order; the recursion depth equals the tree height.
    */
   private void preDepthFirstSearch(MapVisitor v, Entry p) {
      if(p == SENTINEL) {
         return;
      }

      if(p.left != SENTINEL) {
         preDepthFirstSearch(v, p.left);
      }

      v.visit(p);

      if(p.right != SENTINEL) {
         preDepthFirstSearch(v, p.right);
      }
   }

   public void acceptDescending(MapVisitor v) {
      postDepthFirstSearch(v, root);
   }

   /**
    * Mirrors the ascending walk by taking the right side before the left, which gives descending
    * order.
    */
   private void postDepthFirstSearch(MapVisitor v, Entry p) {
      if(p == SENTINEL) {
         return;
      }

      if(p.right != SENTINEL) {
         postDepthFirstSearch(v, p.right);
      }

      v.visit(p);

      if(p.left != SENTINEL) {
         postDepthFirstSearch(v, p.left);
      }
   }

   public void acceptBetween(MapVisitor v, Object key1, Object key2,
                             boolean inclusive1, boolean inclusive2) {
      // e1 and e2 are the stored keys nearest each bound, and they may lie just inside or just
      // outside the range.
      Entry e1 = findNearestNode(key1);
      Entry e2 = findNearestNode(key2);

      int k1 = compare(key1, e1.key);
      int k2 = compare(key2, e1.key);
      int k3 = compare(key2, e2.key);
      int k4 = compare(key1, e2.key);

      // The flags say whether the boundary nodes themselves belong in the range. Take keys 10, 20,
      // 30 with 20 at the root, and bounds 10 inclusive to 25 exclusive. e1 is 10 and k1 is 0 with
      // inclusive1, so canVisitBegin is true. The search for 25 goes from 20 to 30 and then falls
      // off to the left, so e2 is 30 and k3 is negative, which makes canVisitEnd false.
      boolean canVisitBegin = k1 == 0 && inclusive1 || k1 < 0 && (k2 > 0 || inclusive2 && k2 == 0);
      boolean canVisitEnd = k3 == 0 && inclusive2 || k3 > 0 && (k4 < 0 || inclusive1 && k4 == 0);

      VisitableMap.BetweenVisitor vb = new BetweenVisitor(v, e1, e2, canVisitBegin, canVisitEnd);
      try {
         // A full ascending walk starts from root, and the BetweenVisitor built from e1, e2 and
         // the flags decides which visits reach v.
         preDepthFirstSearch(vb, root);
      }
      catch(VisitableMap.VisitorFinishedException e) {
         // ignore, we've already visited all the entries we needed to
      }
   }

   /**
    * Every ordering decision in the tree goes through this method, so a subclass changes the key
    * order by overriding it.
    */
   protected int compare(Object key1, Object key2) {
      return Tool.compare(key1, key2);
   }

   /**
    * x starts RED, and the loop runs while its parent is also RED. A red uncle is fixed by
    * recoloring and moving x up two levels. A black uncle, including SENTINEL, takes one or two
    * rotations, after which x's parent is BLACK and the loop ends.
    */
   private void restoreAfterInsert(Entry x) {
      Entry y = null;
      while(x != root && x.parent.color == RED) {
         if(x.parent == x.parent.parent.left) {
            y = x.parent.parent.right;
            if(y != null && y.color == RED) {
               x.parent.color = BLACK;
               y.color = BLACK;
               x.parent.parent.color = RED;
               x = x.parent.parent;
            }
            else {
               if(x == x.parent.right) {
                  x = x.parent;
                  rotateLeft(x);
               }
               x.parent.color = BLACK;
               x.parent.parent.color = RED;
               rotateRight(x.parent.parent);
            }
         }
         else {
            y = x.parent.parent.left;
            if(y != null && y.color == RED) {
               x.parent.color = BLACK;
               y.color = BLACK;
               x.parent.parent.color = RED;
               x = x.parent.parent;
            }
            else {
               if(x == x.parent.left) {
                  x = x.parent;
                  rotateRight(x);
               }
               x.parent.color = BLACK;
               x.parent.parent.color = RED;
               rotateLeft(x.parent.parent);
            }
         }
      }
      // The loop can leave the root RED, so it is forced BLACK here to keep the root rule.
      root.color = BLACK;
   }

   /**
    * x's right child y becomes the subtree root with x as its left child, and y's old left subtree
    * becomes x's right; in-order key order is unchanged.
    */
   private void rotateLeft(Entry x) {
      Entry y = x.right;
      x.right = y.left;

      if(y.left != SENTINEL) {
         y.left.parent = x;
      }

      if(y != SENTINEL) {
         y.parent = x.parent;
      }

      if(x.parent != null) {
         if(x == x.parent.left) {
            x.parent.left = y;
         }
         else {
            x.parent.right = y;
         }
      }
      else {
         root = y;
      }

      y.left = x;

      if(x != SENTINEL) {
         x.parent = y;
      }
   }

   /**
    * Mirrors rotateLeft: x's left child rises and x becomes its right child.
    */
   private void rotateRight(Entry x) {
      Entry y = x.left;
      x.left = y.right;

      if(y.right != SENTINEL) {
         y.right.parent = x;
      }

      if(y != SENTINEL) {
         y.parent = x.parent;
      }

      if(x.parent != null) {
         if(x == x.parent.right) {
            x.parent.right = y;
         }
         else {
            x.parent.left = y;
         }
      }
      else {
         root = y;
      }

      y.right = x;

      if(x != SENTINEL) {
         x.parent = y;
      }
   }

   private void delete(Entry z) {
      Entry x = null;
      Entry y = null;

      // y is the node that is physically unlinked. It is z itself when z has at most one real
      // child; otherwise it is z's in-order successor, the leftmost node of z's right subtree,
      // which has no left child.
      if(z.left == SENTINEL || z.right == SENTINEL) {
         y = z;
      }
      else {
         y = z.right;
         while(y.left != SENTINEL) {
            y = y.left;
         }
      }

      if(y.left != SENTINEL) {
         x = y.left;
      }
      else {
         x = y.right;
      }

      // x may be SENTINEL; its parent is still set so that restoreAfterDelete can climb from it.
      // SENTINEL is static, so this link is shared by all trees.
      x.parent = y.parent;

      if(y.parent != null) {
         if(y == y.parent.left) {
            y.parent.left = x;
         }
         else {
            y.parent.right = x;
         }
      }
      else {
         root = x;
      }

      // z keeps its position and takes over the successor's pair. An Entry handed out earlier for
      // the successor's key is therefore no longer in the tree, while z's object now carries that
      // key.
      if(y != z) {
         z.key = y.key;
         z.value = y.value;
      }
      // Removing a RED node leaves every black height unchanged, so only the removal of a BLACK
      // node needs repair.
      if(y.color == BLACK) {
         restoreAfterDelete(x);
      }
   }

   /**
    * x carries an extra black. While x is a non-root BLACK node: a RED sibling w is rotated up so
    * that x gets a BLACK sibling; two BLACK nephews let w turn RED and push the extra black up to
    * the parent; otherwise a RED near nephew is rotated to the far side, and a final rotation at
    * the parent absorbs the extra black, with x set to root to end the loop.
    */
   private void restoreAfterDelete(Entry x) {
      Entry w = null;

      while(x != root && x.color == BLACK) {
         if(x == x.parent.left) {
            w = x.parent.right;
            if(w.color == RED) {
               w.color = BLACK;
               x.parent.color = RED;
               rotateLeft(x.parent);
               w = x.parent.right;
            }
            if(w.left.color == BLACK && w.right.color == BLACK) {
               w.color = RED;
               x = x.parent;
            }
            else {
               if(w.right.color == BLACK) {
                  w.left.color = BLACK;
                  w.color = RED;
                  rotateRight(w);
                  w = x.parent.right;
               }
               w.color = x.parent.color;
               x.parent.color = BLACK;
               w.right.color = BLACK;
               rotateLeft(x.parent);
               x = root;
            }
         }
         else {
            w = x.parent.left;
            if(w.color == RED) {
               w.color = BLACK;
               x.parent.color = RED;
               rotateRight(x.parent);
               w = x.parent.left;
            }
            if(w.right.color == BLACK && w.left.color == BLACK) {
               w.color = RED;
               x = x.parent;
            }
            else {
               if(w.left.color == BLACK) {
                  w.right.color = BLACK;
                  w.color = RED;
                  rotateLeft(w);
                  w = x.parent.left;
               }
               w.color = x.parent.color;
               x.parent.color = BLACK;
               w.left.color = BLACK;
               rotateRight(x.parent);
               x = root;
            }
         }
      }
      // A RED node reached by the loop, or the root, takes the extra black here.
      x.color = BLACK;
   }

   private class KeySet extends AbstractSet {
      public Iterator iterator() {
         return new KeyIterator();
      }

      public int size() {
         return size;
      }

      public boolean contains(Object k) {
         return containsKey(k);
      }

      public boolean remove(Object k) {
         return RedBlackTree.this.remove(k) != null;
      }

      public void clear() {
         RedBlackTree.this.clear();
      }
   }

   private class Values extends AbstractCollection {
      public Iterator iterator() {
         return new ValueIterator();
      }

      public int size() {
         return size;
      }

      public boolean contains(Object v) {
         return containsValue(v);
      }

      public void clear() {
         RedBlackTree.this.clear();
      }
   }

   private class EntrySet extends AbstractSet {
      public Iterator iterator() {
         return new EntryIterator();
      }

      public int size() {
         return size;
      }

      public boolean contains(Object o) {
         boolean result = false;

         if(o instanceof Map.Entry) {
            Map.Entry e = (Map.Entry)o;
            // Only entries whose key is a String are looked up, and any other key gives false;
            // remove below depends on this check as well.
            if(e.getKey() instanceof String) {
               Entry p = findNode(e.getKey());
               result = p != null && e.equals(p);
            }
         }

         return result;
      }

      public boolean remove(Object o) {
         boolean result = false;

         if(o instanceof Map.Entry) {
            Map.Entry e = (Map.Entry)o;
            if(e.getKey() instanceof String && contains(e)) {
               result = RedBlackTree.this.remove(e.getKey()) != null;
            }
         }

         return result;
      }

      public void clear() {
         RedBlackTree.this.clear();
      }
   }

   private class EntryIterator implements Iterator {
      /**
       * The first element is found eagerly, so hasNext is correct before any call to next.
       */
      public EntryIterator() {
         if(root != SENTINEL) {
            stack.push(root);
            next = findNext();
         }
      }

      // in-order traversal using an explicit stack and a set of visited nodes
      private Entry findNext() {
         Entry result = null;

         while(!stack.isEmpty()) {
            Entry p = (Entry)stack.peek();
            // The walk descends left until it reaches a node whose left child is absent or already
            // returned. That node is returned, then its right subtree is entered, and the node is
            // popped once all three steps are done. visited ends up holding every returned node
            // and relies on Entry's equals and hashCode.
            if(p.left != SENTINEL && !visited.contains(p.left)) {
               stack.push(p.left);
            }
            else if(!visited.contains(p)) {
               visited.add(p);
               result = p;
               break;
            }
            else if(p.right != SENTINEL && !visited.contains(p.right)) {
               stack.push(p.right);
            }
            else {
               stack.pop();
            }
         }
         return result;
      }

      public boolean hasNext() {
         return next != null;
      }

      Entry nextEntry() {
         Entry result = null;
         if(next == null) {
            throw new NoSuchElementException();
         }
         else if(modCount != expectedModCount) {
            throw new ConcurrentModificationException();
         }
         else {
            result = next;
            next = findNext();
         }
         return result;
      }

      public Object next() {
         return nextEntry();
      }

      public void remove() {
         throw new UnsupportedOperationException();
      }

      /**
       * Captured when the iterator is built; any later insert of a new key, remove or clear makes
       * nextEntry throw.
       */
      private int expectedModCount = modCount;
      Entry next = null;
      private Stack stack = new Stack();
      private HashSet visited = new HashSet();
   }

   private class KeyIterator extends EntryIterator {
      public Object next() {
         return nextEntry().getKey();
      }
   }

   private class ValueIterator extends EntryIterator {
      public Object next() {
         return nextEntry().getValue();
      }
   }

   private int size;
   /**
    * Counts structural changes only; replacing a value through put or setValue leaves it
    * unchanged.
    */
   private transient volatile int modCount = 0;
   private Entry root;
   private transient Set keySet;
   private transient Collection values;
   private transient Set entrySet;

   /**
    * RED is 0, the default for an int field, so a freshly built Entry starts RED.
    */
   private static int RED = 0;
   private static int BLACK = 1;

   /**
    * One shared sentinel stands for every absent child in all trees. Because it is BLACK, the
    * rebalancing code can read its color as it would a real node's.
    */
   private static final Entry SENTINEL;
   static {
      SENTINEL = new Entry();
      SENTINEL.left = null;
      SENTINEL.right = null;
      SENTINEL.parent = null;
      SENTINEL.color = BLACK;
   }
}
