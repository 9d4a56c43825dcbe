/*
 * Holds a single value that may be absent or replaced by an exception, and routes chained handler
 * calls to the case that applies. with, without and regardless each wrap the current state in a
 * ValueStream or a NoValueStream, run the given handler through it and return that stream so more
 * handlers can be chained. A ValueStream runs with and regardless handlers; a NoValueStream runs
 * without and regardless handlers and, when it was given an exception, ifException handlers.
 */
package com.brivazo.common.optional;

/**
 * @param <T> Type represented as optional in this object
 */
public final class OptionalValue<T> {

    private final T value;

    private final Exception exception;

    private OptionalValue() {
        this.value = null;
        this.exception = null;
    }

    private OptionalValue(Exception exception) {
        this.value = null;
        this.exception = exception;
    }

    private OptionalValue(T value) {
        this.value = value;
        this.exception = null;
    }

    /**
     * Both null and an empty String count as no value, so withValue("") has hasValue() false while
     * withValue("a") or withValue(0) hold a value. The exact class comparison still catches every
     * String, since String cannot be subclassed.
     */
    public static <T> OptionalValue<T> withValue(T value) {

        if (value == null) {
            return new OptionalValue<>();
        } else if (value.getClass() == String.class) {

            if (((String) value).isEmpty()) {
                return new OptionalValue<>();
            }
        }

        return new OptionalValue<>(value);
    }

    public static <T> OptionalValue<T> noValue() {
        return new OptionalValue<>();
    }

    public static <T> OptionalValue<T> noValueWithException(Exception e) {
        return new OptionalValue<>(e);
    }

    /**
     * Looks only at the value, so an instance from noValueWithException also reports false.
     */
    public boolean hasValue() {
        return value != null;
    }

    public T getValue() {
        return this.value;
    }

    public Exception getException() {
        return this.exception;
    }

    /**
     * The handler runs at once only when a value is held; other handlers can be chained on the
     * returned stream.
     */
    public OptionalStream<T> with(WithHandler<T> imperative) {

        OptionalStream<T> stream;

        if (this.hasValue()) {
            stream = new ValueStream<>(this.getValue());
        } else {
            // This stream is created with the exception, so ifException on a stream returned
            // from here runs its handler when an exception is held.
            stream = new NoValueStream<>(this.getException());
        }

        stream = stream.with(imperative);

        return stream;
    }

    public OptionalStream<T> without(WithoutHandler imperative) {

        OptionalStream<T> stream;

        if (this.hasValue()) {
            stream = new ValueStream<>(this.getValue());
        } else {
            stream = new NoValueStream<>(this.getException());
        }

        stream = stream.without(imperative);

        return stream;
    }

    public OptionalStream<T> regardless(RegardlessHandler imperative) {

        OptionalStream<T> stream;

        if (this.hasValue()) {
            stream = new ValueStream<>(this.getValue());
        } else {
            stream = new NoValueStream<>(this.getException());
        }

        stream = stream.regardless(imperative);

        return stream;
    }

    /**
     * Every implementation returns the same stream instance from each method, so chained handlers
     * run in call order against one fixed state.
     */
    public interface OptionalStream<T> {

        OptionalStream with(WithHandler<T> imperative);

        OptionalStream without(WithoutHandler imperative);

        OptionalStream regardless(RegardlessHandler imperative);

        OptionalStream ifException(ExceptionHandler imperative);
    }

    /**
     * Static, so it cannot see the outer exception and keeps the one passed to its constructor;
     * the no-argument constructor gives a stream whose ifException never fires.
     */
    private static class NoValueStream<T> implements OptionalStream<T> {

        private final Exception exception;

        public NoValueStream() {
            this.exception = null;
        }

        public NoValueStream(Exception exception) {
            this.exception = exception;
        }

        @Override
        public OptionalStream with(WithHandler<T> imperative) {
            return this;
        }

        @Override
        public OptionalStream without(WithoutHandler imperative) {
            if (imperative != null) {
                imperative.doWithout();
            }
            return this;
        }

        @Override
        public OptionalStream regardless(RegardlessHandler imperative) {
            if (imperative != null) {
                imperative.doRegardless();
            }
            return this;
        }

        @Override
        public OptionalStream ifException(ExceptionHandler imperative) {
            if (imperative != null && exception != null) {
                imperative.ifException(exception);
            }
            return this;
        }
    }

    /**
     * without and ifException are no-ops here; a held value always comes with a null stored
     * exception.
     */
    private static class ValueStream<T> implements OptionalStream<T> {

        private final T value;

        public ValueStream(T value) {
            this.value = value;
        }

        @Override
        public OptionalStream with(WithHandler<T> imperative) {

            if (imperative != null) {
                imperative.doWith(this.value);
            }

            return this;
        }

        @Override
        public OptionalStream without(WithoutHandler imperative) {
            return this;
        }

        @Override
        public OptionalStream regardless(RegardlessHandler imperative) {

            if (imperative != null) {
                imperative.doRegardless();
            }

            return this;
        }

        @Override
        public OptionalStream ifException(ExceptionHandler imperative) {
            return this;
        }
    }

    public interface WithHandler<T> {
        public void doWith(T value);
    }

    public interface WithoutHandler {
        public void doWithout();
    }

    public interface RegardlessHandler {
        public void doRegardless();
    }

    public interface ExceptionHandler {
        public void ifException(Exception e);
    }
}
