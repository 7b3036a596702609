/*
 * Represents seven schedule time conditions as string-backed constants that can be looked up from
 * their text. The static table is built from the already-created constants when the class loads,
 * and it is the only path from a string to an instance. equals and hashCode both derive from the
 * wrapped string, so instances work as map keys.
 */
package fendato.sree.soap.enums;

import java.io.Serializable;
import java.util.HashMap;

public class TimeConditionEnum implements Serializable{
  public static final String _AT = "AT";
  public static final String _EVERY_DAY = "EVERY_DAY";
  public static final String _DAY_OF_MONTH = "DAY_OF_MONTH";
  public static final String _DAY_OF_WEEK = "DAY_OF_WEEK";
  public static final String _WEEK_OF_MONTH = "WEEK_OF_MONTH";
  public static final String _WEEK_OF_YEAR = "WEEK_OF_YEAR";
  public static final String _LAST_DAY_OF_MONTH = "LAST_DAY_OF_MONTH";
  public static final TimeConditionEnum AT =
      new TimeConditionEnum(_AT);
  public static final TimeConditionEnum EVERY_DAY =
      new TimeConditionEnum(_EVERY_DAY);
  public static final TimeConditionEnum DAY_OF_MONTH =
      new TimeConditionEnum(_DAY_OF_MONTH);
  public static final TimeConditionEnum DAY_OF_WEEK =
      new TimeConditionEnum(_DAY_OF_WEEK);
  public static final TimeConditionEnum WEEK_OF_MONTH =
      new TimeConditionEnum(_WEEK_OF_MONTH);
  public static final TimeConditionEnum WEEK_OF_YEAR =
      new TimeConditionEnum(_WEEK_OF_YEAR);
  public static final TimeConditionEnum LAST_DAY_OF_MONTH =
      new TimeConditionEnum(_LAST_DAY_OF_MONTH);

  private String _value_;

  protected TimeConditionEnum(String value) {
    _value_ = value;
  }

  public String getValue() { return _value_; }

  /**
   * Returns the same shared instance on every call for a known string such as EVERY_DAY; unknown
   * or null input raises IllegalStateException.
   */
  public static TimeConditionEnum fromValue(String value)
      throws IllegalStateException {
    TimeConditionEnum tce = (TimeConditionEnum)
        _table_.get(value);
    if (tce==null) {
      throw new IllegalStateException();
    }
    return tce;
  }

  public static TimeConditionEnum fromString(String value)
      throws IllegalStateException {
    return fromValue(value);
  }

  /**
   * Any object not of this type, including null, yields false without its value being read.
   */
  public boolean equals(Object obj) {
    if (obj instanceof TimeConditionEnum) {
      return ((TimeConditionEnum) obj).getValue().equals(_value_);
    }
    return false;
  }

  /**
   * Goes through toString, which returns the wrapped string, so the hash agrees with equals.
   */
  public int hashCode() { return toString().hashCode(); }

  public String toString() { return _value_; }

  private static HashMap buildValueMap() {
    HashMap map = new HashMap();
    map.put(_AT, AT);
    map.put(_WEEK_OF_MONTH, WEEK_OF_MONTH);
    map.put(_DAY_OF_WEEK, DAY_OF_WEEK);
    map.put(_DAY_OF_MONTH, DAY_OF_MONTH);
    map.put(_WEEK_OF_YEAR, WEEK_OF_YEAR);
    map.put(_EVERY_DAY, EVERY_DAY);
    map.put(_LAST_DAY_OF_MONTH, LAST_DAY_OF_MONTH);
    return map;
  }

  /**
   * Built last so that every constant above is already non-null when it is placed in the map.
   */
  private static HashMap _table_ = buildValueMap();
}
