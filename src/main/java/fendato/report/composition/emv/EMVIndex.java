package fendato.report.composition.emv;

import fendato.report.ReportLog;
import fendato.report.composition.emv.store.RowSetStrategy;
import fendato.report.composition.emv.store.StorageStrategy;
import fendato.util.MapVisitor;
import fendato.util.VisitableMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * EMVIndex provides access to information about rows in an embedded
 * materialized view.  In a compressed EMV, most column contains
 * duplicate entries, so quick access to information about which rows
 * match a selection criteria is often useful for tasks such as
 * restricting the rows retrieved from a compressed view.
 */
public class EMVIndex {
   /**
    * Constructor.
    * @param map the map in which the index will be saved.
    */
   public EMVIndex(VisitableMap map, StorageStrategy keyStrategy) {
      // map holds the merged row sets and is what queries, load and save use; rows only pass
      // through cache between merges.
      this.map = map;
      this.keyStrategy = keyStrategy;
   }

   /**
    * Adds a row to the index.  The order that rows are added is very
    * important, so make sure to add rows from the table in ascending
    * order.
    * @param value the key whose row set will hold the nonzero bits for
    * all rows which share this value.
    * @param index tells which bit in the row set will be set for this row.
    */
   public final synchronized void addRow(Object value, int index) {
      // cache only holds rows added since the last merge, so one value may have a row set in cache
      // and another in map at the same time.
      RowSet row = (RowSet) cache.get(value);

      if (row == null) {
	 row = new RowSet();
	 cache.put(value, row);
      }

      row.set(index);

      // Merge the row sets periodically so that they don't use up too
      // much memory.

      if ((index & 0x1fff) == 0x1fff) {
         // The mask test is true when the low 13 bits of index are all set, e.g. index 8191,
         // 16383, 24575, so a merge runs about once every 8192 rows.
         mergeRowSets();
      }
   }

   /**
    * Marks the index complete when all rows have been added.  This
    * will merge the cached row sets with the previously entered row
    * sets.
    */
   public final synchronized void complete() {
      // Rows added after the last 8192-row boundary reach map only here, so selectWhere and the
      // visitors miss them until complete is called.
      mergeRowSets();
   }

   /**
    * Merges the cached row sets with the row sets previously stored
    * in the map.
    */
   private final synchronized void mergeRowSets() {
      for (Iterator iterator = cache.keySet().iterator(); iterator.hasNext();) {
         Object key = iterator.next();
         RowSet cachedRowSet = (RowSet) cache.get(key);
         RowSet previousRowSet = (RowSet) map.get(key);

         if (previousRowSet != null) {
            // OR keeps the bits from earlier batches, so the stored set is the union of every
            // batch for this key.
            cachedRowSet = cachedRowSet.or(previousRowSet);
         }

         // The combined set replaces the stored one, so map is written even when a previous set
         // existed.
         map.put(key, cachedRowSet);
      }

      // Clearing starts the next batch empty and frees the batch's row sets.
      cache.clear();
   }

   /**
    * selectWhere is used to perform the SQL 'where ValueField = value'
    * operation.  Using this, a user can filter an EMV, for example,
    * by choosing all rows having a particular value for a column
    * in the EMV.
    * @param value is the value by which the rows will be filtered
    * @return a RowSet specifying whether each row in the EMV matches
    * the filter criteria.
    */
   public final RowSet selectWhere(Object value) {
      // Reads map only; rows still waiting in cache are not reflected.
      return (RowSet) map.get(value);
   }

   /**
    * Accept in order of index keys, ascending.
    */
   public final void acceptAscending(IndexVisitor visitor) {
      IndexMapBridge mapAccept = new IndexMapBridge(visitor);
      map.acceptAscending(mapAccept);
   }

   /**
    * Accept in order of index keys, descending.
    */
   public final void acceptDescending(IndexVisitor visitor) {
      IndexMapBridge mapAccept = new IndexMapBridge(visitor);
      map.acceptDescending(mapAccept);
   }

