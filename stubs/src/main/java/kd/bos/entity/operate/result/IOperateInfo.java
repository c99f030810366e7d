// Stand-in for the host's per-bill operation message: the bill's pk and the message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
