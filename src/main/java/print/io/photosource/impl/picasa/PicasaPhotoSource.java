/*
 * Photo source that signs in with a Google account through Android's AccountManager and keeps the
 * account name and OAuth token in shared preferences. login reuses the saved account if it is
 * still on the device, or else shows a chooser dialog and saves the pick. Either way it asks
 * AccountManager for a token. AuthTokenCallback turns the answer into a stored token plus a call
 * to the AuthorizationCompleteCallback, or launches the intent AccountManager hands back.
 * Authorization means only that a non-empty token is stored. The navigator reads that token for
 * its requests, and logout removes both entries.
 */
package print.io.photosource.impl.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

import unnamed.ChoiceDialogFragment;
import unnamed.StringUtils;
import unnamed.ViewUtils;

public class PicasaPhotoSource extends DefaultPhotoSource {

    private static final long serialVersionUID = 1223370272293048174L;

    /**
     * Receives AccountManager's token answer. Success needs both an account name and a token. With
     * neither but an intent, that intent is started and no callback is made. Otherwise the saved
     * account name is cleared and failure is reported.
     */
    static class AuthTokenCallback implements AccountManagerCallback<Bundle> {
        private Context context;
        private PhotoSource.AuthorizationCompleteCallback authorizationCompleteCallback;

        public AuthTokenCallback(Context context, PhotoSource.AuthorizationCompleteCallback authorizationCompleteCallback) {
            this.context = context;
            this.authorizationCompleteCallback = authorizationCompleteCallback;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bundle = result.getResult();
                String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                Intent launch = bundle.getParcelable(AccountManager.KEY_INTENT);
                if (accountName != null && authToken != null) {
                    // Only the token is saved here; the account name was saved when the user
                    // picked it, or was already stored.
                    saveAccessToken(context, authToken);
                    if (authorizationCompleteCallback != null) {
                        authorizationCompleteCallback.call(false, true, accountName);
                    }
                } else if (launch != null) {
                    // The new-task flag lets the intent start from any Context, not only from an
                    // Activity.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                } else {
                    // Clearing the name makes the next login show the account chooser again.
                    saveAccountName(context, null);
                    if (authorizationCompleteCallback != null) {
                        authorizationCompleteCallback.call(false, false, accountName);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a cancelled or failed future, is logged and told to the
                // callback, a cancelled one as a cancel.
                e.printStackTrace();
                if (authorizationCompleteCallback != null) {
                    authorizationCompleteCallback.call(e instanceof OperationCanceledException, false, null);
                }
            }
        }
    }

    /**
     * Returns null when no token is stored; the navigator calls this to build its Authorization
     * header.
     */
    protected static String getAccessToken(Context context) {
        return ViewUtils.getPreferences(context).getString(PicasaConstants.Prefs.AUTH_TOKEN, null);
    }

    private static String getAccountName(Context context) {
        return ViewUtils.getPreferences(context).getString(PicasaConstants.Prefs.ACCOUNT_NAME, null);
    }

    /**
     * A null token makes isAuthorized report false, and the navigator relies on this after a
     * rejected token.
     */
    protected static void saveAccessToken(Context context, String accessToken) {
        ViewUtils.getPreferences(context).edit().putString(PicasaConstants.Prefs.AUTH_TOKEN, accessToken).commit();
    }

    private static void saveAccountName(Context context, String accountName) {
        ViewUtils.getPreferences(context).edit().putString(PicasaConstants.Prefs.ACCOUNT_NAME, accountName).commit();
    }

