/*
 * Holder that ties an AdHost to its container view, slot number and ready flag.
 */
package asset.cache;

import android.view.ViewGroup;

public final class ViewState {
    public ViewGroup container;
    public int slot;
    public AdHost host;
    public boolean ready;

    public ViewState(AdHost host) {
        this.host = host;
        this.ready = false;
    }
}
