package provider;

/**
 * A value an InstanceProvider hands out.
 */
public interface ProvidedValue {
}
