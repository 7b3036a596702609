/*
 * Declares an empty package-private class with no members or behavior.
 */
package fendato.sree.adm.deploy;

class DeployHelper$1 {}
