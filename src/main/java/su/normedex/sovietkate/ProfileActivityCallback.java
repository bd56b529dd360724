/*
 * Callbacks for profile user refresh, avatar change and tab selection.
 */
package su.normedex.sovietkate;

import su.normedex.sovietkate.api.User;

interface ProfileActivityCallback {
    void onUserRefreshed(User user);
    void onAvatarChanged();
    void onTabSelected(String tab);
}
