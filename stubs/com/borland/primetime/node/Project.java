/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

/**
 * A project: the root of a tree of nodes, in a folder.
 */
public class Project extends Node {
   /**
    * Create a project.
    * @param path the project file or folder.
    */
   public Project(Url path) {
      super(null, null);
      this.path = path;
   }

   /**
    * Get the project's path: its file or folder.
    */
   public Url getProjectPath() {
      return path;
   }

   public Project getProject() {
      return this;
   }

   /**
    * Get the node of a file of this project, created (of the node class
    * registered for its extension) if the project has none.
    */
   public Node getNode(Url url) {
      Node node = findNode(this, url);

      if(node == null) {
         try {
            node = FileNode.createFileNode(this, url);
         }
         catch(DuplicateNodeException ex) {
            throw new IllegalStateException(ex);
         }
      }

      return node;
   }

   /**
    * Find the node of a file under a node.
    */
   private static Node findNode(Node root, Url url) {
      Node[] nodes = root.getDisplayChildren();

      for(int i = 0; i < nodes.length; i++) {
         if(nodes[i] instanceof FileNode && ((FileNode) nodes[i]).getUrl().equals(url)) {
            return nodes[i];
         }

         Node node = findNode(nodes[i], url);

         if(node != null) {
            return node;
         }
      }

      return null;
   }

   private Url path;
}
