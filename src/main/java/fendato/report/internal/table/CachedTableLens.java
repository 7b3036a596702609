package fendato.report.internal.table;

/**
 * A table that keeps the values it computed (formula results) until told
 * to drop them.
 */
public interface CachedTableLens {
   /**
    * Drop the cached values; they are computed again when asked for.
    */
   public void clearCache();
}
