/*
 * Builds Excel BIFF chart and sheet records and writes each one's serialized bytes straight to a
 * DataOutput, along with helpers for converting dates, picking number formats and walking report
 * element and table chains. Most write methods set up one Apache POI record and write it at once,
 * so the order of calls decides the order of records in the stream. MarkRecord, PosRecord,
 * ChartGelframeRecord and PieFormatRecord are nested record types that lay out their own bytes.
 * The private lookup tables and date constants at the bottom are static and read-only after class
 * load. No instance state exists; every method is static.
 */
package fendato.report.io.excel;

import fendato.util.Comparer;
import fendato.report.CompositeElement;
import fendato.report.StyleConstants;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.TableSummaryFilter;
import fendato.report.internal.BaseElement;
import fendato.report.internal.table.FreehandTableLens;
import fendato.util.Tool;

import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.apache.poi.hssf.record.AreaFormatRecord;
import org.apache.poi.hssf.record.AreaRecord;
import org.apache.poi.hssf.record.AxisLineFormatRecord;
import org.apache.poi.hssf.record.AxisOptionsRecord;
import org.apache.poi.hssf.record.AxisRecord;
import org.apache.poi.hssf.record.AxisUsedRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BarRecord;
import org.apache.poi.hssf.record.BeginRecord;
import org.apache.poi.hssf.record.CategorySeriesAxisRecord;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.EndRecord;
import org.apache.poi.hssf.record.FooterRecord;
import org.apache.poi.hssf.record.FrameRecord;
import org.apache.poi.hssf.record.HeaderRecord;
import org.apache.poi.hssf.record.LegendRecord;
import org.apache.poi.hssf.record.LineFormatRecord;
import org.apache.poi.hssf.record.LinkedDataFormulaField;
import org.apache.poi.hssf.record.LinkedDataRecord;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.NumberFormatIndexRecord;
import org.apache.poi.hssf.record.ObjectLinkRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFormatException;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.SeriesChartGroupIndexRecord;
import org.apache.poi.hssf.record.SeriesIndexRecord;
import org.apache.poi.hssf.record.SeriesLabelsRecord;
import org.apache.poi.hssf.record.SeriesRecord;
import org.apache.poi.hssf.record.SeriesTextRecord;
import org.apache.poi.hssf.record.SheetPropertiesRecord;
import org.apache.poi.hssf.record.TextRecord;
import org.apache.poi.hssf.record.TickRecord;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.record.ValueRangeRecord;
import org.apache.poi.util.LittleEndian;

/**
 * Implements StyleConstants only to see its constants unqualified; the class holds no instance
 * fields and every member is static.
 */
public class ExcelUtil implements StyleConstants {
   /**
    * Copies the elements in array order into a new Vector; an empty array gives an empty Vector
    * and a null array throws NullPointerException at v.length.
    */
   public static Vector copyArrayToVector(Object[] v) {
      Vector q = new Vector();

      for(int i = 0; i < v.length; i++) {
         q.addElement(v[i]);
      }

      return q;
   }

   /**
    * Classic binary search over an array that must already be sorted by c; c.compare is called as
    * (element, key), so its sign must say how the element stands against the key.
    */
   public static int binarySearch(Object[] a, Object key, Comparer c) {
      int low = 0;
      int high = a.length - 1;

      while(low <= high) {
         int mid = (low + high) / 2;
         int cmp = c.compare(a[mid], key);
         if(cmp < 0) {
            low = mid + 1;
         }
         else if(cmp > 0) {
            high = mid - 1;
         }
         else {
            return mid;
         }
      }

      // Not found: encodes the insertion point as -(low + 1), as Arrays.binarySearch does, so a
      // key below every element gives -1 and a miss on an empty array gives -1 too.
      return -(low + 1);
   }

   /**
    * Converts a date string to an Excel serial day number (whole days plus a fraction of the day)
    * in the default time zone; returns -1.0, the BAD_DATE value, on any failure. Traced:
    * 2000-01-01 00:00 gives absoluteDay 145732 minus 109206 = 36526.0, and noon that day adds 0.5.
    */
   public static double getExcelDate(Format fmt, String date) {
      Date d = null;

      try {
         // A parse that yields a non-Date object throws ClassCastException, which the catch below
         // also turns into -1.0.
         if((d = (Date)fmt.parseObject(date)) == null) {
            return -1.0D;
         }
      }
      catch(Exception e) {
         return -1.0D;
      }

      // The Calendar breaks the parsed instant into local year and day-of-year fields for the day
      // arithmetic below.
      Calendar c = new GregorianCalendar();
      c.setTime(d);

      // Years before 1900 are rejected here, which also keeps daysInPriorYears from ever seeing a
      // year below 1601.
      if(c.get(Calendar.YEAR) < 1900) {
         return -1.0D;
      }

      // dayStart changes c in place to local midnight; d keeps the original instant, so d minus
      // midnight gives the elapsed milliseconds of that day.
      Calendar start = dayStart(c);
      // fraction of the day plus the whole days since the 1900 epoch
      return (d.getTime() - start.getTime().getTime()) / 8.64E7D + absoluteDay(start) - CAL_1900_ABSOLUTE;
   }

   /**
    * Day count from the proleptic Gregorian start of 1601, with Jan 1 1601 as day 1; for example
    * Jan 1 1900 is 1 + 109207 = 109208.
    */
   private static int absoluteDay(Calendar cal) {
      return cal.get(Calendar.DAY_OF_YEAR) + daysInPriorYears(cal.get(Calendar.YEAR));
   }

