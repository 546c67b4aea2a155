package unnamed;

import com.paypal.android.sdk.payments.PayPalService;

import java.util.GregorianCalendar;

/**
 * Thin wrapper over a PayPalService that fixes the time zone offset at construction.
 */
final class PayPalServiceAdapter {
    private final PayPalService service;
    private final String timeZoneOffset;

    public PayPalServiceAdapter(PayPalService service) {
        this.service = service;
        // Raw offset in minutes, excluding daylight saving and never refreshed: UTC+5:30 gives
        // "330", UTC-5 gives "-300".
        timeZoneOffset = Integer.toString(new GregorianCalendar().getTimeZone().getRawOffset() / 1000 / 60);
    }

    public final PayPalConfig getConfig() {
        return service.c();
    }

    public final void trackRequest(TrackingRequest request) {
        service.doTrackingRequest(request);
    }

    public final String getToken() {
        return service.f();
    }

    public final PayPalSettings getSettings() {
        return service.b();
    }

    public final String getVersionName() {
        return service.e();
    }

    public final String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public final String getAppId() {
        return service.v();
    }
}
