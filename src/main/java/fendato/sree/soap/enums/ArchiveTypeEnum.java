/*
 * Models a closed set of four archive-rule kinds as a type-safe enumeration built from string
 * constants. Each constant wraps its string, and a static map built after all constants exist
 * turns a string back into the shared instance and rejects anything else.
 */
package fendato.sree.soap.enums;

import java.io.Serializable;
import java.util.HashMap;

public class ArchiveTypeEnum implements Serializable {
  public static final String _AgeArchiveRule = "AgeArchiveRule";
  public static final String _DateArchiveRule = "DateArchiveRule";
  public static final String _DisabledArchiveRule = "DisabledArchiveRule";
  public static final String _VersionArchiveRule = "VersionArchiveRule";
  public static final ArchiveTypeEnum AgeArchiveRule = new ArchiveTypeEnum(_AgeArchiveRule);

  public static final ArchiveTypeEnum DateArchiveRule =
    new ArchiveTypeEnum(_DateArchiveRule);
  public static final ArchiveTypeEnum DisabledArchiveRule =
    new ArchiveTypeEnum(_DisabledArchiveRule);
  public static final ArchiveTypeEnum VersionArchiveRule =
    new ArchiveTypeEnum(_VersionArchiveRule);

  private String _value_;

  protected ArchiveTypeEnum(String value) {
    _value_ = value;
  }

  public String getValue() { return _value_; }

  /**
   * Looks the string up in the map; an unknown, differently cased or null string finds no entry
   * and throws IllegalStateException with no message.
   */
  public static ArchiveTypeEnum fromValue(String value)
      throws IllegalStateException {
    ArchiveTypeEnum ate = (ArchiveTypeEnum)
        _table_.get(value);
    if (ate==null) {
      throw new IllegalStateException();
    }
    return ate;
  }

  public static ArchiveTypeEnum fromString(String value)
      throws IllegalStateException {
    return fromValue(value);
  }

  public String toString() { return _value_; }

  /**
   * Compares the wrapped strings rather than identity, so a copy made by Java deserialization
   * still equals its constant.
   */
  public boolean equals(Object obj) {
    if (obj instanceof ArchiveTypeEnum) {
      return ((ArchiveTypeEnum) obj).getValue().equals(_value_);
    }
    return false;
  }

  public int hashCode() {
    return _value_ == null ? 0 : _value_.hashCode();
  }

  private static HashMap buildValueMap() {
    HashMap map = new HashMap();
    map.put(_DisabledArchiveRule, DisabledArchiveRule);
    map.put(_AgeArchiveRule, AgeArchiveRule);
    map.put(_VersionArchiveRule, VersionArchiveRule);
    map.put(_DateArchiveRule, DateArchiveRule);
    return map;
  }

  /**
   * Static initializers run in textual order, so moving this above the constants would fill the
   * map with nulls.
   */
  private static HashMap _table_ = buildValueMap();
}