   /**
    * Counts the days in all whole years from 1601 up to yearInx, using the Gregorian leap rules
    * (every 4th year, minus centuries, plus every 400th).
    */
   private static int daysInPriorYears(int yearInx) {
      if(yearInx < 1601) {
         throw new IllegalArgumentException("'year' must be 1601 or greater");
      }
      else {
         // Traced for 1900: 299 years gives 365*299 + 74 - 2 + 0 = 109207 days; for 2000, 399
         // years gives 145635 + 99 - 3 + 0 = 145731.
         int yearsAfter1600 = yearInx - 1601;
         int fourYearBlocks = yearsAfter1600 / 4;
         int hundredYearBlocks = yearsAfter1600 / 100;
         int fourHundredYearBlocks = yearsAfter1600 / 400;
         return 365 * yearsAfter1600 + fourYearBlocks - hundredYearBlocks + fourHundredYearBlocks;
      }
   }

   /**
    * Truncates the calendar to the start of its day and returns the same, now modified, object.
    */
   private static Calendar dayStart(Calendar cal) {
      // Calendar.get forces the pending fields to be computed, so the sets below apply to the
      // freshly set time rather than to stale fields.
      cal.get(Calendar.HOUR_OF_DAY);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      // A second get makes the Calendar recompute its time from the zeroed fields before the
      // caller reads getTime.
      cal.get(Calendar.HOUR_OF_DAY);

      return cal;
   }

   /**
    * Returns true unless the text has a leading zero followed by a further non-dot character (such
    * as "012") or ends in a float/double suffix letter (f, F, d, D); d is not read. Examples:
    * "0.5" and "-0" give true, "007" and "1.5f" give false. The text must be non-empty, and "-"
    * alone throws.
    */
   public static boolean isExcelNumber(String s, double d) {
      boolean neg = s.charAt(0) == '-';
      int last = s.charAt(s.length() - 1);
      // 48 and 46 are the chars '0' and '.'; the offset skips a leading minus sign so "-012" is
      // judged like "012".
      if(s.charAt(neg ? 1 : 0) != 48 || s.length() <= (neg ? 1 : 0) + 1 || s.charAt((neg ? 1 : 0) + 1) == 46) {
         // 70, 102, 68 and 100 are 'F', 'f', 'D' and 'd', the Java float/double literal suffixes.
         if(last != 70 && last != 102 && last != 68 && last != 100) {
            return true;
         }
      }

      return false;
   }

   /**
    * Picks a format from the number's text as produced by Tool.toString, so the decimal places
    * follow that text.
    */
   public static NumberFormat getDefaultNumberFormat(Number number) {
      return getDefaultNumberFormat(Tool.toString(number));
   }

   public static void setDefaultNumberFormat(XFElem xf, String s) {
      xf.setFormat(getDefaultNumberFormat(s));
   }

