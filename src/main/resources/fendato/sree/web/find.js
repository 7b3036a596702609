// The find dialog of a report page (op=prefind): it posts op=find to the
// report's window, which shows the page found.
// id, servlet, pn, mode: the report and its page; inc, uID, fromG: passed on;
// css: the dialog's style sheet; cols: the table columns, byte-encoded, "/"
// after each
function prefind(id, servlet, pn, mode, inc, uID, fromG, css, cols, findForm) {
   if(window.name == null || window.name == "") {
      window.name = "report" + new Date().getTime();
   }

   window.open(servlet + (servlet.indexOf("?") >= 0 ? "&" : "?") + "op=prefind&id=" +
               encodeURIComponent(id) + "&servlet=" + encodeURIComponent(servlet) +
               "&pn=" + pn + "&mode=" + mode + "&inc=" + inc + "&uID=" +
               encodeURIComponent(uID) + "&fromG=" + fromG + "&cssUrl=" +
               encodeURIComponent(css), "findDialog", "width=420,height=300,resizable=yes");
}
