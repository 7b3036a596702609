/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.node;

/**
 * Thrown when a project already has a node for a file.
 */
public class DuplicateNodeException extends Exception {
   public DuplicateNodeException(String message) {
      super(message);
   }
}
