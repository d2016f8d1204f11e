/*
 * Checks that reads from two threads on one GroupService do not disturb each other's database
 * connections. One group is stored, then the test thread and a pool thread each read the group
 * list 300 times at the same time. A failed or empty read lowers that thread's total below 300,
 * and an exception in the pool thread comes back from get wrapped in an ExecutionException.
 */
package com.sytavex.databases;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sytavex.TestProgram;
import com.sytavex.domains.Group;
import com.sytavex.services.GroupService;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class H2JDBCTest {

    // the service thread syncs while the window reads: neither may close the other's connection
    @Test
    void twoThreadsUseTheDatabaseSideBySide() throws Exception {
        TestProgram.start();
        GroupService groupService = new GroupService();
        Group group = new Group();
        group.setDistinguishedName("CN=Ops,OU=Groups,DC=corp,DC=example");
        group.setName("Ops");
        // Exactly one group is stored, so each read returns size 1 and 300 reads add up to 300.
        groupService.createGroup(group);

        // The pool thread starts before the test thread's own loop, so the two loops overlap.
        CompletableFuture<Long> other = CompletableFuture.supplyAsync(() -> reads(groupService));
        assertEquals(300, reads(groupService));
        assertEquals(300, other.get());
    }

    // how many of 300 reads found the group
    private static long reads(GroupService groupService) {
        long found = 0;
        for (int i = 0; i < 300; i++) {
            // One stored group adds 1 per read.
            found += groupService.getGroups().size();
        }
        return found;
    }
}
