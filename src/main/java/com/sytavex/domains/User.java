/*
 * Holds one user's directory attributes as a mutable bean, with plain getters and setters and no
 * checks on the values they store. Group names are kept as one pipe-delimited string and split
 * into an array only when asked for. Per the existing comment, hashCode covers only the synced
 * attributes and is used to detect changes, so two copies of a user can be compared by hash alone.
 * Callers must keep the field list in hashCode in step with the attributes they sync.
 */
package com.sytavex.domains;

public class User {
    private String userPrincipalName;
    private String distinguishedName;
    private String workhubId;
    private String email;
    private String firstName;
    private String lastName;
    private String managerDistinguishedName;
    private String managerWorkhubId;
    private String reportToId;
    private String lastUpdateTime;
    /**
     * A Boolean object, so it stays null until set, unlike userAccountControl and primaryGroupId,
     * which as primitive ints start at 0.
     */
    private Boolean dirty;
    /**
     * Several group names in one string, separated by '|'; getGroupArray splits it, and hashCode
     * reads the raw string, so the order of names matters.
     */
    private String groups;
    private String title;
    private State state;
    private String status;
    private int userAccountControl;
    private int primaryGroupId;
    private String customF01;
    private String customF02;
    private String customF03;
    private String customF04;
    private String customF05;

    /**
     * The state field is never given an initial value, so a new User holds null here rather than
     * one of these three constants.
     */
    public enum State {
        ACTIVE,
        LOCAL_ONLY,
        LOCAL_AND_REMOTE
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getWorkhubId() {
        return workhubId;
    }

    public void setWorkhubId(String workhubId) {
        this.workhubId = workhubId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getManagerDistinguishedName() {
        return managerDistinguishedName;
    }

    public void setManagerDistinguishedName(String managerDistinguishedName) {
        this.managerDistinguishedName = managerDistinguishedName;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public String getReportToId() {
        return reportToId;
    }

    public void setReportToId(String reportToId) {
        this.reportToId = reportToId;
    }

    public String getGroups() {
        return groups;
    }

    /**
     * Splits on an escaped pipe because a bare "|" is regex alternation and would split between
     * every character. Null gives an empty array. For example, "a|b" gives ["a", "b"], and "a|b|"
     * gives the same two items because String.split drops trailing empty pieces. An empty string
     * gives one item holding "".
     */
    public String[] getGroupArray() {
        if (groups == null) {
            return new String[]{};
        }
        return this.groups.split("\\|");
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getManagerWorkhubId() {
        return managerWorkhubId;
    }

    public void setManagerWorkhubId(String managerWorkhubId) {
        this.managerWorkhubId = managerWorkhubId;
    }

    public int getUserAccountControl() {
        return userAccountControl;
    }

    public void setUserAccountControl(int userAccountControl) {
        this.userAccountControl = userAccountControl;
    }

    public String getCustomF01() {
        return customF01;
    }

    public void setCustomF01(String customF01) {
        this.customF01 = customF01;
    }

    public String getCustomF02() {
        return customF02;
    }

    public void setCustomF02(String customF02) {
        this.customF02 = customF02;
    }

    public String getCustomF03() {
        return customF03;
    }

    public void setCustomF03(String customF03) {
        this.customF03 = customF03;
    }

    public String getCustomF04() {
        return customF04;
    }

    public void setCustomF04(String customF04) {
        this.customF04 = customF04;
    }

    public String getCustomF05() {
        return customF05;
    }

    public void setCustomF05(String customF05) {
        this.customF05 = customF05;
    }

    public int getPrimaryGroupId() {
        return primaryGroupId;
    }

    public void setPrimaryGroupId(int primaryGroupId) {
        this.primaryGroupId = primaryGroupId;
    }

    @Override
    public String toString() {
        // Prints nulls as the text null. It leaves out userAccountControl, primaryGroupId,
        // reportToId, dirty and status, so two users that print alike may still differ in those
        // fields.
        return "User{" +
                "lastUpdateTime='" + lastUpdateTime + '\'' +
                ", userPrincipalName='" + userPrincipalName + '\'' +
                ", distinguishedName='" + distinguishedName + '\'' +
                ", workhubId='" + workhubId + '\'' +
                ", email='" + email + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", managerDistinguishedName='" + managerDistinguishedName + '\'' +
                ", managerWorkhubId='" + managerWorkhubId + '\'' +
                ", groups='" + groups + '\'' +
                ", title='" + title + '\'' +
                ", state='" + state + '\'' +
                ", customF01='" + customF01 + '\'' +
                ", customF02='" + customF02 + '\'' +
                ", customF03='" + customF03 + '\'' +
                ", customF04='" + customF04 + '\'' +
                ", customF05='" + customF05 + '\'' +
                '}';
    }

    // hash over the synced attributes, used to detect changes
    @Override
    public int hashCode() {
        // Joins the listed fields into one string and hashes that string. Null fields add the text
        // "null", and userAccountControl adds its decimal digits, so a change in any listed field
        // changes the text. The leading "" keeps the whole expression as string concatenation.
        // userPrincipalName, workhubId, managerWorkhubId, reportToId, lastUpdateTime, dirty,
        // state, status and primaryGroupId are not included, so changing only those leaves the
        // hash the same. For example, groups "a|b" and "b|a" hash differently even though they
        // name the same groups.
        return ( "" + distinguishedName+email+firstName+lastName+managerDistinguishedName+title+groups +
                userAccountControl+ customF01+customF02+customF03+customF04+customF05).hashCode();
    }
}
