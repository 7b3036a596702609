package fendato.sree.internal;

public class AnalyticRegistry {
}