   /**
    * True when the element or any ancestor in its unbroken chain of CompositeElement parents
    * reports isInSection.
    */
   public static boolean isInSection(BaseElement elem) {
      if(elem.isInSection()) {
         return true;
      }
      else {
         // The walk ends at the first parent that is not a CompositeElement, including null, so a
         // section above a non-composite parent is not found.
         for(Object parent = elem.getParent(); parent instanceof CompositeElement; parent = ((BaseElement)parent).getParent()) {
            if(((BaseElement)parent).isInSection()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Unwraps nested TableFilter lenses until it reaches a GroupedTable or TableSummaryFilter, and
    * returns that lens. It returns null if it meets a FreehandTableLens first, or if the chain
    * ends in a lens that is not a TableFilter (or null).
    */
   public static TableLens getTableFilter(TableLens lens) {
      while(true) {
         // Only plain filters are peeled off; a GroupedTable or TableSummaryFilter falls through
         // to the return below.
         if(lens != null && lens instanceof TableFilter && !(lens instanceof GroupedTable) && !(lens instanceof TableSummaryFilter)) {
            if(!(lens instanceof FreehandTableLens)) {
               lens = ((TableFilter)lens).getTable();
               continue;
            }

            // Reaching a FreehandTableLens ends the search with null instead of unwrapping past
            // it.
            return null;
         }

         // For a GroupedTable or TableSummaryFilter this returns the lens only when it is also a
         // TableFilter.
         return lens instanceof TableFilter ? lens : null;
      }
   }

   /**
    * Builds a pattern with one required decimal place per character after the first dot, so that
    * value's precision is kept. Traced: "12.345" gives "0.000", "-.5" and ".5" give "#.0"; text
    * without a dot gets the shared "#0" format.
    */
   private static NumberFormat getDefaultNumberFormat(String s) {
      int idx = s.indexOf(".");
      if(idx != -1) {
         // Length is the two leading chars plus the count after the dot: for "12.345" the dot is
         // at 2, so 6 - 2 + 1 = 5 chars.
         char[] pattern = new char[s.length() - idx + 1];
         // '#' is used when no digit precedes the dot (dot first, or just a '-' before it; 45 is
         // '-'), so no leading zero is forced in that case.
         pattern[0] = (idx != 0 && (idx != 1 || s.charAt(0) != 45) ? '0' : '#');
         pattern[1] = '.';

         for(int i = 2; i < pattern.length; ++i) {
            pattern[i] = '0';
         }

         return new DecimalFormat(new String(pattern));
      }
      else {
         return DEC_FORMAT1;
      }
   }

   /**
    * Maps a style constant to a line pattern and weight through the parallel StyleLines,
    * lineStyles and lineWeight tables; an unmatched style falls back to entry 0 (pattern 5, weight
    * 0). Traced: 4098 is entry 2, giving pattern 0 and weight 1.
    */
   public static void writeLineFormat(DataOutput output, short colorindex, int style) throws IOException {
      LineFormatRecord lr = new LineFormatRecord();
      int ridx = 0;

      // Linear search; the first match wins, and ridx stays 0 when nothing matches.
      for(int i = 0; i < StyleLines.length; ++i) {
         if(StyleLines[i] == style) {
            ridx = i;
            break;
         }
      }

      lr.setColourPaletteIndex(colorindex);
      lr.setLinePattern((short)lineStyles[ridx]);
      lr.setWeight((short)lineWeight[ridx]);
      output.write(lr.serialize());
   }

   public static void writeNumberFormatIndex(DataOutput output, short s) throws IOException {
      NumberFormatIndexRecord numaxis = new NumberFormatIndexRecord();
      numaxis.setFormatIndex(s);
      output.write(numaxis.serialize());
   }

   /**
    * All seven settings go into a single ValueRangeRecord, written at once.
    */
   public static void writeValueRange(DataOutput output, double mina, double maxa, double majori, double minori, double axiscross, short flags, boolean isLog) throws IOException {
      ValueRangeRecord valaxis = new ValueRangeRecord();
      valaxis.setMinimumAxisValue(mina);
      valaxis.setMaximumAxisValue(maxa);
      valaxis.setMajorIncrement(majori);
      valaxis.setMinorIncrement(minori);
      valaxis.setCategoryAxisCross(axiscross);
      valaxis.setOptions(flags);
      valaxis.setLogarithmicScale(isLog);
      output.write(valaxis.serialize());
   }

   public static void writeCategorySeriesAxis(DataOutput output, short s1, short s2, short s3, short s4) throws IOException {
      CategorySeriesAxisRecord catserax = new CategorySeriesAxisRecord();
      catserax.setCrossingPoint(s1);
      catserax.setLabelFrequency(s2);
      catserax.setTickMarkFrequency(s3);
      catserax.setOptions(s4);
      output.write(catserax.serialize());
   }

   public static void writeAxisOptions(DataOutput output) throws IOException {
      AxisOptionsRecord aor = new AxisOptionsRecord();
      output.write(aor.serialize());
   }

   public static void writeAxisLineFormat(DataOutput output, short s) throws IOException {
      AxisLineFormatRecord alfr = new AxisLineFormatRecord();
      alfr.setAxisType(s);
      output.write(alfr.serialize());
   }

   /**
    * The label angle goes through getRotation before it is stored, and the background field is
    * always 1.
    */
   public static void writeTick(DataOutput output, byte s1, byte s2, short s3, double ang) throws IOException {
      TickRecord tr = new TickRecord();
      tr.setMajorTickType(s1);
      tr.setLabelPosition(s2);
      tr.setBackground((byte)1);
      tr.setZero3(getRotation(ang));
      tr.setTickColor(s3);
      output.write(tr.serialize());
   }

   public static void writeAxis(DataOutput output, short s) throws IOException {
      AxisRecord ar = new AxisRecord();
      ar.setAxisType(s);
      output.write(ar.serialize());
   }

   /**
    * Writes a PosRecord with all four coordinates set to zero.
    */
   public static void writePos(DataOutput output) throws IOException {
      writePos(output, 0, 0, 0, 0);
   }

   /**
    * PosRecord lays out its own bytes, so the record written here comes from its serialize method
    * below.
    */
   public static void writePos(DataOutput output, int x1, int y1, int x2, int y2) throws IOException {
      output.write((new PosRecord(x1, y1, x2, y2)).serialize());
   }

   public static void writeSheetProperties(DataOutput output, short property) throws IOException {
      SheetPropertiesRecord spr = new SheetPropertiesRecord();
      spr.setFlags(property);
      output.write(spr.serialize());
   }

   /**
    * Null or empty text is swapped for a single space, so the record always carries at least one
    * character.
    */
   public static void writeSeriesText(DataOutput output, String s) throws IOException {
      if(s == null || s.equals("")) {
         s = " ";
      }

      SeriesTextRecord seriestextrecord = new SeriesTextRecord();
      // The length is stored as a byte, read from the Java string length.
      seriestextrecord.setTextLength((byte)s.length());
      seriestextrecord.setUndocumented((byte)1);
      seriestextrecord.setText(s);
      output.write(seriestextrecord.serialize());
   }

   /**
    * Sets the link type, reference type and number-format index, then attaches a formula with no
    * tokens.
    */
   public static void writeLinkedData(DataOutput output, byte s1, byte s2, short s3) throws IOException {
      LinkedDataRecord linkRecord = new LinkedDataRecord();
      linkRecord.setLinkType(s1);
      linkRecord.setReferenceType(s2);
      linkRecord.setIndexNumberFmtRecord(s3);
      // The links are direct (no cell reference), so the formula has no tokens.
      LinkedDataFormulaField formula = new LinkedDataFormulaField();
      formula.setFormulaTokens(new Ptg[0]);
      linkRecord.setFormulaOfLink(formula);
      output.write(linkRecord.serialize());
   }

   /**
    * Shorthand with link type 0 and number-format index 0; only the reference type varies.
    */
   public static void writeLinkedData(DataOutput output, byte s2) throws IOException {
      writeLinkedData(output, (byte)0, s2, (short)0);
   }

   public static void writeObjectLink(DataOutput output, short s) throws IOException {
      ObjectLinkRecord objectlinkrecord = new ObjectLinkRecord();
      objectlinkrecord.setAnchorId(s);
      output.write(objectlinkrecord.serialize());
   }

   public static void writeBegin(DataOutput output) throws IOException {
      BeginRecord beginrecord = new BeginRecord();
      output.write(beginrecord.serialize());
   }

   public static void writeEnd(DataOutput output) throws IOException {
      EndRecord endrecord = new EndRecord();
      output.write(endrecord.serialize());
   }

   /**
    * Shorthand with both alignments set to 2 and no wrap.
    */
   public static void writeText(DataOutput output, short s1, double ang) throws IOException {
      writeText(output, (byte)2, (byte)2, s1, ang);
   }

   /**
    * Shorthand that never wraps text.
    */
   public static void writeText(DataOutput output, byte hali, byte vali, short colorIndex, double ang) throws IOException {
      writeText(output, hali, vali, false, colorIndex, ang);
   }

   /**
    * Display mode is always 1; the rotation comes from getRotation, like writeTick's.
    */
   public static void writeText(DataOutput output, byte hali, byte vali, boolean wrap, short colorIndex, double ang) throws IOException {
      TextRecord tr = new TextRecord();
      tr.setHorizontalAlignment(hali);
      tr.setVerticalAlignment(vali);
      tr.setDisplayMode((short)1);
      if(wrap) {
         // Options1 is set to 20 only when wrapping; otherwise it keeps the record's default.
         tr.setOptions1((short)20);
      }

      // -1 means no color: the record's default color index is then left unchanged.
      if(colorIndex != -1) {
         tr.setIndexOfColorValue(colorIndex);
      }

      tr.setTextRotation(getRotation(ang));
      output.write(tr.serialize());
   }

   /**
    * Folds any angle into the text-rotation encoding: 0 to 90 stays as is, and a negative angle
    * becomes its size plus 90. Traced: 45 gives 45, -45 gives 135, 120 becomes -60 and gives 150,
    * -300 becomes 60, and 270 becomes -90 and gives 180.
    */
   public static short getRotation(double ang) {
      if(ang == 0.0D) {
         return 0;
      }
      else {
         // The cast drops the fraction, so 45.9 is treated as 45.
         int rotation = (int)ang;
         if(rotation <= -270) {
            rotation = 360 + rotation;
         }
         else if(rotation > -270 && rotation < -90) {
            rotation = 180 + rotation;
         }
         else if(rotation < 270 && rotation > 90) {
            rotation -= 180;
         }
         else if(rotation >= 270) {
            rotation -= 360;
         }

         // After folding, rotation lies in -90..90, so the result lies in 0..180.
         return (short)(rotation < 0 ? -rotation + 90 : rotation);
      }
   }

   /**
    * The is* predicates below compare chart type codes from the caller's numbering; only the
    * listed codes match.
    */
   public static boolean isArea(int type) {
      return type == 15;
   }

   public static boolean isInvertedBar(int type) {
      return type == 2 || type == 11 || type == 14 || type == 20;
   }

   public static boolean isInvStackBar(int type) {
      return type == 4;
   }

   public static boolean is3DBar(int type) {
      return type == 5 || type == 6 || type == 7;
   }

   /**
    * True for codes 1 through 7, so it includes the codes that isInvertedBar(2), isInvStackBar(4)
    * and is3DBar(5-7) also match.
    */
   public static boolean isBarSerie(int type) {
      return type == 1 || type == 3 || type == 2 || type == 4 || type == 5 || type == 6 || type == 7;
   }

   /**
    * Writes a default BOF, then empty header and footer records, in that order, at the start of a
    * substream.
    */
   public static void writeBofHeader(DataOutput output) throws IOException {
      output.write((new BOFRecord()).serialize());
      output.write((new HeaderRecord()).serialize());
      output.write((new FooterRecord()).serialize());
   }

   /**
    * Writes the shared EOF record that closes the substream opened by writeBofHeader.
    */
   public static void writeEofEnd(DataOutput output) throws IOException {
      output.write(EOFRecord.instance.serialize());
   }

   /**
    * Row bounds are ints and column bounds are shorts, passed straight to the record.
    */
   public static void writeDimensions(DataOutput output, int s1, int s2, short s3, short s4) throws IOException {
      DimensionsRecord dimensions = new DimensionsRecord();
      dimensions.setFirstRow(s1);
      dimensions.setLastRow(s2);
      dimensions.setFirstCol(s3);
      dimensions.setLastCol(s4);
      output.write(dimensions.serialize());
   }

   public static void writeSeriesIndex(DataOutput output, short s) throws IOException {
      SeriesIndexRecord seriesindexrecord = new SeriesIndexRecord();
      seriesindexrecord.setIndex(s);
      output.write(seriesindexrecord.serialize());
   }

   /**
    * The value count is always set equal to the category count, and the bubble series type is
    * fixed at 1.
    */
   public static void writeSeries(DataOutput output, short categoryDataType, short valuesDataType, short numCategories) throws IOException {
      SeriesRecord seriesrecord = new SeriesRecord();
      seriesrecord.setCategoryDataType(categoryDataType);
      seriesrecord.setValuesDataType(valuesDataType);
      seriesrecord.setNumCategories(numCategories);
      seriesrecord.setNumValues(numCategories);
      seriesrecord.setBubbleSeriesType((short)1);
      output.write(seriesrecord.serialize());
   }

   /**
    * Writes an UnknownRecord with sid 0 and an empty body, so only its header goes out.
    */
   public static void writeUnknown(DataOutput output) throws IOException {
      UnknownRecord unknownrecord = new UnknownRecord(0, new byte[0]);
      output.write(unknownrecord.serialize());
   }

   public static void writeAreaFormat(DataOutput output, short pattern, short formatFlags, short forecolorIndex, short backcolorIndex) throws IOException {
      AreaFormatRecord afRecord = new AreaFormatRecord();
      afRecord.setPattern(pattern);
      afRecord.setFormatFlags(formatFlags);
      afRecord.setForecolorIndex(forecolorIndex);
      afRecord.setBackcolorIndex(backcolorIndex);
      output.write(afRecord.serialize());
   }

   public static void writeFrame(DataOutput output, short bordertype, short options) throws IOException {
      FrameRecord framerecord = new FrameRecord();
      framerecord.setBorderType(bordertype);
      framerecord.setOptions(options);
      output.write(framerecord.serialize());
   }

   /**
    * Looks position up in legendPoses and writes a legend with zero coordinates using the matching
    * type and options bytes. Position 0 or an unknown position leaves ridx at 0, so nothing is
    * written. Traced: position 4 is entry 2, giving type 3 and options 31.
    */
   public static void writeLegend(DataOutput output, int position) throws IOException {
      int ridx = 0;

      for(int i = 0; i < legendPoses.length; ++i) {
         if(position == legendPoses[i]) {
            ridx = i;
            break;
         }
      }

      if(ridx != 0) {
         writeLegend(output, 0, 0, 0, 0, wTypeBytes[ridx], (byte)1, (short)fVertBytes[ridx]);
      }
   }

   public static void writeLegend(DataOutput output, int s1, int s2, int s3, int s4, byte s5, byte s6, short s7) throws IOException {
      LegendRecord legendrecord = new LegendRecord();
      legendrecord.setXAxisUpperLeft(s1);
      legendrecord.setYAxisUpperLeft(s2);
      legendrecord.setXSize(s3);
      legendrecord.setYSize(s4);
      legendrecord.setType(s5);
      legendrecord.setSpacing(s6);
      legendrecord.setOptions(s7);
      output.write(legendrecord.serialize());
   }

   public static void writeAxisUsed(DataOutput output, short s) throws IOException {
      AxisUsedRecord axisusedrecord = new AxisUsedRecord();
      axisusedrecord.setNumAxis(s);
      output.write(axisusedrecord.serialize());
   }

   /**
    * Copies the color, layouts and style onto the record after construction; layout1 and layout2
    * are read only when pattern is -1, and then each needs at least two entries.
    */
   public static void writeChartGelframe(DataOutput output, int color, int[] layout1, int[] layout2, int pattern, int chartstyle) throws IOException {
      ChartGelframeRecord gel = new ChartGelframeRecord(pattern);
      gel.color = color;
      gel.layout1 = layout1;
      gel.layout2 = layout2;
      gel.chartstyle = chartstyle;
      output.write(gel.serialize());
   }

   public static void writeSeriesChartGroupIndex(DataOutput output, short s) throws IOException {
      SeriesChartGroupIndexRecord groupindex = new SeriesChartGroupIndexRecord();
      groupindex.setChartGroupIndex(s);
      output.write(groupindex.serialize());
   }

   public static void writeSeriesLabels(DataOutput output, boolean showActual, boolean showLabel, boolean showPercent, boolean smoothline) throws IOException {
      SeriesLabelsRecord labels = new SeriesLabelsRecord();
      labels.setShowLabel(showLabel);
      labels.setShowPercent(showPercent);
      labels.setShowActual(showActual);
      labels.setSmoothedLine(smoothline);
      output.write(labels.serialize());
   }

   public static void writeBar(DataOutput output, short s1, short s2, boolean isH, boolean isSt) throws IOException {
      BarRecord br = new BarRecord();
      br.setBarSpace(s1);
      br.setCategorySpace(s2);
      br.setHorizontal(isH);
      br.setStacked(isSt);
      output.write(br.serialize());
   }

   public static void writeArea(DataOutput output, boolean isSt) throws IOException {
      AreaRecord ar = new AreaRecord();
      ar.setStacked(isSt);
      output.write(ar.serialize());
   }

   /**
    * Codes 900 to 910 map to a marker type, and 907 to 910 also turn fill on. Traced: 908 gives
    * marker type 3 with grbit 0, while 901 gives type 3 with grbit 16.
    */
   public static void writeMarkRecord(DataOutput output, int ctype, short bColorIdx, short colorIdx, int size) throws IOException {
      MarkRecord markrecord = new MarkRecord();
      boolean fill = false;
      switch(ctype) {
      case 900:
         markrecord.imk = (short)8;
         break;
      case 901:
         markrecord.imk = (short)3;
         break;
      case 902:
         markrecord.imk = (short)1;
         break;
      case 903:
         markrecord.imk = (short)9;
         break;
      case 904:
         markrecord.imk = (short)5;
         break;
      case 905:
         markrecord.imk = (short)2;
         break;
      case 906:
         markrecord.imk = (short)4;
         break;
      case 907:
         markrecord.imk = (short)8;
         fill = true;
         break;
      case 908:
         markrecord.imk = (short)3;
         fill = true;
         break;
      case 909:
         markrecord.imk = (short)1;
         fill = true;
         break;
      case 910:
         markrecord.imk = (short)2;
         fill = true;
         break;
      // Any other code is stored directly as the marker type, truncated to a short.
      default:
         markrecord.imk = (short)ctype;
      }

      markrecord.colorIndex = colorIdx;
      markrecord.borderColorIndex = bColorIdx;
      markrecord.size = size;
      // grbit is 0 for filled markers and 16 otherwise; foreColor and backColor are never set here
      // and stay 0.
      markrecord.grbit = (short)(fill ? 0 : 16);
      output.write(markrecord.serialize());
   }

   /**
    * StyleLines, lineStyles and lineWeight are parallel 13-entry tables indexed by the same
    * position in writeLineFormat.
    */
   private static int[] StyleLines = new int[]{0, 4097, 4098, 4099, 8195, 24578, '\ua002', '\ua003', '\u6003', 4113, 4145, 4193, 4241};
   private static byte[] lineStyles = new byte[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 1, 1};
   private static byte[] lineWeight = new byte[]{0, 0, 1, 2, 1, 1, 1, 2, 2, 0, 0, 0, 0};
   /**
    * A single shared instance, returned as is for every number text that has no dot.
    */
   private static final NumberFormat DEC_FORMAT1 = new DecimalFormat("#0");
   /**
    * Matches the -1.0 that getExcelDate returns for a bad date.
    */
   public static final int BAD_DATE = -1;
   /**
    * Milliseconds per day; getExcelDate divides by the same amount written as 8.64E7.
    */
   private static final long DAY_MILLISECONDS = 86400000L;
   /**
    * Evaluates to 109208 - 2 = 109206, the number subtracted from absoluteDay in getExcelDate;
    * with it, Jan 1 1900 maps to 2.
    */
   private static final double CAL_1900_ABSOLUTE = (double)absoluteDay(new GregorianCalendar(1900, 0, 1)) - 2.0D;
   /**
    * legendPoses, wTypeBytes and fVertBytes are parallel 5-entry tables read by writeLegend; entry
    * 0 is never written because ridx 0 is skipped.
    */
   private static int[] legendPoses = new int[]{0, 1, 4, 8, 32};
   private static byte[] wTypeBytes = new byte[]{7, 4, 3, 2, 0};
   private static byte[] fVertBytes = new byte[]{0, 31, 31, 15, 15};

   /**
    * A hand-built record with sid 4105 and a 24-byte image: a 4-byte header, then the colors,
    * marker type, grbit, the two color indexes and the size.
    */
   public static class MarkRecord extends Record {
      public static final short sid = 4105;
      public int foreColor;
      public int backColor;
      public short imk;
      public short grbit;
      public short borderColorIndex;
      public short colorIndex;
      public int size;

      /**
       * Reads nothing, so a record built from an input stream keeps every field at its default.
       */
      protected void fillFields(RecordInputStream in) {
      }

      public short getSid() {
         return sid;
      }

      /**
       * The 4-byte sid/length header plus a 20-byte body.
       */
      public int getRecordSize() {
         return 24;
      }

      /**
       * Little-endian layout: sid and body length at 0 and 2, then ints at 4 and 8, four shorts at
       * 12 to 18, and an int at 20.
       */
      public int serialize(int offset, byte[] data) {
         int pos = 0;
         // The header is written at absolute positions 0 and 2, while the body fields add offset.
         LittleEndian.putShort(data, 0, (short)4105);
         // The length field holds the body size only: 24 - 4 = 20.
         LittleEndian.putShort(data, 2, (short)(this.getRecordSize() - 4));
         LittleEndian.putInt(data, 4 + pos + offset, this.foreColor);
         LittleEndian.putInt(data, 8 + pos + offset, this.backColor);
         LittleEndian.putShort(data, 12 + pos + offset, this.imk);
         LittleEndian.putShort(data, 14 + pos + offset, this.grbit);
         LittleEndian.putShort(data, 16 + pos + offset, this.borderColorIndex);
         LittleEndian.putShort(data, 18 + pos + offset, this.colorIndex);
         LittleEndian.putInt(data, 20 + pos + offset, this.size);
         return this.getRecordSize();
      }

      protected void validateSid(short id) {
         if(id != 4105) {
            throw new RecordFormatException("Not a Mark record");
         }
      }
   }

   /**
    * A hand-built record with sid 4175 and a 24-byte image: a header, two fixed shorts, then four
    * int coordinates.
    */
   public static class PosRecord extends Record {
      public static final short sid = 4175;
      public int x1;
      public int y1;
      public int x2;
      public int y2;

      public PosRecord() {
      }

      public PosRecord(int x1, int y1, int x2, int y2) {
         this();
         this.x1 = x1;
         this.y1 = y1;
         this.x2 = x2;
         this.y2 = y2;
      }

      protected void fillFields(RecordInputStream in) {
      }

      public short getSid() {
         return sid;
      }

      public int getRecordSize() {
         return 24;
      }

      /**
       * Each coordinate is written as a 4-byte little-endian int at body offsets 4, 8, 12 and 16.
       */
      public int serialize(int offset, byte[] data) {
         int pos = 0;
         LittleEndian.putShort(data, 0, (short)4175);
         LittleEndian.putShort(data, 2, (short)(this.getRecordSize() - 4));
         // Both shorts are always 2 and do not depend on any field.
         LittleEndian.putShort(data, 4 + offset, (short)2);
         LittleEndian.putShort(data, 6 + offset, (short)2);
         LittleEndian.putInt(data, 8 + offset + pos, this.x1);
         LittleEndian.putInt(data, 12 + offset + pos, this.y1);
         LittleEndian.putInt(data, 16 + offset + pos, this.x2);
         LittleEndian.putInt(data, 20 + offset + pos, this.y2);
         return this.getRecordSize();
      }

      protected void validateSid(short id) {
         if(id != 4175) {
            throw new RecordFormatException("Not a Pos record");
         }
      }
   }

   /**
    * A record with sid 4198 whose body comes from one of two fixed space-separated hex templates;
    * serialize overwrites a few bytes with the public fields.
    */
   public static class ChartGelframeRecord extends Record {
      public static final short sid = 4198;
      private String template1 = "E3 01 0B F0 29 01 00 00 80 01 01 00 00 00 81 01 08 00 00 08 82 01 00 00 01 00 83 01 09 00 00 08 84 01 00 00 01 00 85 01 F4 00 00 10 86 C1 69 00 00 00 87 C1 0C 00 00 00 88 01 00 00 00 00 89 01 00 00 00 00 8A 01 00 00 00 00 8B 01 00 00 00 00 8C 01 00 00 00 00 8D 01 00 00 00 00 8E 01 00 00 00 00 8F 01 00 00 00 00 90 01 00 00 00 00 91 01 00 00 00 00 92 01 00 00 00 00 93 01 00 00 00 00 94 01 00 00 00 00 95 01 00 00 00 00 96 01 00 00 00 00 97 C1 00 00 00 00 98 01 00 00 00 00 99 01 00 00 00 00 9A 01 00 00 00 00 9B 01 00 00 00 00 9C 01 03 00 00 40 BF 01 1C 00 1F 00 80 7A 1F F0 61 00 00 00 24 C4 45 32 04 F8 B3 66 59 5F 2C E4 49 96 21 29 EE 28 00 00 00 08 00 00 00 08 00 00 00 01 00 01 00 00 00 00 00 20 00 00 00 89 0B 00 00 89 0B 00 00 02 00 00 00 02 00 00 00 FF FF FF 00 00 00 00 00 3E 00 00 00 1F 00 00 00 8F 00 00 00 C7 00 00 00 E3 00 00 00 F1 00 00 00 F8 00 00 00 7C 00 00 00 BD 5B 0A 4E F9 5B D2 89 BF 7E 00 00 B3 00 22 F1 42 00 00 00 9E 01 FF FF FF FF 9F 01 FF FF FF FF A0 01 00 00 00 20 A1 C1 00 00 00 00 A2 01 FF FF FF FF A3 01 FF FF FF FF A4 01 00 00 00 20 A5 C1 00 00 00 00 A6 01 FF FF FF FF A7 01 FF FF FF FF BF 01 00 00 60 00";
      private String template2 = "E3 01 0B F0 29 01 00 00 80 01 07 00 00 00 81 01 3D 00 00 08 82 01 00 00 01 00 83 01 F0 01 76 10 84 01 00 00 01 00 85 01 F4 00 00 10 86 C1 69 00 00 00 87 C1 0C 00 00 00 88 01 00 00 00 00 89 01 00 00 00 00 8A 01 00 00 00 00 8B 01 00 00 A6 FF 8C 01 32 00 00 00 8D 01 00 00 00 00 8E 01 00 00 00 00 8F 01 00 00 00 00 90 01 00 00 00 00 91 01 00 00 00 00 92 01 00 00 00 00 93 01 00 00 00 00 94 01 00 00 00 00 95 01 00 00 00 00 96 01 00 00 00 00 97 C1 00 00 00 00 98 01 00 00 00 00 99 01 00 00 00 00 9A 01 00 00 00 00 9B 01 00 00 00 00 9C 01 0B 00 00 40 BF 01 1C 00 1F 00 80 7A 1F F0 61 00 00 00 24 63 4F FD 51 4D 7A 3E 1F 92 0E F0 3A AD CF 8C C8 28 00 00 00 08 00 00 00 08 00 00 00 01 00 01 00 00 00 00 00 20 00 00 00 89 0B 00 00 89 0B 00 00 02 00 00 00 02 00 00 00 FF FF FF 00 00 00 00 00 FF 00 00 00 FF 00 00 00 EE 00 00 00 DD 00 00 00 BB 00 00 00 77 00 00 00 FF 00 00 00 FF 00 00 00 0B 4E F9 5B D2 89 5A 86 BF 7E 00 00 B3 00 22 F1 42 00 00 00 9E 01 FF FF FF FF 9F 01 FF FF FF FF A0 01 00 00 00 20 A1 C1 00 00 00 00 A2 01 FF FF FF FF A3 01 FF FF FF FF A4 01 00 00 00 20 A5 C1 00 00 00 00 A6 01 FF FF FF FF A7 01 FF FF FF FF BF 01 00 00 60 00";
      private String[] hexBytes;
      public int color;
      public int[] layout1;
      public int[] layout2;
      public int pattern;
      public int chartstyle;

      /**
       * pattern -1 selects template2; any other value must index the 20-entry patterns table,
       * which picks the byte run that goes into template1.
       */
      public ChartGelframeRecord(int pattern) {
         this.pattern = pattern;
         String[] patterns = new String[]{"24 63 4F FD 51 4D 7A 3E 1F 92 0E F0 3A AD CF 8C C8", "A4 F0 0B 9E C9 31 86 AA 3D 3C 2A B6 49 D8 9C 55 C7", "2E 48 79 5D BE 1F 5F 95 7B 60 8E 40 A4 ED D6 55 D6", "DF 80 4D EE 27 24 F9 2C 7F 2C F1 D2 CC 47 8C 8C DB", "F8 53 9A ED F0 F8 AC 75 89 1E ED 9F A3 4E 5C D6 D0", "3D 6D BD 0F 52 67 DF DC 39 05 92 FD 77 4A 75 B3 F3", "8A 36 DD A2 04 A0 01 D5 F0 48 73 D4 A0 D0 17 A3 E7", "DC 25 AD 6F A8 89 4F FB C1 79 AD FD 79 9E 40 B4 C6", "96 03 6B 0E 91 D6 57 37 84 7B D4 79 33 E5 54 7F CF", "35 AA 4F 63 EF 7D AE B5 D1 83 C7 25 90 34 E5 01 DE", "7C 6B CD 61 40 E4 4F F6 2B 06 EF 38 F8 C5 6B 94 E6", "24 63 4F FD 51 4D 7A 3E 1F 92 0E F0 3A AD CF 8C C8", "A6 39 43 5F 69 79 02 9D 75 EB 13 D1 15 55 FF EE CE", "24 C4 45 32 04 F8 B3 66 59 5F 2C E4 49 96 21 29 EE", "A6 39 43 5F 69 79 02 9D 75 EB 13 D1 15 55 FF EE CE", "C7 F1 B3 A9 1E E8 11 A2 BA 91 2B DD 07 B8 2E AA ED", "4C D2 08 B5 B4 61 BC 5D 30 87 97 7C A5 D1 E7 72 EB", "7C 6B CD 61 40 E4 4F F6 2B 06 EF 38 F8 C5 6B 94 E6", "DC 25 AD 6F A8 89 4F FB C1 79 AD FD 79 9E 40 B4 C6", "24 C4 45 32 04 F8 B3 66 59 5F 2C E4 49 96 21 29 EE"};
         // swap the default pattern bytes in the first template for the chosen one
         if(pattern != -1) {
            // Indexes outside 0..19 throw ArrayIndexOutOfBoundsException here, in the constructor.
            this.template1 = Tool.replace(this.template1, patterns[13], patterns[pattern]);
         }

         // Each token is one byte of the body, so the record size follows the template's token
         // count.
         this.hexBytes = pattern == -1?this.template2.split(" "):this.template1.split(" ");
      }

      protected void fillFields(RecordInputStream in) {
      }

      public short getSid() {
         return sid;
      }

      /**
       * The header plus one byte per template token.
       */
      public int getRecordSize() {
         return 4 + this.hexBytes.length;
      }

      /**
       * Parses each hex token into a byte, writes it after the 4-byte header, and swaps in field
       * values at fixed body positions.
       */
      public int serialize(int offset, byte[] data) {
         LittleEndian.putShort(data, 0, (short)4198);
         LittleEndian.putShort(data, 2, (short)(this.getRecordSize() - 4));

         for(int i = 0; i < this.hexBytes.length; ++i) {
            // Radix 16 turns each two-character token into its value 0..255.
            int b = Integer.parseInt(this.hexBytes[i], 16);
            // Body byte 16 always takes color, in every template; only its low 8 bits survive the
            // byte cast.
            if(i == 16) {
               b = this.color;
            }

            // The layout bytes at 78, 79, 82 and 83 are replaced only with template2; with
            // template1 they stay as the template has them.
            if(this.pattern == -1) {
               if(i == 78) {
                  b = this.layout1[0];
               }
               else if(i == 79) {
                  b = this.layout1[1];
               }
               else if(i == 82) {
                  b = this.layout2[0];
               }
               else if(i == 83) {
                  b = this.layout2[1];
               }
            }

            // The cast keeps the low 8 bits, so values above 255 wrap, as in color 256 becoming 0.
            data[i + 4] = (byte)b;
         }

         return this.getRecordSize();
      }

      protected void validateSid(short id) {
         if(id != 4198) {
            throw new RecordFormatException("Not a Mark record");
         }
      }
   }

   /**
    * A minimal record with sid 4107 whose 2-byte body is just the percent value.
    */
   public static class PieFormatRecord extends Record {
      public static final short sid = 4107;
      public short percent;

      protected void fillFields(RecordInputStream in) {
      }

      public short getSid() {
         return sid;
      }

      public int getRecordSize() {
         return 6;
      }

      /**
       * Writes the header at positions 0 and 2, then percent as a little-endian short: 6 bytes in
       * all.
       */
      public int serialize(int offset, byte[] data) {
         int pos = 0;
         LittleEndian.putShort(data, 0, (short)4107);
         LittleEndian.putShort(data, 2, (short)(this.getRecordSize() - 4));
         LittleEndian.putShort(data, 4 + pos + offset, this.percent);
         return this.getRecordSize();
      }

      protected void validateSid(short id) {
         if(id != 4107) {
            throw new RecordFormatException("Not a PieFormat record");
         }
      }
   }
}
