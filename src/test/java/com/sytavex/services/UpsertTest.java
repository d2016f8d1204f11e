/*
 * Checks that upserts store new groups and users, skip those whose attributes did not change, and
 * update those that did. Groups are looked up by DN and users by userPrincipalName, so a changed
 * email updates the same row. Each test gets an empty database from TestProgram.start. An upsert
 * returns null when it stores nothing and a non-null value when it inserts or updates.
 */
package com.sytavex.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sytavex.TestProgram;
import com.sytavex.domains.Group;
import com.sytavex.domains.User;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpsertTest {
    private final GroupService groupService = new GroupService();
    private final UserService userService = new UserService();

    @BeforeEach
    void freshDatabase() throws Exception {
        TestProgram.start();
    }

    /**
     * Every group built here has the same DN and name, so repeated upserts hit one row; only the
     * description and whenChanged vary.
     */
    private static Group group(String description, String whenChanged) {
        Group group = new Group();
        group.setDistinguishedName("CN=Ops,OU=Groups,DC=corp,DC=example");
        group.setName("Ops");
        group.setDescription(description);
        group.setLastUpdateTime(whenChanged);
        return group;
    }

    /**
     * Every user has the same userPrincipalName and DN; 514 is an account control with the
     * disabled bit set, which is why stored users show as Disabled.
     */
    private static User user(String email, String firstName, String whenChanged) {
        User user = new User();
        user.setUserPrincipalName("erin@corp.example");
        user.setDistinguishedName("CN=Erin,OU=Users,DC=corp,DC=example");
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName("Example");
        user.setUserAccountControl(514);
        user.setLastUpdateTime(whenChanged);
        return user;
    }

    @Test
    void groupIsInsertedThenSkippedUntilItChanges() {
        assertNotNull(groupService.upsertGroup(group("Operations", "20240101000000.0Z")));
        assertEquals("Operations", groupService.getGroup("CN=Ops,OU=Groups,DC=corp,DC=example").getDescription());

        groupService.updateGroupWithWorkhubId("CN=Ops,OU=Groups,DC=corp,DC=example", "remote-1");
        // A later whenChanged alone is not a change: with the same description, the upsert stores
        // nothing.
        assertNull(groupService.upsertGroup(group("Operations", "20240102000000.0Z")), "unchanged attributes are skipped");

        assertNotNull(groupService.upsertGroup(group("Operations team", "20240103000000.0Z")));
        Group stored = groupService.getGroup("CN=Ops,OU=Groups,DC=corp,DC=example");
        assertEquals("Operations team", stored.getDescription());
        // An update from the directory keeps the remote id that was set earlier.
        assertEquals("remote-1", stored.getWorkhubId());
        assertEquals(1, groupService.getGroups().size());
        // Searching for "OPS" finds "Ops".
        assertEquals(1, groupService.getGroups("OPS").size(), "search ignores case");
    }

    @Test
    void userIsInsertedThenSkippedUntilItChanges() {
        assertNotNull(userService.upsertUser(user("erin@corp.example", "Erin", "20240101000000.0Z")));
        User stored = userService.getUserByUPN("erin@corp.example");
        // A newly stored user starts as LOCAL_ONLY, with its status derived from the account
        // control.
        assertEquals(User.State.LOCAL_ONLY, stored.getState());
        assertEquals("Disabled", stored.getStatus());

        // The same data with the same whenChanged is skipped.
        assertNull(userService.upsertUser(user("erin@corp.example", "Erin", "20240101000000.0Z")), "unchanged user is skipped");

        assertNotNull(userService.upsertUser(user("erin@corp.example", "Erina", "20240105000000.0Z")));
        assertEquals("Erina", userService.getUserByUPN("erin@corp.example").getFirstName());

        // the directory gave the user a new address
        assertNotNull(userService.upsertUser(user("erin.example@corp.example", "Erina", "20240106000000.0Z")));
        // The email changed but the UPN did not, so the existing row is updated rather than a
        // second one added.
        assertEquals("erin.example@corp.example", userService.getUserByUPN("erin@corp.example").getEmail());
        assertEquals(1, userService.getUsers().size());
    }

    // the groups of a user in many groups run past 1024 characters
    @Test
    void userInManyGroupsIsStored() {
        User user = user("erin@corp.example", "Erin", "20240101000000.0Z");
        // Each DN is 54 characters long, so 30 of them with 29 separators make 1649 characters,
        // past 1024.
        user.setGroups(String.join("|", Collections.nCopies(30, "CN=Engineering Team Leads,OU=Groups,DC=corp,DC=example")));
        assertNotNull(userService.upsertUser(user));
        // The whole string must come back unchanged, not cut short.
        assertEquals(user.getGroups(), userService.getUserByUPN("erin@corp.example").getGroups());
    }

    @Test
    void invalidUserIsRefused() {
        // A missing email, an email without @, and an empty first name each make the upsert return
        // null and store nothing.
        assertNull(userService.upsertUser(user(null, "Erin", "20240101000000.0Z")));
        assertNull(userService.upsertUser(user("erin.corp.example", "Erin", "20240101000000.0Z")));
        assertNull(userService.upsertUser(user("erin@corp.example", "", "20240101000000.0Z")));
        assertEquals(0, userService.getUsers().size());
    }
}
