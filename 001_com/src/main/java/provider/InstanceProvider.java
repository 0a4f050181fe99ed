/*
 * Supplies a ProvidedValue through getInstance.
 */
package provider;

public interface InstanceProvider {
    ProvidedValue getInstance();
}
