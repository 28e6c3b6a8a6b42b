/*
 * Persistence contract for entities of type T keyed by a serializable ID: lookup with optional
 * locking, listing, query by example, save, delete, flush and clear.
 */
package com.xy.db;

import java.io.Serializable;
import java.util.List;

public interface GenericDAO<T, ID extends Serializable> {

	public T findById(ID id, boolean lock);

	public List<T> findAll();

	public List<T> findByExample(T exampleInstance, String... excludeProperty);
	
    public T makePersistent(T entity);

    public void makeTransient(T entity);

    public T newEntity(T newInstance);

    public T updateEntity(T transientObject);

    public void flush();

    public void clear();
}
