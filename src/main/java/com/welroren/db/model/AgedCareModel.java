/*
 * Holds one aged-care order. The shared order fields live in OrderModel and are filled through its
 * setters; six care-specific fields live here. An instance is built from plain values, from a
 * database Cursor row read by fixed column index, or from a server JSONObject read by key. The
 * Cursor and JSON constructors both set the order type to the aged-care constant instead of
 * reading it from the source. The getters and setters only read and write the six local fields.
 */
package com.welroren.db.model;

import android.database.Cursor;

import com.welroren.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class AgedCareModel extends OrderModel {
	private boolean isLiveInHome;//是否住家
	private String serviceFrequence; //服务频率
	private boolean agedSex;   //老人性别
	private int agedStatus;	  //老人状况
	private int petType;      // 宠物
	private float hopePrice;  // 心理价位
	
	/**
	 * Leaves every local field at its Java default: false, null or 0.
	 */
	public AgedCareModel(){}
	
	/**
	 * Sets only the six care fields. The inherited order fields are left to OrderModel's
	 * no-argument constructor and to later setters.
	 */
	public AgedCareModel(boolean isLiveInHome, String serviceFrequence,
			boolean agedSex, int agedStatus, int petType, float hopePrice) {
		super();
		this.isLiveInHome = isLiveInHome;
		this.serviceFrequence = serviceFrequence;
		this.agedSex = agedSex;
		this.agedStatus = agedStatus;
		this.petType = petType;
		this.hopePrice = hopePrice;
	}

	public AgedCareModel(long orderid, String orderToken, int ordertype, String name, String phone,
			String cityID, String address, int status, long orderTimie,
			boolean isLiveInHome, String serviceFrequence, boolean agedSex,
			int agedStatus, int petType, float hopePrice) {
		super(orderid, orderToken, ordertype, name, phone, cityID, address, status,
				orderTimie);
		this.isLiveInHome = isLiveInHome;
		this.serviceFrequence = serviceFrequence;
		this.agedSex = agedSex;
		this.agedStatus = agedStatus;
		this.petType = petType;
		this.hopePrice = hopePrice;
	}
	
	
	/**
	 * Reads columns by position, so the query must return them in exactly this order: shared
	 * contact fields in 0 to 5, care fields in 6 to 11, service and payment data in 12 to 19,
	 * status in 20 and user token in 21. Moving one column shifts every field after it.
	 */
	public AgedCareModel(Cursor cursor){
		super.setOrderid(cursor.getLong(0));
		super.setOrderToken(cursor.getString(1));
		super.setOrdertype(Constants.Order.ORDER_TYPE_AGED_CARE);
		super.setName(cursor.getString(2));
		super.setPhone(cursor.getString(3));
		super.setCityID(cursor.getString(4));
		super.setAddress(cursor.getString(5));
		
		// Any nonzero value gives true here, negatives included. Column 8 below needs a value
		// above zero, so -1 gives true here but false there.
		this.isLiveInHome = cursor.getInt(6)==0?false:true;
		this.serviceFrequence = cursor.getString(7);
		this.agedSex = cursor.getInt(8) > 0 ? true : false;
		this.agedStatus = cursor.getInt(9);
		this.petType = cursor.getInt(10);
		this.hopePrice = cursor.getFloat(11);
		super.setServiceState(cursor.getInt(12));
		super.setServicerName(cursor.getString(13));
		super.setCommentLevel(cursor.getInt(14));
		super.setPayMoney(cursor.getFloat(15));
		super.setPayStatus(cursor.getInt(16));
		super.setStartTime(cursor.getLong(17));
		super.setPayedTime(cursor.getLong(18));
		super.setOrderTime(cursor.getLong(19));
		super.setStatus(cursor.getInt(20));
		super.setUserToken(cursor.getString(21));
	}
	
	/**
	 * Only JSONException is caught. A non-numeric string in shifouzhujia, chongwu or xinlijiawei
	 * throws NumberFormatException out of the constructor. If a key is missing, fields set
	 * before it keep their values and the rest stay at their defaults.
	 */
	public AgedCareModel(JSONObject  data){
		
		try {
			super.setOrderid(data.getLong("number"));
			super.setOrderToken(data.getString("order_token"));
			super.setOrdertype(Constants.Order.ORDER_TYPE_AGED_CARE);
			// addtime is stored here exactly as read. The same key is multiplied by 1000 for the
			// start time below, so 1600 gives an order time of 1600 and a start time of 1600000.
			super.setOrderTime(data.getLong("addtime"));
			super.setStatus(data.getInt("status"));
			
			// The value arrives as a string and is parsed to an int first: "0" gives false and "2"
			// gives true.
			this.isLiveInHome = Integer.parseInt(data.getString("shifouzhujia")) > 0 ? true : false;
			this.serviceFrequence = data.getString("fuwupinlv");
			this.agedSex = data.getInt("fuwuduixiang") > 0 ? true : false;
			this.agedStatus = data.getInt("laorenzhuangkuang");
			this.petType = Integer.parseInt(data.getString("chongwu"));
			this.hopePrice = Float.parseFloat(data.getString("xinlijiawei"));
			super.setName(data.getString("name"));
			// The three parts are joined with no separator, so "A", "B" and "C" become "ABC". This
			// path never sets cityID.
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
				// Pay status reads the same status key that was already stored as the order
				// status, so both get one value.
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
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public boolean isLiveInHome() {
		return isLiveInHome;
	}
	public void setLiveInHome(boolean isLiveInHome) {
		this.isLiveInHome = isLiveInHome;
	}
	public String getServiceFrequence() {
		return serviceFrequence;
	}
	public void setServiceFrequence(String serviceFrequence) {
		this.serviceFrequence = serviceFrequence;
	}
	public boolean isAgedSex() {
		return agedSex;
	}
	public void setAgedSex(boolean agedSex) {
		this.agedSex = agedSex;
	}
	public int getAgedStatus() {
		return agedStatus;
	}
	public void setAgedStatus(int agedStatus) {
		this.agedStatus = agedStatus;
	}
	public int getPetType() {
		return petType;
	}
	public void setPetType(int petType) {
		this.petType = petType;
	}
	public float getHopePrice() {
		return hopePrice;
	}
	public void setHopePrice(float hopePrice) {
		this.hopePrice = hopePrice;
	}
}
