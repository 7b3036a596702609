package fendato.util;

import java.io.PrintWriter;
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
 * A PATRICIA trie (Practical Algorithm to Retrieve Information Coded In Alphanumeric).
 * The following operations run at O(k) time, where k is the number
 * of bits of the longest entry in the trie.
 * <ul>
 * <li>get(Object key)</li>
 * <li>put(Object key, Object value)</li>
 * <li>remove(Object key)</li>
 * </ul>
 */
public class PatriciaTrie extends AbstractMap implements VisitableMap {	   
   /**
    * Creates an empty trie.
    */
   public PatriciaTrie() {
      // initialize the head
      head.key = ROOT_KEY;

      size = 0;
   }

   /**
    * Returns the number of entries in the trie.
    */
   public int size() {
      return size;
   }

   /**
    * Returns whether there are no entries in the trie.
    */
   public boolean isEmpty() {
      return size == 0;
   }

   /**
    * Returns whether a value exists for the given key.
    */
   public boolean containsKey(Object key) {
      // null and "" are looked up by their internal keys, and a key mapped to null counts too.
      return findNode(normalizeKey((String) key)) != null;
   }

   /**
    * Returns the value for the given String key, or null if no value exists.
    * <br><b>Note:</b> the null key and the empty string key map to different values.
    */
   public Object get(Object key) {
      String s = (String) key;
      Object value = null;

      // Passing the NULL_KEY and EMPTY_KEY instances is what lets Entry.getKey map them back by
      // identity.
      PatriciaTrie.Entry node = findNode(s == null ? NULL_KEY :
                                   (s.length() == 0 ? EMPTY_KEY : s));

      if(node != null) {
         value = node.value;
      }

      return value;
   }

   /**
    * Puts the value for the given key in the trie.
    * <br><b>Note:</b> the null key and the empty string key map to different values.
    *
    * @param key The key to store the value under.
    * @param value The value to store.
    *
    * @return The previous value or null.
    */
   public Object put(Object key, Object value) {
      // A non-String key throws ClassCastException. null and "" are replaced by the NULL_KEY and
      // EMPTY_KEY constants, so they stay distinct from each other and from ROOT_KEY.
      String keyString = (String) key;
      String normalizedKey = keyString == null ? NULL_KEY :
                                  (keyString.length() == 0 ? EMPTY_KEY : keyString);
      Object previousValue;

      // First pass: descend until a link reaches a node whose bitIndex is not greater than the
      // current one. That upward link ends at the stored entry closest to the key. On an empty
      // trie head.right is the head itself, so the key is compared against ROOT_KEY.
      PatriciaTrie.Entry node = head;
      PatriciaTrie.Entry nearestNode = head.right;

      // find the nearest node
      while(node.bitIndex < nearestNode.bitIndex) {
         node = nearestNode;

         if(isBitSet(normalizedKey, nearestNode.bitIndex)) {
            nearestNode = nearestNode.right;
         }
         else {
            nearestNode = nearestNode.left;
         }
      }

      // if the nearest node equals our key, replace its value
      if(normalizedKey.equals(nearestNode.key)) {
         // Replacing a value leaves the structure alone, so modCount is not touched.
         previousValue = nearestNode.value;
         nearestNode.value = value;

         return previousValue;
      }

      // adding new entry

      modCount++;
      // Only structural changes bump modCount, which open iterators check.
      size++;

      // get the first bit that is different between key and nearestKey
      int bitIndex = getFirstDifferentBit(normalizedKey, nearestNode.key);

      // Second pass: stop at an upward link or at the first node testing a bit at or beyond the
      // new bitIndex. Splicing in there keeps bit indices strictly increasing along every downward
      // path.
      node = head;
      PatriciaTrie.Entry t = head.right;

      // search through the trie again
      while(node.bitIndex < t.bitIndex && t.bitIndex < bitIndex) {
         node = t;

         if(isBitSet(normalizedKey, t.bitIndex)) {
            t = t.right;
         }
         else {
            t = t.left;
         }
      }

      PatriciaTrie.Entry newEntry = new PatriciaTrie.Entry(normalizedKey, value,
                                              bitIndex, null, null);

      // is the new node a left or right child?
      if(isBitSet(normalizedKey, bitIndex)) {
         // The new entry's own bit picks the side that links back to itself; that upward link is
         // what holds its key. The other side takes over whatever t was.
         newEntry.left = t;
         newEntry.right = newEntry;
      }
      else {
         newEntry.left = newEntry;
         newEntry.right = t;
      }

      // is the new node a right child of its parent?
      if(isBitSet(normalizedKey, node.bitIndex)) {
         // The parent slot is chosen by the same bit test the searches use. For the head (bitIndex
         // -1) this is always right.
         node.right = newEntry;
      }
      else {
         node.left = newEntry;
      }

      // A new key and a replaced null value both return null.
      return null;
   }

