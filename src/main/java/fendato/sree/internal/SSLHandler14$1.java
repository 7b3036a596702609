/*
 * Declares an empty package-private class with no members.
 */
package fendato.sree.internal;

 class SSLHandler14$1 {
 }
