/*
 * Checkout screen that lists the addresses kept by AddressStore and hands the tapped one's list
 * position to ActivityShipmentReview. The list is rebuilt from storage on every resume. A form in
 * the same layout takes the list's place to add an address. A valid entry is appended, the whole
 * list is saved back, and the new last index is chosen at once. When the review screen returns
 * RESULT_OK, this screen also closes with RESULT_OK, passing the finished checkout back.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import print.io.analytics.EventConstants;
import print.io.beans.productvariants.Address;

import unnamed.AddressStore;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * Checkout step: the user picks a saved shipping address or adds one. The chosen address's index
 * in the saved list goes on to the shipment review.
 */
public class ActivityChooseShippingAddress extends ActivitySideMenu {

    /**
     * Loaded in onResume. chooseAddress sends positions in this list, so the index passed on only
     * means something against the order AddressStore returned.
     */
    private List<Address> addresses;

    @Override
    public String getScreenName() {
        return EventConstants.Screens.CHOOSE_SHIPPING_ADDRESS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_shipping_address);
        if (getPIOConfig().isShownCheckoutProgress()) {
            ViewUtils.setupCheckoutProgress(this, R.id.view_dummy_title_separator, 2, 5);
        }
        ((ListView) findViewById(R.id.listview_addresses)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row position equals the index in addresses, since the rows are built from that
                // list in the same order.
                chooseAddress(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded here rather than in onCreate, so the rows and their indices match storage each
        // time the screen comes back.
        addresses = AddressStore.load(this);
        List<String> lines = new ArrayList<>(addresses.size());
        for (Address address : addresses) {
            // One display line per address from the address_line format: name, first line, city,
            // postcode and country code only. Line2, state, phone and e-mail are not shown.
            lines.add(getString(R.string.address_line, address.getName(), address.getLine1(), address.getCity(), address.getPostalCode(), address.getCountryCode()));
        }
        ((ListView) findViewById(R.id.listview_addresses)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        // With zero saved addresses the list stays empty and this text is made visible instead.
        ViewUtils.setVisible(addresses.isEmpty(), findViewById(R.id.textview_no_addresses));
        trackScreenView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the review screen started by chooseAddress uses this request code. A review that
        // ends without RESULT_OK leaves this screen open so another address can be picked.
        if (requestCode == 49154 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While the add form is open, Back closes the form and returns to the list instead of
        // leaving the screen.
        if (findViewById(R.id.layout_address_form).isShown()) {
            onClickCancelAddress(null);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Prefills the country field with the selected country's code, or clears it when no country is
     * selected, then swaps the list for the form.
     */
    public void onClickAddAddress(View view) {
        ((EditText) findViewById(R.id.edittext_country)).setText(getSelectedCountry() != null ? getSelectedCountry().getCode() : null);
        ViewUtils.setVisible(true, findViewById(R.id.layout_address_form));
        ViewUtils.setVisible(false, findViewById(R.id.layout_address_list));
        trackEvent(EventConstants.Buttons.ADD_ADDRESS);
    }

    public void onClickCancelAddress(View view) {
        ViewUtils.hideKeyboard(this, findViewById(R.id.layout_address_form));
        ViewUtils.setVisible(false, findViewById(R.id.layout_address_form));
        ViewUtils.setVisible(true, findViewById(R.id.layout_address_list));
    }

    /**
     * Saves the entered address when name, street, city, postcode and a two-letter country code
     * are given and an entered e-mail is valid, then goes on with it.
     */
    public void onClickSaveAddress(View view) {
        // Every field is read before validity is decided, so each missing required field gets its
        // own error at once, not only the first one.
        Address address = new Address();
        address.setName(required(R.id.edittext_name));
        address.setLine1(required(R.id.edittext_line1));
        address.setLine2(text(R.id.edittext_line2));
        address.setCity(required(R.id.edittext_city));
        address.setState(text(R.id.edittext_state));
        address.setPostalCode(required(R.id.edittext_postal_code));
        // Null is checked before upper-casing. For example, a typed "de" is stored as "DE", while
        // "deu" fails the length check below.
        String countryCode = required(R.id.edittext_country);
        address.setCountryCode(countryCode != null ? countryCode.toUpperCase() : null);
        address.setPhone(text(R.id.edittext_phone));
        address.setEmail(text(R.id.edittext_email));
        boolean valid = address.getName() != null && address.getLine1() != null && address.getCity() != null
                && address.getPostalCode() != null && countryCode != null;
        if (countryCode != null && countryCode.length() != 2) {
            ((EditText) findViewById(R.id.edittext_country)).setError(getString(R.string.invalid_country_code));
            valid = false;
        }
        // An empty e-mail field yields null and skips this check; only a non-empty entry must pass
        // isValidEmail.
        if (address.getEmail() != null && !ViewUtils.isValidEmail(address.getEmail())) {
            ((EditText) findViewById(R.id.edittext_email)).setError(getString(R.string.invalid_email));
            valid = false;
        }
        if (!valid) {
            return;
        }
        // Appending leaves the earlier indices unchanged, so the new address sits at size() - 1.
        addresses.add(address);
        AddressStore.save(this, addresses);
        // The form is closed before moving on, so Back from the review screen lands on the list.
        onClickCancelAddress(view);
        chooseAddress(addresses.size() - 1);
    }

    private String text(int editTextId) {
        // Surrounding whitespace is trimmed, so a field holding only spaces counts as empty.
        String text = ((EditText) findViewById(editTextId)).getText().toString().trim();
        return StringUtils.isEmpty(text) ? null : text;
    }

    private String required(int editTextId) {
        String text = text(editTextId);
        // The field's error is set here as a side effect; the caller still gets null and decides
        // validity itself.
        if (text == null) {
            ((EditText) findViewById(editTextId)).setError(getString(R.string.field_required));
        }
        return text;
    }

    private void chooseAddress(int index) {
        Intent intent = new Intent(this, ActivityShipmentReview.class);
        // The review screen receives the position in the stored list under CHOSEN_ADDRESS, not the
        // address itself.
        intent.putExtra("CHOSEN_ADDRESS", index);
        startActivityForResult(intent, 49154);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
