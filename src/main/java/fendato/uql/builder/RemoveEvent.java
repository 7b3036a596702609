package fendato.uql.builder;

import java.util.EventObject;

/**
 * RemoveEvent tells that an item of the query builder, such as a query, was
 * removed.
 */
public class RemoveEvent extends EventObject {
   /**
    * Create an event.
    * @param name the name of the removed item.
    */
   public RemoveEvent(Object source, String name) {
      super(source);
      this.name = name;
   }

   /**
    * Get the name of the removed item.
    */
   public String getName() {
      return name;
   }

   private String name;
}
