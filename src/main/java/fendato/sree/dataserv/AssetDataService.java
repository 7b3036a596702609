package fendato.sree.dataserv;

import fendato.uql.VariableTable;
import fendato.uql.XTable;
import fendato.uql.schema.UserVariable;

/**
 * This class is used as the interface of executing XQueries and Worksheets
 * and retrieving onward the results.
 */
public interface AssetDataService {

   /**
    * Close data service, release all the resources.
    */
   public void close() throws Exception;
   
   /**
    * Get all paths of query and worksheet that are accessible to current user.
    * @return all paths of query and worksheet.
    */
   public String[] getPaths() throws Exception;
   
   /**
    * Get all parameters in the specified query or worksheet.
    * @param path the specified path.
    * @return all parameters in the query or worksheet.
    */
   public UserVariable[] getParameters(String path) throws Exception;
      
   /**
    * Get the metadata from the specified asset path.
    * @param path the specified asset path.
    * @return the metadata from the path.
    */
   public AssetMetaData getMetaData(String path) throws Exception;
   
   /**
    * Execute the specified query or worksheet.
    * @param path the specified asset path.
    * @param variables the values of parameters used in runtime.
    * @return the ID of the result.
    */
   public String execute(String path, VariableTable variables) throws Exception;
   
   /**
    * Get the batch data of results.
    * @param resultID the ID of the result.
    * @param batchSize the size of the batch data.
    * @return batch data of results.
    */
   public XTable nextBlock(String resultID, int batchSize) throws Exception;
}
