package fendato.uql.builder;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XDataService;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XQueryRepository;
import fendato.uql.XRepository;
import fendato.uql.erm.XDataModel;
import fendato.uql.schema.UserVariable;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;

import java.awt.Frame;
import java.util.HashSet;
import java.util.Set;

/**
 * BuilderUtil contains utility methods for builder only. 
 */
public class BuilderUtil {
   /**
    * Execute a choice query.
    */
   public static UserVariable executeChoiceQuery(Frame parent,
      String queryName, UserVariable var, Object obj) throws Exception {
      return executeChoiceQuery(parent, queryName, var, obj, new HashSet<String>());
   }

   /**
    * Execute a choice query, skipping choice queries already being executed.
    */
   private static UserVariable executeChoiceQuery(Frame parent,
      String queryName, UserVariable var, Object obj, Set<String> active)
      throws Exception {
      // The loop below may call this method again, so a query is looked up before each prompt.
      // Returns null when the query is missing or the dialog is cancelled, and var otherwise.
      XDataService service = XFactory.getDataService();
      XQuery query = (XQuery) 
         XFactory.getRepository().getQuery(queryName);

      if(query == null) {
         ReportLog.print("Query not found: " + queryName, ReportLog.WARNING);
         return null;
      }

      UserVariable[] vars = service.getQueryParameters(obj, query, true);
      VariableTable table = null;

      if(vars != null && vars.length > 0) {
         active.add(queryName);

         for(int i = 0; i < vars.length; i++) {
            String choiceQuery = vars[i].getChoiceQuery();

            // handle the choiceQuery of vars[i]
            if(choiceQuery != null && !choiceQuery.equals("") &&
               !active.contains(choiceQuery)) {
               executeChoiceQuery(parent, choiceQuery, vars[i], obj, active);
            }
         }

         active.remove(queryName);

         table = VariableEntry.show(parent, vars);

         // cancelled?
         if(table == null) {
            return null;
         }
      }

      // The table is still null when the query takes no parameters.
      XUtil.setChoiceList(var, service.execute(obj, queryName, table));

      return var;
   }

   /**
    * Check if a query name is valid.
    */
   public static String isQueryNameValid(XQueryRepository repository, 
      String dsname, String nname) throws Exception {
      // The XRepository overload also rejects names already used by folders or logical models of
      // the data source.
      if(repository instanceof XRepository) {
         return isQueryNameValid((XRepository) repository, dsname, nname);
      }

      String msg = isNameValid(nname);

      if(!msg.equals(VALID)) {
         return msg;
      }
      
      try {
         XQuery cquery = repository.getQuery(nname);

         if(cquery != null) {
            return dup_name_msg + nname;
         }
      }
      catch(Exception ex) {
         // A failed lookup is reported as an invalid name, not passed to the caller.
         return invalid_msg;
      }
      
      return VALID;
   }
 
   /**
    * Check if a query name is valid.
    */
   public static String isQueryNameValid(XRepository repository, 
      String dsname, String nname) {
      String msg = isNameValid(nname);

      if(!msg.equals(VALID)) {
         return msg;
      }

      try {
         XQuery cquery = repository.getQuery(nname);

         if(cquery != null) {
            return dup_name_msg + nname;
         }

         XDataSource xsource = repository.getDataSource(dsname);

         // With no such data source, only the global query names are checked.
         if(xsource == null || !isQueryExisting(repository, xsource, nname)) {
            return VALID;
         }
      }
      catch(Exception ex) {
         return invalid_msg;
      }

      return dup_name_msg + nname;
   }

   /**
    * Check if the query name is used in the data source.
    */
   public static boolean isQueryExisting(XRepository repository, 
      XDataSource datasource, String nname) throws Exception {
      // check if the folder exists
      String[] folders = datasource.getFolders();

      // Folder names match regardless of case, so "Sales" clashes with "sales".
      for(int i = 0; i < folders.length; i++) {
         if(nname.equalsIgnoreCase(folders[i])) {
            return true;
         }
      }

      // check if the model exists
      XDataModel model = repository.getDataModel(datasource.getName());

      if(model != null && model.getLogicalModel(nname) != null) {
         return true;
      }

      return false;
   }

   /**
    * Check if a data source name is valid.
    */
   public static String isDataSourceNameValid(XRepository repository, 
      String nname) {
      String msg = isNameValid(nname);

      if(!msg.equals(VALID)) {
         return msg;
      }

      try {
         XDataSource cdata = repository.getDataSource(nname);

         if(cdata == null) {
            return VALID;
         }
      }
      catch(Exception ex) {
         return invalid_msg;
      }

      return dup_name_msg + nname;
   }

