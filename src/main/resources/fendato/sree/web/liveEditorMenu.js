// The context menu of a report page in ad hoc mode (PageGenerator): a right
// click on an element, or on a cell of a tabular report, selects it and shows
// the edits of the server's change op (add an element after it, move it up or
// down, delete it). The page sets servlet, reportId and the ad hoc toolbar's
// selectedElemId; toolbar.js does the change.

var menuClick = false;
var menuTarget = null;

// the menu's items: label, action and type of an added element
var menuItems = [
   ["Add Text", "add", 1], ["Add Text Box", "add", 2], ["Add Table", "add", 3],
   ["Add Chart", "add", 4], ["Add Section", "add", 5], ["Add Image", "add", 8],
#ifdef CUBE
   ["Add Cube", "add", 9],
#endif
   ["Move Up", "moveup", 0], ["Move Down", "movedown", 0], ["Delete", "delete", 0]
];

function initMenus() {
   menuClick = false;
   menuTarget = null;
}

function writeMenusCSS() {
   document.write("<style>#liveEditorMenu { position: absolute; display: none; " +
      "background: #FFFFFF; border: 1px solid #808080; z-index: 10; font: 10pt Arial } " +
      "#liveEditorMenu a { display: block; padding: 2px 8px; color: #000000; " +
      "text-decoration: none } #liveEditorMenu a:hover { background: #DDE5DD }</style>");
}

function writeMenusDIV() {
   var html = "<div id='liveEditorMenu'>";

   for(var i = 0; i < menuItems.length; i++) {
      html += "<a href='javascript: void(menuAction(" + i + "))'>" + menuItems[i][0] + "</a>";
   }

   document.write(html + "</div>");
}

// mark an element (name, type, encoded id) as the one the toolbar edits; null
// clears the selection
function selectElement(name, type, id, event) {
   selectedElemId = id == null || id == "" ? null : id;
}

// show the menu of an element at the mouse: its name (or [row,col] of an
// empty cell), type and encoded id
function showPopupMenu(name, type, id, editable, event, inCell) {
   event = event ? event : window.event;
   selectElement(name, type, id, event);
   menuTarget = {name: name, type: type, id: id};
   menuClick = true;
   var menu = document.getElementById("liveEditorMenu");

   if(menu == null) {
      return false;
   }

   // an empty cell takes added elements only
   for(var i = 0; i < menu.childNodes.length; i++) {
      menu.childNodes[i].style.display =
         id == "" && menuItems[i][1] != "add" ? "none" : "block";
   }

   menu.style.left = (event.clientX + document.body.scrollLeft) + "px";
   menu.style.top = (event.clientY + document.body.scrollTop) + "px";
   menu.style.display = "block";

   if(event.preventDefault) {
      event.preventDefault();
   }

   event.returnValue = false;
   return false;
}

function hidePopupMenu() {
   var menu = document.getElementById("liveEditorMenu");

   if(menu != null) {
      menu.style.display = "none";
   }
}

// run an item of the menu on its element; an empty cell is named by its
// [row,col]
function menuAction(idx) {
   hidePopupMenu();

   if(menuTarget != null) {
      var elem = menuTarget.id != "" ? menuTarget.id : encodeURIComponent(menuTarget.name);
      changeElement(menuItems[idx][1], elem, reportId, menuItems[idx][2]);
   }
}
