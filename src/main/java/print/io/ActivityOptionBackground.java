/*
 * Lets the user pick a background color for a product and hands it back to the calling screen as
 * the PRODUCT_COLOR extra with RESULT_OK. On each resume, fetchDataIfNeeded reads PRODUCT_ID and
 * PRODUCT_VARIANT_SKU from the intent and runs a batch request for the product list. Once the
 * matching product is stored, populateViews sets the step text for its type and highlights the
 * color passed in. selectedColor is the shared state: the click handlers set it, highlightColor
 * draws it as the selected icon, and returnSelectedColor sends it back unless it still holds -2.
 * dataFetched blocks repeat fetches until a new intent clears it, and onPause passes the running
 * batch to ViewUtils.cancelTask.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import print.io.beans.Product;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.ProductType;

import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.BatchTask;
import unnamed.ColorPickerDialog;
import unnamed.MessageDialog;
import unnamed.DialogUtils;
import unnamed.Logger;
import unnamed.ProductTypeUtils;
import unnamed.StringUtils;
import unnamed.ViewUtils;

public class ActivityOptionBackground extends ActivitySideMenu {

    static final Logger logger = new Logger(ActivityOptionBackground.class);
    private ImageView whiteIcon;
    private ImageView grayIcon;
    private ImageView blackIcon;
    private ImageView purpleIcon;
    private ImageView greenLightIcon;
    private ImageView blueLightIcon;
    private ImageView yellowLightIcon;
    private ImageView orangeIcon;
    private ImageView blueIcon;
    private ImageView redLightIcon;
    private ImageView yellowIcon;
    private ImageView redDarkIcon;
    private ImageView greenIcon;
    private ImageView blueDarkIcon;
    private ImageView plusIcon;
    private TextView stepText;
    /**
     * Cached in onCreate; highlightColor and resetColorIcons read drawables through it, so neither
     * may run before onCreate.
     */
    private Resources resources;
    /**
     * Batch of the latest fetch; the field is replaced on each fetch and handed to
     * ViewUtils.cancelTask before a new batch is built and in onPause.
     */
    BatchTask fetchTask;
    /**
     * Set only in the batch onSuccess once a product was found; onNewIntent clears it so the next
     * onResume fetches again for the new extras.
     */
    boolean dataFetched;
    /**
     * Match for PRODUCT_ID from the products response; onSuccess and onClickHelp both check it for
     * null, since help can be clicked before the fetch ends.
     */
    Product product;
    // -2 while no color has been chosen
    private int selectedColor = -2;
    /**
     * Shows at most one selected icon for a color value: it resets all icons first, then swaps in
     * the selected drawable for the preset whose constant equals color, so these constants must
     * match those set by the onClick handlers. -2 leaves every icon in its default state. Any
     * other value counts as a custom color: the plus icon is selected and the image_view_plus view
     * is tinted with it, for example a picker color passed back in as PRODUCT_COLOR.
     */
    private void highlightColor(int color)
    {
        resetColorIcons();
        switch (color)
        {
            case -1:
                whiteIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_white_selected));
                break;
            case -10920602:
                grayIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_gray_selected));
                break;
            case -16777216:
                blackIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_black_selected));
                break;
            case -10261850:
                purpleIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_purple_selected));
                break;
            case -14507811:
                blueLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_light_selected));
                break;
            case -15024996:
                greenLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_green_light_selected));
                break;
            case -75470:
                yellowLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_yellow_light_selected));
                break;
            case -224206:
                orangeIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_orange_selected));
                break;
            case -15030339:
                blueIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_selected));
                break;
            case -2521980:
                redLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_red_light_selected));
                break;
            case -2504849:
                yellowIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_yellow_selected));
                break;
            case -4374460:
                redDarkIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_red_dark_selected));
                break;
            case -15024848:
                greenIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_green_selected));
                break;
            case -16744003:
                blueDarkIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_dark_selected));
                break;
            case -2:
                break;
            default:
                plusIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_add_selected));
                findViewById(R.id.image_view_plus).setBackgroundColor(color);
        }
    }

    /**
     * Loads the product once per intent: after a successful fetch the guard turns repeated
     * onResume calls into no-ops. Otherwise the Runnable checks the intent extras, builds the
     * batch, registers the products request on it and starts it.
     */
    private void fetchDataIfNeeded()
    {
        if (dataFetched) {
            return;
        }
        ViewUtils.runInBackground(new Runnable() {
            int productId;
            String productVariantSku;
            public void run()
            {
                showProgress();

                // The earlier batch is handed to cancelTask before the field is overwritten, so
                // its reference is not lost while it may still be running.
                ViewUtils.cancelTask(fetchTask);

                // If country and currency cannot be loaded nothing is fetched, and the error
                // dialog is shown only while the activity is resumed.
                if (!loadCountryAndCurrency()) {
                    hideProgress();

                    if (isResumed()) {
                        DialogUtils.showErrorDialog(ActivityOptionBackground.this);
                    }

                    return;
                }

                // -1 is the default for a missing extra, so an absent id closes the screen; the
                // SKU is read next but only checked for emptiness.
                this.productId = getIntent().getIntExtra("PRODUCT_ID", -1);
                if (this.productId == -1) {
                    logger.warn("Product ID must be defined for this activity.");
                    finish();
                    return;
                }

                this.productVariantSku = getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
                if (StringUtils.isEmpty(this.productVariantSku)) {
                    logger.warn("Product variant SKU must be defined.");
                    finish();
                    return;
                }

                fetchTask = new BatchTask(ActivityOptionBackground.this) {
                    @Override
                    public void onSuccess() {

                        // A successful batch is not enough on its own: product stays unset when no
                        // id matched, and populateViews would dereference it.
                        if (product == null) {

                            logger.warn("Something was not fetched by batch API call.");
                            return;
                        }

                        logger.info("Data fetched successfully.");
                        dataFetched = true;
                        populateViews();
                    }

                    @Override
                    public void onFailure() {
                        // A failed batch closes the screen with the RESULT_CANCELED set in
                        // onCreate.
                        finish();
                    }
                };

                // The callback only stores the matching product. The rest of the setup waits for
                // onSuccess, which runs after the whole batch.
                ApiRequests.fetchProducts(fetchTask, ActivityOptionBackground.this, new ApiCallback<ProductsResponse>() {
                    @Override
                    public void onResponse(ProductsResponse response) {
                        product = Product.findById(response.getProducts(), productId);
                    }
                });

                fetchTask.start();

                hideProgress();
            }
        });
    }

    /**
     * Applies the fetched data to the screen; product must be non-null, which onSuccess ensures.
     * The starting color comes from the PRODUCT_COLOR extra, -2 when it is absent. The step text
     * starts as the case background color string with step 3 and is replaced for the listed types,
     * so any other type, such as ACRYLIC_BLOCKS, keeps that default; PHONE_CASES shows the same
     * string with step 6, and SHOWER_CURTAINS shows the border string with step 2.
     */
    final void populateViews() {

        selectedColor = getIntent().getIntExtra("PRODUCT_COLOR", -2);

        ProductType type = ProductTypeUtils.findProductType(getPIOConfig(), product.getId());

        stepText.setText(Html.fromHtml(
                getString(R.string.step_choose_case_background_color, 3)));

        if (type == ProductType.WOVEN_BLANKETS) {
            stepText.setText(Html.fromHtml(
                    getString(R.string.step_choose_background_border, 3)));
        } else if (type == ProductType.FLEECE_BLANKETS) {
            stepText.setText(Html.fromHtml(
                    getString(R.string.step_choose_background_border, 3)));
        } else if (type == ProductType.SHOWER_CURTAINS) {
            stepText.setText(Html.fromHtml(
                    getString(R.string.step_choose_background_border, 2)));
        } else if (type == ProductType.THROW_PILLOWS) {
            stepText.setText(Html.fromHtml(
                    getString(R.string.step_choose_pillow_back_pillow, 4)));
        } else if (type == ProductType.TABLET_CASES) {
            stepText.setText(Html.fromHtml(
                    getString(R.string.step_choose_case_background_color, 4)));
        } else if (type == ProductType.PHONE_CASES) {
            stepText.setText(Html.fromHtml(
                    getString(R.string.step_choose_case_background_color, 6)));
        }

        // Highlighting waits until the intent color has been read, so a preset shows its selected
        // icon and a custom value tints the plus view.
        highlightColor(selectedColor);
        trackScreenView();
    }

    /**
     * Returns the chosen color with RESULT_OK and closes the screen. While no
     * color is chosen (-2) it does nothing, so the RESULT_CANCELED set in onCreate stays in place.
     */
    private void returnSelectedColor() {
        if (this.selectedColor != -2)
        {
            Intent caseOption = new Intent();
            caseOption.putExtra("PRODUCT_COLOR", selectedColor);
            setResult(RESULT_OK, caseOption);

            finish();
            // Gives the closing screen the same slide transition as onBackPressed; it is called
            // right after finish so that it applies to this exit.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Puts all fifteen icons, the plus icon included, back to their default drawables; callers
     * then select at most one.
     */
    private void resetColorIcons()
    {
        whiteIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_white_default));
        grayIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_gray_default));
        blackIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_black_default));

        purpleIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_purple_default));
        greenLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_green_light_default));
        blueLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_light_default));

        yellowLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_yellow_light_default));
        orangeIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_orange_default));
        blueIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_default));

        redLightIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_red_light_default));
        yellowIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_yellow_default));
        redDarkIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_red_dark_default));

        greenIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_green_default));
        blueDarkIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_blue_dark_default));
        plusIcon.setImageDrawable(resources.getDrawable(R.drawable.icon_color_add_default));
    }

    @Override
    public String getScreenName()
    {
        return "Case Color Style";
    }

    @Override
    public void onBackPressed()
    {
        // Back keeps whatever result is set, which is the RESULT_CANCELED from onCreate while no
        // color has been returned.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickBack(View view)
    {
        onBackPressed();
    }

    /**
     * Each preset handler stores its constant, highlights it and returns it at once. The constant
     * must equal a case in highlightColor, or the plus icon would be highlighted instead.
     */
    public void onClickBlack(View view)
    {
        this.selectedColor = -16777216;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickBlue(View view)
    {
        this.selectedColor = -15030339;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickBlueDark(View view)
    {
        this.selectedColor = -16744003;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickBlueLight(View view)
    {
        this.selectedColor = -14507811;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickGray(View view)
    {
        this.selectedColor = -10920602;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickGreen(View view)
    {
        this.selectedColor = -15024848;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickGreenLight(View view)
    {
        this.selectedColor = -15024996;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    /**
     * Shows help text chosen by product type under a fixed title; only the types listed here get a
     * message.
     */
    public void onClickHelp(View view)
    {
        String dialogTitle = getString(R.string.select_color_title);
        String dialogMessage = null;
        // Before a product has been fetched its type is unknown. For an unknown type, or one not
        // listed below, the message stays null.
        ProductType type = product == null ? null : ProductTypeUtils.findProductType(getPIOConfig(), product.getId());

        if(type == ProductType.TABLET_CASES) {
            dialogMessage = getString(R.string.help_product_tablet_cases_step_3_4);
        } else if(type == ProductType.PHONE_CASES) {
            dialogMessage = getString(R.string.help_product_phone_case_step_3_4);
        } else if(type == ProductType.WOVEN_BLANKETS) {
            dialogMessage = getString(R.string.help_product_woven_blanket_step_3_4);
        } else if(type == ProductType.SHOWER_CURTAINS) {
            dialogMessage = getString(R.string.help_product_shower_curtain_step_3_4);
        } else if(type == ProductType.ACRYLIC_BLOCKS) {
            dialogMessage = getString(R.string.help_product_acrilic_block_step_3_4);
        } else if(type == ProductType.FLEECE_BLANKETS) {
            dialogMessage = getString(R.string.help_product_fleece_blanket_step_1_2);
        } else if(type == ProductType.THROW_PILLOWS) {
            dialogMessage = getString(R.string.help_select_color_throw_pillow);
        }
        DialogUtils.showMessageWithTitle(this, dialogMessage, dialogTitle);
    }

    public void onClickOrange(View view)
    {
        this.selectedColor = -224206;
        highlightColor(this.selectedColor);

        returnSelectedColor();
    }

    /**
     * Starts custom color selection: it clears all highlights, marks the clicked view as selected
     * and shows an instructions dialog whose close may open a color picker starting at
     * Color.WHITE. The clicked view must be an ImageView, since it is cast directly.
     */
    public void onClickPlus(View view)
    {
        resetColorIcons();

        ImageView image = (ImageView)view;
        image.setImageDrawable(resources.getDrawable(R.drawable.icon_color_add_selected));

        DialogUtils.showMessageDialog(this, getString(R.string.drag_finger_to_select_color), getString(R.string.custom_color_instructions), new MessageDialog.DialogListener() {

            // Kept on the listener so that onColorPicked can dismiss the picker it belongs to.
            ColorPickerDialog colorDialog;

            @Override
            public void onDialogClosed(boolean confirmed) {

                if (!confirmed) {

                    // The picker is created only when the instructions dialog reports confirmed as
                    // false.
                    colorDialog = new ColorPickerDialog(new ColorPickerDialog.OnColorListener() {
                        @Override
                        public void onCancel() {

                            // Cancel redraws the highlight for the current selectedColor,
                            // replacing the plus selection made on click when a preset was stored,
                            // and returns that color; while it is still -2 nothing is returned.
                            highlightColor(selectedColor);
                            returnSelectedColor();
                        }

                        @Override
                        public void onColorPicked(int color) {

                            // A picked color is stored and shown on the plus view but not
                            // returned, because returnSelectedColor is not called on this path.
                            selectedColor = color;

                            findViewById(R.id.image_view_plus).setBackgroundColor(color);

                            colorDialog.dismiss();
                            colorDialog = null;
                        }
                    }, Color.WHITE);
                    colorDialog.show(getSupportFragmentManager(), getClass().getName());
                }
            }
        });
    }

    public void onClickPurple(View view)
    {
        this.selectedColor = -10261850;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickRedDark(View view)
    {
        this.selectedColor = -4374460;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickRedLight(View view)
    {
        this.selectedColor = -2521980;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickWhite(View view)
    {
        this.selectedColor = -1;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickYellow(View view)
    {
        this.selectedColor = -2504849;
        highlightColor(this.selectedColor);
        returnSelectedColor();
    }

    public void onClickYellowLight(View view)
    {
        this.selectedColor = -75470;
        highlightColor(this.selectedColor);

        returnSelectedColor();
    }

    /**
     * Binds the views and caches resources for the highlight methods, so setContentView has to
     * come first for the lookups to find these ids.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_background);

        this.whiteIcon = ((ImageView)findViewById(R.id.image_view_icon_case_white));
        this.grayIcon = ((ImageView)findViewById(R.id.image_view_icon_case_gray));
        this.blackIcon = ((ImageView)findViewById(R.id.image_view_icon_case_black));
        this.purpleIcon = ((ImageView)findViewById(R.id.image_view_icon_case_purple));
        this.greenLightIcon = ((ImageView)findViewById(R.id.image_view_icon_case_green_light));
        this.blueLightIcon = ((ImageView)findViewById(R.id.image_view_icon_case_blue_light));
        this.yellowLightIcon = ((ImageView)findViewById(R.id.image_view_icon_case_yellow_light));
        this.orangeIcon = ((ImageView)findViewById(R.id.image_view_icon_case_orange));
        this.blueIcon = ((ImageView)findViewById(R.id.image_view_icon_case_blue));
        this.redLightIcon = ((ImageView)findViewById(R.id.image_view_icon_case_red_light));
        this.yellowIcon = ((ImageView)findViewById(R.id.image_view_icon_case_yellow));

        this.redDarkIcon = ((ImageView)findViewById(R.id.image_view_icon_case_red_dark));
        this.greenIcon = ((ImageView)findViewById(R.id.image_view_icon_case_green));
        this.blueDarkIcon = ((ImageView)findViewById(R.id.image_view_icon_case_blue_dark));
        // The plus icon field points at image_view_plus_dummy, while custom colors tint
        // image_view_plus, a separate view.
        this.plusIcon = ((ImageView)findViewById(R.id.image_view_plus_dummy));
        this.stepText = ((TextView)findViewById(R.id.textview_step_choose_color));

        resources = getResources();

        // Starts as cancelled, so leaving with back or by failure returns no color;
        // returnSelectedColor replaces this when a color is chosen.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Reuses the activity for a new request: the new intent becomes getIntent, so its extras are
     * read afresh, and clearing dataFetched makes the next onResume fetch again.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        setIntent(intent);
        dataFetched = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unless onSuccess has already run, dataFetched is still false here, so the next onResume
        // starts a new fetch.
        ViewUtils.cancelTask(fetchTask);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Fetching from onResume rather than onCreate lets a fetch stopped in onPause, or reset by
        // onNewIntent, start again.
        fetchDataIfNeeded();
    }
}
