/* Stand-in for the kd.bos platform (not the platform itself): an operation that has run. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends EventObject {
    private final boolean success;

    public AfterDoOperationEventArgs(Object source, boolean success) {
        super(source);
        this.success = success;
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }
}
