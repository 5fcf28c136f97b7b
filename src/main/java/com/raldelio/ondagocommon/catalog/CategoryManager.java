/*
 * Picks one category for a caller from a list of candidate ids, using a category list that is
 * loaded from the datasource on first use and reloaded once it is more than twelve hours old.
 * getMostRelevantCategoryFromList queues requests while a load is running and replays them in
 * order when it finishes; otherwise it answers at once from the cached list. Selection keeps only
 * known candidates, then prefers those whose ranges match the location's latitude and the current
 * date, falling back to the first known candidate or to "tourism". A date given to the constructor
 * replaces the clock in the staleness check and in date-range matching.
 */
package com.raldelio.ondagocommon.catalog;

import com.raldelio.ondagocommon.datasource.CategoryDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Category;
import com.raldelio.ondagocommon.model.CategoryRange;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CategoryManager {
    private final CategoryDatasource datasource;
    /**
     * True from the start of a datasource load until it reports back; while true, new requests are
     * only queued.
     */
    private boolean loadingCategories;
    private List<Category> categories;
    /**
     * FIFO queue of deferred requests, including the request that started the current load.
     */
    private List<PendingGetMostRelevantCategoryFromListCall> pendingGetMostRelevantCategoryFromListCalls = new ArrayList<>();
    /**
     * System-clock time of the last successful load; it starts at 0, so the first request with a
     * present-day time triggers a load.
     */
    private long loadCategoriesLastTimestamp;

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, i.e. twelve hours; the product fits in an int before
     * being widened to long.
     */
    private static final long LOAD_CATEGORIES_RELOAD_DELAY = 1000 * 60 * 60 * 12;

    /**
     * When non-null, used instead of the system clock as "now".
     */
    private Date currentDate;

    public CategoryManager(CategoryDatasource datasource) {
        this.datasource = datasource;
        this.currentDate = null;
    }

    public CategoryManager( CategoryDatasource datasource, Date currentDate) {
        this.datasource = datasource;
        this.currentDate = currentDate;
    }

    public interface CategoryLoadedCallback
    {
        void handleSuccess(List<Category> categories);
        void handleFailure(OndagoError error);
    }

    /**
     * Captures the arguments of a request so it can be replayed once the categories arrive.
     */
    private static class PendingGetMostRelevantCategoryFromListCall
    {
        private final List<String> possibleCategoryIds;
        private final Location forLocation;
        private final CategoryLoadedCallback callback;

        public PendingGetMostRelevantCategoryFromListCall(List<String> possibleCategoryIds, Location forLocation, CategoryLoadedCallback callback) {
            this.possibleCategoryIds = possibleCategoryIds;
            this.forLocation = forLocation;
            this.callback = callback;
        }

        public List<String> getPossibleCategoryIds() {
            return possibleCategoryIds;
        }

        public Location getForLocation() {
            return forLocation;
        }

        public CategoryLoadedCallback getCallback() {
            return callback;
        }
    }

    public void getMostRelevantCategoryFromList(List<String> possibleCategoryIds, Location forLocation, CategoryLoadedCallback callback)
    {
        long time = this.currentDate != null ? this.currentDate.getTime() :  System.currentTimeMillis();

        if (possibleCategoryIds == null || possibleCategoryIds.isEmpty())
        {
            // A null or empty candidate list becomes a single "tourism" candidate, and the
            // recursive call then takes the non-empty branch exactly once.
            possibleCategoryIds = ArrayUtils.newList("tourism");
            getMostRelevantCategoryFromList(possibleCategoryIds, forLocation, callback);
        }
        else
        {
            if (loadingCategories)
            {
                // A load is already under way; this request is answered when that load succeeds or
                // fails.
                pendingGetMostRelevantCategoryFromListCalls.add(new PendingGetMostRelevantCategoryFromListCall(possibleCategoryIds, forLocation, callback));
            }
            else if (time - loadCategoriesLastTimestamp > LOAD_CATEGORIES_RELOAD_DELAY) {
                // Example: last load at 0 and time 50,000,000 ms gives 50,000,000 > 43,200,000, so
                // a reload starts. The flag is set and this request is queued before calling the
                // datasource, so a callback that fires synchronously still finds and answers it.
                loadingCategories = true;
                pendingGetMostRelevantCategoryFromListCalls.add(new PendingGetMostRelevantCategoryFromListCall(possibleCategoryIds, forLocation, callback));
                datasource.loadCategories(new CategoryDatasource.CategoryLoadedCallback() {
                    @Override
                    public void handleSuccess(List<Category> result) {
                        // The cached list is replaced only on success; a failed load leaves the
                        // previous list and timestamp in place.
                        categories = result;
                        loadCategoriesLastTimestamp = System.currentTimeMillis();
                        loadingCategories = false;

                        while (!pendingGetMostRelevantCategoryFromListCalls.isEmpty())
                        {
                            // Taking from the head keeps FIFO order, and re-checking isEmpty on
                            // every pass also serves any request queued while draining.
                            PendingGetMostRelevantCategoryFromListCall pendingGetMostRelevantCategoryFromListCall =  pendingGetMostRelevantCategoryFromListCalls.remove(0);
                            findMostRelevantCategoryFromList(pendingGetMostRelevantCategoryFromListCall.getPossibleCategoryIds(),
                                    pendingGetMostRelevantCategoryFromListCall.getForLocation(),
                                    pendingGetMostRelevantCategoryFromListCall.getCallback());
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        // Every queued call, including the one that started this load, is told
                        // of the failure.
                        loadingCategories = false;
                        while (!pendingGetMostRelevantCategoryFromListCalls.isEmpty())
                        {
                            CategoryLoadedCallback pendingCallback = pendingGetMostRelevantCategoryFromListCalls.remove(0).getCallback();
                            // Queued requests with a null callback are dropped silently.
                            if (pendingCallback != null) {
                                pendingCallback.handleFailure(error);
                            }
                        }
                    }
                });
            } else {
                // Cache is fresh, so the callback runs synchronously within this call.
                findMostRelevantCategoryFromList(possibleCategoryIds, forLocation, callback);
            }
        }
    }

    /**
     * A null callback means nothing is computed. The answer is a one-element list: the first
     * category left by scopeByRanges, else the first known candidate, else the "tourism" category.
     * Example: candidates ["a","b"], where "a" has no ranges and "b" has a range matching the
     * location and date; scopeByRanges returns [b, a], so "b" is returned.
     */
    private void findMostRelevantCategoryFromList(List<String> possibleCategoryIds, Location forLocation, CategoryLoadedCallback callback) {
        if (callback != null) {
            List<Category> filteredCategories = findCategories(possibleCategoryIds, categories);
            if (filteredCategories.size() > 0) {
                List<Category> inRangeCategories = scopeByRanges(filteredCategories, forLocation);
                if (!inRangeCategories.isEmpty())
                {
                    callback.handleSuccess(ArrayUtils.newList(inRangeCategories.get(0)));
                }
                else
                {
                    // No known candidate passed the range checks, so the caller's order decides.
                    callback.handleSuccess(ArrayUtils.newList(filteredCategories.get(0)));
                }
            } else {
                // None of the candidate ids exist in the loaded list.
                callback.handleSuccess(ArrayUtils.newList(findCategoryById("tourism", categories)));
            }
        }
    }

    /**
     * Two passes over the list: first categories with ranges, where at least one range matches
     * both location and date, then categories with no ranges at all. Matching ranged categories
     * therefore outrank unranged ones, and ranged categories with no match are dropped.
     */
    private List<Category> scopeByRanges(List<Category> categories, Location forLocation)
    {
        List<Category> inRangeCategories = new ArrayList<>();

        for (Category category : categories)
        {
            if (category.getRanges() != null && !category.getRanges().isEmpty())
            {
                List<CategoryRange> inLocationRanges = findRangesByLocation(category, forLocation);

                if (!inLocationRanges.isEmpty())
                {
                    List<CategoryRange> inDateRanges = findRangesByDate(inLocationRanges);

                    if (!inDateRanges.isEmpty())
                    {
                        inRangeCategories.add(category);
                    }
                }
            }
        }

        for (Category category : categories)
        {
            if (category.getRanges() == null || category.getRanges().isEmpty())
            {
                inRangeCategories.add(category);
            }
        }

        return inRangeCategories;
    }

    /**
     * Same two-pass ordering as scopeByRanges: dated ranges containing the date come first, then
     * undated ranges. The caller only checks whether the result is empty.
     */
    private List<CategoryRange> findRangesByDate(List<CategoryRange> ranges)
    {
        List<CategoryRange> inRanges = new ArrayList<>();

        Date date = this.currentDate == null ? new Date() : this.currentDate;

        for (CategoryRange categoryRange : ranges)
        {
            if (categoryRange.getDateRange() != null)
            {
                if (categoryRange.getDateRange().inRange(date))
                {
                    inRanges.add(categoryRange);
                }
            }
        }

        for (CategoryRange categoryRange : ranges)
        {
            if (categoryRange.getDateRange() == null)
            {
                inRanges.add(categoryRange);
            }
        }

        return inRanges;
    }

    /**
     * Only latitude is compared, with inclusive bounds; longitude plays no part. A null location
     * accepts every range. Example: a range from 45.0 to 46.0 accepts latitude 45.5 and rejects
     * 46.2.
     */
    private List<CategoryRange> findRangesByLocation(Category category, Location forLocation)
    {
        List<CategoryRange> inRanges = new ArrayList<>();

        if (category.getRanges() != null && category.getRanges().size() > 0) {
            if (forLocation == null) {
                inRanges.addAll(category.getRanges());
            } else {
                for (CategoryRange range : category.getRanges()) {
                    // A range without latitude bounds matches any location
                    if (range.getStartLatitude() == 0 & range.getEndLatitude() == 0) {
                        inRanges.add(range);
                    }
                    else {
                        if (forLocation.getLatitude() >= range.getStartLatitude() && forLocation.getLatitude() <= range.getEndLatitude()) {
                            inRanges.add(range);
                        }
                    }
                }
            }
        }

        return inRanges;
    }

    /**
     * Keeps the caller's order and skips unknown ids; an id listed twice yields the category
     * twice.
     */
    private List<Category> findCategories(List<String> categoryIds, List<Category> forCategories)
    {
        List<Category> filteredCategories = new ArrayList<>();

        for(String categoryId : categoryIds)
        {
            Category category = findCategoryById(categoryId, forCategories);
            if (category != null) {
                filteredCategories.add(category);
            }
        }

        return filteredCategories;
    }

    /**
     * Linear search that returns the first category with an equal id, or null. categoryId must be
     * non-null because equals is called on it.
     */
    private Category findCategoryById(String categoryId, List<Category> forCategories)
    {
        for (Category category : forCategories) {
            if (categoryId.equals(category.getId())) {
                return category;
            }
        }
        return null;
    }
}
