package fendato.sree.internal;

public class ParameterReplet {
}
