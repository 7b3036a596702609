package fendato.report.pdf;

import fendato.report.Paintable;

/**
 * A graphics that writes a PDF document. Form fields painted on it are
 * offered to it first, so that it can write them as fields of the PDF
 * form instead of their pictures.
 */
public interface PDFDevice {
   /**
    * Add a form field (a field painter paintable) to the document.
    * @return true if the field is written as a PDF form field, false to have
    * it painted.
    */
   public boolean addField(Paintable field);
}
