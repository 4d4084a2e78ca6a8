/* Stand-in for the kd.bos platform (not the platform itself): a form plug-in. */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
