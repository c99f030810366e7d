// Stand-in for the host's business event.
package kd.bos.bec.model;

public class KDBizEvent {
}
