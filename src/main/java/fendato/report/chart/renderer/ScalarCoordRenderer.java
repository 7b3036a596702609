package fendato.report.chart.renderer;

/**
 * A renderer that draws in a scalar coordinate, where the x axis holds the
 * data points of the datasets; the coordinate accepts only the renderers
 * that implement it.
 */
public interface ScalarCoordRenderer {
   /**
    * Set the number of data points shown on the x axis.
    * @param count the number of visible data points.
    */
   public void setVisibleDatapoints(int count);
}
