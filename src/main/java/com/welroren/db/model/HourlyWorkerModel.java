/*
 * Holds one hourly-worker order: area, frequency, head count, taste and pet type, on top of the
 * shared OrderModel fields. It is built from plain values, from a Cursor row by column index, or
 * from a server JSONObject by key. Both of the last two set the order type to the hourly-worker
 * constant. The JSON path catches both parse and JSON errors, so a bad field yields a partly
 * filled object and no exception.
 */
package com.welroren.db.model;

import android.database.Cursor;

import com.welroren.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class HourlyWorkerModel extends OrderModel {
	private int homeArea;			 //服务面积
	private String serviceFrequence; //服务频率
	private int peopleCnt;			 //服务人数
	private String tastePrefrence;	//口味偏好
	private int petType;			//宠物类型
	
	public HourlyWorkerModel(long orderid, String orderToken,int ordertype, String name,
			String phone, String cityID, String address, int status,
			long orderTimie, int homeArea, String serviceFrequence,
			int peopleCnt, String tastePrefrence, int petType) {
		super(orderid, orderToken, ordertype, name, phone, cityID, address, status, orderTimie);
		this.homeArea = homeArea;
		this.serviceFrequence = serviceFrequence;
		this.peopleCnt = peopleCnt;
		this.tastePrefrence = tastePrefrence;
		this.petType = petType;
	}
	
	/**
	 * Column order must match the query: contact fields in 0 to 5, the five worker fields in 6 to
	 * 10, then service, payment, times, status and user token in 11 to 20.
	 */
	public HourlyWorkerModel(Cursor cursor){
		super.setOrderid(cursor.getLong(0));
		super.setOrderToken(cursor.getString(1));
		super.setOrdertype(Constants.Order.ORDER_TYPE_HOURLY_WORKER);
		super.setName(cursor.getString(2));
		super.setPhone(cursor.getString(3));
		super.setCityID(cursor.getString(4));
		super.setAddress(cursor.getString(5));
		this.homeArea = cursor.getInt(6);
		this.serviceFrequence = cursor.getString(7);
		this.peopleCnt = cursor.getInt(8);
		this.tastePrefrence = cursor.getString(9);
		this.petType = cursor.getInt(10);
		super.setServiceState(cursor.getInt(11));
		super.setServicerName(cursor.getString(12));
		super.setCommentLevel(cursor.getInt(13));
		super.setPayMoney(cursor.getFloat(14));
		super.setPayStatus(cursor.getInt(15));
		super.setStartTime(cursor.getLong(16));
		super.setPayedTime(cursor.getLong(17));
		super.setOrderTime(cursor.getLong(18));
		super.setStatus(cursor.getInt(19));
		super.setUserToken(cursor.getString(20));
	}
	
	public HourlyWorkerModel(JSONObject  data){
		
		try {
			super.setOrderid(data.getLong("number"));
			super.setOrderToken(data.getString("order_token"));
			super.setOrdertype(Constants.Order.ORDER_TYPE_HOURLY_WORKER);
			super.setOrderTime(data.getLong("addtime"));
			super.setStatus(data.getInt("status"));
			
			// Here fuwumianji comes as a string and is parsed. A non-numeric value jumps to the
			// catch below before any later field is set.
			this.homeArea = Integer.parseInt(data.getString("fuwumianji"));
			this.serviceFrequence = data.getString("fuwupinlv");
			// fuwurenshu is read with getInt, so it is not parsed by hand like the fields around
			// it.
			this.peopleCnt = data.getInt("fuwurenshu");
			this.tastePrefrence = data.getString("kouweipianhao");
			this.petType = Integer.parseInt(data.getString("chongwu"));
			super.setName(data.getString("name"));
			super.setAddress(data.getString("province") + data.getString("city") +
					data.getString("address"));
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
					// A start time of 1600 becomes 1600000. The order time set above from the same
					// key stays unscaled.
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
	public String getServiceFrequence() {
		return serviceFrequence;
	}
	public void setServiceFrequence(String serviceFrequence) {
		this.serviceFrequence = serviceFrequence;
	}
	public int getPeopleCnt() {
		return peopleCnt;
	}
	public void setPeopleCnt(int peopleCnt) {
		this.peopleCnt = peopleCnt;
	}
	public String getTastePrefrence() {
		return tastePrefrence;
	}
	public void setTastePrefrence(String tastePrefrence) {
		this.tastePrefrence = tastePrefrence;
	}
	public int getPetType() {
		return petType;
	}
	public void setPetType(int petType) {
		this.petType = petType;
	}
}
