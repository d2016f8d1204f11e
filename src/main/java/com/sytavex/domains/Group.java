/*
 * A mutable holder for one group's synced attributes plus its Workhub id and last update time,
 * filled field by field through setters. Only hashCode is overridden, not equals, so hash-based
 * collections still match groups by identity.
 */
package com.sytavex.domains;

public class Group {
    private String distinguishedName;
    private String name;
    private String description;
    private String workhubId;
    private String lastUpdateTime;

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWorkhubId() {
        return workhubId;
    }

    public void setWorkhubId(String workhubId) {
        this.workhubId = workhubId;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    // hash over the synced attributes, used to detect changes
    @Override
    public int hashCode() {
        // Only the distinguished name, name and description feed the hash, so a new id or update
        // time never changes it. A null field joins as the text "null". The parts have no
        // separator, so a name "ab" with description "c" hashes like "a" with "bc".
        return ("" + distinguishedName + name + description).hashCode();
    }
}
