/* Stand-in for the kd.bos platform (not the platform itself): rows of an entry that were deleted. */
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
