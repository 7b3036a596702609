package fendato.graph.region;

/**
 * ContainerArea is an area the viewer lays other areas in.
 */
public interface ContainerArea {
}
