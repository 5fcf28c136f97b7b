package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.StateData;
import com.raldelio.ondagocommon.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MapSearchService {

	private final AsyncManager asyncManager;

	public MapSearchService(AsyncManager asyncManager) {
		this.asyncManager = asyncManager;
	}

	public Observable<StateData<List<SearchableObject>>> searchLayers(final List<SearchableObject> searchableObjects) {
		AsyncManagerTask searchLayersTask = new AsyncManagerTask() {
			@Override
			protected void doExecute() {
				final List<SearchableObject> searchResults = new ArrayList<>();

				for (SearchableObject searchableObject : searchableObjects) {
					searchLayersInSearchableObject(searchableObject, searchResults);
				}

				setCompleted(true, new StateData<>(StateData.State.COMPLETED, searchResults));
			}
		};

		final Observable<StateData<List<SearchableObject>>> observable = Observable.forAsyncManagerTask(searchLayersTask);
		// PENDING is pushed before the task starts, so it is the first state the observable holds.
		observable.next(new StateData<>(StateData.State.PENDING, null));

		asyncManager.executeOnce(searchLayersTask);
		return observable;
	}

	/**
	 * Main search function
	 * @param keywordFilter - String to find in searchable objects data
	 * @param searchableObjects - List of searchable objects
	 * @param addParent - If enabled, add parent layer if children is in search results
	 * @param deepSearch - If disabled, search only the given objects. If enabled, also search the children of layers
	 * @return - List of every searchable object found (filtered by keyword)
	 */
	public Observable<StateData<List<SearchableObject>>> searchSearchableObjects(final String keywordFilter, final List<SearchableObject> searchableObjects, final boolean addParent, final boolean deepSearch) {
		AsyncManagerTask searchLayersTask = new AsyncManagerTask() {
			@Override
			protected void doExecute() {
				final List<SearchableObject> searchResults = new ArrayList<>();
				if (searchableObjects != null) {
					// A null keyword gives no matches, so with addParent the result stays empty.
					if (keywordFilter != null) {
						for (SearchableObject searchableObject : searchableObjects) {
							searchInSearchableObject(searchableObject, keywordFilter, searchResults, deepSearch);
						}
					}

					if (addParent) {
						addParentLayersToSearchResults(searchResults, searchableObjects);
					}
				}

				setCompleted(true, new StateData<>(StateData.State.COMPLETED, searchResults));
			}
		};

		final Observable<StateData<List<SearchableObject>>> observable = Observable.forAsyncManagerTask(searchLayersTask);
		observable.next(new StateData<>(StateData.State.PENDING, null));

		asyncManager.executeOnce(searchLayersTask);
		return observable;
	}

	/**
	 * Recursive search that add every layers found on map
	 * @param searchableObject - SearchableObject to test
	 * @param searchResults - List to add searchableObject that match search criteria
	 */
	private void searchLayersInSearchableObject(SearchableObject searchableObject, List<SearchableObject> searchResults) {
		// Only objects of type "layer" that are visible in the selector are collected, but
		// children are visited whatever the parent's type or visibility. The list passed in must
		// not be null.
		if ("layer".equals(searchableObject.getType())) {
			if (searchableObject.isVisibleInSelector()) {
				searchResults.add(searchableObject);
			}
		}

		if (searchableObject.hasSearchableChildren()) {
			for (SearchableObject searchableObjectChild : searchableObject.getSearchableChildren()) {
				searchLayersInSearchableObject(searchableObjectChild, searchResults);
			}
		}
	}

	/**
	 * Recursive search that add every non-layer object matching the keyword
	 * @param searchableObject - SearchableObject to test
	 * @param keywordFilter - String to filter searchable objects
	 * @param searchResults - List to add searchableObject that match search criteria
	 * @param deepSearch - If enabled, also search the children of layers
	 */
	private void searchInSearchableObject(SearchableObject searchableObject, String keywordFilter, List<SearchableObject> searchResults, boolean deepSearch) {
		// A layer is never added as a result itself. When addParent is set, it can still appear as
		// a parent.
		if (!"layer".equals(searchableObject.getType())) {
			if (isMultiValueContainingKeyword(searchableObject.getName(), keywordFilter) || isMultiValueContainingKeyword(searchableObject.getDescription(), keywordFilter)) {
				// Duplicates are skipped by equals, since the same object can be reached more than
				// once.
				if (!searchResults.contains(searchableObject)) {
					searchResults.add(searchableObject);
				}
			}
		}

		// The search descends only into children of layers. Children of non-layer objects are
		// never searched, even with deepSearch on.
		if (deepSearch && searchableObject.hasSearchableChildren() && "layer".equals(searchableObject.getType())) {
			for (SearchableObject searchableObjectChild : searchableObject.getSearchableChildren()) {
				searchInSearchableObject(searchableObjectChild, keywordFilter, searchResults, deepSearch);
			}
		}
	}

	/**
	 * Search keywordFilter in every value of searchableIndex
	 * @param searchableIndex - Values to search in
	 * @param keywordFilter - String to find
	 * @return - true if any value contains the keyword
	 */
	private boolean isMultiValueContainingKeyword(MultiValue<String> searchableIndex, String keywordFilter) {
		if (searchableIndex != null && !searchableIndex.isEmpty()) {
			// Ignored characters depend only on the keyword and are worked out once per call. A
			// match in any one value of the index is enough.
			final List<String> ignoredCharacters = StringUtils.ignoredCharactersForSearch(keywordFilter);
			for (String key : searchableIndex.keySet()) {
				if (StringUtils.containsKeyword(keywordFilter, StringUtils.toKeywordSearchableString(searchableIndex.get(key), ignoredCharacters))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Add parent layers of every SearchableObject found in searchResults
	 * @param searchResults - List of SearchableObject
	 * @param searchableObjects - Whole map data
	 */
	private void addParentLayersToSearchResults(List<SearchableObject> searchResults, List<SearchableObject> searchableObjects) {
		// The list is rebuilt so each parent sits just before the first result it contains. A
		// parent is added only once, so later results from the same parent follow without
		// repeating it.
		final List<SearchableObject> sortedList = new ArrayList<>();
		for (SearchableObject searchableObject : searchResults) {
			SearchableObject parentLayer = findParentLayer(searchableObject, searchableObjects);
			if (parentLayer != null && !sortedList.contains(parentLayer)) {
				sortedList.add(parentLayer);
			}
			sortedList.add(searchableObject);
		}
		searchResults.clear();
		searchResults.addAll(sortedList);
	}

	/**
	 * Return parent layer of item
	 * @param item - SearchableObject whose parent is looked for
	 * @param searchableObjects - Objects that may contain item as a child
	 * @return - The first object containing item, or null if none
	 */
	private SearchableObject findParentLayer(SearchableObject item, List<SearchableObject> searchableObjects) {
		// Only the given top-level objects and their direct children are checked, so an item
		// nested two levels down gets no parent. The first container in list order wins.
		for (SearchableObject searchableObject : searchableObjects) {
			if (searchableObject.getSearchableChildren() != null && searchableObject.getSearchableChildren().contains(item)) {
				return searchableObject;
			}
		}
		return null;
	}
}
