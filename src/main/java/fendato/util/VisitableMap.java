package fendato.util;

import java.util.Map;

/**
 * A sorted map whose entries can be walked by a visitor in order.
 */
public interface VisitableMap extends Map {
   /**
    * Visit all entries in ascending key order.
    */
   public void acceptAscending(MapVisitor visitor);

   /**
    * Visit all entries in descending key order.
    */
   public void acceptDescending(MapVisitor visitor);

   /**
    * Visit the entries whose keys lie between two keys, in ascending order.
    * @param inclusive1 true if a key equal to key1 is visited.
    * @param inclusive2 true if a key equal to key2 is visited.
    */
   public void acceptBetween(MapVisitor visitor, Object key1, Object key2,
                             boolean inclusive1, boolean inclusive2);

   /**
    * Thrown by a visitor to end an ascending walk early.
    */
   public static class VisitorFinishedException extends RuntimeException {
      /**
       * Create an exception.
       */
      public VisitorFinishedException() {
         super("visit finished");
      }
   }

   /**
    * Passes the entries of an ascending walk from a start entry to an end
    * entry (the entries nearest the bounds of a range) on to a visitor,
    * then ends the walk with a VisitorFinishedException.
    */
   public static class BetweenVisitor implements MapVisitor {
      /**
       * Create a visitor.
       * @param visitor the visitor of the entries in the range.
       * @param start the first entry of the range.
       * @param end the last entry of the range.
       * @param visitStart true if the start entry lies in the range.
       * @param visitEnd true if the end entry lies in the range.
       */
      public BetweenVisitor(MapVisitor visitor, Map.Entry start, Map.Entry end,
                            boolean visitStart, boolean visitEnd)
      {
         this.visitor = visitor;
         this.start = start;
         this.end = end;
         this.visitStart = visitStart;
         this.visitEnd = visitEnd;
      }

      /**
       * Visit an entry of the walk.
       */
      public void visit(Map.Entry entry) {
         if(!started) {
            if(entry == start) {
               started = true;

               // the end is at or before the start: the range holds no other entry
               if(entry == end || endSeen) {
                  if(visitStart && (entry != end || visitEnd)) {
                     visitor.visit(entry);
                  }

                  throw new VisitorFinishedException();
               }

               if(visitStart) {
                  visitor.visit(entry);
               }
            }
            else if(entry == end) {
               endSeen = true;
            }

            return;
         }

         if(entry == end) {
            if(visitEnd) {
               visitor.visit(entry);
            }

            throw new VisitorFinishedException();
         }

         visitor.visit(entry);
      }

      private MapVisitor visitor;
      private Map.Entry start;
      private Map.Entry end;
      private boolean visitStart;
      private boolean visitEnd;
      private boolean started = false;
      private boolean endSeen = false;
   }
}
