package fendato.sree.internal;

import fendato.util.Comparer;

/**
 * ArchiveReportComparer orders archived reports, each an array whose first
 * item is the report name, by name ignoring case.
 */
public class ArchiveReportComparer implements Comparer {
   /**
    * Compare two archived reports by name.
    */
   public int compare(Object obj1, Object obj2) {
      String n1 = name(obj1);
      String n2 = name(obj2);
      return n1.compareToIgnoreCase(n2);
   }

   private static String name(Object obj) {
      Object name = obj instanceof Object[] && ((Object[]) obj).length > 0 ?
         ((Object[]) obj)[0] : obj;
      return name == null ? "" : name.toString();
   }
}
