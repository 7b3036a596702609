package fendato.uql.asset;

/**
 * WorksheetProcessor runs the worksheets a report or a scorecard is bound
 * to; a browsing source hands one to the code that reads its data.
 */
public interface WorksheetProcessor {
}
