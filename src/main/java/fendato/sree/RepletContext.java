package fendato.sree;

public class RepletContext {
}
