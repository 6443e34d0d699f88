/*
 * Holds the server endpoints as static strings built from one base URL, along with the socket
 * address and the Stripe publishable key. Each of these starts from a system property and falls
 * back to a local default. The static block calls setBase once when the class loads, and calling
 * setBase again rebuilds every endpoint from the new base.
 */
package com.garvavia.AVC.Utils;

public class Constant {

    /**
     * System.getProperty returns its second argument when the property is unset.
     */
    public static String baseSocket = System.getProperty("avc.baseSocket", "http://localhost:3001");
    public static String stripePublishableKey = System.getProperty("avc.stripeKey", "pk_test_stand_in");
    /**
     * After setBase this always ends with a slash, so the paths below are appended without one.
     */
    public static String baseUrl;

    public static String registerLocal, loginLocal, loginSocial, forgotPassword;
    public static String getCurrentProfile, updateCurrentProfile, changePassword, uploadUserAvatar, getProfileById;
    public static String addDevice, deleteDevice, systemsConfigs, categoriesList;
    public static String searchProduct, relatedProduct, getImagesOfProduct, uploadNewImages, deleteImage;
    public static String createProduct, updateProduct, deleteProduct;
    public static String createOrder, getListOrder, getOrderDetail, updateOrderStatus;
    public static String stripeCharge, stripeCreateCustomer, stripeChargeCustomer;
    public static String getListNotification, readNotification;
    public static String createGroup, getMessagesGroup, sendMessage;
    public static String getListTickets, createTicket;
    public static String getListPackages, createSubscription, getListSubscription;
    public static String getListReviews, createReview;

    static {
        // Runs once when the class is first used, so the endpoint fields are filled before any
        // caller reads them.
        setBase(System.getProperty("avc.baseUrl", "http://localhost:3000/api/"));
    }

    public static void setBase(String apiBase) {
        baseUrl = apiBase.endsWith("/") ? apiBase : apiBase + "/";
        registerLocal = baseUrl + "auth/register";
        loginLocal = baseUrl + "auth/login";
        loginSocial = baseUrl + "auth/social";
        forgotPassword = baseUrl + "auth/forgot-password";
        getCurrentProfile = baseUrl + "users/me";
        updateCurrentProfile = baseUrl + "users/me";
        changePassword = baseUrl + "users/me/password";
        uploadUserAvatar = baseUrl + "users/me/avatar";
        // The segment userId is literal text in this string, as are productId, imageId, orderId
        // and readId below.
        getProfileById = baseUrl + "users/userId";
        addDevice = baseUrl + "devices";
        deleteDevice = baseUrl + "devices";
        systemsConfigs = baseUrl + "system/configs";
        categoriesList = baseUrl + "categories";
        // Ends with ? so query parameters can be appended directly.
        searchProduct = baseUrl + "products/search?";
        relatedProduct = baseUrl + "products/productId/related";
        getImagesOfProduct = baseUrl + "products/productId/images";
        uploadNewImages = baseUrl + "products/productId/images";
        deleteImage = baseUrl + "products/productId/images/imageId";
        createProduct = baseUrl + "products";
        updateProduct = baseUrl + "products/productId";
        deleteProduct = baseUrl + "products/productId";
        createOrder = baseUrl + "orders";
        getListOrder = baseUrl + "orders?";
        // Ends with a slash so an id can be appended, as UserReviews does with reviews/ followed
        // by a user id and ?page=.
        getOrderDetail = baseUrl + "orders/";
        updateOrderStatus = baseUrl + "orders/orderId/status";
        stripeCharge = baseUrl + "payments/stripe/charge";
        stripeCreateCustomer = baseUrl + "payments/stripe/customers";
        stripeChargeCustomer = baseUrl + "payments/stripe/customers/charge";
        getListNotification = baseUrl + "notifications?";
        readNotification = baseUrl + "notifications/readId/read";
        createGroup = baseUrl + "messages/groups";
        getMessagesGroup = baseUrl + "messages/groups/";
        sendMessage = baseUrl + "messages";
        getListTickets = baseUrl + "tickets?";
        createTicket = baseUrl + "tickets";
        // Ends with type= so the package type is appended as its value.
        getListPackages = baseUrl + "packages?type=";
        createSubscription = baseUrl + "subscriptions";
        getListSubscription = baseUrl + "subscriptions?";
        getListReviews = baseUrl + "reviews/";
        createReview = baseUrl + "reviews";
    }
}
