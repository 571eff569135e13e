package asset.cache;

/**
 * A service held by {@link ServiceLocator}, handed to its listeners when it is replaced.
 */
public interface ServiceEvent {
}
