/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.node;

import java.util.Vector;

/**
 * A node of a project tree.
 */
public abstract class Node {
   protected Node(Project project, Node parent) {
      this.project = project;
      setParent(parent);
   }

   /**
    * Get the project of this node.
    */
   public Project getProject() {
      return project;
   }

   /**
    * Get the parent node, null if none.
    */
   public Node getParent() {
      return parent;
   }

   /**
    * Move this node under a parent (null to take it out of the tree).
    */
   public void setParent(Node parent) {
      if(this.parent != null) {
         this.parent.children.removeElement(this);
      }

      this.parent = parent;

      if(parent != null && !parent.children.contains(this)) {
         parent.children.addElement(this);
      }
   }

   /**
    * Get the children shown under this node.
    */
   public Node[] getDisplayChildren() {
      Node[] nodes = new Node[children.size()];

      children.copyInto(nodes);
      return nodes;
   }

   private Project project;
   private Node parent;
   private Vector children = new Vector();
}
