package com.sytavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytavex.services.AuthService;
import com.sytavex.stubs.WorkhubApi;
import com.sytavex.utils.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyncTest {
    private final Service service = Service.getInstance();

    @BeforeEach
    void freshProgram() throws Exception {
        TestProgram.start();
    }

    private static Map<String, JSONObject> byKey(List<JSONObject> items, String key) {
        Map<String, JSONObject> map = new HashMap<>();
        items.forEach(item -> map.put(item.getString(key), item));
        return map;
    }

    // one round of Service.run
    private void round() throws Exception {
        service.ldapClient.syncLocalGroups();
        service.ldapClient.syncLocalUserDelta();
        service.groupService.createRemoteGroups();
        service.userService.createRemoteUsers();
        service.userService.updateRemoteUsersWithGroupsAndReportingTo();
        service.userService.syncLocalActiveUsersWithRemote();
    }

    @Test
    void wrongCredentialsKeepTheServiceFromStarting() {
        String secret = Config.CLIENT_SECRET;
        Config.updateClientSecret("not-the-secret");
        AuthService.getInstance().resetAccessToken();
        try {
            assertEquals("Workhub API credentials are invalid", service.startService());
            assertFalse(service.isRunning());
        } finally {
            Config.updateClientSecret(secret);
            AuthService.getInstance().resetAccessToken();
        }
    }

    @Test
    void directoryReachesTheApiThroughTheLocalDatabase() throws Exception {
        assertTrue(AuthService.getInstance().getAccessToken() != null);
        // Service.init on an empty database, then a round
        service.ldapClient.syncLocalGroups();
        service.groupService.getRemoteGroupsAndUpdateWorkhubId();
        service.ldapClient.syncLocalUsers();
        service.userService.getRemoteUsersAndUpdateRemoteId();
        round();

        Map<String, JSONObject> groups = byKey(WorkhubApi.groups(), "name");
        assertEquals(3, groups.size());
        service.groupService.getGroups().forEach(group ->
                assertEquals(groups.get(group.getName()).getString("id"), group.getWorkhubId()));

        Map<String, JSONObject> users = byKey(WorkhubApi.users(), "email");
        assertEquals(List.of("alice@corp.example", "bob@corp.example", "carol@corp.example"), users.keySet().stream().sorted().toList(),
                "the disabled user is not created");
        String aliceId = users.get("alice@corp.example").getString("id");
        JSONObject bob = users.get("bob@corp.example");
        assertEquals("ACTIVE", bob.getString("federatedState"));
        assertEquals(aliceId, bob.getString("reportTo"));
        assertEquals(List.of(groups.get("Domain Users").getString("id"), groups.get("Engineering").getString("id"), groups.get("Sales").getString("id")).stream().sorted().toList(),
                bob.getJSONArray("groups").toList().stream().map(Object::toString).sorted().toList());
        assertEquals(bob.getString("id"), service.userService.getUserByUPN("bob@corp.example").getWorkhubId());
        assertEquals(1, WorkhubApi.hierarchyUpdates());

        // a change in the directory reaches the API on the next round
        TestProgram.modifyDirectory("CN=Bob Builder,OU=Users,DC=corp,DC=example", "givenName", "Robert");
        round();
        assertEquals("Robert", byKey(WorkhubApi.users(), "email").get("bob@corp.example").getString("firstName"));
        assertEquals(3, WorkhubApi.users().size());
    }
}
