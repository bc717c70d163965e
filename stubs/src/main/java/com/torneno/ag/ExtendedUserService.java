/*
 * Stand-in for the platform's user service: an in-memory directory of users (uuid, username,
 * display name), shared by the whole host.
 */
package com.torneno.ag;

import com.torneno.type.refs.UserRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtendedUserService {
    public static final String ADMIN_UUID = "00000000-0000-0000-0000-000000000001";
    public static final String ADMIN_USERNAME = "Administrator";

    private static final Map<String, UserRef> BY_UUID = new ConcurrentHashMap<>();
    private static final Map<String, UserRef> BY_USERNAME = new ConcurrentHashMap<>();
    private static final Map<String, String> DISPLAY_NAMES = new ConcurrentHashMap<>();

    static {
        addUser(ADMIN_UUID, ADMIN_USERNAME, "Administrator");
    }

    public static UserRef addUser(String uuid, String username, String displayName) {
        UserRef user = new UserRef(uuid, username);
        BY_UUID.put(uuid, user);
        BY_USERNAME.put(username, user);
        DISPLAY_NAMES.put(uuid, displayName);
        return user;
    }

    public static UserRef getUserByUuid(String uuid) {
        return uuid == null ? null : BY_UUID.get(uuid);
    }

    public static UserRef getUserByUsername(String username) {
        return username == null ? null : BY_USERNAME.get(username);
    }

    /** The display name of each uuid, in order; null for an unknown user. */
    public String[] getUserDisplayNamesByUuids(String[] uuids) {
        String[] names = new String[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            names[i] = uuids[i] == null ? null : DISPLAY_NAMES.get(uuids[i]);
        }
        return names;
    }
}
