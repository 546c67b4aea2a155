package print.io.piopublic;

/**
 * How the layout step uses the number of images the host passed in.
 */
public enum LayoutStepStrategy {
    /**
     * A host picks one of these. Nothing here checks the count.
     */
    FILTER_LAYOUTS_UP_TO_PASSED_IMAGES_COUNT, SKIP_BEST_FIT_TO_PASSED_IMAGES_COUNT, SKIP_FOR_SINGLE_PASSED_IMAGE
}
