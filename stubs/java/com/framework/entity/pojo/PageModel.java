// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.entity.pojo;

import java.util.List;

/** One page of rows, with the count of all matching rows and the number of pages. */
public class PageModel<T> {
	private final List<T> dataList;
	private final long totalCount;
	private final long totalPage;

	public PageModel(List<T> dataList, long totalCount, long totalPage) {
		this.dataList = dataList;
		this.totalCount = totalCount;
		this.totalPage = totalPage;
	}

	public List<T> getDataList() {
		return dataList;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public long getTotalPage() {
		return totalPage;
	}
}
