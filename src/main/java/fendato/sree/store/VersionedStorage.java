package fendato.sree.store;

import java.io.IOException;

/**
 * VersionedStorage is an interface for classes implementing storage
 * for multiple versions of the same data.
 *
 */
public interface VersionedStorage extends DataStorage {
   /**
    * Remove a version of an object from the storage.
    * @param id storage object identifier.
    * @param version version identification.
    * @return true if the version was removed.
    * @exception IOException if error occurs.
    */
   public boolean remove(String id, String version)
      throws IOException;

   /**
    * Checkout a version of an object from the storage.
    * @param id storage object identifier.
    * @param version version identification.
    * @return the checked out object.
    * @exception IOException if error occurs.
    */
   public Object checkout(String id, String version) 
      throws IOException;
}