   /**
    * Removes the entry for the given key.
    */
   public Object remove(Object key) {
      String s = (String) key;
      String normalizedKey = s == null ? NULL_KEY :
                                  (s.length() == 0 ? EMPTY_KEY : s);
      Object previousValue = null;
      Object previousKey = null;
      PatriciaTrie.Entry currentNode = null;
      PatriciaTrie.Entry parentNode = head;
      PatriciaTrie.Entry nearestNode = head.right;
      int nearestBitIndex = 0; // parentNode.bitIndex
      int nodeBitIndex = 0; // nearestNode.bitIndex
      Object currentKey = null;
      Object temp = null;

      // find the nearest node
      while(parentNode.bitIndex < nearestNode.bitIndex) {
         // currentNode trails one step behind, so it ends as the grandparent. parentNode is the
         // last node whose bit was tested, and nearestNode is reached through parentNode's upward
         // link.
         currentNode = parentNode;
         parentNode = nearestNode;

         if(isBitSet(normalizedKey, nearestNode.bitIndex)) {
            nearestNode = nearestNode.right;
         }
         else {
            nearestNode = nearestNode.left;
         }
      }

      // is this a node with the key we're looking for?
      if(!normalizedKey.equals(nearestNode.key)) {
         return null;
      }

      // this node will be removed
      previousValue = nearestNode.value;

      modCount++;

      // parentNode is the node that gets unlinked, so its key and value move into nearestNode to
      // survive. This overwrites nearestNode.value, which is why previousValue was read first.
      if(nearestNode != parentNode) {
         copyKey(parentNode, nearestNode);
      }

      // bitIndex is not copied, so these still hold each node's original test position.
      nearestBitIndex = parentNode.bitIndex;
      nodeBitIndex = nearestNode.bitIndex;

      // are we removing a node with an upward arc?
      if(parentNode.left.bitIndex <= nearestBitIndex && 
            parentNode.right.bitIndex <= nearestBitIndex)
      {
         // Both links of parentNode point upward, so nothing hangs below it. The grandparent takes
         // whichever link of parentNode does not point back to parentNode.
         if(currentNode != parentNode) {
            PatriciaTrie.Entry leftNode = parentNode.left;
            PatriciaTrie.Entry rightNode = parentNode.right;
            // When parentNode links only to itself, n becomes currentNode, leaving the grandparent
            // an upward link to itself on that side.
            PatriciaTrie.Entry n = null;

            // find the child link of parentNode
            if(leftNode == rightNode && leftNode == parentNode) {
               // no child links - deleting a leaf
               n = currentNode;
            }
            else if(leftNode == parentNode) {
               // no left child link
               n = rightNode;
            }
            else {
               // switch to the child link
               n = leftNode;
            }

            // is our parent a right or left child?
            if(isBitSet(normalizedKey, currentNode.bitIndex)) {
               currentNode.right = n;
            }
            else {
               currentNode.left = n;
            }
         }
      }
      else {
         // see whether the nearest node is internal
         if(parentNode != nearestNode) {
            // parentNode still has a subtree. Its key now sits in nearestNode, so the single
            // upward link aimed at parentNode is found by searching that key and redirected to
            // nearestNode.
            String nodeKey = null;
            int bitIndex = 0;
            PatriciaTrie.Entry parent = parentNode;
            PatriciaTrie.Entry child = null;

            // generate key as a string
            nodeKey = new String(parentNode.key);

            // find the nearest node
            bitIndex = parentNode.bitIndex;
            parent = parentNode;
            child = (isBitSet(nodeKey, parentNode.bitIndex)) ?
                        parentNode.right : parentNode.left;

            // search for the node
            while(parent.bitIndex < child.bitIndex) {
               parent = child;

               if(isBitSet(nodeKey, child.bitIndex)) {
                  child = child.right;
               }
               else {
                  child = child.left;
               }
            }

            // could not find the nearest node
            if(!nodeKey.equals(child.key)) {
               return null;
            }

            // set the child's parent
            if(isBitSet(nodeKey, parent.bitIndex)) {
               parent.right = nearestNode;
            }
            else {
               parent.left = nearestNode;
            }
         }

         // The grandparent bypasses parentNode by taking its link on the side the removed key did
         // not follow.
         if(currentNode != parentNode) {
            PatriciaTrie.Entry t;
            if(isBitSet(normalizedKey, parentNode.bitIndex)) {
               t = parentNode.left;
            }
            else {
               t = parentNode.right;
            }

            if(isBitSet(normalizedKey, currentNode.bitIndex)) {
               currentNode.right = t;
            }
            else {
               currentNode.left = t;
            }
         }
      }

      // Keys that are not found return earlier and leave size unchanged.
      size--;

      return previousValue;
   }

