/*
 * Six product identifier strings, three with a google prefix and three with a direct prefix,
 * sharing the same three numeric suffixes; each value is its constant's name in lowercase.
 */
package com.torvodor.reader.model;

public class SkuConsts {


	public static final String SKU_GOOGLE_PREMIUM_030 = "sku_google_premium_030";

	public static final String SKU_GOOGLE_PREMIUM_090 = "sku_google_premium_090";

	public static final String SKU_GOOGLE_PREMIUM_365 = "sku_google_premium_365";

	public static final String SKU_DIRECT_PREMIUM_030 = "sku_direct_premium_030";

	public static final String SKU_DIRECT_PREMIUM_090 = "sku_direct_premium_090";

	public static final String SKU_DIRECT_PREMIUM_365 = "sku_direct_premium_365";

}
