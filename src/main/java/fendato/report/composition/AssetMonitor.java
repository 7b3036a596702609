package fendato.report.composition;

import java.rmi.Remote;

/**
 * AssetMonitor is a viewsheet service that the report server binds in the
 * RMI registry as the data change server ("DataChangeServer"), so that one
 * server instance is found by the others.
 */
public interface AssetMonitor extends Remote {
}