    @Override
    public PhotoSourceNavigator<PicasaPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
        return new PicasaPhotoSourceNavigator(this, holder);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.picasa);
    }

    @Override
    public Drawable getSelectImagesIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.icon_picasa_60);
    }

    @Override
    public int getServiceId() {
        return PicasaConstants.SERVICE_ID;
    }

    @Override
    public Drawable getSideMenuIcon(Context context) {
        // The logged-in icon follows isAuthorized, so it changes as soon as the token is stored or
        // cleared.
        if (isAuthorized(context)) {
            return context.getResources().getDrawable(R.drawable.icon_side_menu_ps_picasa_logged);
        } else {
            return context.getResources().getDrawable(R.drawable.icon_side_menu_ps_picasa);
        }
    }

    @Override
    public boolean isAuthorized(Context context) {
        // No server check is made here; a stored but expired token still counts until a request
        // rejects it.
        return StringUtils.isNotEmpty(getAccessToken(context));
    }

    @Override
    public boolean isVisibleInSideMenu() {
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void login(final Activity context, final PhotoSource.AuthorizationCompleteCallback authorizationCompleteCallback) {
        AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        // With no Google account on the device, failure is reported right away and no dialog is
        // shown.
        if (accounts == null || accounts.length == 0) {
            if (authorizationCompleteCallback != null) {
                authorizationCompleteCallback.call(false, false, null);
            }
            return;
        }
        // reuse the previously chosen account if it is still on the device
        String savedAccountName = getAccountName(context);
        Account previouslyChoosedAccount = null;
        // A null saved name matches nothing, so the chooser is shown.
        for (Account acc : accounts) {
            if (savedAccountName != null && savedAccountName.equals(acc.name)) {
                previouslyChoosedAccount = acc;
                break;
            }
        }
        if (previouslyChoosedAccount == null) {
            final ChoiceDialogFragment<Account> dialog =
                    new ChoiceDialogFragment<Account>(Arrays.asList(accounts));
            dialog.setTitle("Select Account");
            dialog.setViewFactory(new ChoiceDialogFragment.ViewFactory<Account>() {
                @Override
                public View createView(LayoutInflater inflater, ViewGroup parent, Account obj) {
                    View accountItem =
                            inflater.inflate(R.layout.item_dialog_single_choice, parent, false);
                    ((TextView)accountItem.findViewById(R.id.item_text)).setText(obj.name);
                    return accountItem;
                }
                @Override
                public View createSeparatorView(LayoutInflater inflater, ViewGroup parent) {
                    return inflater.inflate(R.layout.item_dialog_separator, parent, false);
                }
            });
            dialog.setListener(new ChoiceDialogFragment.OnItemSelectedListener<Account>() {
                @Override
                public void onItemSelected(int position, Account item) {
                    // The name is saved before the token request so that a later login can skip
                    // the chooser.
                    saveAccountName(context, item.name);
                    AccountManager accountManager = AccountManager.get(context);
                    // The null handler makes AccountManager run AuthTokenCallback on the main
                    // thread.
                    accountManager.getAuthToken(item, PicasaConstants.AUTH_TOKEN_TYPE , null, true,
                            new AuthTokenCallback(context, authorizationCompleteCallback), null);
                    dialog.dismiss();
                }
                @Override
                public void onSelectionCanceled() {
                    if (authorizationCompleteCallback != null) {
                        // Dismissing the chooser is reported as a cancel, not a failure.
                        authorizationCompleteCallback.call(true, false, null);
                    }
                }
            });
            // Precondition: the Activity passed to login must be a FragmentActivity, or this cast
            // fails.
            dialog.show(((FragmentActivity)context).getSupportFragmentManager(), getClass().getName());
        } else {
            // A remembered account goes straight to the token request without any dialog.
            accountManager.getAuthToken(previouslyChoosedAccount, PicasaConstants.AUTH_TOKEN_TYPE, null, true,
                    new AuthTokenCallback(context, authorizationCompleteCallback), null);
        }
    }

    @Override
    public void logout(Activity context) {
        SharedPreferences prefs = ViewUtils.getPreferences(context);
        // Both entries are removed, so isAuthorized turns false and the next login asks for an
        // account again.
        prefs.edit().remove(PicasaConstants.Prefs.ACCOUNT_NAME).commit();
        prefs.edit().remove(PicasaConstants.Prefs.AUTH_TOKEN).commit();
    }

}
