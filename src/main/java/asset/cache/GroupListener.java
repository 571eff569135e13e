/*
 * Hears how a FetchGroup ended, and gets the group back.
 */
package asset.cache;

public interface GroupListener {
    void onGroupCompleted(FetchGroup group);

    void onGroupFailed(FetchGroup group);
}
