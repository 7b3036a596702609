// The table explorer (ExplorerService): the frames beside a report's page
// that browse its headings and tables (browseFrame), and sort, select and
// filter a table's columns (optionFrame) or search the report. A page of the
// explorer sets servlet, ID, mode and pn before calling these.

// a frame of the explorer's window by name
function explorerFrame(name, win) {
   win = win == null ? top : win;

   for(var i = 0; i < win.frames.length; i++) {
      var frame = win.frames[i];

      if(frame.name == name || frame.name == name + sessionid) {
         return frame;
      }

      frame = explorerFrame(name, frame);

      if(frame != null) {
         return frame;
      }
   }

   return null;
}

function explorerURL(op) {
   return servlet + "?op=" + op + "&ID=" + ID + "&mode=" + mode;
}

// show the report's page again (after a sort, selection or filter)
function reloadPageFrame(searchLink) {
   var frame = explorerFrame("pageFrame");

   if(frame != null) {
      frame.location.reload();
   }
}

function reloadBrowseFrame() {
   var frame = explorerFrame("browseFrame");

   if(frame != null) {
      frame.location.reload();
   }
}

// a node of the browse tree clicked: show its place in the page (target:
// page#anchor) and the options of its table (element)
function refreshOptionView(element, target) {
   var page = target.substring(0, target.indexOf("#"));
   var frame = explorerFrame("pageFrame");

   if(frame != null) {
      frame.location = explorerURL("frameReplet") + "&action=Page&pn=" + page +
         target.substring(target.indexOf("#"));
   }

   frame = explorerFrame("optionFrame");

   if(element != null && frame != null) {
      frame.location = explorerURL("explorer_showoptions") + "&pn=" + page +
         "&view=sort&eid=" + encodeURIComponent(byteEncodeName(element));
   }
}

// a search result clicked: its page with the match marked
function displaySearchResult(loc) {
   var frame = explorerFrame("pageFrame");
   frame.location = explorerURL("explorer_searchgoto") + "&loc=" + loc;
}

// show or hide the details of a group (or of all rows: row and level -1)
function toggleDetails(element, page, row, level, path, expanded, selected) {
   location = explorerURL("explorer_details") + "&eid=" +
      encodeURIComponent(byteEncodeName(element)) + "&pn=" + page + "&row=" + row +
      "&level=" + level + "&path=" + path + "&expanded_nodes=" +
      encodeURIComponent(byteEncodeName(expanded)) + "&selected_node=" +
      encodeURIComponent(byteEncodeName(selected));
}

// the option page of the view chosen in the option toolbar
function showOptions(loc) {
   explorerFrame("optionFrame").location = loc;
}

// close the explorer: the report's page alone
function closeExplorer(pn) {
   top.location = explorerURL("Page") + "&pn=" + pn;
}

// the filter form posts each column's value (colN) as typed in its field
// (colN_edit), encoded as the server decodes it
function copyFilterValues(form) {
   for(var i = 0; i < form.elements.length; i++) {
      var edit = form.elements[i];
      var name = edit.name.replace(/_edit$/, "");

      if(edit.type == "text" && name != edit.name && form.elements[name] != null) {
         form.elements[name].value = byteEncodeName(edit.value);
      }
   }

   return true;
}

function byteEncodeName(str) {
   return String(str).replace(/[^A-Za-z0-9_.]/g, function(c) {
      return "~" + ("000" + c.charCodeAt(0).toString(16)).slice(-4);
   });
}
