package fendato.uql;

import fendato.uql.service.XEngine;

/**
 * XFactory gives the query engine of the process.
 */
public class XFactory {
   /**
    * Get the repository of data sources and queries.
    */
   public static synchronized XRepository getRepository() throws java.rmi.RemoteException {
      if(engine == null) {
         engine = new XEngine();
      }

      return engine;
   }

   /**
    * Get the data service that runs the queries.
    */
   public static XDataService getDataService() throws java.rmi.RemoteException {
      return getRepository();
   }

   /**
    * Drop the engine, so the next call creates one on the current registry.
    */
   public static synchronized void clear() {
      engine = null;
   }

   private static XRepository engine;
}
