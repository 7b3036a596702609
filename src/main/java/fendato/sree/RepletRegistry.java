package fendato.sree;

public class RepletRegistry {
}
