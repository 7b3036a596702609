package fendato.uql.asset.internal;

import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;

import java.util.Comparator;

/**
 * DependencyComparator orders the assemblies of a worksheet by their
 * dependencies: in ascending order an assembly comes after each assembly it
 * is made of, in descending order before it.
 */
public class DependencyComparator implements Comparator {
   /**
    * Create a comparator.
    * @param ws the worksheet of the assemblies.
    * @param asc true to put the assemblies depended on first.
    */
   public DependencyComparator(Worksheet ws, boolean asc) {
      this.ws = ws;
      this.asc = asc;
   }

   /**
    * Compare two assemblies by the count of the assemblies each depends on,
    * directly or not: an assembly depends on more than any it is made of.
    */
   @Override
   public int compare(Object a, Object b) {
      int diff = count((WSAssembly) a) - count((WSAssembly) b);
      return asc ? diff : -diff;
   }

   private int count(WSAssembly assembly) {
      return AssetUtil.getDependedAssemblies(ws, assembly, false).length;
   }

   private Worksheet ws;
   private boolean asc;
}
