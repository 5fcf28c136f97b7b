/*
 * Wraps a List of Indexable elements and keeps a HashMap from each element's id to the element, so
 * findById answers with one map lookup instead of a scan. Each List method works on the backing
 * list. Those that add, replace or remove elements then update the map, while retainAll rebuilds
 * it and clear empties it. Reads, iteration and equality go straight to the backing list. The
 * prefix and suffix finders ignore the map and scan the list in order.
 */
package com.raldelio.ondagocommon.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A list that takes care of the indexation of its elements and their identifiers.
 * @param <E> an Indexable type.
 */
public class IndexedList<E extends Indexable> implements List<E> {

	private List<E> list;
	/**
	 * Maps each non-null id to the element most recently indexed under it; elements with a null id
	 * stay in the list but never enter this map.
	 */
	private Map<String,Indexable> indexedContent = new HashMap<>();
	
	public IndexedList(){
		list = new ArrayList<>();
	}

    /**
     * Keeps the caller's list itself as the backing store and indexes its current elements; a null
     * argument gives an empty ArrayList instead.
     */
    public IndexedList(List<E> list){
        if(list != null) {
            this.list = list;
            for (E indexable : list) {
                addToIndex(indexable);
            }
        } else this.list = new ArrayList<>();
    }

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return list.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return list.iterator();
	}

	@Override
	public Object[] toArray() {
		return list.toArray();
	}

	@Override
	public <T> T[] toArray(T[] os) {
		return list.toArray(os);
	}

	@Override
	public boolean add(E indexable) {
		// The element is indexed whatever the list returns; if two elements share an id, the later
		// one replaces the earlier one in the map.
		boolean success = list.add(indexable);
		addToIndex(indexable);
		return success;
	}

	@Override
	public boolean remove(Object o) {
		boolean success = list.remove(o);
		if(o instanceof Indexable) {
            removeFromIndex((Indexable) o);
        }
		return success;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return list.containsAll(collection);
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		// Each element of the collection is indexed after the list has taken them, in iteration
		// order, so with duplicate ids the last one wins.
		boolean success = list.addAll(collection);
		if(collection != null) {
            for (Object o : collection) {
                if(o instanceof Indexable) {
                    addToIndex((Indexable) o);
                }
            }
        }
		return success;
	}

	@Override
	public boolean addAll(int i, Collection<? extends E> collection) {
		boolean success = list.addAll(i, collection);
        if(collection != null) {
            for (Object o : collection) {
                if(o instanceof Indexable) {
                    addToIndex((Indexable) o);
                }
            }
        }
        return success;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean success = list.removeAll(collection);
        if(collection != null) {
            for (Object o : collection) {
                if(o instanceof Indexable) {
                    removeFromIndex((Indexable) o);
                }
            }
        }
        return success;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		// The list does not report which elements it dropped, so the index is rebuilt below
		// instead of patched.
		boolean success = list.retainAll(collection);
        // Rebuild the index from the retained elements
        indexedContent.clear();
        for (E indexable : list) {
            addToIndex(indexable);
        }
        return success;
	}

	@Override
	public void clear() {
		list.clear();
		indexedContent.clear();
	}

	@Override
	public E get(int i) {
		return list.get(i);
	}

	@Override
	public E set(int i, E indexable) {
        // The old id is removed before the new one is added; if both elements share an id, the
        // reverse order would delete the new entry just put in.
        Indexable previousIndexable = list.set(i,indexable);
        removeFromIndex(previousIndexable);
        addToIndex(indexable);
		return (E) previousIndexable;
	}

	@Override
	public void add(int i, E indexable) {
		list.add(i, indexable);
        addToIndex(indexable);
	}

	@Override
	public E remove(int i) {
		// A null element taken from the list is not passed to removeFromIndex.
		Indexable indexable = list.remove(i);
        if(indexable != null){
            removeFromIndex(indexable);
        }
        return (E) indexable;
	}

	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		return list.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int i) {
		return list.listIterator(i);
	}

	@Override
	public List<E> subList(int start, int end) {
        // The result is a separate IndexedList over the backing list's view of the range, with its
        // own map holding only the ids in that range.
        List<E> subList = list.subList(start,end);
        return new IndexedList<E>(subList);
	}

	@Override
	public int hashCode(){
		return list.hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		if(this == o){
			return true;
		}
		if(o == null) {
			return false;
		}
		// Equality is decided only by the backing list, so a plain List with the same elements in
		// the same order is equal; hashCode comes from the same list, keeping the two consistent.
		if(!(o instanceof List)) {
			return false;
		}
		List list = (List) o;
		if(!this.list.equals(list)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Null elements and elements whose id is null are skipped.
	 */
	private void addToIndex(Indexable indexable){
		if(indexable != null){
			String id = indexable.getId();
			if(id != null){
				indexedContent.put(id, indexable);
			}
		}
	}
	
	private void removeFromIndex(Indexable indexable){
		if(indexable != null){
			indexedContent.remove(indexable.getId());
		}
	}
	
	/**
	 * An id that was never indexed, including null, gives null.
	 */
	public E findById(String id){
		return (E) indexedContent.get(id);
	}
    /**
     * Returns the first element in list order whose non-null id ends with the key, or null when
     * none does; a null key makes String.endsWith throw NullPointerException once an element with
     * a non-null id is reached.
     */
    public E findByIdEndingWith(String key){
        for(E e:list){
            String id = e.getId();
            if (id != null && id.endsWith(key)){
                return e;
            }
        }
        return null;
    }
    /**
     * Same scan as findByIdEndingWith, but matching the start of the id.
     */
    public E findByIdStartingWith(String key){
        for(E e:list){
            String id = e.getId();
            if (id != null && id.startsWith(key)){
                return e;
            }
        }
        return null;
    }
}
