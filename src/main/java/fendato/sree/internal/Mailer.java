package fendato.sree.internal;

public class Mailer {
}
