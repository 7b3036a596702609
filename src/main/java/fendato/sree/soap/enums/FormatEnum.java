/*
 * Defines nine formats as a type-safe enumeration of string-backed constants. Callers compare with
 * equals, or use getValue or toString, which both give the wrapped string. fromValue and
 * fromString map a string back to the matching shared constant through a lookup table that is
 * filled once when the class loads.
 */
package fendato.sree.soap.enums;

import java.io.Serializable;
import java.util.HashMap;

public class FormatEnum implements Serializable {
  public static final String _TEMPLATE = "TEMPLATE";
  public static final String _REPORT = "REPORT";
  public static final String _PDF = "PDF";
  public static final String _CSV = "CSV";
  public static final String _RTF = "RTF";
  public static final String _RTF_LAYOUT = "RTF_LAYOUT";
  public static final String _HTML = "HTML";
  public static final String _HTML_BUNDLE = "HTML_BUNDLE";
  public static final String _SVG = "SVG";
  public static final FormatEnum TEMPLATE = new FormatEnum(_TEMPLATE);
  public static final FormatEnum REPORT = new FormatEnum(_REPORT);
  public static final FormatEnum CSV = new FormatEnum(_CSV);
  public static final FormatEnum RTF = new FormatEnum(_RTF);
  public static final FormatEnum RTF_LAYOUT = new FormatEnum(_RTF_LAYOUT);
  public static final FormatEnum HTML = new FormatEnum(_HTML);
  public static final FormatEnum HTML_BUNDLE = new FormatEnum(_HTML_BUNDLE);
  public static final FormatEnum SVG = new FormatEnum(_SVG);
  public static final FormatEnum PDF = new FormatEnum(_PDF);

  private String _value_;

  /**
   * Instances made outside the constants are never put in the table, so fromValue only returns one
   * of the nine constants declared above.
   */
  protected FormatEnum(String value) {
    _value_ = value;
  }

  public String getValue() { return _value_; }

  /**
   * The match is exact and case-sensitive: PDF returns the PDF constant, while pdf throws
   * IllegalStateException.
   */
  public static FormatEnum fromValue(String value)
      throws IllegalStateException {
    FormatEnum fe = (FormatEnum)
        _table_.get(value);
    if (fe==null){
      throw new IllegalStateException();
    }
    return fe;
  }

  public static FormatEnum fromString(String value)
      throws IllegalStateException {
    return fromValue(value);
  }

  public boolean equals(Object obj) {
    if (obj instanceof FormatEnum) {
      return ((FormatEnum) obj).getValue().equals(_value_);
    }
    return false;
  }

  /**
   * Hashes the same string that equals compares, so equal instances always land in the same hash
   * bucket.
   */
  public int hashCode() { return _value_.hashCode(); }

  public String toString() { return _value_; }

  private static HashMap buildValueMap() {
    HashMap map = new HashMap();
    map.put(_SVG, SVG);
    map.put(_CSV, CSV);
    map.put(_RTF_LAYOUT, RTF_LAYOUT);
    map.put(_REPORT, REPORT);
    map.put(_HTML, HTML);
    map.put(_RTF, RTF);
    map.put(_PDF, PDF);
    map.put(_HTML_BUNDLE, HTML_BUNDLE);
    map.put(_TEMPLATE, TEMPLATE);
    return map;
  }

  private static HashMap _table_ = buildValueMap();
}
