package fendato.sree.internal;

public class AJAXHttpServletRequest {
}
