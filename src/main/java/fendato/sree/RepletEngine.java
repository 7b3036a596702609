package fendato.sree;

public class RepletEngine {
}
