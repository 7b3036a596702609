// The menus of a report page (menu events of the report): a Menu lists its
// items and calls the page's menuAction(item) on a click; a MenuTrigger is the
// arrow that opens the menu of the same number. The page writes each one's
// style (writeCSS, then flushCSS) and division (writeDIV), and calls init on
// load.

var menuCSS = "";

// name: the script variable; items: the item labels; loc: the element and cell
function Menu(name, items, loc) {
   this.name = name;
   this.items = items;
   this.loc = loc;
}

Menu.prototype.writeCSS = function() {
   menuCSS += "#" + this.name + " { position: absolute; visibility: hidden; " +
      "background: #ffffff; border: 1px solid #808080; z-index: 10 }\n";
};

Menu.prototype.writeDIV = function() {
   var html = "<div id='" + this.name + "'>";

   for(var i = 0; i < this.items.length; i++) {
      html += "<div><a href=\"javascript: " + this.name + ".hide(); menuAction('" +
         this.items[i].replace(/'/g, "\\'") + "')\">" + this.items[i] + "</a></div>";
   }

   document.write(html + "</div>");
};

Menu.prototype.init = function() {
   this.div = document.getElementById(this.name);
};

// open the menu where the mouse is, or close it if open
Menu.prototype.toggle = function(event) {
   if(this.div.style.visibility == "visible") {
      this.hide();
      return;
   }

   var pos = menuEventPosition(event);
   this.div.style.left = pos.x + "px";
   this.div.style.top = pos.y + "px";
   this.div.style.visibility = "visible";
};

Menu.prototype.hide = function() {
   this.div.style.visibility = "hidden";
};

// name: mtN, opening menuN; img: the arrow image
function MenuTrigger(name, img) {
   this.name = name;
   this.img = img;
   this.menu = "menu" + name.substring(2);
}

MenuTrigger.prototype.writeCSS = function() {
};

MenuTrigger.prototype.writeDIV = function() {
   document.write("<a id='" + this.name + "' href='#' onclick=\"" + this.menu +
      ".toggle(event); return false;\"><img src='" + this.img + "' border='0'></a>");
};

MenuTrigger.prototype.init = function() {
};

// write the menus' styles
function flushCSS() {
   if(menuCSS != "") {
      document.write("<style type='text/css'>" + menuCSS + "</style>");
      menuCSS = "";
   }
}
