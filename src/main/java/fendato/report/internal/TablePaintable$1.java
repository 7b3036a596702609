/*
 * Declares an empty package-private class with no fields or methods.
 */
package fendato.report.internal;

class TablePaintable$1 {}
