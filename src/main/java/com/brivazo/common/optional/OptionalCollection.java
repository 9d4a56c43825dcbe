/*
 * Wraps a collection that may be missing, empty or replaced by an exception, and runs chained
 * handlers depending on which case holds. Each public handler method picks a CollectionStream when
 * a collection is held and a NoCollectionStream otherwise, forwards the call to it and returns
 * that stream for chaining. CollectionStream runs with, regardless, sort and forEach handlers
 * against the items; NoCollectionStream runs only without, regardless and ifException. Because
 * NoCollectionStream is an inner class, its ifException reads the exception stored in the
 * enclosing instance.
 */
package com.brivazo.common.optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OptionalCollection<T> {

    /**
     * Null when there is no value; the only path that sets it, withCollection, rejects null and
     * empty input, so it holds at least one element when wrapped.
     */
    private final Collection<T> collection;

    /**
     * Set only by noValueWithException, so an instance holding a collection always has a null
     * exception.
     */
    private final Exception exception;

    private OptionalCollection() {
        collection = null;
        exception = null;
    }

    private OptionalCollection(Exception exception) {
        collection = null;
        this.exception = exception;
    }

    private OptionalCollection(Collection<T> collection) {
        this.collection = collection;
        this.exception = null;
    }

    /**
     * Null and empty input both give the no-value state, so withCollection(new
     * ArrayList<>()).hasValue() is false. Otherwise the collection is wrapped in a read-only view,
     * which still reflects later changes made through the caller's own reference.
     */
    public static <T> OptionalCollection<T> withCollection(Collection<T> collection) {

        if (collection == null) {
            return new OptionalCollection<>();
        }

        if (collection.size() == 0) {
            return new OptionalCollection<>();
        }

        return new OptionalCollection<>(Collections.unmodifiableCollection(collection));
    }

    public static <T> OptionalCollection<T> noCollection() {
        return new OptionalCollection<>();
    }

    public static <T> OptionalCollection<T> noValueWithException(Exception e) {
        return new OptionalCollection<>(e);
    }

    /**
     * Tests only the collection, so an instance from noValueWithException reports false just like
     * an empty one.
     */
    public boolean hasValue() {
        return collection != null;
    }

    public Collection<T> getCollection() {
        return collection;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The handler runs at once only when a collection is held; the returned stream lets without,
     * regardless or ifException follow.
     */
    public OptionalCollectionStream<Collection<T>> with(OptionalValue.WithHandler<Collection<T>> imperative) {

        OptionalCollectionStream stream;

        if (this.hasValue()) {
            stream = new CollectionStream<>(this.getCollection());
        } else {
            stream = new NoCollectionStream<>();
        }

        stream.with(imperative);

        return stream;
    }

    public OptionalCollectionStream<Collection<T>> without(OptionalValue.WithoutHandler imperative) {
        OptionalCollectionStream stream;

        if (this.hasValue()) {
            stream = new CollectionStream<>(this.getCollection());
        } else {
            stream = new NoCollectionStream<>();
        }

        stream.without(imperative);

        return stream;
    }

    public OptionalCollectionStream<Collection<T>> regardless(OptionalValue.RegardlessHandler imperative) {
        OptionalCollectionStream stream;

        if (this.hasValue()) {
            stream = new CollectionStream<>(this.getCollection());
        } else {
            stream = new NoCollectionStream<>();
        }

        stream.regardless(imperative);

        return stream;
    }

    /**
     * Unlike forEach, this returns the stream produced by sort, so calls chained after it see the
     * sorted order.
     */
    public OptionalCollectionStream<T> sort(SortHandler<T> sortHandler) {
        OptionalCollectionStream<T> stream;

        if (this.hasValue()) {
            stream = new CollectionStream<>(this.getCollection());
        } else {
            stream = new NoCollectionStream<>();
        }

        stream = stream.sort(sortHandler);

        return stream;
    }

    /**
     * Visits items in the collection's own iteration order; with no value the handler never runs.
     */
    public OptionalCollectionStream<T> forEach(ForEachHandler<T> forEachHandler) {
        OptionalCollectionStream<T> stream;

        if (this.hasValue()) {
            stream = new CollectionStream<>(this.getCollection());
        } else {
            stream = new NoCollectionStream<>();
        }

        stream.forEach(forEachHandler);

        return stream;
    }

    public interface OptionalCollectionStream<T> extends OptionalValue.OptionalStream<Collection<T>> {
        public OptionalCollection<T> result();

        public OptionalCollectionStream sort(SortHandler<T> sortHandler);

        public OptionalCollectionStream forEach(ForEachHandler<T> forEachHandler);
    }

    /**
     * Stream for the no-value case: with, sort and forEach do nothing, while without and
     * regardless always run their handler.
     */
    private class NoCollectionStream<T> implements OptionalCollectionStream<T> {

        @Override
        public OptionalCollectionStream with(OptionalValue.WithHandler<Collection<T>> imperative) {
            return this;
        }

        @Override
        public OptionalCollectionStream without(OptionalValue.WithoutHandler imperative) {
            if (imperative != null) {
                imperative.doWithout();
            }
            return this;
        }

        @Override
        public OptionalCollectionStream regardless(OptionalValue.RegardlessHandler imperative) {
            if (imperative != null) {
                imperative.doRegardless();
            }
            return this;
        }

        @Override
        public OptionalCollectionStream ifException(OptionalValue.ExceptionHandler imperative) {

            // Reads the enclosing instance's exception, so streams from a plain no-value instance
            // never call the handler.
            if (imperative != null && exception != null) {
                imperative.ifException(exception);
            }

            return this;
        }

        @Override
        public OptionalCollectionStream sort(SortHandler<T> sortHandler) {
            return this;
        }

        @Override
        public OptionalCollectionStream forEach(ForEachHandler<T> forEachHandler) {
            return this;
        }

        @Override
        public OptionalCollection<T> result() {
            // Returns a new empty instance, so an exception held by the enclosing instance is not
            // carried into the result.
            return OptionalCollection.noCollection();
        }
    }

    /**
     * Stream for the value case; without and ifException do nothing here.
     */
    private class CollectionStream<T> implements OptionalCollectionStream<T> {

        private final Collection<T> collection;

        public CollectionStream(Collection<T> collection) {
            this.collection = collection;
        }

        @Override
        public CollectionStream with(OptionalValue.WithHandler<Collection<T>> imperative) {

            if (imperative != null) {
                imperative.doWith(this.collection);
            }

            return this;
        }

        @Override
        public CollectionStream without(OptionalValue.WithoutHandler imperative) {
            return this;
        }

        @Override
        public CollectionStream regardless(OptionalValue.RegardlessHandler imperative) {

            if (imperative != null) {
                imperative.doRegardless();
            }

            return this;
        }

        @Override
        public CollectionStream ifException(OptionalValue.ExceptionHandler imperative) {
            return this;
        }

        @Override
        public OptionalCollectionStream sort(final SortHandler<T> sortHandler) {

            // A null handler leaves the order unchanged and returns this same stream.
            if (sortHandler != null) {
                // Put the collection into a ArrayList to be able to sort it
                ArrayList<T> list = new ArrayList<>(this.collection);

                // Collections.sort is stable, so items the handler reports as equal keep their
                // original relative order.
                Collections.sort(list, new Comparator<T>() {

                    @Override
                    public int compare(T left, T right) {
                        return sortHandler.doSort(left, right);
                    }
                });

                List<T> sortedList = Collections.unmodifiableList(list);

                // The sorted copy goes into a new read-only stream, leaving this stream and the
                // wrapped collection in their original order.
                return new CollectionStream<>(sortedList);
            }

            return this;
        }

        @Override
        public OptionalCollectionStream forEach(ForEachHandler<T> forEachHandler) {

            if (forEachHandler != null) {

                for (T item : this.collection) {
                    forEachHandler.doForEach(item);
                }
            }

            return this;
        }

        @Override
        public OptionalCollection<T> result() {
            // Goes back through withCollection, so the null and empty checks apply again to the
            // result.
            return OptionalCollection.withCollection(collection);
        }
    }

    public interface ForEachHandler<T> {
        public void doForEach(T item);
    }

    /**
     * Comparator callback for sort: a negative result places left first, a positive one places
     * right first.
     */
    public interface SortHandler<T> {
        public int doSort(T left, T right);
    }
}
