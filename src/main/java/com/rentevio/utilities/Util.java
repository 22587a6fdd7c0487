/*
 * Joins strings, putting the separator only between items, so an empty list gives an empty string.
 */
package com.rentevio.utilities;

import java.util.List;

public class Util {
	
	/**
	 * Joins the parts with the separator between them; for example "a", "b" and ", " give "a, b".
	 */
	public static String join(List<String> parts, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(parts.get(i));
		}
		return sb.toString();
	}
}
