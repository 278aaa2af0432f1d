package com.torvodor.reader.endpoint;

import android.content.Context;

import com.torvodor.reader.lib.client.oauth.SecuredRestBuilder;
import com.torvodor.reader.lib.util.DataMaskObfuscator;

/**
 * A utility class allowing clients to easily use the
 * Video Service
 * 
 * to upload and retrieve real Video Data.
 */
public class VideoSvc {

	/**
	 * Shared client. Each init call replaces it, and callers keep whatever instance they were
	 * returned.
	 */
	private static VideoSvcApi videoSvc_;

	/**
	 * Use the {@link SecuredRestBuilder} to build a {@link VideoSvcApi} object
	 * that is ready to talk to the Video Service at the specified URL. Note,
	 * the URL should be everything leading up the 'API_PATH' (which is defined
	 * by the {@link VideoSvcApi} interface. For example, if the
	 * {@link VideoSvcApi} is found at https://localhost:8443/video, then calling
	 * this method with a serverUrl of "https://localhost:8443" will return a
	 * fully configured {@link VideoSvcApi} for you to use.
	 * 
	 * @param serverUrl The URL of the server where the Video Service API
	 * can be found.
	 * 
	 * @return A fully configured {@link VideoSvcApi} object.
	 */
	public synchronized static VideoSvcApi init(Context context, String serverUrl) {
		videoSvc_ = new SecuredRestBuilder().setContext(context)
				.setLoginEndpoint(serverUrl + "/oauth/token")
				.setUsername("normal-client")
				.setPassword(DataMaskObfuscator.decode("HXb0ptDoi5CitN1zoUvdbqT2"))
				.setClientId("normal-client")
				.setClientSecret(DataMaskObfuscator.decode("HXb0ptDoi5CitN1zoUvdbqT2"))
				.setEndpoint(serverUrl).build()
				.create(VideoSvcApi.class);

		return videoSvc_;
	}

	/**
	 * With isTrusted true, the client starts signed in and has no username or password. Otherwise
	 * this is the same as the two-argument init.
	 */
	public synchronized static VideoSvcApi init(Context context, String serverUrl, boolean isTrusted) {
		if (isTrusted) {
			videoSvc_ = new SecuredRestBuilder().setContext(context)
					.setSignedIn(isTrusted)
					.setLoginEndpoint(serverUrl + "/oauth/token")
					.setClientId("trusted-client")
					.setEndpoint(serverUrl).build()
					.create(VideoSvcApi.class);
			return videoSvc_;
		} else {
			return init(context, serverUrl);
		}
	}
}
