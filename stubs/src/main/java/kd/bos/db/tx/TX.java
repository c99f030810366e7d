// Stand-in for the host's transaction manager: requiresNew opens a new transaction scope on this thread.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return TXHandle.open();
    }
}
