/*
 * Keeps models in a synchronized list for subclasses that implement get and del by key, handing
 * callers copies rather than the live list.
 */
package elbelor.vm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MyModelList<T> implements IMyModels<T> {
    /**
     * Guarded by the list's own lock and by the synchronized methods on this; subclasses iterating
     * it directly must hold the list's lock.
     */
    protected List<T> ts = Collections.synchronizedList(new ArrayList<T>());

    public MyModelList() {}

    @Override public abstract T get(String key);

    @Override public abstract void del(String key);

    @Override public synchronized List<T> getAll() {
        return new ArrayList<>(ts);
    }

    @Override public synchronized void setAll(List<T> ts) {
        this.ts.clear();
        this.ts.addAll(ts);
    }

    @Override public synchronized void add(T t) {
        ts.add(t);
    }

    @Override public synchronized void delAll() {
        ts.clear();
    }

    @Override
    public int size() {
        return ts.size();
    }
}
