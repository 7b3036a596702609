package fendato.sree.internal;

public class NormalHandler {
}
