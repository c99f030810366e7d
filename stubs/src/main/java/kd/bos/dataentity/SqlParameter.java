// Stand-in for the host's SQL parameter type.
package kd.bos.dataentity;

public class SqlParameter {
}
