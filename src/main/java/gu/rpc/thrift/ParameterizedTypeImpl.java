/*
 * Holds a copy of a reflected generic type whose direct type arguments can be swapped, for example
 * List<Long> into List<Date>. The constructor keeps raw and owner types as given but clones the
 * argument array, and the getter clones it again, so no caller shares the internal array.
 */
package gu.rpc.thrift;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * {@link ParameterizedType}的实现，用于替换泛型参数中的类型，如List&lt;Long&gt;替换为List&lt;Date&gt;
 * 
 */
public class ParameterizedTypeImpl implements ParameterizedType {

    private final Type rawType;
    private final Type ownerType;
    private final Type[] actualTypeArguments;

    public ParameterizedTypeImpl(ParameterizedType source) {
        this.rawType = source.getRawType();
        this.ownerType = source.getOwnerType();
        this.actualTypeArguments = source.getActualTypeArguments().clone();
    }

    @Override
    public Type[] getActualTypeArguments() {
        return actualTypeArguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return ownerType;
    }

    /**
     * 将泛型参数中的from类型替换为to类型<br>
     * 
     * @param from
     *            被替换的类型
     * @param to
     *            替换后的类型
     * @return 新的泛型类型，本对象不变
     */
    public ParameterizedTypeImpl transform(Type from, Type to) {
        // Copying this gives transform its own argument array, which is why the receiver stays
        // unchanged.
        ParameterizedTypeImpl transformed = new ParameterizedTypeImpl(this);
        // Only direct type arguments are replaced, e.g. List<List<Long>> is left as is.
        for (int i = 0; i < transformed.actualTypeArguments.length; i++) {
            // from.equals is called, so from must not be null; every equal position is replaced,
            // e.g. Map<Long, Long> becomes Map<Date, Date>.
            if (from.equals(transformed.actualTypeArguments[i]))
                transformed.actualTypeArguments[i] = to;
        }
        return transformed;
    }
}