   /**
    * Check if a folder name is valid.
    */
   public static String isFolderNameValid(XRepository repository, 
      String dsname, String nname) {
      String msg = isNameValid(nname);

      if(!msg.equals(VALID)) {
         return msg;
      }
  
      try {
         // check if the folder already exists
         XDataSource datasource = repository.getDataSource(dsname);
      
         // A missing data source makes this throw, and the catch below reports it as an invalid
         // name.
         String[] folders = datasource.getFolders();

         for(int i = 0; i < folders.length; i++) {
            if(nname.equalsIgnoreCase(folders[i])) {
               return dup_name_msg + nname;
            }
         }

         // check if a query by the same name exists in this data source
         XQuery query = repository.getQuery(nname);

         // A query with the same name counts only when it belongs to this data source.
         if(query != null && query.getDataSource().equals(datasource)) {
            return dup_name_msg + nname;
         }
      }
      catch (Exception ex) {
         return invalid_msg;
      }

      return VALID;
   }

   /**
    * Check if a logical model name is valid under given data model.
    */
   public static boolean isLogicalModelNameValid(XRepository repository, 
      String mname, String nname) {
      String msg = isNameValid(nname);

      if(!msg.equals(VALID)) {
         return false;
      }

      try {
         XDataModel model = repository.getDataModel(mname);

         // Logical models share one namespace with partitions, virtual private models and queries.
         if(model.getLogicalModel(nname) != null) {
            return false; 
         }

         if(model.getPartition(nname) != null) {
            return false;
         }

         if(repository.getQuery(nname) != null) {
            return false;
         }

         if(model.getVirtualPrivateModel(nname) != null) {
            return false; 
         }
      }
      catch(Exception ex) {
         // This also covers a model name with no data model behind it.
         return false;
      }

      return true;
   }

   /**
    * Check if a partition name is valid under given data model.
    * @param mname model name.
    * @param pname partition name.
    * @return true if valid, false otherwise.
    */
   public static boolean isPartitionNameValid(XRepository repository, 
                                              String mname, String pname)
   {
      String msg = isNameValid(pname);
      if(!msg.equals(VALID))
         return false;

      try {
         XDataModel model = repository.getDataModel(mname);

         // Partitions and virtual private models share one namespace inside a model, but queries
         // are not checked here.
         if(model.getPartition(pname) != null)
            return false; 
         if(model.getLogicalModel(pname) != null)
            return false; 
         if(model.getVirtualPrivateModel(pname) != null)
            return false; 
      }
      catch(Exception ex) {
         return false;
      }

      return true;
   }

   /**
    * Check if a virtual private model name is valid under
    * given data model.
    * @param mname model name.
    * @param vname virtual private model name.
    * @return true if valid, false otherwise.
    */
   public static boolean isVpmNameValid(XRepository repository, String mname, String vname)
   {
      String msg = isNameValid(vname);
      if(!msg.equals(VALID))
         return false;

      try {
         XDataModel model = repository.getDataModel(mname);

         if(model.getPartition(vname) != null)
            return false; 
         if(model.getLogicalModel(vname) != null)
            return false; 
         if(model.getVirtualPrivateModel(vname) != null)
            return false; 
      }
      catch(Exception ex) {
         return false;
      }

      return true;
   }

   /**
    * Check if a name is valid.
    */
   public static String isNameValid(String nname) {
      // A name made only of spaces counts as empty.
      if (nname == null || nname.trim().length() == 0) {
         return name_required_msg;
      }

      // The checks run in this order, so a name holding both "/" and ":" gets the slash message.
      if (nname.indexOf("/") >= 0 || nname.indexOf("\\") >= 0) {
         return slash_msg;
      }
      else if (nname.indexOf("^") >= 0) {
         return no_special_msg;
      }
      else if(nname.indexOf(":") >= 0 || nname.indexOf("*") >= 0 ||
              nname.indexOf("\"") >= 0 || nname.indexOf("|") >= 0 ||
              nname.indexOf("<") >= 0 || nname.indexOf(">") >= 0 || 
              nname.indexOf("?") >= 0) 
      {
         // The rejected name is quoted back, e.g. "a:b" gives the invalid message followed by:
         // "a:b".
         return invalid_msg + ": \"" + nname + "\"";
      }

      return VALID;
   }

   /* Result of a successful name check. */
   private static final String VALID = "Valid";
/* Prompt message. */
   private static final String invalid_msg =
      Catalog.getCatalog().getString("Invalid Name");
/* Prompt message. */
   private static final String dup_name_msg =
      Catalog.getCatalog().getString("common.xBuildPane.duplicateName") + ": ";
/* Prompt message. */
   private static final String name_required_msg =
      Catalog.getCatalog().getString("common.xBuildPane.nameNotEmpty");
/* Prompt message. */
   private static final String no_special_msg =
      Catalog.getCatalog().getString("common.xBuildPane.specialCharNotAllowed");
/* Prompt message. */
   private static final String slash_msg =
      Catalog.getCatalog().getString("common.xBuildPane.slashNotAllowed");
}
