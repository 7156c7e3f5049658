/*
 * Holds one confinement-nurse order: a due date, a nurse level, a pet type and a hoped-for price,
 * on top of the shared OrderModel fields. It is built from plain values, from a Cursor row by
 * column index, or from a server JSONObject by key. The Cursor and JSON constructors both set the
 * order type to the confinement-nurse constant. The JSON path scales the due date and the service
 * timestamps by 1000, while the Cursor path copies stored values unchanged.
 */
package com.welroren.db.model;

import android.database.Cursor;

import com.welroren.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfinementNurseModel extends OrderModel {
	private long dueDate;  	// 预产期
	private int nurseLevel; // 月嫂等级
	private int petType;  	// 宠物类型
	private float hopePrice;// 心理价位
	
	public ConfinementNurseModel(long dueDate, int nurseLevel, int petType,
			float hopePrice) {
		super();
		this.dueDate = dueDate;
		this.nurseLevel = nurseLevel;
		this.petType = petType;
		this.hopePrice = hopePrice;
	}

	public ConfinementNurseModel(long orderid, String orderToken,int ordertype, 
			String name, String phone, String cityID,
			String address, int status, long orderTimie, long dueDate,
			int nurseLevel, int petType, float hopePrice) {
		super(orderid, orderToken,ordertype, name, phone, cityID, address, status,
				orderTimie);
		this.dueDate = dueDate;
		this.nurseLevel = nurseLevel;
		this.petType = petType;
		this.hopePrice = hopePrice;
	}
	
	/**
	 * Column order must match the query: contact fields in 0 to 5, due date, nurse level, pet type
	 * and price in 6 to 9, then service, payment, times, status and user token in 10 to 19.
	 */
	public ConfinementNurseModel(Cursor cursor){
		super.setOrderid(cursor.getLong(0));
		super.setOrderToken(cursor.getString(1));
		super.setOrdertype(Constants.Order.ORDER_TYPE_CONFINEMENT_NURSE);
		super.setName(cursor.getString(2));
		super.setPhone(cursor.getString(3));
		super.setCityID(cursor.getString(4));
		super.setAddress(cursor.getString(5));
		
		// The due date is taken unscaled here, unlike the JSON constructor below.
		this.dueDate = cursor.getLong(6);
		this.nurseLevel = cursor.getInt(7);
		this.petType = cursor.getInt(8);
		this.hopePrice = cursor.getFloat(9);
		super.setServiceState(cursor.getInt(10));
		super.setServicerName(cursor.getString(11));
		super.setCommentLevel(cursor.getInt(12));
		super.setPayMoney(cursor.getFloat(13));
		super.setPayStatus(cursor.getInt(14));
		super.setStartTime(cursor.getLong(15));
		super.setPayedTime(cursor.getLong(16));
		super.setOrderTime(cursor.getLong(17));
		super.setStatus(cursor.getInt(18));
		super.setUserToken(cursor.getString(19));
		
	}
	
	/**
	 * Only JSONException is caught. A non-numeric yuchanqi, yuesaodengji, chongwu or xinlijiawei
	 * throws NumberFormatException to the caller.
	 */
	public ConfinementNurseModel(JSONObject data){
		try {
			super.setOrderid(data.getLong("number"));
			super.setOrderToken(data.getString("order_token"));
			super.setOrdertype(Constants.Order.ORDER_TYPE_CONFINEMENT_NURSE);
			super.setOrderTime(data.getLong("addtime"));
			super.setStatus(data.getInt("status"));
			
			// yuchanqi arrives as a string, so "1700" becomes 1700000. If the parsed value is
			// above Long.MAX_VALUE / 1000, the multiplication wraps with no error.
			this.dueDate = Long.parseLong(data.getString("yuchanqi")) * 1000;
			this.nurseLevel = Integer.parseInt(data.getString("yuesaodengji"));
			this.petType = Integer.parseInt(data.getString("chongwu"));
			this.hopePrice = Float.parseFloat(data.getString("xinlijiawei"));
			super.setName(data.getString("name"));
			super.setAddress(data.getString("province") + data.getString("city") +
					data.getString("address"));
			super.setPhone(data.getString("phone"));
			// A fuwuxinxi of 0 skips every optional key below. Each key inside the branch is
			// checked with has(), so a missing key leaves its field unset instead of throwing.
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
				// This reads the same status key already used for setStatus above.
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

	public long getDueDate() {
		return dueDate;
	}
	/**
	 * Stores the value as given, with no scaling by 1000.
	 */
	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
	}
	public int getNurseLevel() {
		return nurseLevel;
	}
	public void setNurseLevel(int nurseLevel) {
		this.nurseLevel = nurseLevel;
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
