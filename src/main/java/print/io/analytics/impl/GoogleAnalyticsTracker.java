/*
 * Sends analytics events to the Google Analytics collect endpoint as URL-encoded parameter strings
 * in the body of an HTTP request. trackAction, trackScreen and trackTransaction all forward to
 * trackEvent. trackEvent joins a cached block of app and device parameters from getBaseParams with
 * per-event parameters from getEventParams, and sends them with a cached user agent. Only
 * trackingId is serialized; baseParams and userAgent are transient and are rebuilt on first use
 * after deserialization. Nothing is sent when trackingId fails StringUtils.isNotEmpty, and I/O
 * errors are printed, not rethrown.
 */
package print.io.analytics.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import print.io.analytics.ActionEvent;
import print.io.analytics.AnalyticsTracker;
import print.io.analytics.BaseEvent;
import print.io.analytics.ScreenViewEvent;
import print.io.analytics.TransactionEvent;

import unnamed.StringUtils;
import unnamed.UrlBuilder;

public class GoogleAnalyticsTracker implements AnalyticsTracker {
	private static final String GA_URL = "http://www.google-analytics.com/collect";
	private static final String GA_HIT_TYPE_SCREEN = "screenview";
	private static final String GA_HIT_TYPE_TRANSACTION = "transaction";
	private static final String GA_HIT_TYPE_EVENT = "event";
	private static final long serialVersionUID = -7833913956603355639L;

	/**
	 * The shared part of every hit: protocol version, tracking id, app name, version, id,
	 * installer, locale and screen size.
	 */
	private transient String baseParams;
	private String trackingId;
	private transient String userAgent;
	
	public GoogleAnalyticsTracker() {
	}
	
