/*
 * Gives access to local queries, their repository and a worksheet processor.
 */
package fendato.report.internal;

import fendato.uql.XQuery;
import fendato.uql.XQueryRepository;
import fendato.uql.asset.WorksheetProcessor;

public interface BrowseSupport {
    XQuery getLocalQuery(String name);
    
    XQueryRepository getLocalQueryRepository();

    WorksheetProcessor getWorksheetProcessor();
}
