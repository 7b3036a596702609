package fendato.sree.internal;

public class QueuedRepletInfo {
}
