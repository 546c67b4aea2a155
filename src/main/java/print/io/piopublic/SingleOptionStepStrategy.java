package print.io.piopublic;

/**
 * What the product options screen does with a step that offers a single option.
 */
public enum SingleOptionStepStrategy {
    /**
     * One of two ways to handle a step with a single option.
     */
    SKIP, PRESELECT
}
