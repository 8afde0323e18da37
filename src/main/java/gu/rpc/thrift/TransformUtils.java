/*
 * Builds a new insertion-ordered map with each key passed through a Guava Function and values kept
 * as the same references. If two keys turn into the same new key, the later entry wins because put
 * overwrites.
 */
package gu.rpc.thrift;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 集合转换工具
 * 
 */
public class TransformUtils {

    /**
     * 转换Map的键，值保持不变<br>
     * 
     * @param source
     *            源Map
     * @param keyTransformer
     *            键转换器
     * @return 新的Map，源Map不变
     */
    public static <K1, K2, V> Map<K2, V> transform(Map<K1, V> source, Function<K1, K2> keyTransformer) {
        LinkedHashMap<K2, V> map = Maps.newLinkedHashMap();
        for (Map.Entry<K1, V> entry : source.entrySet()) {
            map.put(keyTransformer.apply(entry.getKey()), entry.getValue());
        }
        return map;
    }
}