   /**
    * Removes all entries from the trie.
    */
   public void clear() {
      modCount++;
      // Replacing the head drops every node at once. Existing views keep working because they read
      // the trie's current fields.
      head = new PatriciaTrie.Entry();
      head.key = ROOT_KEY;
      size = 0;
   }

   public Set keySet() {
      // Only creation is synchronized. The views hold no state of their own, so one shared
      // instance is enough.
      synchronized(this) {
	 if(keySet == null) {
	    keySet = new KeySet();
	 }
      }

      return keySet;
   }

   public Collection values() {
      synchronized(this) {
	 if(values == null) {
	    values = new Values();
	 }
      }

      return values;
   }

   public Set entrySet() {
      synchronized(this) {
	 if(entrySet == null) {
	    entrySet = new EntrySet();
	 }
      }

      return entrySet;
   }

   public void acceptAscending(MapVisitor visitor) {
      preDepthFirstSearch(visitor, head);
   }

   private void preDepthFirstSearch(MapVisitor visitor,
      PatriciaTrie.Entry root)
   {
      // A link to a larger bitIndex is a subtree; any other link is upward and names a stored
      // entry. The >= 0 test skips the head. Going left before right yields ascending bit order,
      // with the null and empty keys sorting as chars 0x8000 and 0x9000.
      if(root.bitIndex < root.left.bitIndex) {
         preDepthFirstSearch(visitor, root.left);
      }
      // invalid root id is -1
      else if(root.left.bitIndex >= 0) {
         visitor.visit(root.left);
      }

      if(root.bitIndex < root.right.bitIndex) {
         preDepthFirstSearch(visitor, root.right);
      }
      else if(root.right.bitIndex >= 0) {
         visitor.visit(root.right);
      }
   }

   public void acceptDescending(MapVisitor visitor) {
      postDepthFirstSearch(visitor, head);
   }

   private void postDepthFirstSearch(MapVisitor visitor,
      PatriciaTrie.Entry root)
   {
      // This mirrors the ascending walk: right before left gives descending order.
      if(root.bitIndex < root.right.bitIndex) {
         postDepthFirstSearch(visitor, root.right);
      }
      // invalid root id is -1
      else if(root.right.bitIndex >= 0) {
         visitor.visit(root.right);
      }

      if(root.bitIndex < root.left.bitIndex) {
         postDepthFirstSearch(visitor, root.left);
      }
      // invalid root id is -1
      else if(root.left.bitIndex >= 0) {
         visitor.visit(root.left);
      }
   }

   public void acceptBetween(MapVisitor visitor, Object s, Object e, 
      boolean startInclusive, boolean endInclusive)
   {
      // Bounds are resolved by the normal search, so a bound that is not stored becomes the entry
      // its bits lead to. They are cast to String and normalized like stored keys.
      Entry start = findNearestNode(normalizeKey((String) s));
      Entry end = findNearestNode(normalizeKey((String) e));
      // The start stays inclusive only when that exact key is stored.
      startInclusive = normalizeKey((String) s).equals(start.key) && startInclusive;
      BetweenVisitor bw =
	 new BetweenVisitor(visitor, start, end, startInclusive, endInclusive);

      try {
         preDepthFirstSearch(bw, head);
      }
      catch(VisitorFinishedException bwee) {
         // the visitor has reached the end of the range
      }
   }

