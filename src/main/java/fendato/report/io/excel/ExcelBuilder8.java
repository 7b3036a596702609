/*
 * Builds the BIFF8 records of a workbook for ExcelBuilder. createGlobalHead puts the
 * workbook-level records into one MultiBiffElement and computes their total length so it can be
 * stored in the type 133 record. createBookHead puts together a sheet's leading records, fills an
 * index with absolute offsets derived from sheetpos, and appends the block, picture, chart, merge
 * and hyperlink elements. Merge ranges collected by addMergeCell are trimmed by adjustMergeSpans
 * just before the merge record is built.
 */
package fendato.report.io.excel;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Excel builder for BIFF version 8.
 */
public class ExcelBuilder8 extends ExcelBuilder {
   protected ExcelBuilder8(PaintableContainer pcontainer) {
      super(pcontainer);

      mergeVector = new Vector();
   }

   /**
    * Appends one range to mergeVector as four consecutive boxed values: first row, last row, first
    * column, last column. adjustMergeSpans groups and compares ranges in the order they were
    * added, so that order decides which of two overlapping ranges is trimmed.
    */
   protected void addMergeCell(int rfirst, int rlast, int cfirst, int clast) {
      mergeVector.addElement(new Integer(rfirst));
      mergeVector.addElement(new Integer(rlast));
      mergeVector.addElement(new Integer(cfirst));
      mergeVector.addElement(new Integer(clast));
   }

   /**
    * Returns a 2-byte little-endian count followed by 6 bytes per horizontal page break: the
    * break's Excel row, the fixed pair 1, 0, and maxColumn, each little-endian. Breaks at rows 40
    * and 80 with maxColumn 10 give 14 bytes: 02 00, 28 00 01 00 0A 00, 50 00 01 00 0A 00.
    */
   protected byte[] preparePageBreaks() {
      CoordInfo[] pagebreak = pcontainer.getHPages();
      // When pagebreaksupport is off, the count is zero and the result is just 00 00.
      int len = pagebreaksupport ? pagebreak.length : 0;

      byte[] cArray = new byte[len * 6 + 2];
      int bArrayIdx = 0;
      int cur = 0;

      cArray[bArrayIdx++] = (byte) (len);
      cArray[bArrayIdx++] = (byte) (len >> 8);

      for(int i = 0; i < len; i++) {
         cur = pagebreak[i].getInExcel();

         cArray[bArrayIdx++] = (byte) (cur);
         cArray[bArrayIdx++] = (byte) (cur >> 8);
         cArray[bArrayIdx++] = 1;
         cArray[bArrayIdx++] = 0;
         cArray[bArrayIdx++] = (byte) (maxColumn);
         cArray[bArrayIdx++] = (byte) (maxColumn >> 8);
      }

      return cArray;
   }

   /**
    * Uses the same layout as preparePageBreaks with at most one entry: maxColumn, the pair 1, 0,
    * and maxRow. This gives 8 bytes when pagebreaksupport is on and 2 zero bytes otherwise.
    */
   protected byte[] prepareColumnBreaks() {
      int len = pagebreaksupport ? 1 : 0;

      byte[] rArray = new byte[len * 6 + 2];
      int bArrayIdx = 0;
      int cur = 0;

      rArray[bArrayIdx++] = (byte) (len);
      rArray[bArrayIdx++] = (byte) (len >> 8);

      if(pagebreaksupport) {
         cur = maxColumn;

         rArray[bArrayIdx++] = (byte) (cur);
         rArray[bArrayIdx++] = (byte) (cur >> 8);
         rArray[bArrayIdx++] = 1;
         rArray[bArrayIdx++] = 0;
         rArray[bArrayIdx++] = (byte) (maxRow);
         rArray[bArrayIdx++] = (byte) (maxRow >> 8);
      }

      return rArray;
   }

