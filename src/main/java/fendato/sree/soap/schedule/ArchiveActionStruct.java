package fendato.sree.soap.schedule;

import java.io.Serializable;

/**
 * An archive action of a scheduled task as a SOAP client sees it; the action carries no
 * values.
 */
public class ArchiveActionStruct implements Serializable {
}
