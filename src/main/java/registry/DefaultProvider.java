package registry;

/**
 * The provider Registry starts with.
 */
public class DefaultProvider implements Provider {
}
