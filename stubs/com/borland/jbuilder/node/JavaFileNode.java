/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.jbuilder.node;

import com.borland.primetime.ide.BrowserIcons;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import javax.swing.Icon;

/**
 * The node of a Java source file.
 */
public class JavaFileNode extends FileNode {
   public static final Icon ICON = BrowserIcons.ICON_BLANK;

   public JavaFileNode(Project project, Node parent, Url url) throws DuplicateNodeException {
      super(project, parent, url);
   }

   /**
    * Get the icon shown for the node.
    */
   public Icon getDisplayIcon() {
      return ICON;
   }
}
