/*
 * Distinct single-bit event masks that can be combined with bitwise OR.
 */
package fendato.sree.event;

public class EventMasks {
    public static final int SELECTION_EVENT_MASK = 256;
    public static final int MOUSE_ENTRY_EVENT_MASK = 512;
    public static final int MOUSE_CLICK_EVENT_MASK = 1024;
}
