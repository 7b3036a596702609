/*
 * Declares an empty package-private class with no members.
 */
package fendato.sree.web;

class ExplorerServiceTask
{
}
