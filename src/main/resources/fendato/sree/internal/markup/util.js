// Helpers of the server's pages.

// the top window of the portal or the viewer that holds a page
function getRoot(win) {
   while(win.parent != null && win.parent != win) {
      try {
         win.parent.document;
      }
      catch(ex) {
         break;
      }

      win = win.parent;
   }

   return win;
}

function trim(str) {
   return str == null ? "" : String(str).replace(/^\s+|\s+$/g, "");
}

// the servlet URL with the separator for another parameter
function concatURL(url) {
   return url + (url.indexOf("?") >= 0 ? "&" : "?");
}

// open a page of the servlet in a dialog window
function openDialog(url, name, width, height) {
   return window.open(url, name, "width=" + width + ",height=" + height +
                      ",resizable=yes,scrollbars=yes");
}

// an event of the page in any browser: its key code and the element it is
// on (the parameter page's Enter key)
function IEvent(event) {
   event = event || window.event;
   this.keyCode = event.keyCode;
   this.src = event.target || event.srcElement;
}

// find (by id, or by name as the parameter page's form), create and append
// elements (the parameter page's combo boxes, maps)
var Element = {
   get: function(id) {
      return document.getElementById(id) || document.getElementsByName(id)[0];
   },
   create: function(tag) {
      return document.createElement(tag);
   },
   append: function(parent, child) {
      if(parent.options != null && child.tagName == "OPTION") {
         parent.options[parent.options.length] = child;
      }
      else {
         parent.appendChild(child);
      }
   }
};
