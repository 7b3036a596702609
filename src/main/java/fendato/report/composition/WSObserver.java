package fendato.report.composition;

/**
 * A part of a worksheet client that is told of the asset events the client
 * fires (WSContext.fireAssetEvent), so that one sender can be left out.
 */
public interface WSObserver {
}