   /**
    * Finds whether a bit is set or not, counting left to right, starting at
    * index 0.
    */
   private boolean isBitSet(String s, int bitIndex) {
      // treat a negative index as the root of the tree
      if(bitIndex < 0) {
         // A negative index only occurs at the head, whose bitIndex is -1, so the head always
         // steers right and every search really starts at head.right.
         return true;
      }

      // Each char supplies 16 bits, most significant first, so bitIndex >>> 4 picks the char and
      // bitIndex & 0x0f picks the mask. For example, bitIndex 17 tests char 1 against 0x4000.
      int index = bitIndex >>> 4;

      // Bits past the end read as 0, so a shorter key behaves as if padded with zero chars.
      if(index >= s.length()) {
         return false;
      }

      return (s.charAt(index) & BIT_MASK[bitIndex & 0x0f]) != 0;
   }

   /**
    * Determines the index of the first bit that is different between two Strings.
    */
   private int getFirstDifferentBit(String s1, String s2) {
      int len1 = s1 != null ? s1.length() : 0;
      int len2 = s2 != null ? s2.length() : 0;
      int max = Math.max(len1, len2);
      char char1 = 0;
      char char2 = 0;

      for(int i = 0; i < max; i++) {
         // A missing char counts as 0, matching isBitSet past the end of a key.
         char1 = (i >= len1) ? 0 : s1.charAt(i);
         char2 = (i >= len2) ? 0 : s2.charAt(i);

         if(char1 != char2) {
            // Char i covers bits i*16 to i*16+15, and the leading zeros of the 32-bit XOR minus 16
            // give the offset inside that char. For 'a' (0x61) and 'b' (0x62) at i=0 the XOR is
            // 0x03, which has 30 leading zeros, so the result is bit 14.
            return (i << 4) + (numberOfLeadingZeros(char1 ^ char2) - 16);
         }
      }

      // no differing bit was found
      return 0;
   }

   /**
    * Gets the number of leading 0 bits in a 32 bit integer.
    */
   private int numberOfLeadingZeros(int i) {
      // This is a binary search over 32 bits. Callers pass a nonzero XOR. For 0x03 all four tests
      // pass, giving n = 1+16+8+4+2 = 31, and the top bit of the shifted value then brings it to
      // 30.
      int n = 1;

      if(i >>> 16 == 0) {
         n += 16;
         i <<= 16;
      }
      if(i >>> 24 == 0) {
         n += 8;
         i <<= 8;
      }
      if(i >>> 28 == 0) {
         n += 4;
         i <<= 4;
      }
      if(i >>> 30 == 0) {
         n += 2;
         i <<= 2;
      }

      n -= i >>> 31;

      return n;
   }

   /**
    * Copies the key and value from one node to another.
    */
   private void copyKey(PatriciaTrie.Entry src, PatriciaTrie.Entry dest) {
      dest.key = src.key;
      dest.value = src.value;
   }

   /**
    * Maps null and the empty string to their internal keys.
    */
   private String normalizeKey(String s) {
      return s == null ? NULL_KEY : (s.length() == 0 ? EMPTY_KEY : s);
   }

   /**
    * Finds the nearest node to the key.
    */
   private PatriciaTrie.Entry findNearestNode(String k) {
      PatriciaTrie.Entry node = head;
      PatriciaTrie.Entry nearestNode = head.right;

      while(node.bitIndex < nearestNode.bitIndex) {
	 node = nearestNode;

	 if(isBitSet(k, nearestNode.bitIndex)) {
	    nearestNode = nearestNode.right;
	 }
	 else {
	    nearestNode = nearestNode.left;
	 }
      }

      return nearestNode;
   }

   /**
    * Finds a node in the trie with a given key.
    */
   private PatriciaTrie.Entry findNode(String k) {
      PatriciaTrie.Entry nearestNode = findNearestNode(k);

      return (k.equals(nearestNode.key)) ? nearestNode : null;
   }

   /**
    * Prints the trie for debugging purposes.
    */
   public void print(PrintWriter writer) {
      head.print(writer, "");
   }

   //-------------------------------------------------------------------------
   // Entry object for use with the map interface
   //-------------------------------------------------------------------------

   /**
    * A Map.Entry for a PatriciaTrie.
    */
   static private class Entry implements Map.Entry {
      /**
       * Creates an empty Entry.
       */
      public Entry() {
         // bitIndex -1 with both links to itself marks the head. Real entries have bitIndex >= 0,
         // so searches always leave it, and an upward link back to it ends a search.
         key = null;
         value = null;
         bitIndex = -1;
         left = this;
         right = this;
      }

