/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package fendato.util.db;

class DBConnectionPool$1 {
}
