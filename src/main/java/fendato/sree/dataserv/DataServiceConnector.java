package fendato.sree.dataserv;

import fendato.uql.VariableTable;
import fendato.uql.XTable;
import fendato.uql.schema.UserVariable;

import java.util.Hashtable;

/**
 * DataServiceConnector is a facade class that simplifies access to
 * a remote web service. It is a local representation of a web service
 * that at the time of creation logs into the remote server and 
 * allows for easy access by doing all subsequent communication with
 * a Soap url. The following is example code for using a DataServiceConnector:
 * 
 *   AssetDataService service = DataServiceConnector.getDataService(url, user, password);
 *   String paths[] = service.getPaths();
 *   ...
 */
public class DataServiceConnector implements AssetDataService {
   
   /**
    * Get the existing data service that has login to remote server
    * with specific username and password
    * @param url the specified url of concerned data service.
    * @param username the username for login.
    * @param password the password for login.
    * @return the existing data service.
    */
   public static synchronized AssetDataService getDataService(String url, String username, String password) {
      // Connectors are cached per url + "_" + username, e.g. "u" and "bob" give "u_bob". Later
      // calls get the cached one only when they pass the same password; otherwise they get a new,
      // uncached connector. A cached one whose login failed is replaced by a new one.
      DataServiceConnector service = (DataServiceConnector) serviceMap.get(url + "_" + username);
      
      if(service != null && service.client.ticket != null && (password == null ?
         service.password != null : !password.equals(service.password)))
      {
         return new DataServiceConnector(url, username, password);
      }
      
      if(service == null || service.client.ticket == null) {
         service = new DataServiceConnector(url, username, password);
         // getKey() builds the same url + "_" + username string used for the lookup above; the two
         // formats must stay identical or cached connectors are never found.
         serviceMap.put(service.getKey(), service);
      }
      return service;
   }

   
   /**
    * Remove the data service that exists with specific key from the service map.
    * @param key the specified key of data service.
    */
   private static void close(String key) {
      serviceMap.remove(key);
   }
   
   /**
    * Constructor.
    * @param url the url of the data service.
    * @param username the username for login.
    * @param password the password for login.
    */
   private DataServiceConnector(String url, String username, String password) {
      this.key = url + "_" + username;
      this.password = password;
      // The client logs in here. A failed login is only logged inside SoapDataServiceClient, so a
      // connector without a ticket is still created; getDataService replaces it in the cache.
      client = new SoapDataServiceClient(url, username, password);
   }
   
   /**
    * Get the key of this data service.
    * @return the key of this data service.
    */
   public String getKey() {
      return key;
   }
   
   /**
    * Close the data service.
    */
   public void close() throws Exception {
      // Logout runs first. If it throws, the map entry is kept and later getDataService calls
      // return this same connector.
      client.logout();

      if(serviceMap.get(key) == this) {
         close(key);
      }
   }
   
   /**
    * Get all paths of query and worksheet that are accessible to the specified user.
    * @return all paths of query and worksheet.
    */
   public String[] getPaths() throws Exception {
      return client.getPaths();
   }
   
   /**
    * Get all parameters in the specified query or worksheet.
    * @param path the specified path.
    * @return all parameters in the query or worksheet.
    */
   public UserVariable[] getParameters(String path) throws Exception {
      return client.getParameters(path);
   }
   
   /**
    * Get the metadata from the specified asset path.
    * @param path the specified asset path.
    * @return the metadata from the path.
    */
   public AssetMetaData getMetaData(String path) throws Exception {
      return client.getMetaData(path);
   }
   
   /**
    * Execute the specified query or worksheet.
    * @param path the specified asset path.
    * @param variables the values of parameters used in runtime.
    * @return the ID of the result.
    */
   public String execute(String path, VariableTable variables) throws Exception {
      return client.execute(path, variables);
   }
   
   /**
    * Get the batch data of results.
    * @param resultID the ID of the result.
    * @param batchSize the size of the batch data.
    * @return batch data of results.
    */
   public XTable nextBlock(String resultID, int batchSize) throws Exception {
      return client.nextBlock(resultID, batchSize);
   }

   /**
    * Static map shared by every caller in the JVM; an entry stays until close() succeeds.
    */
   private static Hashtable serviceMap = new Hashtable();
   private String key;
   private String password;
   private SoapDataServiceClient client;
}
