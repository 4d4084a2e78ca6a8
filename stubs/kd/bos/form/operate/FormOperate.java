/* Stand-in for the kd.bos platform (not the platform itself): an operation run on a form. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
