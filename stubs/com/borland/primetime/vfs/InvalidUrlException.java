/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.vfs;

/**
 * Thrown by a file operation of the IDE's file system.
 */
public class InvalidUrlException extends Exception {
   public InvalidUrlException(String message) {
      super(message);
   }
}
