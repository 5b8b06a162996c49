/*
 * Serializable record of one order as the app displays it: name, phone, address, time, shop,
 * payment and amount fields kept as strings, plus a numeric id. type and status hold numeric codes
 * as text. getTypeInt and getStatusInt return those codes, while getType and getStatus compare
 * them with AppConstants values to produce display labels. getStatus also reads deliveryStatus to
 * choose the label for an order out for delivery.
 */
package com.welmelio.app.bean;

import com.welmelio.app.AppConstants;

import java.io.Serializable;

public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * These fields start as empty strings, so their getters return "" rather than null on an unset
	 * order; the fields from deliveryStatus down start as null.
	 */
	String num = "";
	String name = "";
	String phone = "";
	String addr = "";
	String time = "";
	String type = "";
	String payType = "";
	String status = "";
	String comments = "";

	int id;

	String nameFieldName = "";
	String shopName = "";
	String phoneFieldName = "";
	String addrFieldName = "";
	String needNameField = "";
	String needPhoneField = "";
	String needAddrField = "";

	/**
	 * Besides its getter, only getStatus reads this, and only for orders whose status is
	 * STATUS_SENT.
	 */
	String deliveryStatus;

	String customerGroup;
	String takeoutFeeName;
	String totalOrderCount;
	String totalAmount;
	String payAmount;
	String peopleCount;
	String bookOrderDate;

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPeopleCount() {
		return peopleCount;
	}

	public void setPeopleCount(String peopleCount) {
		this.peopleCount = peopleCount;
	}

	public String getDeliveryStatus() {
		return deliveryStatus;
	}

	public void setDeliveryStatus(String deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public String getCustomerGroup() {
		return customerGroup;
	}

	public void setCustomerGroup(String customerGroup) {
		this.customerGroup = customerGroup;
	}

	public String getTotalOrderCount() {
		return totalOrderCount;
	}

	public void setTotalOrderCount(String totalOrderCount) {
		this.totalOrderCount = totalOrderCount;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}

	public String getBookOrderDate() {
		return bookOrderDate;
	}

	public void setBookOrderDate(String bookOrderDate) {
		this.bookOrderDate = bookOrderDate;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getTakeoutFeeName() {
		return takeoutFeeName;
	}

	public void setTakeoutFeeName(String takeoutFeeName) {
		this.takeoutFeeName = takeoutFeeName;
	}

	public String getNameFieldName() {
		return nameFieldName;
	}

	public void setNameFieldName(String nameFieldName) {
		this.nameFieldName = nameFieldName;
	}

	public String getPhoneFieldName() {
		return phoneFieldName;
	}

	public void setPhoneFieldName(String phoneFieldName) {
		this.phoneFieldName = phoneFieldName;
	}

	public String getAddrFieldName() {
		return addrFieldName;
	}

	public void setAddrFieldName(String addrFieldName) {
		this.addrFieldName = addrFieldName;
	}

	public String getNeedNameField() {
		return needNameField;
	}

	public void setNeedNameField(String needNameField) {
		this.needNameField = needNameField;
	}

	public String getNeedPhoneField() {
		return needPhoneField;
	}

	public void setNeedPhoneField(String needPhoneField) {
		this.needPhoneField = needPhoneField;
	}

	public String getNeedAddrField() {
		return needAddrField;
	}

	public void setNeedAddrField(String needAddrField) {
		this.needAddrField = needAddrField;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getId() {
		return id;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getTypeInt() {
		// Parses the raw type code; the default empty string or any non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(type);
	}

	public String getType() {
		// Returns a fixed label rather than the stored code, so its result cannot be fed back into
		// setType. Each AppConstants value is compared as text, and an unknown or null type gives
		// the empty string.
		if (String.valueOf(AppConstants.ORDER_TYPE_TAKEOUT).equals(type)) {
			return "外送下单";
		} else if (String.valueOf(AppConstants.ORDER_TYPE_SHOP).equals(type)) {
			return "店内下单";
		} else if (String.valueOf(AppConstants.ORDER_TYPE_TAKEOUT_BOOK).equals(type)) {
			return "外送预定";
		} else if (String.valueOf(AppConstants.ORDER_TYPE_SHOP_BOOK).equals(type)) {
			return "店用预定";
		} else {
			return "";
		}
	}

	public int getStatusInt() {
		// Parses the raw status code and throws NumberFormatException for the default empty
		// string, just as getTypeInt does.
		return Integer.parseInt(status);
	}

	public void setType(String type) {
		// Expects the raw code as text, such as String.valueOf(AppConstants.ORDER_TYPE_SHOP), not
		// a label from getType.
		this.type = type;
	}

	public String getStatus() {
		// The codes are checked in order and the first match wins; when none matches, the method
		// falls through to the empty string at the end.
		if (String.valueOf(AppConstants.STATUS_NOT_CHECKED).equals(status)) {
			return "未确认";
		} else if (String.valueOf(AppConstants.STATUS_HAVE_CHECKED).equals(status)) {
			return "已确认";
		} else if (String.valueOf(AppConstants.STATUS_DISABLED).equals(status)) {
			return "已无效";
		} else if (String.valueOf(AppConstants.STATUS_DELETED).equals(status)) {
			return "已删除";

		} else if (String.valueOf(AppConstants.STATUS_SENT).equals(status)) {
			// delivery in progress; label follows the delivery status
			if ("0".equals(deliveryStatus)) {
				return "配送中";
			} else if ("1".equals(deliveryStatus)) {
				return "配送成功";
			} else if ("2".equals(deliveryStatus)) {
				// For example, status STATUS_SENT with deliveryStatus 2 returns the
				// delivery-failed label.
				return "配送失败";
			} else {
				// Any deliveryStatus other than 0, 1 or 2, including null, falls back to the same
				// in-transit label as 0.
				return "配送中";
			}
		} else if (String.valueOf(AppConstants.STATUS_COMPLETE).equals(status)) {
			return "已完成";
		}

		return "";
	}

	public void setStatus(String status) {
		// Stores the raw code; getStatus derives its label from this value and from
		// deliveryStatus.
		this.status = status;
	}
}
