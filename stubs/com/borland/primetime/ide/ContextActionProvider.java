/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;

import javax.swing.Action;

/**
 * Gives the action of the context menu of the selected nodes.
 */
public interface ContextActionProvider {
   /**
    * Get the context action, null if none.
    */
   public Action getContextAction(Browser context, Node[] selection);
}
