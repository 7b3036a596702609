package fendato.sree.internal;

public class RMICallThread {
}
