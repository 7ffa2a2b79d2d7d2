// Stand-in for Forge's RegistryObject: a registered game object.
package net.minecraftforge.registries;

public final class RegistryObject<T> {
    private final T value;

    public RegistryObject(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