      /**
       * Creates a new Entry and initializes it to the params.
       */
      public Entry(String key, Object value, int bitIndex,
         PatriciaTrie.Entry leftChild, PatriciaTrie.Entry rightChild)
      {
         this.key = key;
         this.value = value;
         this.bitIndex = bitIndex;
         this.left = leftChild;
         this.right = rightChild;
      }

      /**
       * These identity tests hold because put stores the constant instances themselves.
       */
      public Object getKey() {
         // convert back
         return key == NULL_KEY ? null :
                                  (key == EMPTY_KEY ? "" : key);
      }

      public Object getValue() {
         return value;
      }

      public Object setValue(Object value) {
         Object oldValue = this.value;
         this.value = value;

         return oldValue;
      }

      /**
       * The Entry equals another Entry iff the keys and values both match.
       */
      public boolean equals(Object o) {
         boolean result = false;

         if(o instanceof PatriciaTrie.Entry) {
            PatriciaTrie.Entry e = (PatriciaTrie.Entry) o;
	    result = (key == null && e.key == null || key != null &&
	       key.equals(e.key)) && (value == null && e.value == null ||
	       value != null && value.equals(e.value));
         }

         return result;
      }

      public int hashCode() {
         Object k = getKey();
         return (k == null ? 0 : k.hashCode()) ^ (value == null ? 0 : value.hashCode());
      }

      public String toString() {
	 // ROOT_KEY and NULL_KEY print as names; EMPTY_KEY prints as its raw char.
	 String k = key == ROOT_KEY ? "ROOT" : key == NULL_KEY ? "null" : key;
         return k + "=" + value;
      }

      public void print(PrintWriter writer, String prefix) {
         writer.println(prefix + key);

         if(left != null) {
            // Upward links print as " ->key"; recursing into them would never end.
            if(bitIndex < left.bitIndex) {
               left.print(writer, prefix + "   ");
            }
            else {
               writer.println(prefix + " ->" + left.key);
            }
         }
         if(right != null) {
            if(bitIndex < right.bitIndex) {
               right.print(writer, prefix + "   ");
            }
            else {
               writer.println(prefix + " ->" + right.key);
            }
         }
      }

      // the key to the entry
      private String key;

      // the value for the entry
      private Object value;

      // the index of the bit to test in the key
      private int bitIndex;

      // the left node in the trie
      private PatriciaTrie.Entry left;

      // the right node in the trie
      private PatriciaTrie.Entry right;
   }

   //-------------------------------------------------------------------------
   // Common iterator methods
   //-------------------------------------------------------------------------

   /**
    * Common iterator class, subclassed for specialized iterator fuctionality.
    */
   private class EntryIterator implements Iterator {
      /**
       * Creates a new iterator for the trie.
       */
      public EntryIterator() {
         // The walk starts at the head and goes left then right, so entries come out in ascending
         // key order.
         expectedModCount = modCount;
	 stack.push(head);
         next = findNext();
      }

      private Entry findNext() {
         PatriciaTrie.Entry result = null;

	 // do a pre-order traversal
	 while(!stack.isEmpty()) {
	    // Each call resumes from the stack top. visited marks nodes whose subtrees are done, and
	    // returned marks entries already handed out. Both sets can grow to every node, costing
	    // O(n) memory per iterator.
	    PatriciaTrie.Entry top = (Entry) stack.peek();
	    int bitIdx = top.bitIndex;
	    PatriciaTrie.Entry left = top.left;
	    int lbitIdx = left.bitIndex;
	    PatriciaTrie.Entry right;
	    int rbitIdx;

	    if(bitIdx < lbitIdx && !visited.contains(left.key)) {
	       stack.push(left);
	       continue;
	    }
	    else if(bitIdx >= lbitIdx && lbitIdx >= 0 && !returned.contains(left.key))
	    {
	       // An upward link with bitIndex >= 0 names a stored entry; the head (-1) is skipped.
	       result = left;
	       returned.add(left.key);
	       break;
	    }

	    right = top.right;
	    rbitIdx = right.bitIndex;

	    if(bitIdx < rbitIdx && !visited.contains(right.key)) {
	       stack.push(right);
	       continue;
	    }
	    else if(bitIdx >= rbitIdx && rbitIdx >= 0 &&
	       !returned.contains(right.key))
	    {
	       result = right;
	       returned.add(right.key);
	       break;
	    }

	    // With both sides done, the node is popped so its parent can move on.
	    stack.pop();
	    visited.add(top.key);
	 }

         return result;
      }

