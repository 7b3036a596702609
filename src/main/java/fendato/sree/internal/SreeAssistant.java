package fendato.sree.internal;

public class SreeAssistant {
}
