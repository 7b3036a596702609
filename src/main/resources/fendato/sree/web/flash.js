// The scripts of the Flash movie page (RepletService op=flashMovie): write the
// movie into the page, and open another viewsheet in a movie page of its own.

// Write the movie: uri is the servlet, name the movie's resource, params the
// values the movie is started with (FlashVars).
function showFlash(doc, uri, name, params, colorScheme, fontFamily, eaEnabled,
                   wmode, width, height)
{
   var src = uri + (uri.indexOf("?") >= 0 ? "&" : "?") + "op=Resource&name=" +
      encodeURIComponent(name);
   var vars = params + "&colorScheme=" + encodeURIComponent(colorScheme) +
      "&fontFamily=" + encodeURIComponent(fontFamily) + "&EAEnabled=" + eaEnabled;
   var w = width ? width : "100%";
   var h = height ? height : "100%";
   doc.write("<object id='flashMovie' type='application/x-shockwave-flash' data='" + src +
      "' width='" + w + "' height='" + h + "'><param name='movie' value='" + src +
      "'/><param name='FlashVars' value='" + vars + "'/>" +
      (wmode ? "<param name='wmode' value='" + wmode + "'/>" : "") + "</object>");
}

// Ask before the page of the movie is left, when confirm is set.
function doUnload(uri, confirm, name) {
   window.onbeforeunload = confirm ? function() { return name; } : null;
}

// Open a viewsheet in a movie page of its own; entry names it (its identifier).
function showExploreView(frame, uri, entry, colorScheme, fontFamily, eaEnabled,
                         reportEnabled)
{
   openMovie(frame, uri, entry, "ExploreView_" + colorScheme + ".swf", "");
}

// Open a viewsheet to edit it, in the same movie (layout and id of the open
// sheet, if any).
function showExploratoryAnalyzer(frame, uri, entry, colorScheme, fontFamily, eaEnabled,
                                 reportEnabled, layout, id)
{
   openMovie(frame, uri, entry, "ExploreView_" + colorScheme + ".swf",
      (layout ? "&layout=" + encodeURIComponent(layout) : "") +
      (id ? "&vid=" + encodeURIComponent(id) : ""));
}

function openMovie(frame, uri, entry, movie, extra) {
   var url = uri + (uri.indexOf("?") >= 0 ? "&" : "?") + "op=flashMovie&name=" +
      encodeURIComponent("/fendato/fl/gui/vs/" + movie) + "&identifier=" +
      encodeURIComponent(entry.getIdentifier()) + extra;
   window.open(url, frame ? frame : "_blank");
}
