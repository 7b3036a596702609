package fendato.report.composition;

import fendato.uql.asset.AssetEntry;

/**
 * AnalyzerContext is the client that holds the open worksheets and the asset
 * tree; commands sent to the client act on it.
 */
public interface AnalyzerContext {
   /**
    * Close an open worksheet.
    * @param id the id of the runtime worksheet.
    * @param entry the entry of the worksheet.
    */
   void closeWorksheet(String id, AssetEntry entry);

   /**
    * Show the result of a search in the asset tree.
    * @param model the tree of the entries found.
    */
   void setSearchResult(AssetTreeModel model);
}
