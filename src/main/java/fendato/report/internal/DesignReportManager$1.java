/*
 * Package-private class with no members, fields or behavior.
 */
package fendato.report.internal;

class DesignReportManager$1 {
}