   /**
    * Accept within a range of index keys.
    * @param start the key that starts the range.
    * @param end the key that ends the range.
    * @param startOrEqual if true, the start is inclusive, otherwise, the key
    * must be greater than the starting value.
    * @param endOrEqual if true, the end is inclusive.
    */
   public final void acceptBetween(IndexVisitor visitor,
				   Object start, Object end,
				   boolean startOrEqual, boolean endOrEqual) {
      IndexMapBridge mapAccept = new IndexMapBridge(visitor);
      map.acceptBetween(mapAccept, start, end, startOrEqual, endOrEqual);
   }

   /**
    * The size returns how many distinct values are stored in the index
    * column.
    */
   public final int size() {
      return map.size();
   }

   /**
    * Load the index from a channel.
    * @param channel the source channel.
    * @throws IOException if there is an error reading the index.
    */
   public void load(ReadableByteChannel channel) throws IOException {
      ByteBuffer bbuf = ByteBuffer.allocate(4);
      bbuf.order(ByteOrder.BIG_ENDIAN);
      channel.read(bbuf);
      bbuf.flip();

      // The format is a 4-byte big-endian entry count followed by that many key/value pairs,
      // matching save.
      int entries = bbuf.getInt();

      for(int i = 0; i < entries; i++){
	 Object key = keyStrategy.read(channel);
	 Object value = valueStrategy.read(channel);
	 // Loaded entries go straight into map, bypassing cache and merging.
	 map.put(key, value);
      }
   }

   /**
    * Save the index to a channel.
    * @param channel the destination channel.
    * @throws IOException if there is an error saving the index.
    */
   public void save(WritableByteChannel channel) throws IOException {
      //write the size of the map
      ByteBuffer bbuf = ByteBuffer.allocate(4);
      bbuf.order(ByteOrder.BIG_ENDIAN);
      // The count must equal the number of pairs SaveVisitor writes, since load reads exactly this
      // many.
      bbuf.putInt(map.size());
      bbuf.flip();
      channel.write(bbuf);

      SaveVisitor saver = new SaveVisitor(channel);
      map.acceptAscending(saver);

      if(saver.error != null) {
         throw saver.error;
      }
   }

   /**
    * The bridge between the Map Visitor and the Index Visitor,
    * so that changes to the Map format won't affect the IndexVisitor.
    */
   private final static class IndexMapBridge implements MapVisitor {
      /**
       * Create the bridge.  The bridge does not change the semantics
       * in any way.
       * @param visitor the destination visitor that will handle the map calls.
       */
      public IndexMapBridge(IndexVisitor visitor) {
	 this.visitor = visitor;
      }

      /**
       * Visit an entry.  This forwards to the visitor.
       */
      public void visit(Map.Entry row) {
	 visitor.visit(row.getKey(), (RowSet) row.getValue());
      }

      /** The destination that this bridges to. */
      private final IndexVisitor visitor;
   };

   /**
    * The visitor for save method.
    */
   private final class SaveVisitor implements MapVisitor {
      /**
       * Create a visitor which will write entries to the given channel.
       * @param channel the destination to save the entries.
       */
	 public SaveVisitor(WritableByteChannel channel) {
	 this.channel = channel;
      }

      /**
       * Visit a map entry.
       * @param row the map entry.
       */
      public void visit(Map.Entry row) {
	 if(error != null) {
	    return;
	 }

	 try {
	    keyStrategy.write(row.getKey(), channel);
	    valueStrategy.write(row.getValue(), channel);
	 } catch(IOException e) {
	    // A failed entry is logged and recorded; later entries are skipped and save throws it.
	    ReportLog.print(e, ReportLog.ERROR);
	    error = e;
	 }
      }

      private final WritableByteChannel channel;
      private IOException error;
   };

   private final VisitableMap map;
   private final StorageStrategy keyStrategy;
   private final HashMap cache = new HashMap();
   /**
    * One value strategy is shared by all indexes, so every row set uses the same encoding.
    */
   private final static StorageStrategy valueStrategy = new RowSetStrategy();
}
