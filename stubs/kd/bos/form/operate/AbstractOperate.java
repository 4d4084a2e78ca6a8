/* Stand-in for the kd.bos platform (not the platform itself): an operation of a form (save, submit, audit ...). */
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The kind of the operation; the stand-in's operations are of the kind their key names. */
    public String getType() {
        return operateKey;
    }

    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
