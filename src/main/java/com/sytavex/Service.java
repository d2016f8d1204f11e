package com.sytavex;

import com.sytavex.connections.LDAPClient;
import com.sytavex.services.AuthService;
import com.sytavex.services.GroupService;
import com.sytavex.services.UserService;
import com.sytavex.utils.Util;

// The Service class is a singleton class that runs the main service of the application
public class Service extends Thread {

    /**
     * Created eagerly when the class loads, and the constructor is private, so this is the only
     * instance and the thread can be started at most once.
     */
    private static final Service instance = new Service();
    UserService userService;
    GroupService groupService;
    LDAPClient ldapClient;
    private boolean isRunning = false;

    private Service() {
        super("Service");
        userService = new UserService();
        groupService = new GroupService();
        ldapClient = new LDAPClient();
    }

    // singleton class so that only one instance of the class exist
    public static Service getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return isRunning;
    }

    // start the service; the thread sets isRunning only once it runs, so a second call may come before that
    public synchronized String startService() {
        // A Thread can be started only once, and a second start() throws
        // IllegalThreadStateException. Both flags are checked under this method's lock.
        if (isRunning || isAlive()) {
            return "Service is already running";
        }
        if(AuthService.getInstance().getAccessToken() == null) {
            return "Workhub API credentials are invalid";
        }
        this.start();
        return "Service started";
    }

    // This is the main loop of the Service
    @Override
    public void run() {
        isRunning = true;
        init();

        // Never exits. A failing step is printed, the later steps of that pass are skipped, and
        // the whole pass retries after 60 seconds. AD is read into the local tables before
        // anything is pushed remotely.
        while (true) {
            try {
                ldapClient.syncLocalGroups(); // Sync local groups with AD (newly created groups and groups with changes)
                ldapClient.syncLocalUserDelta(); // Sync local users with AD (newly created users and users with changes)
                // Above 2 methods will only sync the local database with AD
                groupService.createRemoteGroups(); // Create new groups in Sytavex
                userService.createRemoteUsers(); // Create new users in Sytavex
                // Above 2 methods will sync the local database with Sytavex
                userService.updateRemoteUsersWithGroupsAndReportingTo(); // Update remote users with groups and reporting to
                userService.syncLocalActiveUsersWithRemote(); // Sync active local users with remote

            } catch (Exception e) {
                e.printStackTrace();
            }

            Util.wait(60);
        }
    }


    /**
     * Both counts are read before either block runs, so loading one table does not change the
     * other block's test.
     */
    private void init() {
        // Initial loading of data to the database and the application
        int initUserCount = userService.getUsers().size();
        int initGroupCount = groupService.getGroups().size();
        try {
            // If the application has no local users, load the groups from AD and fetch their Sytavex ids
            if (initUserCount == 0) {
                ldapClient.syncLocalGroups();
                groupService.getRemoteGroupsAndUpdateWorkhubId();
            }
            // If the application has no local groups, load the users from AD and fetch their Sytavex ids
            if (initGroupCount == 0) {
                ldapClient.syncLocalUsers();
                userService.getRemoteUsersAndUpdateRemoteId();
            }

            // An extra minute of waiting only on a first run where both tables were empty.
            if (initUserCount == 0 && initGroupCount == 0) {
                Util.wait(60);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
