/*
 * Stores the app's settings and user profile in the private "PuzzlePref" preferences file. The
 * constructor obtains one editor that every setter reuses, and each setter puts one value and
 * calls apply, so the change is visible in memory at once and written to disk in the background.
 * Getters read the same file and supply a default when a key is absent. Counters and the tag list
 * are updated by reading the current value through a getter and writing the new one back.
 */
package com.obvero.logicalpuzzle.Methods;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefMan {

    /**
     * Used only in the constructor to open the preferences file.
     */
    private Context ctx;

    public static final String MY_PREFS_NAME = "PuzzlePref";

    private SharedPreferences prefMan;
    /**
     * Shared by all setters; apply commits every change pending on this editor, not only the value
     * just put.
     */
    private SharedPreferences.Editor sharedPrefEditor;

    /**
     * getSharedPreferences returns the same file for every instance that uses this name, so
     * separate SharedPrefMan objects read and write the same values.
     */
    public SharedPrefMan(Context context) {
        this.ctx = context;
        prefMan = ctx.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPrefEditor = prefMan.edit();
    }

    public void setCurrentVersion(int value) {
        sharedPrefEditor.putInt("CurrentVersion", value);
        sharedPrefEditor.apply();
    }

    /**
     * Appends to a comma-separated list with no duplicate check: from "" adding "a" stores "a",
     * then adding "b" stores "a,b", and adding "a" again stores "a,b,a".
     */
    public void setTagList(String value) {
        String lastTags = getTagList();
        sharedPrefEditor.putString("TagList", lastTags.length() > 0 ? lastTags + "," + value : value);
        sharedPrefEditor.apply();
    }

    public void setFilterCriteria(int value) {
        sharedPrefEditor.putInt("FilterId", value);
        sharedPrefEditor.apply();
    }

    public void setFilterTag(String value) {
        sharedPrefEditor.putString("FilterTag", value);
        sharedPrefEditor.apply();
    }

    public void setBookmark(int value) {
        sharedPrefEditor.putInt("Bookmark", value);
        sharedPrefEditor.apply();
    }

    public void setIsRegistered(boolean value) {
        sharedPrefEditor.putBoolean("IsRegistered", value);
        sharedPrefEditor.apply();
    }

    public void setIsOtpVerify(boolean value) {
        sharedPrefEditor.putBoolean("IsOtpVerify", value);
        sharedPrefEditor.apply();
    }

    public void setContactNumber(String contactNumber) {
        sharedPrefEditor.putString("ContactNumber", contactNumber);
        sharedPrefEditor.apply();
    }

    public void setUserName(String fullName) {
        sharedPrefEditor.putString("Name", fullName);
        sharedPrefEditor.apply();
    }

    public void setEmail(String email) {
        sharedPrefEditor.putString("Email", email);
        sharedPrefEditor.apply();
    }

    public void setIsFirstTime(boolean value) {
        sharedPrefEditor.putBoolean("IsFirstTime", value);
        sharedPrefEditor.apply();
    }

    public void setIsIntroDone(boolean value) {
        sharedPrefEditor.putBoolean("IsIntroDone", value);
        sharedPrefEditor.apply();
    }

    public void setIsRate(boolean value) {
        sharedPrefEditor.putBoolean("IsRate", value);
        sharedPrefEditor.apply();
    }

    /**
     * Starts from the stored count or 0, so the first call stores 1.
     */
    public void addToTotalVisit() {
        sharedPrefEditor.putInt("TotalVisit", getTotalVisit() + 1);
        sharedPrefEditor.apply();
    }

    public void setGCMToken(String token) {
        sharedPrefEditor.putString("GCMToken", token);
        sharedPrefEditor.apply();
    }

    public void setCurrCompDate(String currDate) {
        sharedPrefEditor.putString("CurrCompDate", currDate);
        sharedPrefEditor.apply();
    }

    public void setCurrCompStatus(int currId) {
        sharedPrefEditor.putInt("CurrCompStatus", currId);
        sharedPrefEditor.apply();
    }

    public void setUserId(String uId) {
        sharedPrefEditor.putString("UserId", uId);
        sharedPrefEditor.apply();
    }

    public void setLastPuzzleUpdated(String lastPuzzle) {
        sharedPrefEditor.putString("LastPuzzleUpdated", lastPuzzle);
        sharedPrefEditor.apply();
    }

    public void setLastScoreUpdated(String lastScore) {
        sharedPrefEditor.putString("LastScoreUpdated", lastScore);
        sharedPrefEditor.apply();
    }

    public void setDifficultSetting(int value) {
        sharedPrefEditor.putInt("DifficultSetting", value);
        sharedPrefEditor.apply();
    }

    /**
     * The read default is 1, so the first call on a fresh file stores 2, not 1.
     */
    public void addAdCount() {
        sharedPrefEditor.putInt("AdCount", getAdCount() + 1);
        sharedPrefEditor.apply();
    }

    public void setIsJustify(boolean value) {
        sharedPrefEditor.putBoolean("IsJustify", value);
        sharedPrefEditor.apply();
    }

    public void setIsNormalNotifications(boolean value) {
        sharedPrefEditor.putBoolean("IsNormalNotifications", value);
        sharedPrefEditor.apply();
    }

    public void setAppUpdateVersion(int value) {
        sharedPrefEditor.putInt("AppUpdateNotif", value);
        sharedPrefEditor.apply();
    }

    /**
     * Increments from 0; setAppUpdateVisits can reset this counter to any value.
     */
    public void addAppUpdateVisits() {
        sharedPrefEditor.putInt("AppUpdateVisits", getAppUpdateVisits() + 1);
        sharedPrefEditor.apply();
    }

    public void setAppUpdateVisits(int value) {
        sharedPrefEditor.putInt("AppUpdateVisits", value);
        sharedPrefEditor.apply();
    }

    public void setAppUpdateMessage(String message) {
        sharedPrefEditor.putString("AppUpdateMessage", message);
        sharedPrefEditor.apply();
    }

    public void setBaseUrl(String baseUrl) {
        sharedPrefEditor.putString("BaseUrl", baseUrl);
        sharedPrefEditor.apply();
    }

    /**
     * The key comes from the caller, while getUserDisplayPic reads the fixed key
     * "sharedPrefuserProfilePic", so a value stored under any other key is not seen by that
     * getter.
     */
    public void setUserDisplayPic(String userDp, String userDisplayPic) {
        sharedPrefEditor.putString(userDp, userDisplayPic);
        sharedPrefEditor.apply();
    }

    /**
     * As with the display picture, getUserGender reads only "sharedPrefuserGender", so callers
     * must pass that key.
     */
    public void setUserGender(String sharedPrefuserGender, String userGender) {
        sharedPrefEditor.putString(sharedPrefuserGender, userGender);
        sharedPrefEditor.apply();
    }

    /**
     * getUserAdd reads only "sharedPrefuserAddress"; a value stored here under a different key is
     * never returned by it.
     */
    public void setUserAdd(String sharedPrefuserAddress, String userAdd) {
        sharedPrefEditor.putString(sharedPrefuserAddress, userAdd);
        sharedPrefEditor.apply();
    }

    // Getters

    public int getCurrentVersion() {
        return prefMan.getInt("CurrentVersion", 0);
    }

    /**
     * The default empty string means no tags; setTagList relies on this to avoid a leading comma.
     */
    public String getTagList() {
        return prefMan.getString("TagList", "");
    }

    public String getFilterTag() {
        return prefMan.getString("FilterTag", "");
    }

    public int getFilterCriteria() {
        return prefMan.getInt("FilterId", 0);
    }

    public int getBookmark() {
        return prefMan.getInt("Bookmark", 0);
    }

    public boolean getIsRegistered() {
        return prefMan.getBoolean("IsRegistered", false);
    }

    public boolean getIsOtpVerify() {
        return prefMan.getBoolean("IsOtpVerify", false);
    }

    /**
     * Defaults to true, so a fresh install reads as a first run until setIsFirstTime(false) is
     * stored.
     */
    public boolean getIsFirstTime() {
        return prefMan.getBoolean("IsFirstTime", true);
    }

    /**
     * Also defaults to true, so this reads as true unless false was stored explicitly.
     */
    public boolean getIsIntroDone() {
        return prefMan.getBoolean("IsIntroDone", true);
    }

    public boolean getIsRate() {
        return prefMan.getBoolean("IsRate", false);
    }

    public int getTotalVisit() {
        return prefMan.getInt("TotalVisit", 0);
    }

    public String getGCMToken() {
        return prefMan.getString("GCMToken", "");
    }

    public String getCurrCompDate() {
        // With no stored date the default is today's date from CommonMethods.getCurrentDate,
        // computed at each call, so it changes from day to day until a date is stored.
        return prefMan.getString("CurrCompDate", CommonMethods.getCurrentDate());
    }

    public int getCurrCompStatus() {
        return prefMan.getInt("CurrCompStatus", 0);
    }

    public String getUserId() {
        return prefMan.getString("UserId", "");
    }

    public String getLastPuzzleUpdated() {
        return prefMan.getString("LastPuzzleUpdated", "");
    }

    public String getLastScoreUpdated() {
        return prefMan.getString("LastScoreUpdated", "");
    }

    public int getDifficultSetting() {
        // An unset difficulty reads as 3.
        return prefMan.getInt("DifficultSetting", 3);
    }

    public int getAdCount() {
        return prefMan.getInt("AdCount", 1);
    }

    public boolean getIsJustify() {
        return prefMan.getBoolean("IsJustify", false);
    }

    /**
     * Reads as true until false is stored.
     */
    public boolean getIsNormalNotifications() {
        return prefMan.getBoolean("IsNormalNotifications", true);
    }

    public int getAppUpdateVersion() {
        // With no stored update version the current version is returned, so the two compare equal
        // until setAppUpdateVersion is called.
        return prefMan.getInt("AppUpdateNotif", getCurrentVersion());
    }

    public int getAppUpdateVisits() {
        return prefMan.getInt("AppUpdateVisits", 0);
    }

    public String getAppUpdateMessage() {
        return prefMan.getString("AppUpdateMessage", "");
    }

    public String getBaseUrl() {
        // Falls back to CommonMethods.BASE_URL as it stands at call time, so changing that static
        // field changes the result whenever no BaseUrl is stored.
        return prefMan.getString("BaseUrl", CommonMethods.BASE_URL);
    }

    public String getContactNumber() {
        return prefMan.getString("ContactNumber", "");
    }

    public String getUserName() {
        return prefMan.getString("Name", "");
    }

    public String getEmail() {
        return prefMan.getString("Email", "");
    }

    public String getUserDisplayPic() {
        return prefMan.getString("sharedPrefuserProfilePic", "");
    }

    public String getUserGender() {
        return prefMan.getString("sharedPrefuserGender", "");
    }

    public String getUserAdd() {
        return prefMan.getString("sharedPrefuserAddress", "");
    }


}
