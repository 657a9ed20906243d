package com.tellelio.core.data;

/**
 * Stand-in for the platform's data element: the common type of the fields, lists and maps that
 * make up a context's data. T is the kind of content the element holds.
 */
public interface DataElement<T> {

	String getName();

	/**
	 * The element as JSON content: a field's text, a map's JSONObject, a list's JSONArray.
	 */
	Object toJSON();
}
