package com.tellelio.core.flow.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's flow: its steps, run in order (see Step for branches).
 */
public class Flow {

	private List<Step> steps = new ArrayList<Step>();

	public List<Step> getSteps() {
		return steps;
	}

	public void setSteps(List<Step> steps) {
		this.steps = steps;
	}
}
