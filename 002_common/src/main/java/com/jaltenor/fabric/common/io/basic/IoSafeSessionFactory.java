/*
 * Serializes multi-threaded access to an IoSession by wrapping it, and every statement, result,
 * row, row view and map entry obtained through it, so that each call runs while holding the
 * monitor of the one IoSafeSession wrapper. The factory keeps a set of open wrappers. Sessions,
 * statements and row-bearing results add themselves when built and remove themselves on their
 * first close, and closing the factory closes whatever is still in the set. Two monitors are
 * involved, and wherever both are held they are taken session wrapper first, then factory, as when
 * statement() builds a SafeStatement that calls opened(). Publishing and subscribing are not
 * offered through the wrapper.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoMessagePublisher;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.IoSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Wraps IO sessions to expose them to multiple threads
 */
public class IoSafeSessionFactory implements AutoCloseable {

    /**
     * Each call builds a fresh wrapper with its own monitor, so two wrappers of the same session
     * do not serialize against each other. The new wrapper registers itself in the open set from
     * its constructor.
     */
    public synchronized IoSession wrap(IoSession session) {
        return new IoSafeSession(session);
    }

    /**
     * Every live wrapper tracked for closing. It is guarded by the factory's monitor and changed
     * only through opened() and closed().
     */
    private Set<AutoCloseable> open = new HashSet<>();

    @Override
    public void close() {
        // The set is copied under the factory lock and closed outside it. Each close calls
        // closed(), which removes from the set and would break iteration over it. Each close also
        // takes its session wrapper's lock, and doing that while holding the factory lock here
        // would take the two locks in the reverse of the usual order.
        AutoCloseable[] snapshot;
        synchronized (this) {
            snapshot = open.toArray(new AutoCloseable[0]);
        }
        for (AutoCloseable a : snapshot) {
            Util.safeClose(a);
        }
    }

    public synchronized int openCount() {
        return open.size();
    }

    private synchronized void opened(AutoCloseable ac) {
        open.add(ac);
    }

    /**
     * Returns true only for the first close of a given wrapper, so callers use it to close each
     * delegate once. Repeated closes, or closes of wrappers that were never registered, get false
     * and do nothing.
     */
    private synchronized boolean closed(AutoCloseable ac) {
        return open.remove(ac);
    }

    /**
     * Session wrapper whose own monitor is the single lock for the session and for every object
     * derived from it below.
     */
    private class IoSafeSession implements IoSession {

        private final IoSession session;

        private IoSafeSession(IoSession session) {
            this.session = session;
            opened(this);
        }

        @Override
        public synchronized void close() throws Exception {
            if (closed(this))
                Util.safeClose(session);
        }

        @Override
        public IoSessionCompartment compartment() {
            return IoSessionCompartment.SHARED;
        }

        @Override
        public synchronized boolean isTransactional() throws Exception {
            return session.isTransactional();
        }

        @Override
        public synchronized void beginTransaction() throws Exception {
            session.beginTransaction();
        }

        @Override
        public synchronized void commit() throws Exception {
            session.commit();
        }

        @Override
        public synchronized void rollback() throws Exception {
            session.rollback();
        }

        @Override
        public synchronized IoCommand.Statement statement() throws Exception {
            return new SafeStatement(session.statement());
        }

        @Override
        public synchronized IoCommand.Statement prepareStatement(String command) throws Exception {
            return new SafeStatement(session.prepareStatement(command));
        }

        @Override
        public synchronized InputStream read(Map<String, Object> params) throws Exception {
            return session.read(params);
        }

        @Override
        public synchronized OutputStream write(Map<String, Object> params) throws Exception {
            return session.write(params);
        }

        @SuppressWarnings("unchecked")
        @Override
        public synchronized <T extends IoSession> T unwrap() {
            return session.unwrap();
        }

