/*
 * A base for id-keyed model stores. Lookups, removal and counts go through a synchronized HashMap,
 * while subclasses choose how add and setAll key their entries. getAll returns a copy, so callers
 * can iterate it without holding a lock.
 */
package elbelor.mod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.vm.IMyModels;

public abstract class MyModelMap<T> implements IMyModels<T> {

	protected Map<String, T> ts;

	protected MyModelMap() {
		ts = Collections.synchronizedMap(new HashMap<String, T>());
	}

	@Override
	public abstract void add(T m);

	@Override
	public synchronized T get(String id) {
		return ts.get(id);
	}

	@Override
	public synchronized void del(String id) {
		ts.remove(id);
	}

	@Override
	public synchronized List<T> getAll() {
		return new ArrayList<T>(ts.values());
	}

	@Override
	public abstract void setAll(List<T> ms);

	@Override
	public synchronized void delAll() {
		ts.clear();
	}

	@Override
	public synchronized int size() {
		return ts.size();
	}
}
