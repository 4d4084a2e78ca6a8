/* Stand-in for the kd.bos platform (not the platform itself): the base of bill form plug-ins; it hears the items of the bill's main toolbar "tbmain". */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");
    }
}
