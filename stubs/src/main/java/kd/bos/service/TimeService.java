// Stand-in for the host's time service, handed to the filter builder.
package kd.bos.service;

public class TimeService {
}
