package fendato.util.dataspace;

/**
 * The data space kept in an embedded Derby database.
 */
public class DerbyDataSpace extends DBDataSpace {
   /**
    * Get the data source type, the name of its element in the data space
    * schema file.
    */
   public String getType() {
      return "Derby";
   }
}
