package fendato.sree.dataserv;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.lens.SubTableLens;
import fendato.report.lens.xnode.XNodeTableLens;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XTable;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.schema.UserVariable;
import fendato.uql.service.XEngine;

import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * DataServiceEngine is used for executing XQueries and Worksheets
 * and retrieving onward the results.
 */
public class DataServiceEngine implements AssetDataService {
   
   /**
    * Pairs an executed result table with the row where the next block starts and the time it was
    * last read.
    */
   private class TableLensHolder {
      
      TableLensHolder(String id, TableLens table, Date timestamp) {
         this.id = id;
         this.lens = table;
         this.timestamp = timestamp;
      }
      
      public String getID() {
         return id;
      }
     
      public TableLens getTable() {
         return lens;
      }
      
      public Date getTimestamp() {
         return timestamp;
      }
      
      public void setTimestamp(Date timestamp) {
         this.timestamp = timestamp;
      }
      
      public int getCurrentRow() {
         return currentR;
      }
      
      public void setCurrentRow(int current) {
         this.currentR = current;
      }
      
      private String id;
      private TableLens lens;
      private Date timestamp;
      private int currentR = 0;
   }
   
   /**
    * Get the existing data service as the user
    * @param user the specified user.
    * @return the existing data service as the user.
    */
   public static synchronized AssetDataService getDataService(Principal user) {
      // One engine per Principal, matched by the Principal's equals and hashCode. The WeakHashMap
      // can drop an entry once the Principal is no longer referenced elsewhere.
      DataServiceEngine service = (DataServiceEngine) serviceMap.get(user);
      
      if(service == null) {
         service = new DataServiceEngine(user);
         serviceMap.put(user, service);
      }
      return service;
   }
   
   /**
    * Constructor.
    * @param user the specified user.
    */
   private DataServiceEngine(Principal user) {
      this.principal = user;
      engine = new XEngine();
      
      try {
         // If binding fails, session stays null and query calls pass that null session to XEngine.
         session = engine.bind(user);
      }
      catch(Exception ex) {
         session = null;
      }
   }
   
   /**
    * Close the data service.
    */
   public void close() throws Exception {
      close(principal);
   }
   
   /**
    * Remove the data service as the specified user from the service map.
    * @param user the specified user.
    */
   private static synchronized void close(Principal user) {
      // Only removes the map entry; pathMap and unread results in executeMap remain with this
      // instance.
      if(serviceMap.containsKey(user)) {
         serviceMap.remove(user);
      }
   }
      
   /**
    * Get all paths of query and worksheet that are accessible to the specified
    * user.
    * @return all paths of query and worksheet.
    */
   public String[] getPaths() throws Exception {
      // pathMap is rebuilt on each call, and getParameters, getMetaData and execute resolve paths
      // only through it. getPaths must therefore run first on this instance; an unknown query
      // path is not found, the failure of an unknown worksheet path is only logged, except in
      // execute.
      Hashtable map = new Hashtable();
      Vector paths = new Vector();
      AssetRepository repository = AssetUtil.getAssetRepository(ReportEnv.isDesignTime());
      AssetEntry[] entries = AssetUtil.getEntries(repository, AssetEntry.createGlobalRoot(),
                                    principal, 2, -1, true);
      
      for(int i = 0; i < entries.length; i++) {
         AssetEntry entry = entries[i];
         
         // Only worksheet entries are listed; other asset types are skipped.
         if(entry.isWorksheet()) {
            String path = entry.getPath();
            map.put(path, entry);
            paths.add(path);
         }
      }
      Enumeration queries =engine.getQueries();
      AnalyticRepository analyticRep = SUtil.getRepletRepository();
      
      while(queries.hasMoreElements()) {
         XQuery query = (XQuery) queries.nextElement();
         
         if(analyticRep.checkPermission(principal, query.getName(), 'r')) {
            // Query keys are "<data source>:<query name>", e.g. "orders:top". The colon is how the
            // other methods tell queries from worksheets, so a worksheet path containing ":" would
            // be treated as a query.
            String key = query.getDataSource().getName() + 
               ":" + query.getName();
            
            // Worksheets are added first; a query whose key equals an existing path is skipped.
            if(!map.containsKey(key)) {
               map.put(key, query);
               paths.add(key);
            }
         }
      }
      pathMap = map;
      return (String[]) paths.toArray(new String[paths.size()]);
   }
   
