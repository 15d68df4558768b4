/*
 * Exposes ConfigHolderCompanion.INSTANCE as defaultValue, an implicitly static final interface
 * field.
 */
package unnamed;

public interface ConfigHolder {
    ConfigHolderCompanion defaultValue = ConfigHolderCompanion.INSTANCE;
}
