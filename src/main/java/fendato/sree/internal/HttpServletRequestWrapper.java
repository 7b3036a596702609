package fendato.sree.internal;

public class HttpServletRequestWrapper {
}
