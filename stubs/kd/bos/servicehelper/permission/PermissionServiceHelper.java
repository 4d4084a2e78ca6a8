/*
 * Stand-in for the kd.bos platform (not the platform itself): permissions. This stand-in keeps no
 * permission data of its own: a user holds every permission item on the organisations the user
 * belongs to (bos_user's entry rows).
 */
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.servicehelper.user.UserServiceHelper;

public class PermissionServiceHelper {
    public static List<Long> getAllPermOrgs(long userId, String entity, String permItem) {
        return UserServiceHelper.getOrgsUserJoin(userId);
    }
}
