// Stand-in for Active Directory: UnboundID's in-memory directory server on localhost, schema checks off,
// seeded from stubs/directory.ldif. Like AD, it binds a userPrincipalName as well as a DN, takes a name with an
// empty password as an anonymous (unauthenticated) bind, keeps whenChanged current on add and modify, and never
// returns a password.
package com.sytavex.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class ActiveDirectory extends InMemoryOperationInterceptor {
    public static final int PORT = 10389;
    public static final String BASE_DN = "DC=corp,DC=example";
    private static final DateTimeFormatter WHEN_CHANGED =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss'.0Z'").withZone(ZoneOffset.UTC);

    private InMemoryDirectoryServer server;

    public static InMemoryDirectoryServer start(String ldifFile) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        // With the schema off, entries of any shape are accepted here, unlike AD, which refuses an
        // add that breaks its schema.
        config.setSchema(null);
        config.setGenerateOperationalAttributes(false);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), PORT, null));
        ActiveDirectory directory = new ActiveDirectory();
        config.addInMemoryOperationInterceptor(directory);
        directory.server = new InMemoryDirectoryServer(config);
        directory.server.importFromLDIF(true, ldifFile);
        directory.server.startListening();
        return directory.server;
    }

    // AD takes a userPrincipalName as the bind name: bind as the entry that carries it
    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        SimpleBindRequest bind = request.getRequest();
        // a name with an empty password is an unauthenticated bind, which AD answers with success as anonymous
        if (bind.getPassword().getValueLength() == 0) {
            request.setRequest(new SimpleBindRequest());
            return;
        }
        if (DN.isValidDN(bind.getBindDN())) {
            return;
        }
        SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB,
                Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
        // an unknown name is refused as wrong credentials, as AD does
        String dn = entry == null ? "CN=Unknown," + BASE_DN : entry.getDN();
        request.setRequest(new SimpleBindRequest(dn, bind.getPassword().getValue()));
    }

    @Override
    public void processAddRequest(InMemoryInterceptedAddRequest request) {
        AddRequest add = request.getRequest().duplicate();
        add.replaceAttribute("whenChanged", now());
        request.setRequest(add);
    }

    @Override
    public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
        ModifyRequest modify = request.getRequest().duplicate();
        modify.addModification(new Modification(ModificationType.REPLACE, "whenChanged", now()));
        request.setRequest(modify);
    }

    @Override
    public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
        Entry entry = result.getSearchEntry().duplicate();
        entry.removeAttribute("userPassword");
        result.setSearchEntry(entry);
    }

    private static String now() {
        return WHEN_CHANGED.format(Instant.now());
    }
}
