/*
 * Declares the Retrofit 1 endpoint contract that the app uses to reach its backend: calendar,
 * stamp, events, take-away cart and orders, programs, bookings, user accounts and some helper
 * services. Every method is synchronous, because none takes a Callback, so each call blocks the
 * calling thread until the response is converted into the declared return type. URLs are formed by
 * joining a relative path (all start with "/") to whatever endpoint the RestAdapter was built
 * with, then filling {placeholders} from @Path arguments and appending @Query arguments. Most
 * gadget endpoints are scoped by the same added-widget id, and cart and payment calls additionally
 * carry an api_session_token, sent as a query or form field depending on the HTTP verb.
 */
package com.lannoren.appmakerstorenative.data.network

import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel
import com.lannoren.appmakerstorenative.data.entity.Captcha
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.EventsAllAttendsResponse
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse
import com.lannoren.appmakerstorenative.data.entity.EventsRefuseAttendResponse
import com.lannoren.appmakerstorenative.data.entity.PromoCarts
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel
import com.lannoren.appmakerstorenative.data.entity.SearchItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.entity.program.FormResult
import com.lannoren.appmakerstorenative.data.entity.program.Participation
import com.lannoren.appmakerstorenative.data.entity.program.Program
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcRequest
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAparatItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.request.CreateEmailListItemRequest
import com.lannoren.appmakerstorenative.data.realm.AppPublishData
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.booking.BookingDayJson
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse
import com.lannoren.appmakerstorenative.gadgets.twitter.realm.TwitterResponse
import com.google.gson.JsonObject

import retrofit.http.Body
import retrofit.http.DELETE
import retrofit.http.Field
import retrofit.http.FieldMap
import retrofit.http.FormUrlEncoded
import retrofit.http.GET
import retrofit.http.Headers
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path
import retrofit.http.Query
import retrofit.http.QueryMap
import retrofit.mime.MultipartTypedOutput

/**
 * Retrofit 1 builds an implementation of this interface at runtime; every method needs exactly one
 * HTTP verb annotation. In Retrofit 1 a non-2xx response or an I/O failure surfaces as a thrown
 * RetrofitError rather than a return value, so callers must catch it.
 */
interface LannorenApi {

    /**
     * Creates a calendar entry under one gadget; the model is serialized into the JSON request
     * body and the server's copy comes back as a CalendarData. The explicit Content-type header
     * matches the JSON body produced by the converter.
     */
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/calendar/datas.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarCreateData(@Path("added-widget-id") addedWidgetId: Long, @Body calendarDataModel: CalendarDataModel): CalendarDataModel.CalendarData

