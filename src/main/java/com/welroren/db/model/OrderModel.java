/*
 * Holds one order's fields and builds them from three sources: a JSON object, explicit values, or
 * a database cursor row. Each source fills a different subset of fields. The rest stay at Java
 * defaults (null or 0) until they are set through the setters. The nested comparator sorts orders
 * by orderTime, newest first.
 */
package com.welroren.db.model;

import android.database.Cursor;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderModel {
	
	/**
	 * Filled only by the cursor constructor or setUserToken; the JSON constructor and the
	 * field-by-field constructor leave it null.
	 */
	private String userToken;

	private long orderid;
	private String orderToken;
	private int ordertype;
	private String name;
	private String phone;
	private String cityID;
	private String address;
	private int status;
	private long orderTime;
	
	private long payedTime;
	private long startTime;
	
	private String payOrder;
	private float payMoney;
	private int payStatus;
	
	private int commentLevel;
	private String servicerName;
	private int serviceState;
	
	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}


	public int getServiceState() {
		return serviceState;
	}

	public void setServiceState(int serviceState) {
		this.serviceState = serviceState;
	}

	public String getServicerName() {
		return servicerName;
	}

	public void setServicerName(String servicerName) {
		this.servicerName = servicerName;
	}

	public int getCommentLevel() {
		return commentLevel;
	}

	public void setCommentLevel(int commentLevel) {
		this.commentLevel = commentLevel;
	}

	public String getPayOrder() {
		return payOrder;
	}

	public void setPayOrder(String payOrder) {
		this.payOrder = payOrder;
	}

	public float getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(float payMoney) {
		this.payMoney = payMoney;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getPayedTime() {
		return payedTime;
	}

	public void setPayedTime(long payedTime) {
		this.payedTime = payedTime;
	}

	public OrderModel() {
		super();
	}

	/**
	 * Reads five keys. A missing or mistyped key raises JSONException, which is printed and
	 * swallowed. Fields read before the failing key keep their values and the rest stay at
	 * defaults, so callers get a partly filled object rather than an error.
	 */
	public OrderModel(JSONObject order) {
		try {
			orderid = order.getLong("number");
			orderToken = order.getString("order_token");
			ordertype = order.getInt("fuwuleixing");
			// Scaled by 1000, so addtime 1500 gives orderTime 1500000. The cursor constructor
			// stores column 3 unscaled, so orders from both paths sort together in the comparator
			// only if stored rows already carry this factor.
			orderTime = order.getLong("addtime") * 1000;
			status = order.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public OrderModel(long orderid, String orderToken, int ordertype,
                      String name, String phone, String cityID, String address, int status,
                      long orderTime) {
		super();
		this.orderid = orderid;
		this.orderToken = orderToken;
		this.ordertype = ordertype;
		this.name = name;
		this.phone = phone;
		this.cityID = cityID;
		this.address = address;
		this.status = status;
		this.orderTime = orderTime;
	}
	
	/**
	 * Reads by fixed column position 0 to 5. The query that produced the cursor must therefore
	 * return id, token, type, time, status and user token in exactly that order. Name, phone,
	 * city, address and the payment fields are not read.
	 */
	public OrderModel(Cursor cursor) {
		orderid = cursor.getLong(0);
		orderToken = cursor.getString(1);
		ordertype = cursor.getInt(2);
		orderTime = cursor.getLong(3);
		status = cursor.getInt(4);
		userToken = cursor.getString(5);
	}

	public long getOrderid() {
		return orderid;
	}

	public void setOrderid(long orderid) {
		this.orderid = orderid;
	}

	public String getOrderToken() {
		return orderToken;
	}

	public void setOrderToken(String orderToken) {
		this.orderToken = orderToken;
	}

	public int getOrdertype() {
		return ordertype;
	}

	public void setOrdertype(int ordertype) {
		this.ordertype = ordertype;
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

	public String getCityID() {
		return cityID;
	}

	public void setCityID(String cityID) {
		this.cityID = cityID;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(long orderTime) {
		this.orderTime = orderTime;
	}
	
	public static class OrderCompartor implements Comparator<OrderModel>{

		@Override
		public int compare(OrderModel lhs, OrderModel rhs) {
			// Sorts by orderTime in descending order. For lhs 2000 and rhs 1000 it returns -1,
			// placing the later order first; equal times return 0. Explicit comparisons avoid the
			// overflow that subtracting two longs into an int could cause.
			return ((lhs.getOrderTime() > rhs.getOrderTime()) ? -1 : ((lhs.getOrderTime() == rhs.getOrderTime()) ? 0 : 1));
		}
		
	}

}
