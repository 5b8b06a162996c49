/*
 * Declares the calls the app makes to the ordering server, one method per endpoint, each returning
 * the response body as a String. Whether that body is raw or has its data member unwrapped depends
 * on the implementation. Callers obtain an instance from WebServiceFactory, which returns
 * HttpWebService.
 */
package com.welmelio.app.api;

public interface WebService {
    String login(String userName, String password, String version, String loginType);

    String getMainMsg();

    String getOrders(int currentPage, String startDate, String endDate, String shop, String menu, String orderStatus,
                     String orderType, String dispatch);

    String getOrderDetail(int orderID);

    String getOrderStatus(int orderID);

    String getShops();

    String printOrder(int orderID);

    String manageOrder(int orderID, String action);

    String retrieveWechatPayQr(int orderId);

    String getMenus();

    String getBusinessData(int shopId);

    String checkNewOrder();

    String logout();

    String updateUserStatus();

    String getCurrentVersion();

    String getCurrentVersion(String appId);
	
	String getProducts(int currentPage, int shopId);

    String getProductType();

    String getProductDetail(int id);

    String getDispatch();

    String dispatchOrder(int orderID, int dispatchId);

    String deleteMenu(int menuId);

    String checkAccountAuth(String authId);

}
