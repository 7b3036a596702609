/*
 * Statement-level subclass of the root node that adds no behaviour of its own.
 */
package fendato.report.vbscript.parser;

public class VBStatementNode extends VBRootNode {
}
