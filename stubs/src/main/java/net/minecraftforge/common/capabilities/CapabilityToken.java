// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.CapabilityToken: captures T via a subclass.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Use as {@code new CapabilityToken<Foo>(){}}; the anonymous subclass keeps Foo for {@link #getType()}. */
public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type t = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (t instanceof ParameterizedType p) t = p.getRawType();
        return t instanceof Class<?> c ? c.getName().replace('.', '/') : t.getTypeName();
    }
}
