// Stand-in for Mojang's codec class com.mojang.serialization.DataResult, written for this project.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** The outcome of a codec operation: a value, or an error message with an optional partial value. */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    /**
     * Results built here carry no lifecycle, unlike the library's DataResult, whose success(value)
     * marks the result as experimental and which carries that lifecycle through map, flatMap and
     * apply2.
     */
    static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.of(partial));
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Optional<R> partialOrResult();

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    DataResult<R> setPartial(Supplier<R> partial);

    DataResult<R> promotePartial(Consumer<String> onError);

    <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E;

    <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E;

    default DataResult<R> setPartial(R partial) {
        return setPartial(() -> partial);
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default boolean hasResultOrPartial() {
        return partialOrResult().isPresent();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default R getPartialOrThrow() {
        return getPartialOrThrow(IllegalStateException::new);
    }

    default Optional<R> resultOrPartial() {
        return partialOrResult();
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return partialOrResult();
    }

    default R orElse(R other) {
        return result().orElse(other);
    }

    default R orElseGet(Supplier<? extends R> other) {
        return result().isPresent() ? result().get() : other.get();
    }

    default DataResult<R> ifSuccess(Consumer<? super R> action) {
        result().ifPresent(action);
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> action) {
        error().ifPresent(action);
        return this;
    }

    default <T> T mapOrElse(Function<? super R, ? extends T> onSuccess, Function<? super Error<R>, ? extends T> onError) {
        return isSuccess() ? onSuccess.apply(result().get()) : onError.apply(error().get());
    }

    /** Combines two results; errors from both are joined, partials are combined when both exist. */
    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> other) {
        if (this instanceof Success<R> a && other instanceof Success<R2> b) {
            return success(function.apply(a.value(), b.value()));
        }
        Optional<R> first = partialOrResult();
        Optional<R2> second = other.partialOrResult();
        Supplier<String> message = () -> joinErrors(this, other);
        if (first.isPresent() && second.isPresent()) {
            return new Error<>(message, Optional.of(function.apply(first.get(), second.get())));
        }
        return new Error<>(message, Optional.empty());
    }

    private static String joinErrors(DataResult<?> a, DataResult<?> b) {
        String first = a.error().map(Error::message).orElse(null);
        String second = b.error().map(Error::message).orElse(null);
        if (first == null) return second;
        if (second == null) return first;
        return first + "; " + second;
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public Optional<R> partialOrResult() {
            return Optional.ofNullable(value);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(value);
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return this;
        }

        @Override
        public DataResult<R> setPartial(Supplier<R> partial) {
            return this;
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            return this;
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) {
            return value;
        }

        @Override
        public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) {
            return value;
        }

        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public Optional<R> partialOrResult() {
            return partialValue;
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> next = function.apply(partialValue.get());
            Supplier<String> message = next instanceof Error<T> e
                ? () -> message() + "; " + e.message()
                : messageSupplier;
            return new Error<>(message, next.partialOrResult());
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(message()), partialValue);
        }

        @Override
        public DataResult<R> setPartial(Supplier<R> partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial.get()));
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(Success::new).orElse(this);
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
            throw exception.apply(message());
        }

        @Override
        public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
            if (partialValue.isPresent()) return partialValue.get();
            throw exception.apply(message());
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]";
        }
    }
}