   protected MultiBiffElement createGlobalHead() {
      // BOF
      byte[] b1 = new byte[] {
         (byte) 0x0, (byte) 0x6, (byte) 0x5, (byte) 0x0,
         (byte) 0xBB, (byte) 0x0D, (byte) 0xCC, (byte) 0x7,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x6, (byte) 0x0, (byte) 0x0, (byte) 0x0
      };

      byte[] b2 = new byte[] {(byte) 0xB0, (byte) 0x4};
      byte[] b3 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b4 = new byte[0];

      // name padded with spaces
      byte[] b5 = new byte[112];
      b5[0] = (byte) 0x1;
      b5[1] = (byte) 0x0;
      b5[2] = (byte) 0x0;
      b5[3] = (byte) 0x31;
      for(int i = 4; i < b5.length; i++) {
         b5[i] = (byte) 0x20;
      }

      byte[] b6 = new byte[] {(byte) 0xB0, (byte) 0x4};
      byte[] b7 = new byte[] {0x0, 0x0};
      byte[] b8 = new byte[] {(byte) 0x1, (byte) 0x0};
      byte[] b9 = new byte[] {(byte) 0x0E, (byte) 0x0};
      byte[] b10 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b11 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b12 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b13 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b14 = new byte[] {(byte) 0x0, (byte) 0x0};

      byte[] b15 = new byte[] {
         (byte) 0x68, (byte) 0x1, (byte) 0x0F, (byte) 0x0,
         (byte) 0x4C, (byte) 0x2C, (byte) 0xD6, (byte) 0x1A,
         (byte) 0x38, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x1, (byte) 0x0,
         (byte) 0x58, (byte) 0x2
      };

      byte[] b16 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b17 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b18 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b19 = new byte[] {(byte) 0x0, (byte) 0x0};
      byte[] b20 = new byte[] {(byte) 0x1, (byte) 0x0};
      byte[] b21 = new byte[] {(byte) 0x0, (byte) 0x0};

      // Each byte array is paired by position with the code at the same index in codes, so both
      // arrays must keep their 21 entries in step.
      byte[][] all = new byte[][] {
         b1, b2, b3, b4, b5, b6, b7, b8,
         b9, b10, b11, b12, b13, b14, b15, b16,
         b17, b18, b19, b20, b21
      };
      int[] codes = new int[] {
         2057, 225, 193, 226, 92,
         66, 353, 317, 156,
         25, 18,
         19, 431, 444, 61, 64,
         141, 34, 439, 14,
         218
      };

      MultiBiffElement mbe = new MultiBiffElement(0);

      for(int i = 0; i < all.length; i++) {
         mbe.addElement(new BaseBiffElement(codes[i], all[i]));
      }

      mbe.addElement(biffs.getFontSeriesBiffElement());
      mbe.addElement(biffs.getFormatSeriesBiffElement());
      mbe.addElement(biffs.getXFSeriesBiffElement());
      mbe.addElement(new BaseBiffElement(
         659,
         new byte[] {0x10, (byte) 0x80, (byte) 0x5, (byte) 0xFF}));

      mbe.addElement(new BaseBiffElement(
         659,
         new byte[] {0x0, (byte) 0x80, (byte) 0x0, (byte) 0xFF}));

      mbe.addElement(new BaseBiffElement(
         659,
         new byte[] {0x11, (byte) 0x80, (byte) 0x4, (byte) 0xFF}));

      mbe.addElement(new BaseBiffElement(
         659,
         new byte[] {0x12, (byte) 0x80, (byte) 0x7, (byte) 0xFF}));

      mbe.addElement(new BaseBiffElement(
         659,
         new byte[] {0x13, (byte) 0x80, (byte) 0x3, (byte) 0xFF}));

      mbe.addElement(new BaseBiffElement(
         659,
         new byte[] {0x14, (byte) 0x80, (byte) 0x6, (byte) 0xFF}));

      mbe.addElement(biffs.getPaletteBiffElement());

      mbe.addElement(new BaseBiffElement(
         352,
         new byte[] {(byte) 0x1, (byte) 0x0}));

      // len becomes the byte length of the whole global stream: the records added so far plus 34
      // for the three fixed records still to come. Those are 22 bytes for type 133 (4-byte header,
      // 8 bytes, 10 name characters), 8 for type 140 and 4 for the empty type 10 record.
      int len = mbe.getBinaryLength();
      String stylesheet = "StyleSheet";
      // The body holds the 4-byte length, two zero bytes, a 2-byte name length and the name's
      // characters, each cast to one byte.
      byte[] b = new byte[8 + stylesheet.length()];
      len += 34;

      SSTBiffElement sst = biffs.getSSTBiffElement();
      EXTSSTBiffElement extsst = EXTSSTBiffElement.createEXTSSTBiffElement();

      // The SST and EXTSST lengths are counted under the same condition that adds those records
      // below, so the stored length matches what is written.
      if(sst != null && sst.size() != 0) {
         len += sst.getBinaryLength() + extsst.getBinaryLength();
      }

      b[0] = (byte) len;
      b[1] = (byte) (len >>> 8);
      b[2] = (byte) (len >>> 16);
      b[3] = (byte) (len >>> 24);
      b[4] = 0;
      b[5] = 0;
      b[6] = (byte) stylesheet.length();
      b[7] = (byte) (stylesheet.length() >>> 8);

      for(int i = 0; i < stylesheet.length(); i++) {
         b[i + 8] = (byte) stylesheet.charAt(i);
      }

      mbe.addElement(new BaseBiffElement(133, b));
      mbe.addElement(new BaseBiffElement(
         140, new byte[] {(byte) 0x1, (byte) 0x0, (byte) 0x56, (byte) 0x0}));

      if(sst != null && sst.size() != 0) {
         mbe.addElement(sst);
         mbe.addElement(extsst);
      }

      mbe.addElement(new BaseBiffElement(10, new byte[0]));

      return mbe;
   }

