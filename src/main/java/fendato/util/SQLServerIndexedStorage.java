package fendato.util;

import java.util.Properties;

/**
 * SQLServerIndexedStorage which uses SQLServer to store objects.
 */
public class SQLServerIndexedStorage extends DBIndexedStorage {
   /**
    * Create a database-based indexed storage.
    * @param prop contains info required to connect to the SQLServer database.
    */
   public SQLServerIndexedStorage(Properties prop) {
      super(prop);
   }

   /**
    * Create a SQL Server indexed storage.
    * @param url the database URL.
    */
   public SQLServerIndexedStorage(String url) {
      super(url);
   }

   /**
    * Get the supporting storage type.
    * @return the storage type.
    */
   @Override
   public String getType() {
      // This is the only override; the connection setup comes from DBIndexedStorage.
      return "SQLServer";
   }
}
