/*
 * Builds request URLs for the ordering server's endpoints, sends each through NetworkUtils.request
 * and returns the response body as a String. Login is the one call that sends a form body, through
 * the two-argument request. Every other method appends its parameters to a fixed base address as a
 * query string and uses the one-argument request. Thirteen methods pass the body through
 * getResult, which unwraps the data member of a success envelope; the other ten return the raw
 * body for the caller to parse. Login first resets the static session id field in NetworkUtils.
 */
package com.welmelio.app.api;

import android.net.Uri;
import android.util.Log;

import com.welmelio.app.tool.AppUtil;
import com.welmelio.app.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpWebService implements WebService {
    /**
     * Log tag shared by every debug line below, which include request paths and raw response
     * bodies.
     */
    private static final String TAG = "TAG";

    @Override
    public String login(String userName, String password, String version, String loginType) {
        // Cleared before the login request is built; the field is static, so the reset is seen by
        // every user of NetworkUtils, not just this instance.
        NetworkUtils.JSESSIONID = null;
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/member/login.jhtml");
        // The credentials go in the POST body, encoded, so they stay out of the URL and its logs.
        StringBuffer form = new StringBuffer();
        // trim() runs before encoding, so leading and trailing spaces never reach the server; a
        // null userName or password throws NullPointerException here.
        form.append("userName=").append(Uri.encode(userName.trim()));
        form.append("&password=").append(Uri.encode(password.trim()));
        // version is appended without encoding, unlike the two credentials.
        form.append("&version=").append(version);
        // loginType is optional: the whole field is left out of the form when AppUtil.isEmpty
        // reports it empty.
        if (!AppUtil.isEmpty(loginType)) {
            form.append("&loginType=").append(loginType);
        }
        String path = tPath.toString();
        // The raw response body is returned; it is not unwrapped by getResult.
        return NetworkUtils.request(path, form.toString());
    }

    @Override
    public String getMainMsg() {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/member/index/data.json");
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    /**
     * Unwraps a JSON envelope: when both ret and errorCode are 0 it returns the data member as a
     * string, otherwise the original body. For example, {"ret":0,"errorCode":0,"data":[1,2]}
     * yields [1,2], while a body with ret 1 comes back unchanged, so the caller still sees the
     * error fields.
     */
    private String getResult(String res) {
        try {
            // Null or empty bodies skip parsing and are returned as they are, so callers must
            // handle null themselves.
            if (res != null && !res.equals("")) {
                Log.d(TAG, res);
                JSONObject jsonObject = new JSONObject(res);
                // getInt throws JSONException when ret or errorCode is missing or cannot be read
                // as a number; that lands in the catch and the raw body is returned.
                if (jsonObject.getInt("ret") == 0 && jsonObject.getInt("errorCode") == 0) {
                    res = jsonObject.getString("data");
                }
            }
        } catch (JSONException e) {
            // Parse failures are only logged; the method does not throw, and the unparsed body is
            // returned below.
            e.printStackTrace();
            Log.d(TAG, "json error:" + e.getMessage());
        }
        return res;
    }

    @Override
    public String getOrders(int currentPage, String startDate,
                            String endDate, String shop, String menu, String orderStatus, String orderType, String dispatch) {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        // Each filter is appended exactly as given, with no encoding, so callers must pass
        // ready-to-send values; a null String appends the text null. For currentPage 2 and
        // orderStatus 1, the path begins /app/order/list.json?currentPage=2&orderStatus=1.
        tPath.append("/app/order/list.json?currentPage=").append(currentPage);
        tPath.append("&orderStatus=").append(orderStatus);
        tPath.append("&startDate=").append(startDate);
        tPath.append("&endDate=").append(endDate);
        tPath.append("&shop=").append(shop);
        tPath.append("&menu=").append(menu);

        tPath.append("&orderType=").append(orderType);
        // The dispatch argument is sent under the query name deliveryMainId.
        tPath.append("&deliveryMainId=").append(dispatch);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String getOrderDetail(int orderID) {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/order/detail.json?orderId=").append(orderID);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String getOrderStatus(int orderID) {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/order/status.json?orderId=").append(orderID);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String getShops() {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/shop/name/list.json");
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String printOrder(int orderID) {

        // The raw body is returned without getResult, as in manageOrder, dispatchOrder, deleteMenu
        // and the other action calls, so any envelope parsing is left to the caller.
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/order/print.json?id=").append(orderID);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        return NetworkUtils.request(path);
    }

    @Override
    public String manageOrder(int orderID, String action) {

        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/order/status/update.json?orderId=").append(orderID);
        // action is appended without encoding; its accepted values are not checked here.
        tPath.append("&action=").append(action);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        return NetworkUtils.request(path);
    }

    @Override
    public String getMenus() {

        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/menu/list.json");
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String getBusinessData(int shopId) {

        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/shop/business/data.json?shopId=").append(shopId);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String checkNewOrder() {

        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/order/new.json");
        String path = tPath.toString();
        String result = NetworkUtils.request(path);
        return getResult(result);
    }

    @Override
    public String logout() {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/member/logout.json");
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        return NetworkUtils.request(path);
    }

    @Override
    public String updateUserStatus() {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/member/status/update.json");
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        return NetworkUtils.request(path);
    }

    @Override
    public String getCurrentVersion() {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/version/retrieve.json");
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        return NetworkUtils.request(path);
    }

    @Override
    public String getCurrentVersion(String appId) {
		StringBuffer tPath = new StringBuffer();
		tPath.append("http://app.orders.example");
		// This overload reaches a different endpoint, under /customer with the .jhtml suffix, and
		// sends appId as id without encoding; the response is returned raw.
		tPath.append("/customer/app/version/retrieve.jhtml?id=").append(appId);
		String path = tPath.toString();
		return NetworkUtils.request(path);
	}

    @Override
    public String getProducts(int currentPage, int shopId) {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        // shopId comes first in the query, then currentPage: shopId 7 and page 1 give
        // ?shopId=7&currentPage=1.
        tPath.append("/app/menu/detail/list.json?shopId=").append(shopId);
        tPath.append("&currentPage=").append(currentPage);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String getProductType() {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/menu/category/list.json");
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String getProductDetail(int id) {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/menu/detail.json?id=").append(id);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String getDispatch() {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/order/deliverymain/list.json");
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String res = NetworkUtils.request(path);
        return getResult(res);
    }

    @Override
    public String dispatchOrder(int orderID, int dispatchId) {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/order/delivery.json?orderId=").append(orderID);
        // dispatchId is sent as deliveryManId, a different name from the deliveryMainId filter
        // used in getOrders.
        tPath.append("&deliveryManId=").append(dispatchId);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        return NetworkUtils.request(path);
    }

    @Override
    public String deleteMenu(int menuId) {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        tPath.append("/app/menu/delete.json?id=").append(menuId);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        return NetworkUtils.request(path);
    }

    @Override
    public String checkAccountAuth(String authId) {
        StringBuffer tPath = new StringBuffer();
        tPath.append("http://app.orders.example");
        // authId goes into the query unencoded, and the response passes through getResult.
        tPath.append("/app/account/auth/check.json?authId=").append(authId);
        String path = tPath.toString();
        Log.d(TAG, "path=" + path);
        String result = NetworkUtils.request(path);
        return getResult(result);
    }

	@Override
	public String retrieveWechatPayQr(int orderId) {
		StringBuffer tPath = new StringBuffer();
		tPath.append("http://app.orders.example");
		tPath.append("/app/order/pay/wechat/qr.json");
		// Built by string concatenation instead of a chained append; the result is the same ?id=
		// form as the other calls.
		tPath.append("?id=" + orderId);
		String path = tPath.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

}
