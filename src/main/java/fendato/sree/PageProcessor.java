package fendato.sree;

public class PageProcessor {
}
