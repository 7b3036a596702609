/*
 * Enumerates eight repository settings as string-backed singletons. Each constant holds its string
 * in _value_. buildValueMap indexes all eight by that string so that fromValue can hand back the
 * shared instance. toString, equals and hashCode all work from the same string, so instances
 * behave consistently as map keys and in comparisons.
 */
package fendato.sree.soap.enums;

import java.io.Serializable;
import java.util.HashMap;

public class RepletRepositoryEnum implements Serializable {
  public static final String _REPLET = "REPLET";
  public static final String _NO_ARCHIVE = "NO_ARCHIVE";
  public static final String _DEFAULT_ARCHIVE = "DEFAULT_ARCHIVE";
  public static final String _VERSIONED_ARCHIVE = "VERSIONED_ARCHIVE";
  public static final String _PDF_FORMAT = "PDF_FORMAT";
  public static final String _GENERATED_FORMAT = "GENERATED_FORMAT";
  public static final String _XLS_FORMAT = "XLS_FORMAT";
  public static final String _EXCEL_SHEET_FORMAT = "EXCEL_SHEET_FORMAT";
  public static final RepletRepositoryEnum REPLET =
      new RepletRepositoryEnum(_REPLET);
  public static final RepletRepositoryEnum NO_ARCHIVE =
      new RepletRepositoryEnum(_NO_ARCHIVE);
  public static final RepletRepositoryEnum DEFAULT_ARCHIVE =
      new RepletRepositoryEnum(_DEFAULT_ARCHIVE);
  public static final RepletRepositoryEnum VERSIONED_ARCHIVE =
      new RepletRepositoryEnum(_VERSIONED_ARCHIVE);
  public static final RepletRepositoryEnum PDF_FORMAT =
      new RepletRepositoryEnum(_PDF_FORMAT);
  public static final RepletRepositoryEnum GENERATED_FORMAT =
      new RepletRepositoryEnum(_GENERATED_FORMAT);
  public static final RepletRepositoryEnum XLS_FORMAT =
      new RepletRepositoryEnum(_XLS_FORMAT);
  public static final RepletRepositoryEnum EXCEL_SHEET_FORMAT =
      new RepletRepositoryEnum(_EXCEL_SHEET_FORMAT);

  /**
   * Set once by the constructor and never changed afterwards in this class; equals, hashCode and
   * toString all read it.
   */
  private String _value_;

  protected RepletRepositoryEnum(String value) { _value_ = value; }

  public String getValue() { return _value_; }

  public static RepletRepositoryEnum fromValue(String value)
      throws IllegalStateException {
    RepletRepositoryEnum rre = (RepletRepositoryEnum)
        _table_.get(value);
    if (rre==null) {
      throw new IllegalStateException();
    }
    return rre;
  }

  /**
   * Delegates entirely to fromValue, so both methods accept and reject exactly the same strings.
   */
  public static RepletRepositoryEnum fromString(String value)
      throws IllegalStateException {
    return fromValue(value);
  }

  public boolean equals(Object obj) {
    if (obj instanceof RepletRepositoryEnum) {
      return ((RepletRepositoryEnum) obj).getValue().equals(_value_);
    }
    return false;
  }

  /**
   * Gives 0 for a null string and otherwise the string's own hash, in step with equals, which
   * compares the same strings.
   */
  public int hashCode() {
    return _value_ == null ? 0 : _value_.hashCode();
  }

  /**
   * The order of the puts has no effect on lookups because every key is distinct; a new constant
   * must also be added here, or fromValue will reject its string.
   */
  private static HashMap buildValueMap() {
    HashMap map = new HashMap();
    map.put(_VERSIONED_ARCHIVE, VERSIONED_ARCHIVE);
    map.put(_PDF_FORMAT, PDF_FORMAT);
    map.put(_GENERATED_FORMAT, GENERATED_FORMAT);
    map.put(_NO_ARCHIVE, NO_ARCHIVE);
    map.put(_REPLET, REPLET);
    map.put(_EXCEL_SHEET_FORMAT, EXCEL_SHEET_FORMAT);
    map.put(_XLS_FORMAT, XLS_FORMAT);
    map.put(_DEFAULT_ARCHIVE, DEFAULT_ARCHIVE);
    return map;
  }

  public String toString() { return _value_; }

  /**
   * Must stay after the constant declarations, because static fields are initialized in textual
   * order and buildValueMap reads those fields.
   */
  private static HashMap _table_ = buildValueMap();
}
