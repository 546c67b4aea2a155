package unnamed;

import java.util.List;

/**
 * The steps of the product options screen in order, one step per level (page). All of them are
 * option steps: the layouts (build options) are not picked on this screen.
 */
public class StepsAdvisor {

	private final List<OptionStep> steps;

	public StepsAdvisor(List<OptionStep> steps) {
		this.steps = steps;
	}

	/**
	 * @return the step at the index, or null past the last one.
	 */
	public OptionStep getStep(int index) {
		return index < steps.size() ? steps.get(index) : null;
	}

	/**
	 * Each step is its own level, so the level equals the step index.
	 */
	public int getLevel(int stepIndex) {
		return stepIndex;
	}

	public int getLevelCount() {
		return steps.size();
	}

	public int getOptionStepCount() {
		return steps.size();
	}

	/**
	 * Always zero, because build options are never steps on this screen.
	 */
	public int getBuildOptionStepCount() {
		return 0;
	}
}
