package fendato.sree.internal;

public class DataCycleManager {
}
