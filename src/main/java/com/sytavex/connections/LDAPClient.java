/*
 * Reads users and groups from an Active Directory style directory over JNDI and writes them to the
 * local store through UserService and GroupService, and checks a user's password by binding as
 * that user. Each public method opens its own context, from either the service account settings in
 * Config or the user's own credentials, and closes it in a finally block through close(). The two
 * delta syncs search for entries whose whenChanged is at or after a timestamp kept in Config, take
 * at most 500 entries per search, and save the newest timestamp reached after every page.
 * syncLocalUsers instead reads every user with the paged results control.
 */
package com.sytavex.connections;

import com.sytavex.domains.AdAttribute;
import com.sytavex.domains.Group;
import com.sytavex.domains.User;
import com.sytavex.services.GroupService;
import com.sytavex.services.UserService;
import com.sytavex.utils.Config;
import com.sytavex.utils.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPClient {


    private static final Logger logger = LoggerFactory.getLogger(LDAPClient.class);

    /**
     * Holds no fields besides the logger; every method builds and closes its own context.
     */
    private static final LDAPClient instance = new LDAPClient();

    // get the singleton instance of the LDAPClient class
    public static LDAPClient getInstance() {
        return instance;
    }


    // Authenticate user against LDAP server; throws if the bind fails
    public void authenticateUser(String email, String password) {
        // a bind with an empty password is an unauthenticated bind, which the directory may accept
        if (password == null || password.isEmpty()) {
            // Rejected with the same message as a wrong password, so callers cannot tell the two
            // apart.
            throw new RuntimeException("Username or password is incorrect");
        }
        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, Config.LDAP_HOST);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "follow"); // or ignore in case of referrals
        // The given value is sent unchanged as the bind name, so it must be a form the directory
        // accepts for binding.
        env.put(Context.SECURITY_PRINCIPAL, email);
        env.put(Context.SECURITY_CREDENTIALS, password);

        try {
            // Creating the context performs the bind; nothing is read, so success alone means the
            // credentials were accepted, and the context is closed at once.
            DirContext ctx = new InitialDirContext(env);
            ctx.close();
        } catch (AuthenticationException ae) {
            // A rejected bind and any other directory failure, such as an unreachable host, give
            // different messages in the same unchecked exception type.
            throw new RuntimeException("Username or password is incorrect");
        } catch (NamingException e) {
            throw new RuntimeException("Error authenticating user");
        }
    }


    // Get User from AD by userPrincipalName using the admin context
    public User getUser(String userPrincipalName) {
        LdapContext ctx = null;
        NamingEnumeration answer = null;
        try {

            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(new String[]{"*"});
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Time limit is in milliseconds (5000 = 5 s); the count limit of 1 keeps only the
            // first match.
            searchControls.setTimeLimit(5000);
            searchControls.setCountLimit(1);

            ctx = getAdminCtx();
            // No sort or paging controls are sent with this search.
            ctx.setRequestControls(null);

            // The value is escaped, so a name holding *, ( or ) cannot widen or reshape the
            // filter; e.g. "a*@x" becomes "a\2a@x".
            answer = ctx.search(Config.LDAP_BASE_DN, "(&((objectClass=user)(objectCategory=person)(userPrincipalName=" + escapeFilterValue(userPrincipalName) + ")))", searchControls);

            User user = null;
            if (answer.hasMore()) {

                SearchResult result = (SearchResult) answer.next();
                user = mapUser(result);
            }

            return user;

        } catch (NamingException e) {
            logger.error("Error getting user " + userPrincipalName + " from ldap:- " + e.getMessage());
            // No match and a directory error both return null; the error is only logged.
            return null;
        } finally {
            close(answer, ctx);
        }
    }


    // Get User from AD
    public User getUserByEmail(String email) {
        DirContext ctx = null;
        NamingEnumeration answer = null;
        try {

            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(new String[]{"*"});
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setTimeLimit(5000);
            searchControls.setCountLimit(1);

            // Unlike getUser, this context follows referrals and has a one second read timeout
            // from ldapConnection.
            ctx = new InitialDirContext(ldapConnection());

            answer = ctx.search(Config.LDAP_BASE_DN, "(&((objectClass=user)(objectCategory=person)(userPrincipalName=" + escapeFilterValue(email) + ")))", searchControls);

            User user = null;
            if (answer.hasMore()) {

                SearchResult result = (SearchResult) answer.next();
                user = mapUser(result);
                // Besides mapping, every attribute is written to the debug log.
                Attributes attributes = result.getAttributes();

                // This part is to print the attributes of the user
                printAttributes(attributes);

            }
            return user;
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(answer, ctx);
        }
    }

    /**
     * Lists each attribute of the first user with the given UPN as a name and text value; only the
     * first value of a multi-valued attribute is kept, except memberOf, whose values are joined
     * with "|". Returns an empty list when no user matches and null on a directory error.
     */
    public List<AdAttribute> getUserADAttributesByEmail(String email) {
        List<AdAttribute> adAttributes = new ArrayList<>();
        DirContext ctx = null;
        NamingEnumeration answer = null;
        try {

            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(new String[]{"*"});
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // A 100 ms limit, much shorter than the 5 s used by the other single-user lookups.
            searchControls.setTimeLimit(100);
            searchControls.setCountLimit(1);

            ctx = new InitialDirContext(ldapConnection());
            answer = ctx.search(Config.LDAP_BASE_DN,
                    "(&((objectClass=user)(objectCategory=person)(userPrincipalName=" + escapeFilterValue(email) + ")))",
                    searchControls);

            if (answer.hasMoreElements()) {
                SearchResult result = (SearchResult) answer.next();
                Attributes attributes = result.getAttributes();
                NamingEnumeration<String> attributeIds = attributes.getIDs();
                while (attributeIds.hasMore()) {

                    String attributeId = attributeIds.next();
                    if (attributeId.equals("memberOf")) {
                        adAttributes.add(
                                new AdAttribute(attributeId, getMemberOf(attributes))
                        );
                    } else {
                        adAttributes.add(
                                new AdAttribute(attributeId, attributes.get(attributeId).get().toString())
                        );
                    }
                }
            }
            return adAttributes;

        } catch (NamingException e) {
            logger.error("Error getting user attributes:- {}", e.getMessage());
            return null;
        } finally {
            close(answer, ctx);
        }
    }

    /**
     * Binds with the service account from Config and ignores referrals; returns an LdapContext so
     * callers can set request controls on it.
     */
    private LdapContext getAdminCtx() throws NamingException {
        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, Config.LDAP_HOST);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "ignore");
        env.put(Context.SECURITY_PRINCIPAL, Config.LDAP_USER);
        env.put(Context.SECURITY_CREDENTIALS, Config.LDAP_PASSWORD);
        return new InitialLdapContext(env, null);
    }

    // close a search's results, then its context: the connection stays open while either is open
    private void close(NamingEnumeration answer, Context ctx) {
        try {
            // Either may be null when the failure came before the search or before the context was
            // made.
            if (answer != null) {
                answer.close();
            }
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException e) {
            // Close errors are logged, not thrown, so they never replace the value or exception
            // leaving the caller's try.
            logger.error("error occured while closing the ldap connection:- " + e.getMessage());
        }
    }

    // Method to create new connection to LDAP server
    private Hashtable<Object, Object> ldapConnection() throws NamingException {
        // Builds only the environment: the bind happens when a context is created from it, so the
        // debug message below is logged before any connection is tried.
        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, Config.LDAP_HOST);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.REFERRAL, "follow");
        env.put(Context.SECURITY_PRINCIPAL, Config.LDAP_USER);
        env.put(Context.SECURITY_CREDENTIALS, Config.LDAP_PASSWORD);
        // JNDI LDAP provider property: a read waiting more than 1000 ms fails with a
        // NamingException.
        env.put("com.sun.jndi.ldap.read.timeout", "1000");
        logger.debug("Connection Successful.");
        return env;
    }

    // Escape special characters in a value placed inside an LDAP search filter
    private String escapeFilterValue(String value) {
        // null is passed on, and string concatenation then puts the text "null" into the filter.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Each filter-special character becomes a backslash and its two hex digits, as in RFC
            // 4515; e.g. "(a)" becomes "\28a\29". Each input character is handled once, so
            // backslashes added here are not escaped again.
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    // Get users that changed after the last check and perform syncing
    // All the returned list will be synced with the database
    // Basically, all the updated and new users will be inserted/updated in database
    public void syncLocalUserDelta() throws NamingException, SQLException, IOException {
        logger.info("Starting syncLocalUserDelta");
        boolean morePages = true;
        String[] attrIDs = {"*"};
        UserService userService = new UserService();

        // whenChanged is a generalized time string; the search returns entries changed at or after
        // this value.
        String lastUserChecked = Config.LAST_USER_CHECKED; // Get last user check/sync timestamp from config file
        int numberOfUsers = 0;
        while (morePages) {
            morePages = false;
            // Each page is a fresh connection and search, restarting from the newest timestamp the
            // previous page reached.
            LdapContext ctx = new InitialLdapContext(ldapConnection(), null);
            NamingEnumeration answer = null;
            try {
                // oldest change first, so that a page ends at a time that the next page starts from
                ctx.setRequestControls(new Control[]{new SortControl("whenChanged", Control.NONCRITICAL)});
                SearchControls searchControls = new SearchControls();
                searchControls.setReturningAttributes(attrIDs);
                searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

                // Allows 501 entries so a 501st can be seen without being used: with 501 or more
                // matches, 500 are upserted and morePages is set; with exactly 500, count stops at
                // 500 and the loop ends.
                searchControls.setCountLimit(501);
                searchControls.setTimeLimit(1000);

                answer = ctx.search(Config.LDAP_BASE_DN,
                        "(&((objectClass=user)(objectCategory=person)(whenChanged>=" + lastUserChecked + ")))", searchControls);

                logger.debug("searching for users with whenChanged>=" + lastUserChecked);
                int count = 0;

                try {

                    while (answer.hasMore()) {

                        // The 501st entry is not consumed; its whenChanged is at or after the
                        // saved timestamp, so the next page finds it again.
                        if (++count == 501) {
                            morePages = true;
                            break;
                        } else {
                            SearchResult result = (SearchResult) answer.next();
                            User user = mapUser(result);
                            // Counts only upserts that return a value.
                            if (userService.upsertUser(user) != null) {
                                numberOfUsers++;
                            }
                            // With the ascending sort this ends on the newest change in the page;
                            // entries sharing that exact time are read again by the next page.
                            lastUserChecked = user.getLastUpdateTime();
                        }
                    }

                } catch (SizeLimitExceededException | PartialResultException e) {
                    // A size or referral error ends this page quietly; the timestamp reached so
                    // far is still saved below.
                    logger.error("error occure while fetching users:- " + e.getMessage());
                }

                // Only after the last page is one second added, so the final entries are not read
                // again next run; between pages the time is kept as is so ties are not skipped.
                if (!morePages) {
                    // Add a second to lastUserChecked to avoid duplicate
                    lastUserChecked = Util.addSecondToTimestamp(lastUserChecked);
                }

                logger.debug("whenChanged: " + lastUserChecked);
                // Saved after every page, so a later run, or the next cycle after a failed page,
                // resumes from the last timestamp reached.
                Config.updateLastUserChecked(lastUserChecked);
            } finally {
                close(answer, ctx);
            }
        }
        logger.debug("Number of users created: " + numberOfUsers);
    }


    // sync all the users in ad with the embedded users table
    public void syncLocalUsers() {
        // Reads every user, ignoring timestamps, and upserts each one; failures are logged and end
        // the scan, leaving earlier upserts in place.
        logger.info("Syncing local users with AD");

        UserService userService = new UserService();

        String searchFilter = "(&(objectClass=user)(objectCategory=person))";

        //This is the page size for the search
        int pageSize = 500;

        InitialLdapContext ctx = null;
        NamingEnumeration<SearchResult> results = null;
        try {
            //-----Code to connect to LDAP with paged results----------------------
            ctx = new InitialLdapContext(ldapConnection(), null);
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setDerefLinkFlag(false);
            // 100 ms time limit for each page request.
            searchControls.setTimeLimit(100);

            //Only sending one control here at the moment: the PagedResultsControl
            //The "true" value means make this control critical (i.e. operation must
            //fail if the control is not recognised or supported
            Control[] pageControls = {new PagedResultsControl(pageSize, true)};
            // Marked critical, so a server without paged results support fails the search rather
            // than returning a capped set.
            ctx.setRequestControls(pageControls);

            byte[] cookie = null;
            boolean hasMoreResults = true;

            //Loop around until has more results is false
            while (hasMoreResults) {
                //This is the search operation using the existing filter and search controls
                results = ctx.search(Config.LDAP_BASE_DN, searchFilter, searchControls);

                //This is the search result
                while (results.hasMoreElements()) {
                    SearchResult searchResult = results.nextElement();
                    // Convert each user searchResult into User object
                    User user = mapUser(searchResult);
                    // Upsert the user to the database
                    userService.upsertUser(user);
                }

                //Check the response controls
                Control[] controls = ctx.getResponseControls();
                // The server's cookie marks where the next page starts; an empty cookie ends
                // paging.
                if (controls != null) {
                    for (Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl pageControl = (PagedResultsResponseControl) control;
                            cookie = pageControl.getCookie();
                            hasMoreResults = (cookie != null && cookie.length > 0);
                            break;
                        }
                    }
                }

                //re-send the request controls if necessary
                if (hasMoreResults) {
                    // The same page size is sent with the returned cookie to ask for the following
                    // page.
                    pageControls = new Control[]{new PagedResultsControl(pageSize, cookie, true)};
                    ctx.setRequestControls(pageControls);
                }

                // Each page's results are closed before the next search; close() in the finally
                // block closes the last one again.
                results.close();
            }

        } catch (NamingException e) {
            logger.error("error occured while fetching users from ldap:- " + e.getMessage());
        } catch (IOException e) {
            logger.error("error occured while fetching users from ldap:- " + e.getMessage());
        } finally {
            close(results, ctx);
        }
    }


    // Get groups that changed after the last check and perform syncing
    // All the returned list will be synced with the database
    // Basically, all the updated and new groups will be inserted/updated in database
    public void syncLocalGroups() throws NamingException, SQLException, IOException {
        // Same page and timestamp scheme as syncLocalUserDelta, using Config.LAST_GROUP_CHECKED
        // and five group attributes.
        logger.info("Syncing local groups...");
        GroupService groupService = new GroupService();

        String[] attrIDs = {"distinguishedName", "cn", "whenChanged", "whenCreated", "description"};
        boolean morePages = true;
        String lastGroupChecked = Config.LAST_GROUP_CHECKED;
        int numberOfGroups = 0;
        while (morePages) {
            morePages = false;
            LdapContext ctx = new InitialLdapContext(ldapConnection(), null);
            NamingEnumeration answer = null;
            try {
                // oldest change first, so that a page ends at a time that the next page starts from
                ctx.setRequestControls(new Control[]{new SortControl("whenChanged", Control.NONCRITICAL)});
                SearchControls searchControls = new SearchControls();
                searchControls.setReturningAttributes(attrIDs);
                searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                searchControls.setTimeLimit(1000);
                searchControls.setCountLimit(501);
                answer = ctx.search(Config.LDAP_BASE_DN, "(&(objectCategory=group)(whenChanged>=" + lastGroupChecked + "))", searchControls);

                logger.debug("searching for users with whenChanged>=" + lastGroupChecked);
                int count = 0;
                try {
                    while (answer.hasMore()) {
                        // Unlike the user loop, the 501st entry is read before the count check,
                        // but it is dropped, not upserted, and found again by the next page.
                        SearchResult searchResult = (SearchResult) answer.next();
                        Attributes attributes = searchResult.getAttributes();

                        if (++count == 501) {
                            morePages = true;
                            break;
                        } else {
                            // description may be missing; it is truncated to 254 characters
                            String description = getValue(attributes, "description");
                            // E.g. a 300 character description keeps its first 254 characters; a
                            // missing one becomes empty.
                            description = description == null ? "" : description.substring(0, Math.min(description.length(), 254));

                            Group group = new Group();
                            group.setDistinguishedName(getValue(attributes, "distinguishedName"));
                            group.setName(getValue(attributes, "cn"));
                            group.setLastUpdateTime(getValue(attributes, "whenChanged"));
                            group.setDescription(description);
                            if (groupService.upsertGroup(group) != null) {
                                // count the groups written to the embedded database/table
                                numberOfGroups++;
                            }
                            // Moves to this group's whenChanged, the newest so far under the
                            // ascending sort.
                            lastGroupChecked = getValue(attributes, "whenChanged");

                        }
                    }
                } catch (SizeLimitExceededException | PartialResultException e) {
                    logger.error("error occure while fetching groups:- " + e.getMessage());
                }

                if (!morePages) {
                    // Add a second to lastGroupChecked to avoid duplicate check/syncs on next service runs
                    lastGroupChecked = Util.addSecondToTimestamp(lastGroupChecked);
                }

                logger.debug("whenChanged: " + lastGroupChecked);
                // Saved after every page, as in the user sync.
                Config.updateLastGroupChecked(lastGroupChecked);
            } finally {
                close(answer, ctx);
            }

            logger.debug("More pages: " + morePages);
        }
        logger.debug("Number of groups created: " + numberOfGroups);
    }


    // Print all the attributes of a user
    private void printAttributes(Attributes attributes) throws NamingException {
        // Logs each attribute at debug level: memberOf as its values joined with "|", others as
        // their first value.
        NamingEnumeration<String> attributeIds = attributes.getIDs();
        while (attributeIds.hasMore()) {

            String attributeId = attributeIds.next();
            if (attributeId.equals("memberOf")) {
                logger.debug(getMemberOf(attributes));
            } else {
                logger.debug(attributeId + " : " + attributes.get(attributeId).get());
            }
        }
    }

    /**
     * Only the first value of a multi-valued attribute is returned; a missing attribute gives
     * null.
     */
    private String getValue(Attributes attributes, String key) throws NamingException {
        Attribute attribute = attributes.get(key);
        return attribute != null ? attribute.get().toString() : null;
    }


    // Map user attributes from AD to User object
    private User mapUser(SearchResult result) throws NamingException {
        Attributes attributes = result.getAttributes();
        User user = new User();
        user.setUserPrincipalName(getValue(attributes, "userPrincipalName"));
        user.setDistinguishedName(getValue(attributes, "distinguishedName"));
        user.setEmail(getValue(attributes, "userPrincipalName"));
        user.setFirstName(getValue(attributes, "givenName"));
        user.setLastName(getValue(attributes, "sn"));
        user.setManagerDistinguishedName(getValue(attributes, "manager"));
        user.setLastUpdateTime(getValue(attributes, "whenChanged"));
        user.setGroups(getMemberOf(attributes));
        // userAccountControl and primaryGroupID must be present: a missing one gives null, and
        // Integer.parseInt(null) throws NumberFormatException, which the NamingException handlers
        // in the callers do not catch.
        user.setUserAccountControl(Integer.parseInt(getValue(attributes, "userAccountControl")));
        user.setPrimaryGroupId(Integer.parseInt(getValue(attributes, "primaryGroupID")));
        user.setDirty(Boolean.TRUE);

        // A configured EMAIL_FIELD replaces the UPN email set above, and gives null when that
        // attribute is missing, even if a UPN exists.
        if (Config.EMAIL_FIELD != null && !Config.EMAIL_FIELD.isEmpty()) {
            user.setEmail(getValue(attributes, Config.EMAIL_FIELD));
        } else {
            user.setEmail(getValue(attributes, "userPrincipalName"));
        }
        // Each configured custom field names a directory attribute read as its first value; an
        // unset field leaves that User value untouched.
        if (Config.CUSTOM_FIELD_01 != null) {
            user.setCustomF01(getValue(attributes, Config.CUSTOM_FIELD_01));
        }
        if (Config.CUSTOM_FIELD_02 != null) {
            user.setCustomF02(getValue(attributes, Config.CUSTOM_FIELD_02));
        }
        if (Config.CUSTOM_FIELD_03 != null) {
            user.setCustomF03(getValue(attributes, Config.CUSTOM_FIELD_03));
        }
        if (Config.CUSTOM_FIELD_04 != null) {
            user.setCustomF04(getValue(attributes, Config.CUSTOM_FIELD_04));
        }
        if (Config.CUSTOM_FIELD_05 != null) {
            user.setCustomF05(getValue(attributes, Config.CUSTOM_FIELD_05));
        }

        return user;
    }

    // returns the group names of a user in string format
    private String getMemberOf(Attributes attributes) throws NamingException {
        // memberOf values are group DNs, which contain commas, so they are joined with "|"; e.g.
        // two groups give "CN=A,...|CN=B,...". Returns null when the user has no memberOf.
        Attribute attribute = attributes.get("memberOf");
        if (attribute != null) {
            int size = attribute.size();
            String[] groups = new String[size];
            for (int i = 0; i < size; i++) {
                groups[i] = (String) attribute.get(i);
            }
            return String.join("|", groups);
        }
        return null;
    }
}
