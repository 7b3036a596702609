package fendato.uql;

import fendato.uql.erm.DataRef;
import fendato.util.XMLSerializable;
import java.util.Enumeration;

/**
 * GroupInfo is the grouping of a query or a table: the data references it
 * groups by and the sort order of each.
 */
public interface GroupInfo extends XMLSerializable, Cloneable {
   /**
    * Get the data references to group by.
    */
   public Enumeration getGroupRefs();

   /**
    * Remove a data reference to group by.
    */
   public void removeGroupRef(DataRef ref);

   /**
    * Get the sort order of a data reference.
    */
   public int getOrderType(DataRef ref);

   /**
    * Clone the group info.
    */
   public Object clone();
}