   /**
    * sheetpos is the absolute position where this sheet's records begin, and it is the base for
    * the offsets written into b1.
    */
   protected MultiBiffElement createBookHead(int sheetpos) {
      // BOF
      byte[] bof = new byte[]{
         (byte) 0x0, (byte) 0x6, (byte) 0x10, (byte) 0x0,
         (byte) 0xBB, (byte) 0x0D, (byte) 0xCC, (byte) 0x7,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x6, (byte) 0x0, (byte) 0x0, (byte) 0x0
      };

      // b1 holds 16 zero bytes followed by a 4-byte slot for each entry of the block element's
      // index array. Its size is therefore fixed before the offsets are known.
      int[] ai = biffs.getBlockElement().getIndexArray();
      int e2 = 16;
      int n = e2 + ai.length * 4;
      byte[] b1 = new byte[n];
      byte[] b2 = new byte[]{(byte) 0x1, (byte) 0x0};
      byte[] b3 = new byte[]{(byte) 0x64, (byte) 0x0};
      byte[] b4 = new byte[]{(byte) 0x1, (byte) 0x0};
      byte[] b5 = new byte[]{(byte) 0x0, (byte) 0x0};
      byte[] b6 = new byte[]{
         (byte) 0xFC, (byte) 0xA9, (byte) 0xF1, (byte) 0xD2,
         (byte) 0x4D, (byte) 0x62, (byte) 0x50, (byte) 0x3F
      };
      byte[] b7 = new byte[]{(byte) 0x1, (byte) 0x0};
      byte[] b8 = new byte[]{(byte) 0x0, (byte) 0x0};
      byte[] b9 = new byte[]{(byte) 0x0, (byte) 0x0};
      byte[] b10 = new byte[]{(byte) 0x0, (byte) 0x0};
      byte[] b11 = new byte[8];
      byte[] b12 = new byte[]{(byte) 0x0, (byte) 0x0, (byte) 0xFF, (byte) 0x0};
      byte[] b13 = new byte[]{(byte) 0xC1, (byte) 0x5};
      byte[] b14 = new byte[0];
      byte[] b15 = new byte[0];
      byte[] b16 = new byte[8];
      byte[] b17 = new byte[]{(byte) 0x0, (byte) 0x0};
      byte[] b18 = new byte[]{(byte) 0x0, (byte) 0x0};
      // b20 and b21 are the pageBreak and columnBreak arrays as they stand. Their lengths enter
      // the offset sum below, so they must be set before this call.
      byte[] b20 = this.pageBreak;
      byte[] b21 = this.columnBreak;

      // page setup
      byte[] b22 = new byte[]{
         (byte) 0x1, (byte) 0x0, (byte) 0x64, (byte) 0x0,
         (byte) 0x1, (byte) 0x0, (byte) 0x1, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x2, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x1, (byte) 0x0
      };

      // Only two bytes of the page setup body vary: byte 10 is cleared for landscape, and byte 0
      // takes the page size value.
      if(isLandscape()) {
         b22[10] = 0;
      }

      b22[0] = getPageSizeBytes();

      byte[] b23 = new byte[]{(byte) 0x8, (byte) 0x0};

      // The same b16 array serves four records with different codes. all and bcts each hold 26
      // entries and are paired by position.
      byte[][] all = new byte[][] {
         bof, b1, b2, b3, b4, b5,
         b6, b7, b8, b9, b10, b11, b12,
         b13, b14, b15, b16, b16, b16, b16,
         b17, b18, b20, b21, b22, b23
      };

      int[] bcts = new int[] {
         2057, 523, 13, 12, 15, 17,
         16, 95, 42, 43, 130, 128, 549,
         129, 20, 21, 41, 38, 39, 40,
         131, 132, 27, 26, 161, 85
      };

      // index entries are offsets past the records above
      int pos = sheetpos;

      // Each record is counted as its body plus a 4-byte header, so pos ends just past the 26
      // fixed records, where the block element added next begins.
      for(int i = 0; i < all.length; i++) {
         pos += all[i].length + 4;
      }

      int p = 0;

      // Each slot receives ai[p] + pos in little-endian order. For example, sheetpos 1000, fixed
      // records totalling 300 bytes and ai[0] of 20 put 1320 in the first slot.
      for(int i = e2; i < n;) {
         int x = ai[p++] + pos;
         b1[i++] = (byte) x;
         b1[i++] = (byte) (x >>> 8);
         b1[i++] = (byte)( x >>> 16);
         b1[i++] = (byte)( x >>> 24);
      }

      MultiBiffElement mbe = new MultiBiffElement(0);

      for(int i = 0; i < all.length; i++) {
         mbe.addElement(new BaseBiffElement(bcts[i], all[i]));
      }

      mbe.addElement(biffs.getBlockElement());
      mbe.addElement(picBiff);
      mbe.addElement(chartBiff);

      mbe.addElement(new BaseBiffElement(574, new byte[] {
         (byte) 0xB4, (byte) 0x6, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
         (byte) 0x0, (byte) 0x0
      }));
      mbe.addElement(new BaseBiffElement(29, new byte[] {
         (byte) 3, (byte) 0,
         (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1,
         (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
      }));

      // Spans are adjusted before arr is sized because removals shrink mergeVector. Each value is
      // then cut to 16 bits and stored low byte first.
      if(mergeVector.size() > 0) {
         adjustMergeSpans();
         byte[] arr = new byte[mergeVector.size() * 2];

         for(int i = 0; i < mergeVector.size(); i++) {
            short value = ((Integer) mergeVector.elementAt(i)).shortValue();
            arr[2 * i] = (byte) (value & 0xFF);
            arr[2 * i + 1] = (byte) ((value & 0xFF00) >> 8);
         }

         mbe.addElement(new MergeBiffElement(229, arr));
      }

      for(int i = 0; i < hyperlinkBiffs.size(); i++) {
         mbe.addElement((BiffElement) hyperlinkBiffs.get(i));
      }

      mbe.addElement(new BaseBiffElement(10, new byte[0]));

      return mbe;
   }

  /**
   * Splits mergeVector into pages by comparing each range's first row with the Excel row of the
   * next horizontal break. Within each page, every range is compared with the later ranges, and
   * overlapping later ones are trimmed or removed.
   */
  private void adjustMergeSpans() {
    CoordInfo[] vPageBreaks = pcontainer.getHPages();

    int length = mergeVector.size();

    /*
     * adjust the merge cell spans so that overlapping merge cells
     * within a page are cut back or removed.
     */

    // start index in the merge vector of each page's merge cells
    int[] pageIdx = new int[vPageBreaks.length + 2];

    int index4 = 0;

    // The first page starts at offset 0.
    pageIdx[0] = 0;

    // The scan advances at most one break per range and stops once every break has a start index.
    // The closing entry added next is the vector size, so the last page runs to the end.
    if(vPageBreaks.length > 0) {
      for(int i = 0; i < length; i += 4) {
        if( ((Integer) mergeVector.get(i)).intValue() >=
           vPageBreaks[index4].getInExcel()) {
          pageIdx[++index4] = i;

          if(index4 >= vPageBreaks.length) {
            break;
          }
        }
      }
    }

    pageIdx[++index4] = length;

    // keep only the used entries of pageIdx
    int[] pageIdx0 = new int[index4 + 1];
    System.arraycopy(pageIdx, 0, pageIdx0, 0, index4 + 1);
    pageIdx = pageIdx0;

    // store the merge cell range in a primitive int array
    int[] rangeArr = new int[mergeVector.size()];

    for(int i = 0; i < rangeArr.length; i++) {
      int range = ((Integer) mergeVector.get(i)).intValue();
      rangeArr[i] = range;
    }

    ArrayList rangeContainer = new ArrayList();

    // a marker object to flag removed items.
    Integer flag = new Integer(Integer.MIN_VALUE);

    // rangeContainer holds each range's ordinal, and entries equal to flag mark removed ranges to
    // skip. rangeArr keeps the original layout for the whole pass, while mergeVector shrinks.
    for(int i = 0; i < rangeArr.length/4; i++) {
      rangeContainer.add(new Integer(i));
    }

    for(int i = 0; i < pageIdx.length - 1; i++) {
      int start = pageIdx[i];
      int end = pageIdx[i + 1];

      for(int j = start; j < end; j += 4) {
        if(rangeContainer.get(j / 4).equals(flag)) {
          continue;
        }

        int firstRow1 = rangeArr[j];
        int firstRow2 = rangeArr[j + 1];
        int firstRow3 = rangeArr[j + 2];
        int firstRow4 = rangeArr[j + 3];

        // next cell range
        for(int k = j + 4; k < end ; k += 4) {
          // idx times 4 addresses the later range in mergeVector, while k addresses the same range
          // in rangeArr.
          int idx = ((Integer) rangeContainer.get(k / 4)).intValue();

          if(idx == Integer.MIN_VALUE) {
            continue;
          }

          idx *= 4;

          int secondRow1 = rangeArr[k];
          int secondRow2 = rangeArr[k + 1];
          int secondRow3 = rangeArr[k + 2];
          int secondRow4 = rangeArr[k + 3];

          // no overlap of the first pair, stop checking this range
          if(secondRow1 > firstRow2 || firstRow1 > secondRow2) {
            break;
          }

          // no overlap of the second pair, nothing to adjust
          if(secondRow3 > firstRow4 || secondRow4 < firstRow3) {
            continue;
          }

          // This branch handles a later range that starts at or after the earlier one in both rows
          // and columns. With earlier rows 2-5 and columns 1-3, later rows 3-4 and columns 2-3 are
          // removed, while later rows 3-8 and columns 1-3 start at row 6.
          if(secondRow1 >= firstRow1 && secondRow3 >= firstRow3) {
            if(secondRow2 <= firstRow2) {
              if(secondRow4 <= firstRow4) {
                // contained completely, remove it
                removeValue(idx);
                rangeContainer.add(k / 4, flag);
              }
              else {
                adjustValue(rangeArr, k + 2, idx + 2, firstRow4 + 1);
              }

              continue;
            }

            adjustValue(rangeArr, k, idx, firstRow2 + 1);

            if(secondRow4 > firstRow4) {
              adjustValue(rangeArr, k + 2, idx + 2, firstRow4 + 1);
            }

            continue;
          }

          // Otherwise the later range starts before the earlier one in rows or columns, so its
          // last column becomes one before the earlier range's first column. The checks below use
          // the values read before this change.
          adjustValue(rangeArr, k + 3, idx + 3, firstRow3 - 1);

          if(secondRow2 <= firstRow2) {
            if(secondRow4 <= firstRow4) {
              removeValue(idx);
              rangeContainer.add(k / 4, flag);
            }
            else {
              adjustValue(rangeArr, k + 2, idx + 2, firstRow4 + 1);
            }

            continue;
          }

          adjustValue(rangeArr, k, idx, firstRow2 + 1);

          if(secondRow4 <= firstRow4) {
            removeValue(idx);
            rangeContainer.add(k / 4, flag);
          }
          else {
            adjustValue(rangeArr, k + 2, idx + 2, firstRow4 + 1);
          }
        }
      }
    }
  }

  // adjust one value in vector, and in array
  private void adjustValue(int[] rangeArr, int index1, int index2, int value) {
    // index1 addresses rangeArr and index2 addresses mergeVector. Both are updated so that later
    // comparisons in the same pass see the trimmed value.
    mergeVector.set(index2, new Integer(value));
    rangeArr[index1] = value;
  }

  // remove merge range from vector, 0, 1, 2, 3
  private void removeValue(int offsetStart) {
    // Removing at the same index four times deletes the four consecutive values starting at
    // offsetStart, because each removal shifts the rest left.
    mergeVector.remove(offsetStart);
    mergeVector.remove(offsetStart);
    mergeVector.remove(offsetStart);
    mergeVector.remove(offsetStart);
  }

   // merge data used to calculate merge spans.
   protected Vector mergeVector;
}
