/* Stand-in for the kd.bos platform (not the platform itself): an organisation lookup, which may offer leaf organisations only. */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private boolean onlyLeaves;

    public void setIsOnlyDisplayOrgLeaves(boolean onlyLeaves) {
        this.onlyLeaves = onlyLeaves;
    }

    public boolean isOnlyDisplayOrgLeaves() {
        return onlyLeaves;
    }
}
