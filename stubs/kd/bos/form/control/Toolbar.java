/* Stand-in for the kd.bos platform (not the platform itself): a toolbar; its item clicks go to its listeners. */
package kd.bos.form.control;

public class Toolbar extends Control {
}
