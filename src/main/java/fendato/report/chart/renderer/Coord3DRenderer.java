package fendato.report.chart.renderer;

/**
 * Marks a renderer that draws in the coordinate of its name; the coordinate
 * accepts only the renderers that implement it.
 */
public interface Coord3DRenderer {
}
