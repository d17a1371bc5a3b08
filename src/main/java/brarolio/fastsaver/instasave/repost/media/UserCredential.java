/*
 * Plain data holder for one stored login. It keeps the session cookie values used for requests and
 * the profile fields shown in the account list. Every field starts null, or 0 for id, until its
 * setter is called. id and biography have setters but no getters, so they can be written but not
 * read from outside.
 */
package brarolio.fastsaver.instasave.repost.media;

/**
 * One stored login, a row of the usercredential table: the session cookie values and the profile
 * fetched for that account.
 */
public class UserCredential {

    /**
     * Written only; there is no getter, so the row id cannot be read back through this class.
     */
    private int id;
    /**
     * The account list shows this instead of the user name while username is null or empty.
     */
    private String dsUserId;
    /**
     * The cookie fields carry the same names as the cookies AppBackgroundService builds into its
     * request header from preferences.
     */
    private String rur;
    private String mid;
    private String csrfToken;
    private String shbid;
    private String shbts;
    private String sessionId;
    /**
     * A null or empty value makes the account list clear the row's image rather than load one.
     */
    private String profilePic;
    /**
     * Has no getter, so the value is stored but nothing reads it through this class.
     */
    private String biography;
    private String username;
    private String fullName;

    public void setId(int id) {
        this.id = id;
    }

    public String getDsUserId() {
        return dsUserId;
    }

    public void setDsUserId(String dsUserId) {
        this.dsUserId = dsUserId;
    }

    public String getRur() {
        return rur;
    }

    public void setRur(String rur) {
        this.rur = rur;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public String getShbid() {
        return shbid;
    }

    public void setShbid(String shbid) {
        this.shbid = shbid;
    }

    public String getShbts() {
        return shbts;
    }

    public void setShbts(String shbts) {
        this.shbts = shbts;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
