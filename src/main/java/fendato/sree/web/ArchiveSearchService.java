/*
 * Handles archive searches: processRequest sends the "show" action to doSearch, which asks the
 * shared ReportSearchEngine for hits on the decoded search string and the caller's name, filters
 * them, and writes them as an XML AJAX result. filterResults keeps hits the user may read that
 * still exist in the repository held in the engine field, and exists looks a hit up in its parent
 * folder. Callers with no principal get the hits unfiltered.
 */
package fendato.sree.web;

import fendato.sree.ArchiveEntry;
import fendato.sree.CompositeArchiveEntry;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.ArchiveSearchResult;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.ReportSearchEngine;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.security.Principal;
import java.util.ArrayList;

public class ArchiveSearchService extends WebService {
   /**
    * Create an ArchiveSearchService backed by the given repository.
    */
   public ArchiveSearchService(RepletRepository engine) {
      this.engine = engine;
   }

   /**
    * Process a request from the client and send a response back to the client.
    */
   public int processRequest(ServiceRequest request, ServiceResponse response) {
      // The returned code stays 3 whatever the action or outcome; doSearch failures are only
      // logged.
      int result = 3;

      String action = request.getParameter("action");

      try {
         if("show".equals(action)) {
            doSearch(request, response);
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      return result;
   }

   // search the archive and write the filtered results to the response
   public void doSearch(ServiceRequest request, ServiceResponse response)
         throws Exception
   {
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());

      // This local engine shadows the repository field, so calls here go to the search engine, not
      // the repository.
      ReportSearchEngine engine = ReportSearchEngine.getReportSearchEngine();
      String searchString = Tool.byteDecode(request.getParameter("searchString"));

      if(searchString == null) {
         searchString = "";
      }

      Principal user = request.getPrincipal();
      String userString = (user == null) ? null : user.getName();
      ArchiveSearchResult[] results = engine.searchReports(searchString, userString);

      results = filterResults(results, user);

      response.setContentType("text/xml");

      try {
         // An empty hit list writes nothing for an empty search string and a localized "no
         // results" message otherwise.
         if(results.length == 0) {
            if(searchString != null && !searchString.equals("")) {
               HTMLUtil.writeAJAXResult(catalog.getString(
                     "viewer.archiveSearchService.searchResultEmpty"), response);
            }
         }
         else {
            HTMLUtil.writeAJAXResult(results, response);
         }
      }
      catch(Exception e) {
         // The error is written to the client first, then rethrown so processRequest logs it.
         HTMLUtil.writeAJAXResult(e, response);
         throw e;
      }
   }

   /**
    * This service handles the operations prefixed with "archiveSearch_".
    */
   public boolean supportsOperation(String operation) {
      // A null operation throws NullPointerException.
      return operation.startsWith("archiveSearch_");
   }

   // filter out the results that don't exist or which the user does not have permission to access
   private ArchiveSearchResult[] filterResults(ArchiveSearchResult[] results, Principal user) {
      // Without a principal the permission, duplicate and existence checks are all skipped.
      if(user == null) {
         return results;
      }

      ArrayList validResults = new ArrayList();

      try {
         for(int i = 0; i < results.length; i++) {
            // The cheap permission and duplicate checks run before exists, which queries the
            // repository; contains depends on ArchiveSearchResult equality.
            if(engine.checkPermission(user, results[i].getName(), 'r') &&
                  !validResults.contains(results[i]) && exists(results[i], user))
            {
               validResults.add(results[i]);
            }
         }
      }
      catch(Exception e) {
         // An exception stops the loop, so only the hits accepted before it are returned.
         SreeLog.print(e, SreeLog.ERROR);
      }

      return (ArchiveSearchResult[]) validResults.toArray(new ArchiveSearchResult[validResults.size()]);
   }

   private boolean exists(ArchiveSearchResult result, Principal user) {
      String fullName = result.getName();
      int index = fullName.lastIndexOf("/");
      // For "a/b/c" the folder is "a/b"; a name with no slash is looked up in "/". The full name
      // is then matched against each entry path.
      String dir = (index == -1) ? "/" : fullName.substring(0, index);
      String name = fullName;
      boolean exists = false;

      try {
         RepositoryEntry[] entries =
            engine.getRepositoryEntries(dir, user, null, 4);

         // get the index of the target entry
         for(index = 0; index < entries.length; index++) {
            if(entries[index].getPath().equals(name)) {
               break;
            }
         }

         if(index == entries.length) { // entry not found
            return exists;
         }

         // immediately return true if this is a regular archive entry
         if(!((ArchiveEntry) entries[index]).isCompositeArchive()) {
            return true;
         }

         ArchiveEntry[] archiveEntries =
            ((CompositeArchiveEntry) entries[index]).getArchiveEntries();

         // A composite archive counts as present only if one of its members has the hit's version.
         for(int i = 0; i < archiveEntries.length; i++) {
            if(Tool.equals(archiveEntries[i].getVersion(), result.getVersion())) {
               return true;
            }
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      return false;
   }

   private RepletRepository engine = null;
   private String encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
}
