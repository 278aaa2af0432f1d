package com.torvodor.reader.endpoint;

import android.content.Context;

import com.torvodor.reader.lib.client.oauth.SecuredRestBuilder;

/**
 * A utility class allowing clients to easily use the
 * Vocabulary Service
 * 
 * to upload and retrieve real Vocabulary Data.
 */
public class VocabularySvc {

	/**
	 * Shared client. Each init call replaces it, and callers keep the instance they were returned.
	 */
	private static VocabularySvcApi svc_ ;

	/**
	 * Use the {@link SecuredRestBuilder} to build a {@link VocabularySvcApi} object
	 * that is ready to talk to the Vocabulary Service at the specified URL. Note,
	 * the URL should be everything leading up the 'API_PATH' (which is defined
	 * by the {@link VocabularySvcApi} interface. For example, if the
	 * {@link VocabularySvcApi} is found at https://localhost:8443/video, then calling
	 * this method with a serverUrl of "https://localhost:8443" will return a
	 * fully configured {@link VocabularySvcApi} for you to use.
	 * 
	 * @param serverUrl The URL of the server where the Vocabulary Service API
	 * can be found.
	 * 
	 * @return A fully configured {@link VocabularySvcApi} object.
	 */
	public synchronized static VocabularySvcApi init(Context context, String serverUrl) {
		// Always builds a signed-in client with no username or password, like the isTrusted path
		// of VideoSvc.init. serverUrl must not end in a slash.
		svc_ = new SecuredRestBuilder().setContext(context)
				.setSignedIn(true)
				.setLoginEndpoint(serverUrl + "/oauth/token")
				.setClientId("trusted-client")
				.setEndpoint(serverUrl).build()
				.create(VocabularySvcApi.class);

		return svc_;
	}
}
