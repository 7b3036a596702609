// The search of the table explorer: the condition is built as the report
// search builds it (web/search.js, loaded with this); the results are shown
// as a tree of the report's headings, each result under its heading.

// the form's simple or advanced search (rows: the advanced rows)
function explorerSearch(form, rows) {
   return rows == null ? simpleSearch(form) : advancedSearch(form, rows);
}
