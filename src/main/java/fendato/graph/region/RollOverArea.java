package fendato.graph.region;

/**
 * RollOverArea is an area the viewer highlights and shows a tip for when
 * the mouse moves over it.
 */
public interface RollOverArea {
}
