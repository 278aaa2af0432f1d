/*
 * Holds the fixed strings the client uses: the asset bucket and the URLs built on its base, the
 * default API service URLs, the key names read from the JSON configuration, and store identifiers.
 */
package com.torvodor.reader.endpoint;

public class SvcConsts {

  // aws service
  public static final String AWS_S3_BUCKET_NAME = "assets.example";
  
  // public client resources
  public static final String RESOURCE_BASE_URL = "http://assets.example";
  public static final String APP_RESOURCE_URL = RESOURCE_BASE_URL + "/europa";

  public static final String APP_IMAGE_RESOURCE_URL = APP_RESOURCE_URL + "/img";
  public static final String APP_CONF_URL = APP_RESOURCE_URL + "/conf/android-conf-v1.2.json";
  
  
  /**
   * Base URLs of the API service. The init methods append /oauth/token to whatever endpoint they
   * receive.
   */
  public static final String DEFAULT_SVC_URL = "http://reader-api.example:9190";
  public static final String DEFAULT_SVC_SSL_URL = "http://reader-api.example:9190";

  // Constants for json conf
  public static final String CONF_KEY_API_SVC_URL = "apiSvcUrl";
  public static final String CONF_KEY_API_SVC_SSL_URL = "apiSvcSslUrl";
  /**
   * Key names exactly as they must appear in the JSON configuration. Changing a value stops
   * existing config files from being read under that key.
   */
  public static final String CONF_KEY_ANDROID_MIN_SDK_VERSION = "androidMinSdkVersion";
  public static final String CONF_KEY_LATEST_VERSION = "latestVersion"; 
  public static final String CONF_KEY_MAX_VOCAB_SIZE = "maxVocabularySize";
  public static final String CONF_KEY_TRACKER = "tracker";
  public static final String CONF_KEY_TRACKER_SITE_ID = "siteId";
  public static final String CONF_KEY_TRACKER_URL = "trackerUrl";
  public static final String CONF_KEY_TRACKER_DISPATCH_INTERVAL = "dispatchInterval";
  public static final String CONF_KEY_TRACKER_DRY_RUN = "dryRun";
  public static final String CONF_KEY_BANNER = "banner";
  public static final String CONF_KEY_STORES = "stores";
  public static final String CONF_KEY_POLICY_URL = "policyUrl";

  /**
   * Uses a dotted name, unlike the camel-case configuration keys above.
   */
  public static final String CONF_KEY_STORE_TO_OPEN = "store.to.open";

  // for store
  public static final String STORE_SKT = "TStore";
  public static final String STORE_GOOGLE_PLAY = "GooglePlayStore";
  public static final String STORE_XIAOMI = "XiaomiStore";
  public static final String STORE_NAVER = "NaverStore";
  
}
