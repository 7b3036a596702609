package fendato.sree.schedule;

import java.rmi.Remote;

/**
 * A remote object whose reachability can be tested by a remote call. It
 * marks the scheduler's remote interface.
 */
public interface TestableRemote extends Remote {
}
