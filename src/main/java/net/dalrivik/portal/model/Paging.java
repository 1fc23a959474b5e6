/*
 * Holds a page number and a limit, plus static helpers for page sizes per type. The constructor
 * stores limit + page as the limit, so Paging(20, 2) has limit 22; fitsLimit, getPageSizes and
 * hasValidLimit all use that sum.
 */
package net.dalrivik.portal.model;

import java.util.ArrayList;
import java.util.List;

public class Paging {
	private int limit;
	private int page;

	public Paging(int limit, int page) {
		this.limit = limit + page;
		this.page = page;
	}

	public static int countPerPage(int type) {
		// Type 1 gives 20 per page and any other type gives 4.
		return 1 == type ? 20 : 4;
	}

	public static boolean isValid(int amount) {
		return (amount >= 0);
	}

	/** page count */
	public static int getPageCount(int amount, int type) {
		// Integer division drops a partial page: 45 of type 1 gives 2.
		return amount / countPerPage(type);
	}

	/**
	 * check if covered by limit
	 * @param amount Amount to check
	 * @return true or false
	 */
	public boolean fitsLimit(int amount) {
		return (limit >= amount);
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public List<Integer> getPageSizes() {
		List<Integer> pageSizes = new ArrayList<Integer>();
		// Stops at the first size above limit, so only a leading run of PAGE_SIZES is returned.
		for (Integer nextPageSize:  ApiUrls.PAGE_SIZES) {
			if (nextPageSize > limit) {
				break;
			}
			pageSizes.add(nextPageSize);
		}
		return pageSizes;
	}

	public boolean hasPage() {
		return (page >= 0);
	}

	public boolean hasValidLimit() {
		return Paging.isValid(limit);
	}
}
