package com.raldelio.ondagocommon.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A utilities class for arrays/lists
 */
@Deprecated
public final class ArrayUtils {


    /**
     * Creates a new {@link List} containing all the given elements
     *
     * @param elements the elements to add to the new list initially
     * @param <T> the class type of the elements
     * @return a new {@link List} containing all the given elements
     */
    @SafeVarargs
    public static <T> List<T> newList(T... elements){
        // A call with no arguments returns an empty list. A null varargs array throws a
        // NullPointerException in the for-each loop.
        List<T> list = new ArrayList<T>();
        for(T element : elements) {
            list.add(element);
        }
        return list;
    }

    /**
     * Creates a new {@link ArrayList} containing all the given elements
     *
     * @param elements the elements to add to the new list initially
     * @param <T> the class type of the elements
     * @return a new {@link ArrayList} containing all the given elements
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> newArrayList(T... elements){
        // Same behaviour as newList, with the result declared as ArrayList.
        ArrayList<T> list = new ArrayList<T>();
        for(T element : elements) {
            list.add(element);
        }
        return list;
    }

    /**
     * Removes 'deleteCount' amount of elements from 'list', starting from 'startIndex', and returns the removed elements
     *
     * @param list the list from which removing the elements
     * @param startIndex the position from which removing the elements
     * @param deleteCount the number of elements to remove
     * @param <T> the class type of the elements in the list
     * @return the elements which have been removed
     */
    public static <T> List<T> splice(List<T> list, int startIndex, int deleteCount){
        if(list == null){
            return new ArrayList<T>();
        }

        // stopIndex is exclusive. If the range is out of bounds, subList throws before anything is
        // removed, so the list is left unchanged.
        int stopIndex = startIndex + deleteCount;
        // The range is copied because subList is a view that the removals below would invalidate.
        List<T> deletedList = new ArrayList<T>(list.subList(startIndex, stopIndex));

        // Removes from the highest index down so the remaining indexes don't shift. For startIndex
        // 1 and deleteCount 2, index 2 is removed, then index 1.
        for (int i = stopIndex - 1; i >= startIndex; i--) {
            list.remove(i);
        }

        return deletedList;
    }

    /**
     * Returns a new {@link ArrayList} containing all the elements from 'list' starting at 'startIndex' included and up to 'endIndex' excluded
     *
     * @param list the list from which getting the elements
     * @param startIndex the index from which the elements will start to be added to the new list
     * @param endIndex the index from which the elements won't be added to the new list
     * @param <T> the class type of the elements in the list
     * @return a new list containing every element from 'startIndex' to 'endIndex'
     */
    public static <T> List<T> slice(List<T> list, int startIndex, int endIndex){
        if(list == null){
            return new ArrayList<T>();
        }

        // The copy detaches the result, so later changes to the source list don't affect it.
        List<T> slicedList = new ArrayList<T>(list.subList(startIndex, endIndex));
        return slicedList;
    }

    /**
     * Returns a new {@link ArrayList} containing all the elements from all the lists in 'lists', in order
     *
     * @param lists the lists from which getting all the elements
     * @param <T> the class type of the elements in the lists
     * @return a new {@link ArrayList} containing all the elements from all the lists in 'lists', in order
     */
    @SafeVarargs
    public static <T> List<T> concat(List<T>... lists){
        List<T> resultList = new ArrayList<T>();

        for(List<T> list : lists){
            // A null entry among lists makes addAll throw a NullPointerException.
            resultList.addAll(list);
        }

        return resultList;
    }

    /**
     * Returns a {@link List} containing every element of 'set' in no particular order
     *
     * @param set the {@link Set} from which to get the elements
     * @param <T> the class type of the elements in the set
     * @return a {@link List} containing every element of 'set' in no particular order, or null if 'set' is null
     */
    public static <T> List<T> toList(Set<T> set){
        // A null set returns null, whereas splice and slice return an empty list for null input.
        if(set != null){
            List<T> list = new ArrayList<T>();
            for(T element : set)
            {
                list.add(element);
            }

            return list;
        }

        return null;
    }
}