	public GoogleAnalyticsTracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * Fills the arguments in order, giving for example "GoogleAnalytics/3.0 (Linux; U; Android
	 * <release>; en_US; <model> Build/<id>)".
	 */
	private static String createUserAgentString(String product, String version, String androidVersion, String locale, String model, String buildId) {
		return String.format("%s/%s (Linux; U; Android %s; %s; %s Build/%s)",
				product, version, androidVersion, locale, model, buildId);
	}

	@SuppressLint("DefaultLocale")
	private String getBaseParams(Context context) {
		// Built only while null, so the context passed with the first hit fixes these values and
		// every later hit reuses the same string.
		if(baseParams == null) {
			String packageName = context.getPackageName();
			String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			// Height comes first: a display 1920 pixels high and 1080 wide gives "1920x1080".
			String screenResolution = String.format("%dx%d", displayMetrics.heightPixels, displayMetrics.widthPixels);
			String appVersion = null;
			// If the package lookup fails, the stack trace is printed and appVersion stays null.
			try {
				appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch(NameNotFoundException nnfe) {
				nnfe.printStackTrace();
			}

			// Uri.Builder percent-encodes each value, and the built string starts with "?", as in
			// "?v=1&tid=...". substring(1) drops that mark so trackEvent can join the block to the
			// event part with '&'.
			baseParams = Uri.parse("")
				.buildUpon()
				.appendQueryParameter("v", "1")
				.appendQueryParameter("tid", trackingId)
				.appendQueryParameter("an", packageName)
				.appendQueryParameter("av", appVersion)
				.appendQueryParameter("aid", packageName)
				.appendQueryParameter("aiid", installerPackageName)
				.appendQueryParameter("ul", Locale.getDefault().toString())
				.appendQueryParameter("sr", screenResolution)
				.build()
				.toString()
				.substring(1);
		}
		return baseParams;
	}
	
	/**
	 * Starts with cid from the event's anonymous id, then picks the hit type t and its fields by
	 * the event's runtime class; an event of any other class gets only cid.
	 */
	private static String getEventParams(BaseEvent event) {
		Uri.Builder uriBuilder = Uri.parse("")
				.buildUpon().appendQueryParameter("cid", event.getAnonymousId());

		if(event instanceof ScreenViewEvent) {
			ScreenViewEvent screenEvent = (ScreenViewEvent) event;

			uriBuilder.appendQueryParameter("t", GA_HIT_TYPE_SCREEN);
			uriBuilder.appendQueryParameter("cd", screenEvent.getScreenName());
		}
		else if(event instanceof ActionEvent) {
			ActionEvent actionEvent = (ActionEvent) event;

			uriBuilder.appendQueryParameter("t", GA_HIT_TYPE_EVENT);
			uriBuilder.appendQueryParameter("ec", actionEvent.getCategory());
			uriBuilder.appendQueryParameter("ea", actionEvent.getAction());
			// Label and value are optional and are left out when null; the value is sent as the
			// decimal text of its intValue().
			if(actionEvent.getLabel() != null) uriBuilder.appendQueryParameter("el", actionEvent.getLabel());
			if(actionEvent.getValue() != null) uriBuilder.appendQueryParameter("ev", Integer.toString(actionEvent.getValue().intValue()));
		}
		else if(event instanceof TransactionEvent) {
			TransactionEvent transactionEvent = (TransactionEvent) event;
			
			uriBuilder.appendQueryParameter("t", GA_HIT_TYPE_TRANSACTION);
			uriBuilder.appendQueryParameter("ti", transactionEvent.getTransactionId());
			// A plain number: "12.5" for 12.5 and "10000000" for ten million, never "1.0E7".
			uriBuilder.appendQueryParameter("tr", BigDecimal.valueOf(transactionEvent.getTransactionRevenue()).toPlainString());
			uriBuilder.appendQueryParameter("cu", transactionEvent.getCurrencyCode());
			uriBuilder.appendQueryParameter("ta", transactionEvent.getTransactionAffiliation());
			// Coupon codes are joined with commas, so ["A", "B"] becomes "A,B" and an empty list
			// gives an empty tcc value.
			uriBuilder.appendQueryParameter("tcc", TextUtils.join(",", transactionEvent.getCouponCodes()));
		}
		
		// Drops the leading "?" for the same reason as in getBaseParams.
		return uriBuilder.build().toString().substring(1);
	}

	private String getUserAgent() {
		if(userAgent == null){
			userAgent = createUserAgentString("GoogleAnalytics", "3.0", VERSION.RELEASE, Locale.getDefault().toString(), Build.MODEL, Build.ID);
		}
		
		return userAgent;
	}
	
	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}
	
	@Override
	public void trackAction(Context context, ActionEvent event) {
		trackEvent(context ,event);
	}
	
	/**
	 * Sends one hit on the calling thread: the body is the base parameters, then '&', then the
	 * event parameters.
	 */
	public void trackEvent(Context context, BaseEvent event) {
		if(StringUtils.isNotEmpty(trackingId)) {
			HttpURLConnection httpConnection = null;
			try {
				String params = new StringBuilder(getBaseParams(context))
						.append("&")
						.append(getEventParams(event))
						.toString();
				
				httpConnection = (HttpURLConnection) new URL(UrlBuilder.resolve(GA_URL)).openConnection();
				httpConnection.setRequestProperty ("User-Agent", getUserAgent());
				// With output enabled, HttpURLConnection sends the request as a POST and lets the
				// body be written.
				httpConnection.setDoOutput(true);
				httpConnection.connect();
	
				DataOutputStream out = new DataOutputStream(httpConnection.getOutputStream());
				// writeBytes keeps only the low byte of each char; params holds only ASCII because
				// Uri.Builder percent-encodes the values.
				out.writeBytes(params);
				out.flush();
				out.close();
				// Reading the response code waits for the server's reply, so the exchange finishes
				// before disconnecting; the code itself is not checked.
				httpConnection.getResponseCode();
			} catch (MalformedURLException e) {
				// Failures are printed here and not passed on, so callers get no sign that a hit
				// was lost.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs whether or not an exception occurred, as long as a connection object was
				// created.
				if(httpConnection != null)
					httpConnection.disconnect();
			}
		}
	}

	@Override
	public void trackScreen(Context context, ScreenViewEvent event) {
		trackEvent(context, event);
	}

	@Override
	public void trackTransaction(Context context, TransactionEvent event) {
		trackEvent(context, event);
	}
}
