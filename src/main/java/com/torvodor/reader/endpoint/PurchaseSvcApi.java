/*
 * Declares the Retrofit calls for a user's purchases: full history, save-or-update through one
 * POST, and lookups by one order id, by several order ids or by SKUs. Every call carries userId
 * and deviceId as query parameters.
 */
package com.torvodor.reader.endpoint;

import com.torvodor.reader.model.UserPurchase;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PurchaseSvcApi {
  
  public static final String API_VERSION = "v1";
  
  public static final String PURCHASE_SVC_PATH = "/"+API_VERSION+"/users/purchases";
  public static final String PURCHASE_BY_ORDER_ID_PATH = "/"+API_VERSION+"/users/purchases/findByOrderId";
  public static final String PURCHASE_BY_ORDER_IDS_PATH = "/"+API_VERSION+"/users/purchases/findByOrderIds";
  public static final String AVAILABLE_PURCHASE_BY_SKUS_PATH = "/"+API_VERSION+"/users/purchases/findAvailableListBySkus";
 
  @GET(PURCHASE_SVC_PATH)
  public Call<List<UserPurchase>> getPurchaseHistory(
      @Query("userId") Long userId, 
      @Query("deviceId") String deviceId);
  
  @POST(PURCHASE_SVC_PATH)
  public Call<String> saveOrUpdatePurchase(
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId,
      @Body UserPurchase purchase);
  
  @GET(PURCHASE_BY_ORDER_ID_PATH)
  public Call<UserPurchase> findPurchaseByOrderId(
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId,
      @Query("orderId") String orderId);
  
  /**
   * Retrofit repeats a List query parameter once per element, so order ids A and B become
   * orderIdList=A&orderIdList=B. An empty list adds no parameter at all.
   */
  @GET(PURCHASE_BY_ORDER_IDS_PATH)
  public Call<List<UserPurchase>> findPurchaseListByOrderIds(
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId,
      @Query("orderIdList") List<String> orderIdList);
  
  /**
   * skuList is expanded the same way, with one skuList parameter per SKU.
   */
  @GET(AVAILABLE_PURCHASE_BY_SKUS_PATH)
  public Call<List<UserPurchase>> findAvailablePurchaseListBySkus(
      @Query("userId") Long userId,
      @Query("deviceId") String deviceId,
      @Query("skuList") List<String> skuList);
}
