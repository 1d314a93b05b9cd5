package registry;

/**
 * What Registry hands out: the current provider.
 */
public interface Provider {
}
