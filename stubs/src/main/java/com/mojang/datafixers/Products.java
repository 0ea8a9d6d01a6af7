// Stand-in for com.mojang.datafixers.Products (DataFixerUpper): the field groups that
// RecordCodecBuilder.Instance.group(...) returns; apply(instance, constructor) makes the record codec.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function9;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public interface Products {

    abstract class Group<O> {
        final List<RecordCodecBuilder<O, ?>> fields;

        Group(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }
    }

    final class P1<O, T1> extends Group<O> {
        public P1(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        /**
         * The instance argument is ignored here and the fields are combined directly by
         * RecordCodecBuilder.build; in DataFixerUpper, apply passes the function through the
         * instance's map and ap methods.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> f) {
            return RecordCodecBuilder.build(fields, a -> f.apply((T1) a[0]));
        }
    }

    final class P2<O, T1, T2> extends Group<O> {
        public P2(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, R> f) {
            return RecordCodecBuilder.build(fields, a -> f.apply((T1) a[0], (T2) a[1]));
        }
    }

    final class P3<O, T1, T2, T3> extends Group<O> {
        public P3(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, R> f) {
            return RecordCodecBuilder.build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    final class P4<O, T1, T2, T3, T4> extends Group<O> {
        public P4(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, R> f) {
            return RecordCodecBuilder.build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }

    final class P5<O, T1, T2, T3, T4, T5> extends Group<O> {
        public P5(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, R> f) {
            return RecordCodecBuilder.build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    final class P6<O, T1, T2, T3, T4, T5, T6> extends Group<O> {
        public P6(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> f) {
            return RecordCodecBuilder.build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }
    }

    final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Group<O> {
        public P7(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> f) {
            return RecordCodecBuilder.build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }
    }

    final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Group<O> {
        public P9(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }

        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> f) {
            return RecordCodecBuilder.build(fields, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]));
        }
    }
}