    /**
     * Edits an existing entry in place; the entry id is a String here but a Long in
     * calendarGetData, so both forms end up as the same path segment, e.g. widget 5 and id "12"
     * give .../gadgets/5/calendar/datas/12.json.
     */
    @PUT("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarEditData(@Path("added-widget-id") addedWidgetId: Long, @Body calendarDataModel: CalendarDataModel, @Path("calendar-data-id") calendarDataId: String): CalendarDataModel.CalendarData

    /**
     * Example: calendarGetData(5, 12) issues GET
     * /native/api/v17/apps/your_app_uid/gadgets/5/calendar/datas/12.json.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarGetData(@Path("added-widget-id") addedWidgetId: Long, @Path("calendar-data-id") calendarDataId: Long): CalendarDataModel.CalendarData

    /**
     * Both search bounds are optional; Retrofit 1 omits a query parameter whose value is null, so
     * passing null for both lists every entry the server returns for the gadget. The bracketed
     * names are URL-encoded in the final query string.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/calendar/datas.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarListData(@Path("added-widget-id") addedWidgetId: Long, @Query("search[start_at]") searchStartAt: String?, @Query("search[end_at]") searchEndAt: String?): CalendarDataModel.CalendarDataList

    /**
     * Returns Void, so any response body is discarded and success is signalled only by the call
     * returning without throwing.
     */
    @DELETE("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun calendarRemoveData(@Path("added-widget-id") addedWidgetId: Long, @Path("calendar-data-id") calendarDataId: String?): Void

    /**
     * The body is a free-form Gson JsonObject, so its field names are decided entirely by the
     * caller; the request targets the "me" user, so it depends on whatever session the client
     * sends with it.
     */
    @PUT("/native/api/v17/apps/your_app_uid/end_users/me/change_password.json")
    fun changePassword(@Body body: JsonObject): Void

    @GET("/native/api/v17/apps/your_app_uid/credentials.json")
    fun getAppCredentials(): AppCredentials

    /**
     * Fetches the whole app description; session_id and added_widget_ids are each dropped from the
     * query when null, so a call with both null asks for the content without narrowing it.
     */
    @GET("/native/api/v17/apps/your_app_uid.json")
    fun getAppContent(@Query("session_id") sessionId: String?, @Query("added_widget_ids") widgetIds: String?): RealmAppContent

    @GET("/native/api/v17/apps/your_app_uid/status.json")
    fun getAppStatusRequest(): RealmAppStatus

    @GET("/native/api/v17/apps/your_app_uid/publish_datas/android.json")
    fun getAppPublishData(): AppPublishData

    @GET("/native/api/v17/countries.json")
    fun getCountryItems(): Country.CountryList

    /**
     * Fetches one gadget by id; the query map lets callers add arbitrary parameters, and each map
     * entry becomes one key=value pair in the query string.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{gadget-id}.json")
    fun getGadget(@Path("gadget-id") gadgetId: Long, @QueryMap queryMap: Map<String, String?>?): RealmGadget

    @GET("/native/api/v17/apps/your_app_uid/end_users/me.json")
    fun getLoginUserItem(): RealmUser

    /**
     * The period is substituted as a path segment, e.g. period "week" yields
     * .../end_users/orders/period/week.json.
     */
    @GET("/native/api/v17/apps/your_app_uid/end_users/orders/period/{period}.json")
    fun getOrderHistory(@Path("period") period: String?): TakeAwayOrdersResponse

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/promo/datas.json")
    fun getPromoContent(@Path("added-widget-id") addedWidgetId: Long): RealmPromoContent

    /**
     * Global search across app data; the query text is sent as q[text], so "pizza" becomes
     * ?q%5Btext%5D=pizza once encoded.
     */
    @GET("/native/api/v17/apps/your_app_uid/datas_search.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getSearchItems(@Query("q[text]") query: String?): SearchItem.SearchItemsList

    /**
     * Push registration uses a separate path outside the versioned native API and speaks JSON-RPC:
     * the request envelope is serialized as the body and the reply is decoded into the matching
     * response envelope.
     */
    @POST("/pm_api/gcm_registration")
    fun registerForPushes(@Body body: JsonRpcRequest): JsonRpcResponse

    /**
     * The response type is ErrorResponse even for this request, so the caller inspects that object
     * to tell success from a server-side rejection.
     */
    @POST("/native/api/v17/apps/your_app_uid/end_users/request_access.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun requestAccess(@Body requestAccessModel: RequestAccessModel): ErrorResponse

    @POST("/native/api/v17/apps/your_app_uid/end_users/reset_password.json")
    fun resetPassword(@Body body: JsonObject): Void

    @POST("/native/api/v17/apps/your_app_uid/end_users/forgot_password.json")
    fun restorePassword(@Body body: JsonObject): Void

    /**
     * Loads the stamp card for one gadget; session_id is omitted when null.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/stamp/items.json")
    fun getStampItems(@Path("added-widget-id") addedWidgetId: Long, @Query("session_id") sessionId: String?): StampResponse

    /**
     * Clear and create share the same shape, but here the stamp_data_id is nullable, so a null id
     * is simply left out of the query while createStamp always sends one.
     */
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/stamp/clear.json")
    fun clearStamp(@Path("added-widget-id") addedWidgetId: Long, @Query("stamp_data_id") id: Long?, @Query("session_id") sessionId: String?, @Body body: JsonObject): StampResponse.StampCreate

    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/stamp/create.json")
    fun createStamp(@Path("added-widget-id") addedWidgetId: Long, @Query("stamp_data_id") id: Long, @Query("session_id") sessionId: String?, @Body body: JsonObject): StampResponse.StampCreate

    @POST("/native/api/v17/apps/your_app_uid/end_users/signup.json")
    fun endUserSignUp(@Body loginModel: SignUpModel): RealmUser

    /**
     * The provider name is a path segment, so one method covers every social provider;
     * unlinkEndUserAuthentication below is its counterpart using DELETE on the unlink path.
     */
    @PUT("/native/api/v17/apps/your_app_uid/end_users/authentications/link/{provider}.json")
    fun linkEndUserAuthentication(@Path("provider") provider: String, @Body socialModel: SocialModel): SocialModel

    @GET("/native/api/v17/apps/your_app_uid/end_users/me/check.json")
    fun isUserExists(): JsonObject

    @FormUrlEncoded
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/events/create")
    fun eventsCreateAttendee(@Path("added-widget-id") addedWidgetId: Long, @FieldMap fields: Map<String, String>?): Void

    /**
     * Status is looked up by request id plus the device uuid, and the answer comes back as a list
     * wrapper.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/events/check_status.json")
    fun eventsCheckGuestStatus(@Path("added-widget-id") addedWidgetId: Long, @Query("id") requestId: Long, @Query("uuid") uuid: String?): EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/events/{eventId}/attends.json")
    fun eventsAllAttends(@Path("added-widget-id") addedWidgetId: Long, @Path("eventId") eventId: Long, @Query("uuid") uuid: String?): EventsAllAttendsResponse

    @FormUrlEncoded
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/events/refuse.json")
    fun eventsRefusedAttend(@Path("added-widget-id") addedWidgetId: Long, @Field("id") attendId: Long?, @Field("uuid") uuid: String?): EventsRefuseAttendResponse

    /**
     * Weather data is requested by coordinates passed as strings; this path is not scoped by app
     * or widget.
     */
    @GET("/native/api/v17/forecast/ten_days.json")
    fun getForecastItem(@Query("latitude") latitude: String?, @Query("longitude") longitude: String?, @Query("locale") locale: String?): ForecastItem

    /**
     * Submits a filled-in form editor result as form fields; as with eventsCreateAttendee, the map
     * keys are the field names the server receives.
     */
    @FormUrlEncoded
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/form_editor/create_result.json")
    fun formEditorSendRequest(@Path("added-widget-id") addedWidgetId: Long, @FieldMap fields: Map<String, String>?): Void

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/aparat/channel/{id}.json")
    fun getAparatVideos(@Path("added-widget-id") addedWidgetId: Long, @Path("id") channelId: Long): RealmAparatItem.RealmAparatItemsWrapper

    /**
     * The same .../datas/{item-id}.json path is also used by getInformationGadgetItem; the caller
     * selects the method, and thereby the type the JSON is decoded into, according to the gadget
     * kind.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/datas/{item-id}.json")
    fun getTakeAwayGadgetItem(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long): RealmTakeAwayItem

    /**
     * The sequence segment picks the direction, so passing "next" or "prev" produces
     * .../categories/7/next.json or .../categories/7/prev.json for category 7.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/categories/{category-id}/{next-or-prev}.json")
    fun getTakeAwayNextCategoryItems(@Path("added-widget-id") addedWidgetId: Long, @Path("category-id") categoryId: Long, @Path("next-or-prev") sequence: String): RealmTakeAwayItem

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/datas/{item-id}/{next-or-prev}.json")
    fun getTakeAwayNextItem(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long, @Path("next-or-prev") sequence: String): RealmTakeAwayItem

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/categories/{category-id}.json")
    fun getTakeAwayCategoryById(@Path("added-widget-id") addedWidgetId: Long, @Path("category-id") categoryId: Long): RealmTakeAwayItem

    /**
     * Paged listing inside one take-away gadget. All filters are nullable and dropped when null,
     * e.g. (3, null, 2, 20, "pizza", null, null) requests
     * .../gadgets/3/take_away/datas.json?page=2&per_page=20&search[text]=pizza with the brackets
     * encoded.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/datas.json")
    fun getTakeAwayGadgetItems(@Path("added-widget-id") addedWidgetId: Long, @Query("category_id") categoryId: Long?, @Query("page") page: Int?, @Query("per_page") perPage: Int?, @Query("search[text]") searchQuery: String?, @Query("scope") allLevels: String?, @Query("load") elementType: String?): RealmTakeAwayItem.TakeAwayGadgetItemWrapper

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/tabs.json")
    fun getTakeAwayTabsItems(@Path("added-widget-id") addedWidgetId: Long): TakeAwayTabsGadgetItems

    /**
     * Overload of the listing above that searches take-away data across the whole app instead of
     * one gadget, keeping only paging and text; Kotlin resolves which overload to call by the
     * argument list.
     */
    @GET("/native/api/v17/apps/your_app_uid/ta_datas_search.json")
    fun getTakeAwayGadgetItems(@Query("page") page: Int?, @Query("per_page") perPage: Int?, @Query("search[text]") searchQuery: String?): RealmTakeAwayItem.TakeAwayGadgetItemWrapper

    /**
     * Form-encoded payment using points; the session token travels as a form field because the
     * body is form data.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/purchase/points.json")
    fun takeAwayPointsPurchase(@Path("added-widget-id") addedWidgetId: Long, @Field("api_session_token") apiSessionToken: String?): ErrorResponse

    /**
     * Quick removal of a product by id; with DELETE there is no body, so the session token goes in
     * the query instead.
     */
    @DELETE("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/products/{product-id}/remove.json")
    fun takeAwayRemoveFromCartFast(@Path("added-widget-id") addedWidgetId: Long, @Path("product-id") productId: Long, @Query("api_session_token") apiSessionToken: String?): TakeAwayAddToCartResponse

    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/products/{product-id}/add.json")
    fun takeAwayAddToCartFast(@Path("added-widget-id") addedWidgetId: Long, @Path("product-id") productId: Long, @Body request: TakeAwayAddToCartEntity): TakeAwayAddToCartResponse

    /**
     * Adds an item by posting the entity as JSON, whereas takeAwayAddToCartFast posts the same
     * entity type to the per-product add path.
     */
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/items.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun takeAwayAddToCart(@Path("added-widget-id") addedWidgetId: Long, @Body request: TakeAwayAddToCartEntity): TakeAwayAddToCartResponse

    /**
     * The item type is a path segment, so one method removes different kinds of cart entries, e.g.
     * type "products" and id 4 yield .../take_away/cart/products/4.json.
     */
    @DELETE("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/{item-type}/{item-id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun takeAwayRemoveItemFromCart(@Path("added-widget-id") addedWidgetId: Long, @Path("item-type") itemType: String, @Path("item-id") itemId: Long, @Query("api_session_token") apiSessionToken: String?): ErrorResponse

    /**
     * Replaces cart contents from the serialized entity; the Void result means only the absence of
     * an exception signals success.
     */
    @PUT("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart.json")
    fun takeAwayUpdateCartItems(@Path("added-widget-id") addedWidgetId: Long, @Body entity: TakeAwayUpdateCartEntity): Void

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart.json")
    fun takeAwayShowCartItems(@Path("added-widget-id") addedWidgetId: Long, @Query("api_session_token") apiSessionToken: String?): TakeAwayOrder

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/promo/carts.json")
    fun promoShowCartItems(@Path("added-widget-id") addedWidgetId: Long, @Query("api_session_token") apiSessionToken: String?): PromoCarts

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/confirm.json")
    fun takeAwayConfirmPaypalOrder(@Path("added-widget-id") addedWidgetId: Long, @Field("identifier") paypalIdentifier: String?, @Field("api_session_token") apiSessionToken: String?): ErrorResponse

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/request_invoice.json")
    fun takeAwayRequestInvoice(@Path("added-widget-id") addedWidgetId: Long, @Field("api_session_token") apiSessionToken: String?): ErrorResponse

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/purchase/stripe.json")
    fun takeAwayStripePurchase(@Path("added-widget-id") addedWidgetId: Long, @Field("stripe_token") stripeToken: String?, @Field("api_session_token") apiSessionToken: String?): ErrorResponse

    /**
     * The bracketed field names let the form data describe a nested cart object: payment solution
     * plus a delivery_location with address, city, country and coordinates. Any null argument is
     * left out of the form rather than sent empty.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/cart/process.json")
    fun takeAwayProcessOrder(@Path("added-widget-id") addedWidgetId: Long, @Field("cart[payment_solution]") paymentSolution: String?, @Field("api_session_token") apiSessionToken: String?,
                             @Field("cart[delivery_location][address]") address: String?, @Field("cart[delivery_location][city]") city: String?, @Field("cart[delivery_location][country]") country: String?,
                             @Field("cart[delivery_location][latitude]") latitude: String?, @Field("cart[delivery_location][longitude]") longitude: String?): ErrorResponse

    @GET("/native/api/v17/apps/your_app_uid/end_users/locations.json")
    fun getDeliveryLocations(): DeliveryLocation.DeliveryLocationList

    /**
     * Delivery locations use REST-style routes on one collection: GET lists, POST creates, PUT
     * {id} updates and DELETE {id} removes, each returning the affected location.
     */
    @POST("/native/api/v17/apps/your_app_uid/end_users/locations.json")
    fun createDeliveryLocation(@Body deliveryLocation: JsonObject): DeliveryLocation

    @PUT("/native/api/v17/apps/your_app_uid/end_users/locations/{id}.json")
    fun updateDeliveryLocation(@Path("id") locationId: Long, @Body deliveryLocation: JsonObject): DeliveryLocation

    /**
     * Even the delete call expects a DeliveryLocation body in the response for conversion.
     */
    @DELETE("/native/api/v17/apps/your_app_uid/end_users/locations/{id}.json")
    fun removeDeliveryLocation(@Path("id") locationId: Long): DeliveryLocation

    /**
     * Reorders a past order by id; the server answers with the resulting cart as a TakeAwayOrder.
     */
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/take_away/orders/{order-id}/reorder.json")
    fun takeAwayReorder(@Path("added-widget-id") addedWidgetId: Long, @Path("order-id") orderId: Long, @Body jsonObject: JsonObject): TakeAwayOrder

    /**
     * Year, month and day are separate optional queries; a null part is omitted, e.g. (2, 2024?,
     * ...) is not needed: (2, null, null, null) sends no date at all.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/booking/day.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getBooking(@Path("added-widget-id") addedWidgetId: Long, @Query("year") year: Int?, @Query("month") month: Int?, @Query("day") day: Int?): BookingDayJson

    /**
     * Subscribes one address to the gadget's email list using the nested form field
     * email_data[email].
     */
    @FormUrlEncoded
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/email/datas.json")
    fun createEmailListItem(@Path("added-widget-id") addedWidgetId: Long, @Field("email_data[email]") email: String?): CreateEmailListItemRequest

    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/guestlist.json")
    fun createEventsItem(@Path("added-widget-id") addedWidgetId: Long, @Body body: JsonObject): RealmEventsItem

    /**
     * Same URL as updateEventsItem; this variant sends a multipart body so an image can be
     * uploaded, while the other sends JSON fields.
     */
    @PUT("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/guestlist/{item-id}.json")
    fun updateEventsItemImage(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long, @Body body: MultipartTypedOutput): RealmEventsItem

    @PUT("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/guestlist/{item-id}.json")
    fun updateEventsItem(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long, @Body body: JsonObject): RealmEventsItem

    /**
     * Shares its path with getTakeAwayGadgetItem but decodes the response as an information item.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/datas/{item-id}.json")
    fun getInformationGadgetItem(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long): RealmInformationItem

    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/information.json")
    fun createInformationItem(@Path("added-widget-id") addedWidgetId: Long, @Body body: JsonObject): RealmInformationItem

    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/information/{item-id}/update.json")
    fun updateInformationItem(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long, @Body body: JsonObject): RealmInformationItem

    /**
     * Image variant of updateInformationItem on the identical POST path, differing only in the
     * multipart body.
     */
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/information/{item-id}/update.json")
    fun updateInformationItemImage(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long, @Body body: MultipartTypedOutput): RealmInformationItem

    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/information/{item-id}/ratings/create.json")
    fun createRating(@Path("added-widget-id") addedWidgetId: Long, @Path("item-id") itemId: Long, @Body body: JsonObject): InfoRating

    /**
     * Twitter data is fetched through a server-side proxy; the API path and screen name are passed
     * as bracketed query parameters.
     */
    @GET("/proxy/twitter")
    fun getTwitterItemResponseList(@Query("twitter_api[path]") twitterApiPath: String?, @Query("twitter_api[params][screen_name]") userName: String?): TwitterResponse.TwitterResponseList

    /**
     * Advances a program to its next step; the PUT body is a caller-built JsonObject and the
     * updated participation is returned.
     */
    @PUT("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/datas/{program_data_id}/next_step.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun moveProgramToNextStep(@Path("added-widget-id") addedWidgetId: Long, @Path("program_data_id") programId: Long, @Body body: JsonObject): Participation

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/participations.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramParticipations(@Path("added-widget-id") addedWidgetId: Long): Participation.ParticipationsList

    /**
     * The participation id is nullable but fills a path placeholder; Retrofit 1 rejects a null
     * path value while building the request.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/participations/{participation_id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramParticipation(@Path("added-widget-id") addedWidgetId: Long, @Path("participation_id") programId: Long?): Participation

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/datas/my_list.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getUserPrograms(@Path("added-widget-id") addedWidgetId: Long): Program.ProgramsList

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/datas.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getPrograms(@Path("added-widget-id") addedWidgetId: Long): Program.ProgramsList

    /**
     * The optional code query is omitted when null, so the same method fetches program details
     * with or without a code.
     */
    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/datas/{program_data_id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramDetails(@Path("added-widget-id") addedWidgetId: Long, @Path("program_data_id") programId: Long, @Query("code") code: String?): Program

    @GET("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/datas/by_code.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramByCode(@Path("added-widget-id") addedWidgetId: Long, @Query("code") code: String?): Program

    /**
     * Sending and saving a step's form share the participation/step path prefix; send returns
     * nothing while save returns the stored FormResult.
     */
    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/participations/{participation_id}/steps/{step_id}/send_form.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun sendProgramFormResultsToUser(@Path("added-widget-id") addedWidgetId: Long, @Path("participation_id") participationId: Long, @Path("step_id") stepId: Long, @Body body: JsonObject): Void

    @PUT("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/program/participations/{participation_id}/steps/{step_id}/save_form.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun saveProgramStep(@Path("added-widget-id") addedWidgetId: Long, @Path("participation_id") participationId: Long, @Path("step_id") stepId: Long, @Body body: JsonObject): FormResult

    /**
     * Undoes linkEndUserAuthentication for the named provider.
     */
    @DELETE("/native/api/v17/apps/your_app_uid/end_users/authentications/unlink/{provider}.json")
    fun unlinkEndUserAuthentication(@Path("provider") provider: String): SocialModel

    @POST("/native/api/v17/apps/your_app_uid/end_users/me/confirm.json")
    fun requestNewSmsCode(@Body body: JsonObject): Void

    @PUT("/native/api/v17/apps/your_app_uid/end_users/me/update.json")
    fun endUserUpdate(@Body loginModel: SignUpModel): RealmUser

    @POST("/native/api/v17/apps/your_app_uid/end_users/me/confirm/sms.json")
    fun confirmUserSms(@Body body: JsonObject): Void

    @POST("/native/api/v17/apps/your_app_uid/end_users/signin.json")
    fun endUserLogin(@Body loginModel: LoginModel): RealmUser

    @POST("/native/api/v17/apps/your_app_uid/gadgets/{added-widget-id}/booking/create.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun createBooking(@Path("added-widget-id") addedWidgetId: Long, @Body body: JsonObject): Void

    /**
     * The captcha path lies outside /native/api, so it is resolved directly against the adapter's
     * endpoint root with only the session token as a query.
     */
    @GET("/api_captcha/new.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getCaptcha(@Query("api_session_token") apiSessionToken: String?): Captcha

    /**
     * Annotation arguments must be compile-time constants, and the paths above spell the version
     * and uid out as literals rather than reading these values, so editing a constant here does
     * not change any request path.
     */
    companion object {
        /**
         * Matches the v17 segment used in every versioned path above.
         */
        const val API_VERSION = 17
        /**
         * Matches the uid literal embedded in the app-scoped paths.
         */
        const val APP_UID = "your_app_uid"
        /**
         * Host-only address with no trailing slash, which suits the leading "/" of every relative
         * path.
         */
        const val BASE_URL = "https://apps.appbuilder.example"
        /**
         * Formed from BASE_URL followed by /appm/ and APP_UID, written out as one literal.
         */
        const val BASE_APPM_DOMAIN = "https://apps.appbuilder.example/appm/your_app_uid"
    }
}
