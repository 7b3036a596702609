package fendato.graph.visual;

import fendato.graph.Visualizable;

/**
 * VisualObject is an object drawn in the plot area of a graph: an element
 * object or a sub graph (axes, titles and legends are guides, not visual
 * objects).
 */
public abstract class VisualObject implements Visualizable {
}
