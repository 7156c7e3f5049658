/*
 * Holds one home-cleaning order: a service area and a service time, on top of the shared
 * OrderModel fields. It is built from plain values, from a Cursor row by column index, or from a
 * server JSONObject by key. Both of the last two set the order type to the home-clean constant.
 */
package com.welroren.db.model;

import android.database.Cursor;

import com.welroren.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeCleanModel extends OrderModel {
	private int homeArea;
	private long serviceTime;
	
	public HomeCleanModel(long orderid, String orderToken, int ordertype,
			String name, String phone, String cityID, String address, int status,
			long orderTimie, int homeArea, long serviceTime) {
		super(orderid, orderToken, ordertype, name, phone, cityID, address, status, orderTimie);
		this.homeArea = homeArea;
		this.serviceTime = serviceTime;
	}
	
	/**
	 * Column order must match the query: contact fields in 0 to 5, area in 6, service time in 7,
	 * then service, payment, times, status and user token in 8 to 17.
	 */
	public HomeCleanModel(Cursor cursor){
		super.setOrderid(cursor.getLong(0));
		super.setOrderToken(cursor.getString(1));
		super.setOrdertype(Constants.Order.ORDER_TYPE_HOME_CLEAN);
		super.setName(cursor.getString(2));
		super.setPhone(cursor.getString(3));
		super.setCityID(cursor.getString(4));
		super.setAddress(cursor.getString(5));
		this.homeArea = cursor.getInt(6);
		this.serviceTime = cursor.getLong(7);
		super.setServiceState(cursor.getInt(8));
		super.setServicerName(cursor.getString(9));
		super.setCommentLevel(cursor.getInt(10));
		super.setPayMoney(cursor.getFloat(11));
		super.setPayStatus(cursor.getInt(12));
		super.setStartTime(cursor.getLong(13));
		super.setPayedTime(cursor.getLong(14));
		super.setOrderTime(cursor.getLong(15));
		super.setStatus(cursor.getInt(16));
		super.setUserToken(cursor.getString(17));
	} 
	
	public HomeCleanModel(JSONObject  data){
		
		try {
			super.setOrderid(data.getLong("number"));
			super.setOrderToken(data.getString("order_token"));
			super.setOrdertype(Constants.Order.ORDER_TYPE_HOME_CLEAN);
			super.setOrderTime(data.getLong("addtime"));
			super.setStatus(data.getInt("status"));
			
			// fuwumianji is read with getInt, while fuwushijian on the next line comes as a string
			// and is parsed.
			this.homeArea = data.getInt("fuwumianji");
			// The service time is not multiplied by 1000, unlike the start and paid times below.
			this.serviceTime = Long.parseLong(data.getString("fuwushijian"));
			super.setAddress(data.getString("province") + data.getString("city") +
					data.getString("address"));
			super.setName(data.getString("name"));
			super.setPhone(data.getString("phone"));
			super.setServiceState(data.getInt("fuwuxinxi"));
			
			//有服务信息
			if(super.getServiceState() != 0){
				if(data.has("housekeeping_name")){
					super.setServicerName(data.getString("housekeeping_name"));
				}
				if(data.has("pingjiadengji")){
					super.setCommentLevel(data.getInt("pingjiadengji"));
				}
				if(data.has("fukuanjilu")){
					super.setPayOrder(data.getString("fukuanjilu"));
				}
				if(data.has("jine")){
					super.setPayMoney((float) data.getDouble("jine"));
				}
				if(data.has("status")){
					super.setPayStatus(data.getInt("status"));
				}
				if(data.has("addtime")){
					super.setStartTime(data.getLong("addtime") * 1000);
				}
				if(data.has("fukuanshijian")){
					super.setPayedTime(data.getLong("fukuanshijian") * 1000);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	public int getHomeArea() {
		return homeArea;
	}
	public void setHomeArea(int homeArea) {
		this.homeArea = homeArea;
	}
	public long getServiceTime() {
		return serviceTime;
	}
	public void setServiceTime(long serviceTime) {
		this.serviceTime = serviceTime;
	}
}
