package fendato.report.io.excel;

import java.text.Format;
import java.util.Vector;

/**
 * The format table. The public addElement is a no-op, so entries come only through addFormat and
 * keep the indexes ccv assigns.
 */
public class FormatSeriesBiffElement extends MultiBiffElement {

  FormatSeriesBiffElement() {
    super(1054);
  }

  /**
   * add a format to the lists
   * @param format the Format will be added
   * @return the id of the added Format, if have the same format, return the same
   * id.
   */
  public int addFormat(Format format) {
    Vector v = super.getElements();

    if(format == null) {
      // A null format maps to index 0, the same value as FormatBiffElement.GENERAL.
      return 0;
    }

    for(int i=0; i<v.size(); i++) {
      FormatBiffElement fbe = (FormatBiffElement) v.elementAt(i);

      // Matching uses the converted Excel string, so formats that convert alike share one index.
      if(fbe.equals(format)) {
        return fbe.getIndex();
      }
    }

    super.addElement(FormatBiffElement.createFormatBiffElement(format, ccv));
    ccv ++;

    return (ccv - 1 < 0) ? 0 : (ccv - 1);
  }

  /**
   * add a string as format to the lists
   * @param fstring the formatstring will be added
   * @return the id of the added format, if have the same formatstring, return the same
   * id.
   */
  public int addFormat(String fstring) {
    Vector v = super.getElements();

    if(fstring == null) {
      return 0;
    }

    for(int i = 0; i < v.size(); i ++) {
      FormatBiffElement fbe = (FormatBiffElement) v.elementAt(i);

      if(fbe.equals(fstring)) {
        return fbe.getIndex();
      }
    }

    super.addElement(FormatBiffElement.createFormatBiffElement(fstring, ccv));
    ccv ++;

    return (ccv - 1 < 0) ? 0 : (ccv - 1);
  }

  /**
   * Ignored so that callers cannot add records that bypass the index numbering.
   */
  public void addElement(BiffElement be) {
    return;
  }

  // user defined formats start at index 50
  private int ccv = 50;
}
