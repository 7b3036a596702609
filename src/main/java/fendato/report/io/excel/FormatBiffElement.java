package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * FormatBiffElement, this class for creating
 * BIFF Data Type::FORMAT
 *
 */
public class FormatBiffElement extends SeriesBiffElement {
  /**
   * Builds one FORMAT record (type 1054). It converts a Java Format into an Excel format string,
   * and that string is also used as the equality key.
   */
  protected FormatBiffElement(Format format, int idx) {
    super(1054, 0);
    // A subclass may override setFormatString; the override runs here, during construction.
    setFormatString(format, idx);
  }

  protected FormatBiffElement(String formatstring, int idx) {
    super(1054, 0);
    setFormatString(formatstring, idx);
  }

  public static FormatBiffElement createFormatBiffElement(Format format, int idx) {
    if(BiffConstants.getVersion() == 8) {
      return new FormatBiffElement8(format, idx);
    }
    else {
      return new FormatBiffElement(format, idx);
    }
  }

  public static FormatBiffElement createFormatBiffElement(String formatstring, int idx) {
    if(BiffConstants.getVersion() == 8) {
      return new FormatBiffElement8(formatstring, idx);
    }
    else {
      return new FormatBiffElement(formatstring, idx);
    }
  }

  public void write(DataOutput dout) throws IOException {
    dout.writeShort(getType());
    dout.writeShort(getLength());
    dout.writeShort(this.ifmt);
    dout.writeByte(this.cch);
    dout.write(rgch.getBytes(), 0, this.cch);
   }

  public boolean equals(Object o) {
    if(o instanceof Format) {
      // Compares converted strings, so different Format objects that convert alike are treated as
      // equal.
      return rgch.equals(analyze((Format) o));
    }

    if(o instanceof String) {
      return rgch.equals((String) o);
    }

    return false;
  }

  public void setFormatString(Format format, int idx) {
    this.ifmt = idx;
    setIndex(ifmt);

    this.rgch = analyze(format);
    this.cch = this.rgch.getBytes().length;

    setType(1054);
    setFormatLength(this.cch);
  }

  public void setFormatString(String formatstring, int idx) {
    this.rgch = formatstring;
    this.ifmt = idx;
    setIndex(ifmt);

    this.cch = this.rgch.getBytes().length;

    setType(1054);
    setFormatLength(this.cch);
  }

  protected void setFormatLength(int cch) {
    // 2 bytes for ifmt, 1 for cch, then the string bytes; "0.00" gives 4 + 3 = 7.
    setLength(cch+3);
  }

  protected void setCch(int cch) {
    this.cch = cch;
  }

  protected int getIfmt() {
    return this.ifmt;
  }

  protected int getCch() {
    return this.cch;
  }

  protected String getRgch() {
    return this.rgch;
  }
  protected String analyze(Format format) {
    String s = "";

    if(format instanceof DateFormat) {
      // Assumes DateFormat is a SimpleDateFormat and NumberFormat is a DecimalFormat; other
      // subclasses throw ClassCastException. An unrecognized Format yields "".
      s = this.setDateFormat((SimpleDateFormat) format);
    }
    else if(format instanceof NumberFormat) {
      s = this.setNumberFormat((DecimalFormat) format);
    }
    else if(format instanceof MessageFormat) {
      s = this.setMessageFormat((MessageFormat) format);
    }

    return s;
  }

  private String setMessageFormat(MessageFormat mformat) {
    // A MessageFormat always converts to the empty string.
    return new String();
  }

  /**
   * SimpleDateFormat::toPattern() only support following chars:
                 {
                         "GyMdkHmsSEDFwWahKz", // tags
                         "0123456789-./",      // number count
                         "PMApm,",             // postfix ident
                         null,                 // postfix
                 }
   *
   * @param sdFormat SimpleDateFormat
   * @return String
   */
  private String setDateFormat(SimpleDateFormat sdFormat) {
    // Runs of the same unquoted pattern letter are converted as one unit, and quoted text is
    // copied with each character escaped. For example, "dd/MM/yyyy" becomes "dd\/MM\/yyyy".
    String pattern = sdFormat.toPattern();

    if(pattern == null) {
      return "";
    }

    StringBuffer buf = new StringBuffer();
    // If enclosed in single quotes, literal string output.
    boolean quoted = false;
    char c = 0;
    char oc = 0;
    int count = 0;

    for (int i = 0; i < pattern.length(); i++) {
       c = pattern.charAt(i);

       // Flushes the pending run before c is handled, so the output keeps the pattern's order.
       if(c != oc && count>0) {
         buf.append(subSetDateFormat(oc, count));
         count = 0;
       }

       if(c == '/') {
         buf.append('\\').append(c); // escape it for Excel
       }
       else if(c == '\'') {
         // '' means a literal single quote.
         if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
           // A doubled quote becomes a quote wrapped in double quotes, inside or outside quoted
           // text. The i++ skips the second quote.
           buf.append("\"").append(c).append("\"");
           i++;
         } else {
           quoted = !quoted;
         }
       }
       else if(!quoted) {
         oc = c;
         count++;
       }
       else { // quoted
         buf.append('\\').append(c);
       }
    }