        @Override
        public IoMessagePublisher publisher(Map<String, Object> args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public IoMessageSubscriber subscriber(Map<String, Object> args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeTopics(Predicate<String> removalCheck) {
            synchronized (this) {
                session.removeTopics(removalCheck);
            }
        }

        @Override
        public synchronized boolean isTopicExist(String topic) {
            return session.isTopicExist(topic);
        }

        @Override
        public synchronized boolean isGroupExist(String groupId) {
            return session.isGroupExist(groupId);
        }

        @Override
        public synchronized void testConnection() {
            session.testConnection();
        }

        /**
         * Statement wrapper tracked in the open set from construction until its first close. Every
         * call locks the enclosing session wrapper, not the statement.
         */
        private class SafeStatement implements IoCommand.Statement {

            private final IoCommand.Statement statement;

            private SafeStatement(IoCommand.Statement statement) {
                this.statement = statement;
                opened(this);
            }

            @Override
            public IoCommand.Result execute(Object... params) throws Exception {
                synchronized (IoSafeSession.this) {
                    return new SafeResult(statement.execute(params));
                }
            }

            @Override
            public void close() {
                synchronized (IoSafeSession.this) {
                    if (closed(this))
                        Util.safeClose(statement);
                }
            }
        }

        private class SafeResult implements IoCommand.Result {

            private final IoCommand.Result result;

            /**
             * Invoked from SafeStatement.execute while the session lock is held.
             */
            private SafeResult(IoCommand.Result result) throws Exception {
                this.result = result;
                // Only results carrying rows need to be tracked for closing
                if (result.labels() != null)
                    opened(this);
            }

            @Override
            public int rowsAffected() throws Exception {
                synchronized (IoSafeSession.this) {
                    return result.rowsAffected();
                }
            }

            @Override
            public void close() {
                synchronized (IoSafeSession.this) {
                    if (closed(this))
                        Util.safeClose(result);
                }
            }

            @Override
            public String[] labels() throws Exception {
                synchronized (IoSafeSession.this) {
                    return result.labels();
                }
            }

            @Override
            public Type[] types() throws Exception {
                synchronized (IoSafeSession.this) {
                    return result.types();
                }
            }

            @Override
            public Iterator<IoCommand.Row> iterator() {
                synchronized (IoSafeSession.this) {
                    return new SafeIterator<>(result.iterator(), SafeRow::new, SafeResult.this::close);
                }
            }

        }

        /**
         * Iterator wrapper that maps each element through safeNext under the session lock and runs
         * onLast once the delegate is exhausted. The two-argument constructor supplies a no-op end
         * action for row views. remove() is not overridden, so it keeps Iterator's default of
         * throwing UnsupportedOperationException.
         */
        private class SafeIterator<T> implements Iterator<T> {
            private final Iterator<T> iterator;
            private final UnaryOperator<T> safeNext;
            private final Runnable onLast;

            private SafeIterator(Iterator<T> iterator, UnaryOperator<T> safeNext) {
                this(iterator, safeNext, () -> {
                });
            }

            private SafeIterator(Iterator<T> iterator, UnaryOperator<T> safeNext, Runnable onLast) {
                this.iterator = iterator;
                this.safeNext = safeNext;
                this.onLast = onLast;
            }

            @Override
            public boolean hasNext() {
                synchronized (IoSafeSession.this) {
                    boolean hn = iterator.hasNext();
                    if (!hn)
                        onLast.run();

                    return hn;
                }
            }

            public T next() {
                synchronized (IoSafeSession.this) {
                    return safeNext.apply(iterator.next());
                }
            }
        }

        /**
         * Map view of a row in which each call, including calls on the key, value and entry views
         * it hands out, is made under the session lock.
         */
        private class SafeRow implements IoCommand.Row {

            private final IoCommand.Row row;

            private SafeRow(IoCommand.Row row) {
                this.row = row;
            }

            public int size() {
                synchronized (IoSafeSession.this) {
                    return row.size();
                }
            }

            public boolean isEmpty() {
                synchronized (IoSafeSession.this) {
                    return row.isEmpty();
                }
            }

            public boolean containsKey(Object key) {
                synchronized (IoSafeSession.this) {
                    return row.containsKey(key);
                }
            }

            public boolean containsValue(Object value) {
                synchronized (IoSafeSession.this) {
                    return row.containsValue(value);
                }
            }

            public Object get(Object key) {
                synchronized (IoSafeSession.this) {
                    return row.get(key);
                }
            }

            public Object put(String key, Object value) {
                synchronized (IoSafeSession.this) {
                    return row.put(key, value);
                }
            }

            public Object remove(Object key) {
                synchronized (IoSafeSession.this) {
                    return row.remove(key);
                }
            }

            public void putAll(Map<? extends String, ?> m) {
                synchronized (IoSafeSession.this) {
                    row.putAll(m);
                }
            }

            public void clear() {
                synchronized (IoSafeSession.this) {
                    row.clear();
                }
            }

            public Set<String> keySet() {
                synchronized (IoSafeSession.this) {
                    // Keys and values pass through unchanged via an identity mapping, while
                    // entrySet wraps each entry in SafeEntry so that setValue also locks.
                    return new SafeSet<>(row.keySet(), n -> n);
                }
            }

            public Collection<Object> values() {
                synchronized (IoSafeSession.this) {
                    return new SafeCollection<Object, Collection<Object>>(row.values(), v -> v);
                }
            }

            public Set<Map.Entry<String, Object>> entrySet() {
                synchronized (IoSafeSession.this) {
                    return new SafeSet<>(row.entrySet(), SafeEntry::new);
                }
            }

            /**
             * Collection wrapper whose methods, and whose iterator's hasNext and next, all lock
             * the session wrapper. safeInner wraps only the elements handed out by the iterator;
             * toArray returns the delegate's elements as they are.
             */
            private class SafeCollection<T, C extends Collection<T>> implements Collection<T> {

                private final C collection;
                private final UnaryOperator<T> safeInner;

                private SafeCollection(C collection, UnaryOperator<T> safeInner) {
                    this.collection = collection;
                    this.safeInner = safeInner;
                }

                public int size() {
                    synchronized (IoSafeSession.this) {
                        return collection.size();
                    }
                }

                public boolean isEmpty() {
                    synchronized (IoSafeSession.this) {
                        return collection.isEmpty();
                    }
                }

                public boolean contains(Object o) {
                    synchronized (IoSafeSession.this) {
                        return collection.contains(o);
                    }
                }

                public Iterator<T> iterator() {
                    synchronized (IoSafeSession.this) {
                        return new SafeIterator<>(collection.iterator(), safeInner);
                    }
                }

                public Object[] toArray() {
                    synchronized (IoSafeSession.this) {
                        return collection.toArray();
                    }
                }

                public <U> U[] toArray(U[] a) {
                    synchronized (IoSafeSession.this) {
                        return collection.toArray(a);
                    }
                }

                public boolean add(T t) {
                    synchronized (IoSafeSession.this) {
                        return collection.add(t);
                    }
                }

                public boolean remove(Object o) {
                    synchronized (IoSafeSession.this) {
                        return collection.remove(o);
                    }
                }

                public boolean containsAll(Collection<?> c) {
                    synchronized (IoSafeSession.this) {
                        return collection.containsAll(c);
                    }
                }

                public boolean addAll(Collection<? extends T> c) {
                    synchronized (IoSafeSession.this) {
                        return collection.addAll(c);
                    }
                }

                public boolean removeAll(Collection<?> c) {
                    synchronized (IoSafeSession.this) {
                        return collection.removeAll(c);
                    }
                }

                public boolean retainAll(Collection<?> c) {
                    synchronized (IoSafeSession.this) {
                        return collection.retainAll(c);
                    }
                }

                public void clear() {
                    synchronized (IoSafeSession.this) {
                        collection.clear();
                    }
                }
            }

            /**
             * Adds only the Set type to SafeCollection, and all behaviour comes from the parent.
             */
            private class SafeSet<T> extends SafeCollection<T, Set<T>> implements Set<T> {

                private SafeSet(Set<T> set, UnaryOperator<T> safeInner) {
                    super(set, safeInner);
                }
            }

            /**
             * Entry wrapper so that getKey, getValue and setValue on a row entry lock the session.
             */
            private class SafeEntry<K, V> implements Map.Entry<K, V> {

                private final Map.Entry<K, V> entry;

                private SafeEntry(Map.Entry<K, V> entry) {
                    this.entry = entry;
                }

                @Override
                public K getKey() {
                    synchronized (IoSafeSession.this) {
                        return entry.getKey();
                    }
                }

                @Override
                public V getValue() {
                    synchronized (IoSafeSession.this) {
                        return entry.getValue();
                    }
                }

                @Override
                public V setValue(V value) {
                    synchronized (IoSafeSession.this) {
                        return entry.setValue(value);
                    }
                }
            }
        }
    }
}
