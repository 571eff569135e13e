/*
 * Wraps a url so that sets compare entries by the url string alone; a null url fails in equals and
 * hashCode.
 */
package asset.cache;

public final class UrlEntry {
    public final String url;

    public UrlEntry(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UrlEntry && ((UrlEntry) other).url.equals(this.url);
    }

    @Override
    public int hashCode() {
        return this.url.hashCode();
    }
}
