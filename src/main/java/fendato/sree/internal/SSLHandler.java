/*
 * Adds to the connection handler contract a way to read the last response code.
 */
package fendato.sree.internal;

public interface SSLHandler extends ConnectionHandler {
   public int getResponseCode();

}
