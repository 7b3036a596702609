/*
 * Keeps one engine per key returned by KeyRing.getKey() in a static table. Each engine reads the
 * index directory once, from the index.directory property or IndexingEngine's default.
 * searchReports parses the keyword as a Lucene query on the contents field and runs it with an
 * IndexSearcher on that directory. It turns each hit's Name and Version fields into an
 * ArchiveSearchResult, leaving out hits where SUtil.isMyReport holds and the stored User differs
 * from the given name. Parse or search failures give an empty array, and the searcher is closed in
 * finally.
 */
package fendato.sree.internal;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

/**
 * ReportSearchEngine implements searchReports() method.
 */
public class ReportSearchEngine {
    /**
     * Creates the engine lazily for the current key and caches it, so later calls with an equal
     * key get the same instance.
     */
    public static ReportSearchEngine getReportSearchEngine() {
        ReportKey key = KeyRing.getKey();
        ReportSearchEngine engine = (ReportSearchEngine) engineMap.get(key);

        if (engine == null) {
            engine = new ReportSearchEngine();
            engineMap.put(key, engine);
        }

        return engine;
    }

    private ReportSearchEngine() {
        indexDirectory = SreeEnv.getProperty("index.directory");

        // An empty property value is treated the same as a missing one.
        if (indexDirectory == null || indexDirectory.length() == 0) {
            indexDirectory = IndexingEngine.DEFAULT_INDEX_DIRECTORY;
        }
    }

    /**
     * Search the report index for the keyword and return the reports
     * visible to the given user.
     */
    public ArchiveSearchResult[] searchReports(String keyword, String name) {
        // A null or empty keyword, or an index directory that does not exist, returns an empty
        // array without opening the index.
        if (keyword == null || keyword.length() <= 0 ||
            indexDirectory == null || !(new File(indexDirectory)).exists()) {
            return new ArchiveSearchResult[0];
        }

        Searcher searcher = null;

        try {
            searcher = new IndexSearcher(indexDirectory);
            StandardAnalyzer analyzer = new StandardAnalyzer();
            Query query = null;

            try {
                // A keyword Lucene cannot parse is logged only at DEBUG level and gives an empty
                // result, and the finally block still closes the searcher.
                query = QueryParser.parse(keyword, "contents", analyzer);
            }
            catch(Exception searchexc) {
                SreeLog.print(searchexc, SreeLog.DEBUG);

                return new ArchiveSearchResult[0];
            }

            Hits hits = searcher.search(query);
            List vec = new ArrayList();

            for (int i = 0; i < hits.length() ; i++) {
                Document doc = hits.doc(i);
                String reportFileName = doc.get("Name"); 
                String reportVersion = doc.get("Version"); 
                
                // If the search user is not the same as the report user, do not
                // add the report to the list
                if(SUtil.isMyReport(reportFileName) && 
                                !Tool.equals(name, doc.get("User"))) {
                    continue;
                }

                vec.add(new ArchiveSearchResult(reportFileName, reportVersion));
            } 

            ArchiveSearchResult result[] = 
                new ArchiveSearchResult[vec.size()];
            vec.toArray(result);

            return result;            
        }
        catch(Exception exc) {
            SreeLog.print(exc, SreeLog.ERROR);
        }
        finally {
            // searcher stays null if the IndexSearcher constructor threw, so close is only tried
            // on an opened index; a close failure is logged and does not change the returned
            // value.
            if(searcher != null) {
                try {
                    searcher.close();
                }
                catch(Exception closeexc) {
                    SreeLog.print(closeexc, SreeLog.ERROR);
                }
            }
        }

        // Reached only after an exception in the search was logged at ERROR level.
        return new ArchiveSearchResult[0];
    }

    private String indexDirectory = null;
    /**
     * Keyed by ReportKey; this class never removes entries.
     */
    private static Hashtable engineMap = new Hashtable();
}
