// Stand-in for the host's pooled task types.
package kd.bos.ext.fi.thread;

public enum TaskType {
    IEP_EVENT_CONSUME
}
