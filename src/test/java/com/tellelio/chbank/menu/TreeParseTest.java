/*
 * Checks that TreeParse.getTreeList nests flat menu maps under their parents by BSNCODE and
 * PARENTBSNCODE, starting from a given root code.
 */
package com.tellelio.chbank.menu;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class TreeParseTest {

	/**
	 * Builds one flat menu entry with only its own code and its parent's code.
	 */
	private HashMap<String, Object> menu(String code, String parent) {
		HashMap<String, Object> menu = new HashMap<String, Object>();
		menu.put(TreeParse.BSNCODE, code);
		menu.put(TreeParse.PARENTBSNCODE, parent);
		return menu;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void menusBecomeTree() {
		List<HashMap<String, Object>> menus = new ArrayList<HashMap<String, Object>>();
		menus.add(menu("A", "top"));
		menus.add(menu("A1", "A"));
		menus.add(menu("A11", "A1"));
		// B has a null parent and still ends up at the top level next to A, while C, whose parent
		// is "other", is left out; that is why the tree has 2 entries.
		menus.add(menu("B", null));
		menus.add(menu("C", "other"));
		List<HashMap<String, Object>> tree = TreeParse.getTreeList("top", menus);
		assertEquals(2, tree.size());
		// Children sit in a list under CHILDRENS, so A11 is reached two levels down: A, then A1,
		// then A11.
		List<HashMap<String, Object>> children = (List<HashMap<String, Object>>) tree.get(0).get(TreeParse.CHILDRENS);
		assertEquals("A1", children.get(0).get(TreeParse.BSNCODE));
		assertEquals("A11", ((List<HashMap<String, Object>>) children.get(0).get(TreeParse.CHILDRENS)).get(0)
				.get(TreeParse.BSNCODE));
		assertEquals("B", tree.get(1).get(TreeParse.BSNCODE));
	}
}
