package fendato.util;

import java.util.Map;

/**
 * A visitor of the entries of a VisitableMap.
 */
public interface MapVisitor {
   /**
    * Visit an entry.
    */
   public void visit(Map.Entry entry);
}
