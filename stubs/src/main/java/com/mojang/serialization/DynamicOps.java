// Stand-in for com.mojang.serialization.DynamicOps (DataFixerUpper): how codecs read and build one
// serialised form (JSON through JsonOps, NBT through NbtOps). Maps are keyed by strings here.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createInt(int value) { return createNumeric(value); }

    default T createFloat(float value) { return createNumeric(value); }

    default T createDouble(double value) { return createNumeric(value); }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /** Builds a map from its entries, in order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map, in order. */
    DataResult<Map<String, T>> getMapValues(T input);
}
