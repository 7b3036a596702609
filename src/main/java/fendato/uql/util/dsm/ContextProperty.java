package fendato.uql.util.dsm;

/**
 * A name and value nested in a data source element, such as a JNDI context
 * property.
 */
public class ContextProperty {
   /**
    * Get the name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the value.
    */
   public String getValue() {
      return value;
   }

   /**
    * Set the value.
    */
   public void setValue(String value) {
      this.value = value;
   }

   private String name;
   private String value;
}