    if(count > 0) {
      buf.append(subSetDateFormat(oc , count));
    }

    return buf.toString();
  }

  /**
   * Letters not in datePatternChars are repeated count times. G, k, D, F, w, W, K and z are
   * dropped; E becomes count "a" characters; any run of a becomes "AM/PM" once.
   */
  private String subSetDateFormat(char c , int count) {
    String ds = "";
    int sign = -1;

    // The case numbers are positions in datePatternChars, so that string and the switch must keep
    // the same order.
    if((sign = datePatternChars.indexOf(c)) == -1) {
      for(int i=0; i<count; i++) {
        ds += ("" + c);
      }

      return ds;
    }

    switch(sign) {
      case 0: //G
        ds = "";
        break;
      case 1: //y
        for(int i=0; i<count; i++) {
          ds += ("" + c);
        }

        break;
      case 2: //M
        for(int i=0; i<count; i++) {
          ds += ("" + c);
        }

        break;
      case 3: //d
        for(int i=0; i<count; i++) {
          ds += ("" + c);
        }

        break;
      case 4: //k
        ds = "";
        break;
      case 5: //H
        for(int i=0; i<count; i++) {
          ds += ("" + c);
        }

        break;
      case 6: //m
        for(int i=0; i<count; i++) {
          ds += ("" + c);
        }

        break;
      case 7: //s
        for(int i=0; i<count; i++) {
          ds += ("" + c);
        }

        break;
      case 8: //S
        for(int i=0; i<count; i++) {
          ds += ("" + c);
        }

        break;
      case 9: //E
        for(int i=0; i<count; i++) {
          ds += ("a");
        }

        break;
      case 10: //D
        break;
      case 11: //F
        ds = "";
        break;
      case 12: //w
        ds = "";
        break;
      case 13: //W
        ds = "";
        break;
      case 14: //a
        // AM/PM conversion
        ds = "AM/PM";
        break;
      case 15: //h
        for(int i=0; i<count; i++) {
          ds += ("" + c);
        }

        break;
      case 16: //K
        ds = "";
        break;
      case 17: //z
        ds = "";
        break;
    }

    return ds;
  }

  /**
   *
   * DecimalFormat only support following:
   * "0" A digit, zero shows as absent
   * "#" A digit, zero shows as absent
   * "." Placeholder for decimal separator
   * "-" Placeholder for minus sign
   * "," Placeholder for thousands separator
   * "E" Separates mantissa and exponent for exponential formats
   * ";" Separates formats
   * "%" Multiply by 100 and show as percentage
   * "\u2030" Multiply by 1000 and show as per mille
   * "\u00A4" Currency sign; replaced by currency symbol; if doubled, replaced
   *          by international currency symbol. If present in a pattern, the
       monetary decimal separator is used instead of the decimal separator.
   * "'" Used to quote special characters in a prefix or suffix
   *
   * @param nformat DecimalFormat
   * @return String
   */
  private String setNumberFormat(DecimalFormat nformat) {
    // Takes the digit part of each pattern section, quotes the prefix and suffix, and converts the
    // digit part between them. For example, "#,##0.00;(#,##0.00)" with negative prefix "(" and
    // suffix ")" gives #,##0.00;"("#,##0.00")".
    String pattern = nformat.toPattern();

    if(pattern == null) {
      return "";
    }

    String posPre = nformat.getPositivePrefix();
    String posSuffix = nformat.getPositiveSuffix();
    String negPre = nformat.getNegativePrefix();
    String negSuffix = nformat.getNegativeSuffix();

    posPre = (posPre == null) ? "" : posPre;
    posSuffix = (posSuffix == null) ? "" : posSuffix;
    negPre = (negPre == null) ? "" : negPre;
    negSuffix = (negSuffix == null) ? "" : negSuffix;

    // A ';' means separate positive and negative sections, each sliced with its own prefix and
    // suffix.
    int idx = pattern.indexOf(";");
    String positiveChars = "";
    String negativeChars = "";
    StringBuffer buf = new StringBuffer();

    //the format has both positive and negative
    if(idx != -1) {
      buf.append(setPrefixSuffix(posPre, true));
      positiveChars = digitPart(pattern.substring(0, idx));
      positiveChars = (positiveChars == null) ? "" : positiveChars;

      buf.append(setPosiNegaChars(positiveChars));
      buf.append(setPrefixSuffix(posSuffix, false));
      buf.append(";");

      buf.append(setPrefixSuffix(negPre, true));
      negativeChars = digitPart(pattern.substring(idx + 1));
      negativeChars = (negativeChars == null) ? "" : negativeChars;

      buf.append(setPosiNegaChars(negativeChars));
      buf.append(setPrefixSuffix(negSuffix, false));
    }
    else {//either the positive format or the negative one
      positiveChars = digitPart(pattern);
      positiveChars = (positiveChars == null) ? "" : positiveChars;

      buf.append(setPrefixSuffix(posPre, true));
      buf.append(setPosiNegaChars(positiveChars));
      buf.append(setPrefixSuffix(posSuffix, false));
    }

    return buf.toString();
  }

  /**
   * Returns the part of a pattern section from its first to its last unquoted digit character.
   */
  private String digitPart(String section) {
    int start = -1;
    int end = -1;
    boolean q = false;

    for(int i=0; i<section.length(); i++) {
      char ch = section.charAt(i);

      if(ch == '\'') {
        q = !q;
      }
      else if(!q && "0#.,".indexOf(ch) != -1) {
        if(start == -1) {
          start = i;
        }

        end = i + 1;
      }
    }

    return (start == -1) ? "" : section.substring(start, end);
  }

  /**
   * set prefix or suffix of the format
   *
   * @param prefixSuffix String
   * @param isPrefix boolean
   * @return String
   */
  private String setPrefixSuffix(String prefixSuffix, boolean isPrefix) {
    // A lone "%" is returned bare, so Excel applies percent scaling. Other text comes back wrapped
    // in double quotes as a literal.
    if(prefixSuffix == null || prefixSuffix.equals("")) {
      return "";
    }

    // % format
    if(isPrefix)
    {
       // does % handle as a prefix in the format?
       if(prefixSuffix.charAt(prefixSuffix.length()-1) == '%')
       {
          // check for % only
          if(prefixSuffix.length() == 1)
             return prefixSuffix;
          else
             return "\"" + prefixSuffix.substring(0, prefixSuffix.length()-1) + "\"";
       }

       return "\"" + prefixSuffix + "\"";
    }
    else
    {
       // does % handle as a suffix in the format?
       if(prefixSuffix.charAt(0) == '%')
       {
          // check for % only
          if(prefixSuffix.length() == 1)
             return prefixSuffix;
          else
             return "\"" + prefixSuffix.substring(1, prefixSuffix.length()) + "\"";
       }

       return "\"" + prefixSuffix + "\"";
    }
  }

  /**
   * set the positive and negative sub format
   *
   * @param positiveChars String
   * @return String
   */
  private String setPosiNegaChars(String positiveChars) {
    if(positiveChars.equals("")) {
      return "";
    }
    else {
      StringBuffer buf = new StringBuffer(positiveChars);
      int offset = 0;

      // offset counts the '+' characters already inserted, so each one lands right after its 'E'.
      // For example, "0.00E0" becomes "0.00E+0".
      for(int i=0; i<positiveChars.length(); i++) {
        if(positiveChars.charAt(i) == 'E') {
          offset ++;
          buf.insert(i+offset, '+');
        }
      }

      return buf.toString();
    }
  }

  public static int GENERAL = 0;
  private int ifmt;
  private int cch;
  private String rgch = "";

  private static final String datePatternChars = "GyMdkHmsSEDFwWahKz";
  private static final char numberPatternChars[] = { '0', '#', '.', '-', ',',
    'E', ';', '%', '\u2030', '\u00A4' };
}
