/*
 * Base for export helpers, holding the exporter set through setExporter.
 */
package fendato.report.io.viewsheet;

public class ExporterHelper {

  private VSExporter exporter;

  /**
   * Get exporter.
   */
  public VSExporter getExporter(){
    return exporter;
  }

  /**
   * Set Exporter.
   */
  public void setExporter(VSExporter exporter){
    this.exporter = exporter;
  }

}
