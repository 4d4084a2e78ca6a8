/* Stand-in for the kd.bos platform (not the platform itself): calls a method of a control on the client. */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);

    /** Asks the client for an action (e.g. "setShortCuts"); the stand-in has no client, whose keys a scenario plays as custom events. */
    default void addAction(String action, Object param) {
    }
}