   /**
    * Get all parameters in the specified query or worksheet.
    * @param path the specified path.
    * @return all parameters in the query or worksheet.
    */
   public UserVariable[] getParameters(String path) throws Exception {
      boolean isWorksheet = path.indexOf(":") == -1;
      
      if(isWorksheet) {
         AssetEntry entry = (AssetEntry) pathMap.get(path);
         AssetRepository engine = AssetUtil.getAssetRepository(ReportEnv.isDesignTime());
         
         try {
            // Entries of any other type yield null parameters.
            if(entry.getType() != 2) {
               return null;
            }
            Worksheet ws = (Worksheet) engine.getSheet(entry, principal, true, false);
            
            if(ws == null) {
               return null;
            }
            AssetQuerySandbox box = new AssetQuerySandbox(ws);
            return box.getAllVariables();
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
         return null;
      }
      else {
         XQuery query = getQuery(path);
         return engine.getQueryParameters(session, query.getName(), true);
      }
   }
   
   /**
    * Get the metadata from the specified asset path.
    * @param path the specified asset path.
    * @return the metadata from the path.
    */
   public AssetMetaData getMetaData(String path) throws Exception {
      boolean isWorksheet = path.indexOf(":") == -1;
      
      if(isWorksheet) {
         AssetEntry entry = (AssetEntry) pathMap.get(path);
         return new AssetMetaData(entry, principal);
      }
      else {
         XQuery query = getQuery(path);
         return new AssetMetaData(new XNodeTableLens(query.getOutputType(session)));
      }
   }
   
   /**
    * Execute the specified query or worksheet.
    * @param path the specified asset path.
    * @param variables the values of parameters used in runtime.
    * @return the ID of the result.
    */
   public String execute(String path, VariableTable variables) throws Exception {
      boolean isWorksheet = path.indexOf(":") == -1;
      // The id is the path plus the current milliseconds, e.g. "a/ws_1700000000000". Two runs of
      // the same path in one millisecond get the same id, and the later one replaces the earlier
      // in executeMap.
      String resultID = path + "_" + System.currentTimeMillis();
      
      if(isWorksheet) {
         AssetEntry entry = (AssetEntry) pathMap.get(path);
         AssetRepository engine = AssetUtil.getAssetRepository(ReportEnv.isDesignTime());
         
         // Worksheet failures are logged and passed to the caller. If no worksheet is found, the id
         // is still returned without an entry, and nextBlock then returns null for it.
         try {
            Worksheet ws = (Worksheet) engine.getSheet(entry, principal, true, false);
            
            if(ws != null) {
               AssetQuerySandbox box = new AssetQuerySandbox(ws);
               box.setUser(principal);
               String primaryAssemblyName = ws.getPrimaryAssemblyName();

               try {
                  box.refreshColumnSelection(primaryAssemblyName, true);
               }
               catch(Exception ex) {
                  ReportLog.print(ex, ReportLog.ERROR);
               }
               TableLens lens = box.getTableLens(primaryAssemblyName,
                           4, variables);
               executeMap.put(resultID, new TableLensHolder(resultID, lens, new Date()));
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            throw ex;
         }
      }
      else {
         // Query failures propagate to the caller.
         XQuery query = getQuery(path);
         XNode result = engine.execute(session, query, variables, principal);
         TableLens lens = new XNodeTableLens(result);
         executeMap.put(resultID, new TableLensHolder(resultID, lens, new Date()));
      }
      return resultID;
   }
   
   /**
    * Get the batch data of results.
    * @param resultID the ID of the result.
    * @param batchSize the size of the batch data, -1 for all remaining rows.
    * @return batch data of results.
    */
   public XTable nextBlock(String resultID, int batchSize) throws Exception {
      // Null for an unknown id and for a result that has already been fully read.
      TableLensHolder holder = (TableLensHolder) executeMap.get(resultID);
      
      if(holder == null) {
         return null;
      }
      TableLens lens = holder.getTable();
      int current = holder.getCurrentRow();
      
      if(batchSize == -1) {
         lens.moreRows(Integer.MAX_VALUE);
      }
      else {
         lens.moreRows(current + batchSize);
      }
      // Example: 250 rows, current 200, batchSize 100 gives size 50. With -1, size is every row
      // left.
      int size = (batchSize == -1)
      ? lens.getRowCount() - current
      : Math.min(lens.getRowCount() - current, batchSize);
      // After the last rows are handed out the holder is removed, so a further call returns null
      // rather than an empty block.
      if(batchSize == -1 ||
         holder.getCurrentRow() + size >= lens.getRowCount()) {
         executeMap.remove(resultID);
      }
      // Make sure the table has loaded the next block of data.
      lens.moreRows(current + size);
      holder.setCurrentRow(current + size);
      holder.setTimestamp(new Date());
      lens.moreRows(current + size);
      // The block is a view of rows current to current + size - 1 of the stored lens, not a copy.
      return new SubTableLens(lens, current, 0, size, lens.getColCount());
   }

   /**
    * Get the query of a path that getPaths listed.
    * @throws Exception "Query not found" for a path it did not list.
    */
   private XQuery getQuery(String path) throws Exception {
      XQuery query = (XQuery) pathMap.get(path);

      if(query == null) {
         throw new Exception("Query not found: " + path);
      }

      return query;
   }
     
   private static WeakHashMap serviceMap = new WeakHashMap();
   private volatile Hashtable pathMap = new Hashtable();
   /**
    * Entries leave only when fully read; nothing in this class expires them by timestamp.
    */
   private Hashtable executeMap = new Hashtable();
   private Principal principal;
   private XEngine engine;
   private Object session;
}
