// The browse tree of the table explorer. ExplorerService writes the script
// that builds it: new JSTree(name, the plus, minus, branch, line and blank
// images, the selected and plain background colors, the expanded nodes
// joined by split, split, searchLink), then a JSTreeNode for each heading or
// table, added under the node of its path, and drawTree(document).

function JSTree(name, plusCont, plusEnd, minusCont, minusEnd, branchCont, branchEnd,
                vertLine, spacer, selColor, bgColor, expanded, split, searchLink)
{
   this.name = name;
   this.images = {plusCont: plusCont, plusEnd: plusEnd, minusCont: minusCont,
                  minusEnd: minusEnd, branchCont: branchCont, branchEnd: branchEnd,
                  vertLine: vertLine, spacer: spacer};
   this.selColor = selColor;
   this.bgColor = bgColor;
   this.expanded = expanded;
   this.split = split;
   this.searchLink = searchLink;
   this.nodes = [];
}

JSTree.prototype.addNode = function(node) {
   this.nodes.push(node);
   return node;
};

// the path of the node selected
JSTree.prototype.selectedNodePath = function() {
   var find = function(nodes) {
      for(var i = 0; i < nodes.length; i++) {
         if(nodes[i].selected) {
            return nodes[i].path;
         }

         var path = find(nodes[i].nodes);

         if(path != null) {
            return path;
         }
      }

      return null;
   };

   var path = find(this.nodes);
   return path == null ? "" : path;
};

// expand or collapse a node: the tree is shown again with it
JSTree.prototype.toggle = function(path) {
   var list = this.expanded == "" ? [] : this.expanded.split(this.split);
   var idx = list.indexOf(path);

   if(idx >= 0) {
      list.splice(idx, 1);
   }
   else {
      list.push(path);
   }

   location = servlet + "?op=explorer_browse&ID=" + ID + "&mode=" + mode + "&pn=" + pn +
      "&expanded_nodes=" + encodeURIComponent(byteEncodeName(list.join(this.split))) +
      "&selected_node=" + encodeURIComponent(byteEncodeName(this.selectedNodePath())) +
      (this.searchLink ? "&searchLink=true" : "");
};

JSTree.prototype.drawTree = function(doc) {
   var html = "";

   for(var i = 0; i < this.nodes.length; i++) {
      html += this.nodes[i].draw(this, "");
   }

   doc.write(html);
};

// open, closed and leaf icons, label and its tip, the script of a click, a
// decorator image with its tip and script, expanded, selected, with children,
// the node's path; then, for a node under another, its full path (encoded)
// and type
function JSTreeNode(open, closed, leaf, label, labelTip, script, decorator, decoratorTip,
                    decoratorScript, expanded, selected, hasChildren, path, fullPath, type)
{
   this.open = open;
   this.closed = closed;
   this.leaf = leaf;
   this.label = label;
   this.labelTip = labelTip;
   this.script = script;
   this.decorator = decorator;
   this.decoratorTip = decoratorTip;
   this.decoratorScript = decoratorScript;
   this.expanded = expanded;
   this.selected = selected;
   this.hasChildren = hasChildren;
   this.path = path;
   this.fullPath = fullPath;
   this.type = type;
   this.nodes = [];
}

// add a node under this one, or find the one of the same path there
JSTreeNode.prototype.addNode = function(node) {
   for(var i = 0; i < this.nodes.length; i++) {
      if(node.fullPath != null && this.nodes[i].fullPath == node.fullPath) {
         return this.nodes[i];
      }
   }

   this.nodes.push(node);
   return node;
};

JSTreeNode.prototype.draw = function(tree, indent) {
   var open = this.nodes.length > 0 && (this.expanded || this.fullPath == null);
   var html = "<div style='white-space: nowrap" +
      (this.selected ? "; background: " + tree.selColor : "") + "'>" + indent;

   if((this.nodes.length > 0 || this.hasChildren) && this.fullPath != null) {
      html += "<a href=\"javascript: " + tree.name + ".toggle('" + this.path + "')\"><img src='" +
         (open ? tree.images.minusCont : tree.images.plusCont) + "' border='0'></a>";
   }

   html += "<img src='" + (this.nodes.length == 0 && !this.hasChildren ? this.leaf :
      open ? this.open : this.closed) +
      "'> ";
   html += this.script != null ? "<a href=\"javascript: " + this.script + "\"" +
      (this.labelTip != null ? " title=\"" + this.labelTip + "\"" : "") + ">" + this.label + "</a>" :
      this.label;

   if(this.decorator != null) {
      html += " <a href=\"javascript: " + this.decoratorScript + "\"><img src='" +
         this.decorator + "' border='0'" +
         (this.decoratorTip != null ? " title=\"" + this.decoratorTip + "\"" : "") + "></a>";
   }

   html += "</div>";

   for(var i = 0; open && i < this.nodes.length; i++) {
      html += this.nodes[i].draw(tree, indent + "<img src='" + tree.images.spacer + "'>");
   }

   return html;
};
