package unnamed;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public class HttpClientFactory {
	
	private static final String TAG = HttpClientFactory.class.getSimpleName();
	
	/**
	 * Creates a new HttpClient.Builder with the given connection parameters.
	 */
	public static HttpClient.Builder createClient(int networkTimeout, boolean isTrustAll, final boolean useSslPinning, final String userAgent, final String baseUrl) {
		// Create default client with connection parameters
		final HttpClient.Builder clientBuilder = new HttpClient.Builder().protocols(Arrays.asList(Protocol.HTTP_1_1));
		// The same value, in seconds, is used for both the connect and read timeouts; 30 gives 30
		// seconds each.
		clientBuilder.connectTimeout(Integer.valueOf(networkTimeout).longValue(), TimeUnit.SECONDS);
		clientBuilder.readTimeout(Integer.valueOf(networkTimeout).longValue(), TimeUnit.SECONDS);
		
		// Add custom interceptors
		clientBuilder.interceptors().add(new UserAgentInterceptor(userAgent));
		
		// Add trust parameters
		if (isTrustAll) {
			try {
				clientBuilder.sslSocketFactory(new PinnedSslSocketFactory());
			} catch (NoSuchAlgorithmException | KeyManagementException | SSLException e) {
				// SSL setup failures are rethrown unchecked, so creating the client fails at once.
				throw new RuntimeException(e);
			}
		} else if (useSslPinning) {
			try {
				// Pinning applies only when trust-all is off.
				clientBuilder.sslSocketFactory(new PinnedSslSocketFactory(CertificatePinners.create()));
			}
			catch (NoSuchAlgorithmException | KeyManagementException | SSLException e) {
				throw new RuntimeException(e);
			}

		} else {
			try {
				clientBuilder.sslSocketFactory(new PinnedSslSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException | SSLException e) {
                throw new RuntimeException(e);
            }
		}
		// Returns the builder rather than a client, so callers can add more before building.
		return clientBuilder;
	}
}
