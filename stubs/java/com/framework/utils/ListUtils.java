// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.utils;

import java.util.List;
import java.util.stream.Collectors;

public final class ListUtils {
	/** [1, 2, 3] gives "1,2,3". */
	public static String integerList2Str(List<Long> list) {
		return list.stream().map(String::valueOf).collect(Collectors.joining(","));
	}
}
