package com.raldelio.ondagocommon.gis;

import java.util.Comparator;
import java.util.List;

/**
 * Floyd-Rivest selection algorithm.
 *
 * Orders list such that item at k is in its final sorted position (for the
 * given comparator) with preceding items smaller, and following items larger.
 */
public class QuickSelect {

	/**
	 * left, right and k are inclusive indices with left <= k <= right; only that range is
	 * reordered, in place through set.
	 */
	public static <T> void quickSelect(List<T> list, int k, int left, int right, Comparator<T> comparator) {
		quickSelectStep(list, k, left, right, comparator);
	}

	private static <T> void quickSelectStep(List<T> list, int k, int left, int right, Comparator<T> comparator) {

		while (right > left) {

			// Ranges over 600 are first narrowed by selecting within a sample of about n^(2/3)/2
			// items around k, e.g. 50 for n = 1000.
			if (right - left > 600) {
				// For large ranges, first select within a smaller sampled range around k.
				int n = right - left + 1;
				int m = k - left + 1;
				double z = Math.log(n);
				double s = 0.5 * Math.exp(2.0 * z / 3.0);
				double sd = 0.5 * Math.sqrt(z * s * (n - s) / n);
				if (m - n / 2 < 0) {
					sd *= -1.0;
				}
				int newLeft = (int)Math.round(Math.max(left, Math.floor(k - m * s / n + sd)));
				int newRight = (int)Math.round(Math.min(right, Math.floor(k + (n - m) * s / n + sd)));
				quickSelectStep(list, k, newLeft, newRight, comparator);
			}

			T t = list.get(k);
			int i = left;
			int j = right;

			// Arranges the pivot and list[right] so that after the first swap the two ends stop
			// both scans.
			swap(list, left, k);
			if (comparator.compare(list.get(right), t) > 0) {
				swap(list, left, right);
			}

			while (i < j) {
				swap(list, i, j);
				i++;
				j--;
				while (comparator.compare(list.get(i), t) < 0) {
					i++;
				}
				while (comparator.compare(list.get(j), t) > 0) {
					j--;
				}
			}

			if (comparator.compare(list.get(left), t) == 0) {
				swap(list, left, j);
			} else {
				j++;
				swap(list, j, right);
			}

			// Keeps only the side holding k; when j == k both bounds move and the loop ends.
			if (j <= k) {
				left = j + 1;
			}
			if (k <= j) {
				right = j - 1;
			}
		}
	}

	private static <T> void swap(List<T> list, int i, int j) {
		T tmp = list.get(i);
		list.set(i, list.get(j));
		list.set(j, tmp);
	}

}
