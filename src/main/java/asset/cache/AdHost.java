package asset.cache;

/**
 * The ad view's host, handed to {@link ViewState} by the SDK that shows the ad; this library
 * calls nothing on it.
 */
public interface AdHost {
}
