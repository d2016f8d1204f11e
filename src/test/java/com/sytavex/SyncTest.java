/*
 * Drives the sync pipeline end to end against the local directory server, a fresh H2 database and
 * the WorkhubApi class, whose groups, users and hierarchy-update count the tests read back. Each
 * test starts from TestProgram.start, which copies the config, starts those servers and recreates
 * the database, so no rows carry over between tests. The tests call the LDAP client and the group
 * and user services of Service directly, step by step, and then compare what reached the database
 * and the API. Config fields are static and shared, so a test that changes one restores it in a
 * finally block.
 */
package com.sytavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytavex.connections.LDAPClient;
import com.sytavex.domains.User;
import com.sytavex.services.AuthService;
import com.sytavex.services.UserService;
import com.sytavex.stubs.StandIns;
import com.sytavex.stubs.WorkhubApi;
import com.sytavex.utils.Config;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyncTest {
    /**
     * Service is a singleton, so every test works on the same instance; only the servers, database
     * and config are reset before each test.
     */
    private final Service service = Service.getInstance();

    @BeforeEach
    void freshProgram() throws Exception {
        TestProgram.start();
    }

    /**
     * A later item with the same key replaces an earlier one, and getString throws if an item
     * lacks the key.
     */
    private static Map<String, JSONObject> byKey(List<JSONObject> items, String key) {
        Map<String, JSONObject> map = new HashMap<>();
        items.forEach(item -> map.put(item.getString(key), item));
        return map;
    }

    // one round of Service.run
    private void round() throws Exception {
        // The local syncs run first, so the remote steps in the same round work from the rows just
        // read from the directory.
        service.ldapClient.syncLocalGroups();
        service.ldapClient.syncLocalUserDelta();
        service.groupService.createRemoteGroups();
        service.userService.createRemoteUsers();
        service.userService.updateRemoteUsersWithGroupsAndReportingTo();
        service.userService.syncLocalActiveUsersWithRemote();
    }

    @Test
    void wrongCredentialsKeepTheServiceFromStarting() {
        // The real secret is kept so the finally block can put it back for later tests that share
        // the static Config.
        String secret = Config.CLIENT_SECRET;
        Config.updateClientSecret("not-the-secret");
        // The cached token is dropped so startService must ask for a new one with the wrong secret
        // instead of reusing a valid token.
        AuthService.getInstance().resetAccessToken();
        try {
            assertEquals("Workhub API credentials are invalid", service.startService());
            assertFalse(service.isRunning());
        } finally {
            Config.updateClientSecret(secret);
            // Resetting again makes the next token request use the restored secret.
            AuthService.getInstance().resetAccessToken();
        }
    }

    @Test
    void storedRuntimeKeysAreLoadedAgainOnRestart() {
        AuthService.getInstance().resetAccessToken();
        // Clearing the field in memory shows that the value comes back from the config file that
        // loadConfig reads.
        Config.AUTH_USER_ID = null;
        Config.loadConfig();
        assertEquals("sytavex-sync", Config.AUTH_USER_ID);
    }

    // more than a page (500) of changed groups and users, which the directory returns in another order than changed
    @Test
    void everyChangedEntryPastAPageReachesTheDatabase() throws Exception {
        // The snapshot lets the finally block remove all 1200 added entries, so other tests see
        // only the seeded directory.
        InMemoryDirectoryServerSnapshot seed = StandIns.directory.createSnapshot();
        try {
            for (int i = 0; i < 600; i++) {
                String name = String.format("x%03d", i);
                // the later the name, the earlier the change
                String whenChanged = String.format("2025010112%02d%02d.0Z", (599 - i) / 60, (599 - i) % 60);
                String user = "CN=" + name + ",OU=Users,DC=corp,DC=example";
                StandIns.directory.add("dn: " + user, "objectClass: user", "objectCategory: person", "distinguishedName: " + user,
                        "userPrincipalName: " + name + "@corp.example", "givenName: X", "sn: " + name,
                        "userAccountControl: 512", "primaryGroupID: 513", "whenChanged: " + whenChanged);
                String group = "CN=" + name + ",OU=Groups,DC=corp,DC=example";
                StandIns.directory.add("dn: " + group, "objectClass: group", "objectCategory: group", "distinguishedName: " + group,
                        "cn: " + name, "whenChanged: " + whenChanged);
            }
            service.ldapClient.syncLocalGroups();
            service.ldapClient.syncLocalUserDelta();
            // 603 is the 600 added groups plus the 3 seeded ones; 604 is the 600 added users plus
            // the 4 seeded users that a sync stores, as ViewsTest lists them.
            assertEquals(603, service.groupService.getGroups().size());
            assertEquals(604, service.userService.getUsers().size());
        } finally {
            StandIns.directory.restoreSnapshot(seed);
        }
    }

    // an update the API refuses is sent again on the next round
    @Test
    void refusedRemoteUpdateIsSentAgain() {
        // The token is checked first, so a failure later points at the refused updates and not at
        // the login.
        assertTrue(AuthService.getInstance().getAccessToken() != null);
        UserService users = service.userService;
        users.upsertUser(LDAPClient.getInstance().getUser("bob@corp.example"));
        // The remote id is one the API does not know, so any update sent for this user is refused.
        users.updateLocalUserWithRemoteId("bob@corp.example", "unknown-to-the-api", User.State.LOCAL_AND_REMOTE);
        User carol = LDAPClient.getInstance().getUser("carol@corp.example");
        users.upsertUser(carol);
        users.updateLocalUserWithRemoteId("carol@corp.example", "unknown-to-the-api-too", User.State.ACTIVE);
        // A later whenChanged and a second upsert give this user a local change for the round to
        // send.
        carol.setLastUpdateTime("20250101000000.0Z");
        users.upsertUser(carol);

        users.updateRemoteUsersWithGroupsAndReportingTo();
        users.syncLocalActiveUsersWithRemote();
        // A refused update leaves the state where it was instead of advancing it.
        assertEquals(User.State.LOCAL_AND_REMOTE, users.getUserByUPN("bob@corp.example").getState());
        // The refused change stays marked dirty, so the next round picks it up again.
        assertTrue(users.getUserByUPN("carol@corp.example").getDirty());
    }

    @Test
    void directoryReachesTheApiThroughTheLocalDatabase() throws Exception {
        assertTrue(AuthService.getInstance().getAccessToken() != null);
        // The hierarchy-update count is read before the run, so the check below compares against
        // it rather than against zero.
        int hierarchyUpdates = WorkhubApi.hierarchyUpdates();
        // Service.init on an empty database, then a round
        service.ldapClient.syncLocalGroups();
        service.groupService.getRemoteGroupsAndUpdateWorkhubId();
        service.ldapClient.syncLocalUsers();
        service.userService.getRemoteUsersAndUpdateRemoteId();
        round();

        Map<String, JSONObject> groups = byKey(WorkhubApi.groups(), "name");
        // Only the 3 seeded directory groups exist, with no duplicates from running init and then
        // a round.
        assertEquals(3, groups.size());
        // Every local group must carry the id that the API gave the group of the same name.
        service.groupService.getGroups().forEach(group ->
                assertEquals(groups.get(group.getName()).getString("id"), group.getWorkhubId()));

        Map<String, JSONObject> users = byKey(WorkhubApi.users(), "email");
        // Sorting the keys makes the comparison independent of HashMap order.
        assertEquals(List.of("alice@corp.example", "bob@corp.example", "carol@corp.example"), users.keySet().stream().sorted().toList(),
                "the disabled user is not created");
        String aliceId = users.get("alice@corp.example").getString("id");
        JSONObject bob = users.get("bob@corp.example");
        assertEquals("ACTIVE", bob.getString("federatedState"));
        // The manager link is sent as the manager's remote id.
        assertEquals(aliceId, bob.getString("reportTo"));
        // Both sides are sorted strings, so the order in which the API stored the group ids does
        // not matter.
        assertEquals(List.of(groups.get("Domain Users").getString("id"), groups.get("Engineering").getString("id"), groups.get("Sales").getString("id")).stream().sorted().toList(),
                bob.getJSONArray("groups").toList().stream().map(Object::toString).sorted().toList());
        assertEquals(bob.getString("id"), service.userService.getUserByUPN("bob@corp.example").getWorkhubId());
        // Init plus one round must cause exactly one hierarchy update.
        assertEquals(hierarchyUpdates + 1, WorkhubApi.hierarchyUpdates());

        // a change in the directory reaches the API on the next round
        TestProgram.modifyDirectory("CN=Bob Builder,OU=Users,DC=corp,DC=example", "givenName", "Robert");
        round();
        assertEquals("Robert", byKey(WorkhubApi.users(), "email").get("bob@corp.example").getString("firstName"));
        // The change updates the existing remote user instead of creating a fourth one.
        assertEquals(3, WorkhubApi.users().size());
    }
}
