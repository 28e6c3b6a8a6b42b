/*
 * Implements CRUD over Hibernate for the entity type named by the subclass's first type argument.
 * Every method goes through getSession, so calls within one transaction share one session and its
 * first-level cache.
 */
package com.xy.db.hibernateDAO;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Example;

import com.xy.db.GenericDAO;

/**
 * GenericDAO over the SessionFactory's current session: the caller begins and commits the transaction.
 */
public abstract class GenericHibernateDAO<T, ID extends Serializable> implements GenericDAO<T, ID> {

	private final Class<T> persistentClass;

	@SuppressWarnings("unchecked")
	protected GenericHibernateDAO() {
		// Reads T from the direct superclass declaration, so a subclass must extend
		// GenericHibernateDAO<Entity, Id> with concrete types; otherwise the casts fail at
		// construction.
		this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
	}

	public Session getSession() {
		return HibernateUtil.getSessionFactory().getCurrentSession();
	}

	@SuppressWarnings("deprecation")
	public T findById(ID id, boolean lock) {
		// With lock set, the row is read under a pessimistic write lock held until the transaction
		// ends; in both branches get returns null when no row has that id.
		if (lock)
			return getSession().get(persistentClass, id, LockMode.PESSIMISTIC_WRITE);
		return getSession().get(persistentClass, id);
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		return getSession().createQuery("from " + persistentClass.getName()).list();
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<T> findByExample(T exampleInstance, String... excludeProperty) {
		Criteria crit = getSession().createCriteria(persistentClass);
		// Example skips null-valued properties, so only the fields that are set constrain the
		// query, and excludeProperty drops further ones by name.
		Example example = Example.create(exampleInstance);
		for (String exclude : excludeProperty)
			example.excludeProperty(exclude);
		crit.add(example);
		return crit.list();
	}

	public T makePersistent(T entity) {
		getSession().saveOrUpdate(entity);
		return entity;
	}

	public void makeTransient(T entity) {
		getSession().delete(entity);
	}

	public T newEntity(T newInstance) {
		getSession().save(newInstance);
		return newInstance;
	}

	public T updateEntity(T transientObject) {
		getSession().update(transientObject);
		return transientObject;
	}

	public void flush() {
		getSession().flush();
	}

	/**
	 * Detaches every entity and discards unflushed changes, so call flush first to keep them.
	 */
	public void clear() {
		getSession().clear();
	}
}
