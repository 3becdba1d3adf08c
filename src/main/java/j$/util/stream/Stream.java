/*
 * Declares, as an interface with no method bodies, the operations a stream of elements offers on
 * top of BaseStream. Some return another Stream or a primitive stream (IntStream, LongStream,
 * DoubleStream); others return a boolean, a count, an Optional, an array or a plain Object.
 * Implementing classes supply all behaviour, since the interface holds no state and fixes no order
 * of calls.
 */
package j$.util.stream;

import j$.util.Optional;
import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;
import j$.util.function.Consumer;
import j$.util.function.Function;
import j$.util.function.IntFunction;
import j$.util.function.Predicate;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

public interface Stream<T> extends BaseStream {
    boolean A(Predicate predicate);

    LongStream B(ToLongFunction toLongFunction);

    DoubleStream D(ToDoubleFunction toDoubleFunction);

    void a(Consumer consumer);

    /**
     * Only this member uses the type parameter T, as Predicate<? super T>. Every other member
     * takes or returns raw types, so T gives no compile-time checks for them.
     */
    boolean anyMatch(Predicate<? super T> predicate);

    IntStream b(Function function);

    Object[] c(IntFunction generator);

    long count();

    Object d(Object identity, j$.util.function.b_2 operator);

    Stream distinct();

    Object e(Collector collector);

    Stream f(Predicate predicate);

    Optional findAny();

    Optional findFirst();

    DoubleStream g(Function function);

    Object h(Object identity, BiFunction biFunction, j$.util.function.b_2 combiner);

    Stream i(Predicate predicate);

    Stream j(Predicate predicate);

    Stream k(Consumer consumer);

    Stream limit(long maxSize);

    Object m(j$.util.function.b_2 factory, BiConsumer biConsumer, BiConsumer biConsumer2);

    Optional max(Comparator comparator);

    Optional min(Comparator comparator);

    void p(Consumer consumer);

    IntStream r(ToIntFunction toIntFunction);

    Stream s(Function function);

    Stream skip(long count);

    /**
     * The no-argument overload takes no Comparator, unlike the overload below it.
     */
    Stream sorted();

    Stream sorted(Comparator comparator);

    Stream t(Function function);

    Object[] toArray();

    Optional u(j$.util.function.c_2 operator);

    boolean y(Predicate predicate);

    LongStream z(Function function);
}