      public boolean hasNext() {
         return next != null;
      }

      /**
       * The modCount check runs before findNext walks links that a put or remove may have changed.
       */
      Entry nextEntry() {
         if(next == null ) {
            throw new NoSuchElementException();
         }

         // check for modification
         if(modCount != expectedModCount) {
            throw new ConcurrentModificationException();
         }

         // get the next node
         PatriciaTrie.Entry e = next;

         // find the next Entry
         next = findNext();

         return e;
      }

      public Object next() {
         return nextEntry();
      }

      public void remove() {
         // Entries are removed through the view or the trie, not through the iterator.
         throw new UnsupportedOperationException();
      }

      // the expected number of modifications
      private int expectedModCount;
      // the next node to return
      PatriciaTrie.Entry next = null;
      // a stack to record the nodes in depth-first preorder order
      private Stack stack = new Stack();
      // a set of the keys of all the visited nodes
      private HashSet visited = new HashSet();
      // a set of the keys of all the returned nodes
      private HashSet returned = new HashSet();
   }

   /**
    * A specialized iterator for iterating keys only.
    */
   private class KeyIterator extends EntryIterator {
      public Object next() {
         return nextEntry().getKey();
      }
   }

   /**
    * A specialized iterator for iterating values only.
    */
   private class ValueIterator extends EntryIterator {
      public Object next() {
         return nextEntry().getValue();
      }
   }

   /**
    * A Set view of the keys in the trie.
    */
   private class KeySet extends AbstractSet {
      public Iterator iterator() {
         return new KeyIterator();
      }

      public int size() {
	 return size;
      }

      public boolean contains(Object elem) {
	 return containsKey(elem);
      }

      public boolean remove(Object elem) {
	 // A key mapped to null is removed, but this still reports false.
	 return PatriciaTrie.this.remove(elem) != null;
      }

      public void clear() {
	 PatriciaTrie.this.clear();
      }
   }

   /**
    * A Collection view of the values in the trie.
    */
   private class Values extends AbstractCollection {
      public Iterator iterator() {
         return new ValueIterator();
      }

      public int size() {
	 return size;
      }

      public boolean contains(Object o) {
	 return containsValue(o);
      }

      public void clear() {
	 PatriciaTrie.this.clear();
      }
   }

   /**
    * A Set view of the entries in the trie.
    */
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
	    Map.Entry e = (Map.Entry) o;

	    // Only String and null keys are looked up, normalized like stored keys.
	    if(e.getKey() == null || e.getKey() instanceof String) {
	       Entry e2 = findNode(normalizeKey((String) e.getKey()));
	       result = e2 != null && e.equals(e2);
	    }
	 }

	 return result;
      }

      public boolean remove(Object o) {
         boolean result = false;

	 if(o instanceof Map.Entry) {
	    Map.Entry e = (Map.Entry) o;

	    if(contains(e)) {
	       // Removal happens only when both key and value match.
	       PatriciaTrie.this.remove(e.getKey());
	       result = true;
	    }
	 }

	 return result;
      }

      public void clear() {
	 PatriciaTrie.this.clear();
      }
   }

   // the head of the PATRICIA trie structure
   private Entry head = new PatriciaTrie.Entry();
   // the number of entries in the trie
   private int size;
   // the number of modifications
   private transient volatile int modCount;

   // a set view of the keys in the trie
   private transient Set keySet;
   // a collection view of the values in the trie
   private transient Collection values;
   // a set view of the entries in the trie
   private transient Set entrySet;

   // a special key which denotes the head of the trie
   private static final String ROOT_KEY =
	      new String(new char[] {(char) 0x000});
   // a special key which denotes a null key
   private static final String NULL_KEY =
	      new String(new char[] {(char) 0x8000});
   // a special key which denotes an empty key
   private static final String EMPTY_KEY =
	      new String(new char[] {(char) 0x9000});

   // a bit mask, where the first bit set to one is the first bit of the char
   private static final int[] BIT_MASK = new int[] {
                                              0x8000, 0x4000, 0x2000, 0x1000,
                                              0x0800, 0x0400, 0x0200, 0x0100,
                                              0x0080, 0x0040, 0x0020, 0x0010,
                                              0x0008, 0x0004, 0x0002, 0x0001
                                         };
}
