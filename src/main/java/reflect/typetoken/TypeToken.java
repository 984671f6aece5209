/*
 * Captures a generic type as a runtime value, either from the type argument of an anonymous
 * subclass or from a Type passed in. Both constructors canonicalize the type with Gson's helpers,
 * derive its raw class and cache the hash, so tokens for the same type compare equal; for example
 * new TypeToken<List<String>>() {} holds List<String> with raw type List.
 */
package reflect.typetoken;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public class TypeToken<T> {

    public final Type type;

    public final Class<? super T> rawType;

    public final int cachedHash;


    public TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // Without a subclass supplying a type argument, the generic superclass is plain
        // Object.class, so there is nothing to capture.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        this.type = $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.cachedHash = type.hashCode();
    }

    public TypeToken(Type type) {
        Objects.requireNonNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.cachedHash = this.type.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken
                && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override public final int hashCode() {
        return cachedHash;
    }

    @Override public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
