/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;

/**
 * Listens to the nodes a browser opens.
 */
public interface BrowserListener {
   /**
    * A node became the active node of a browser.
    */
   public void browserNodeActivated(Browser browser, Node node);
}
