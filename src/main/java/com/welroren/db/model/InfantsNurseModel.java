/*
 * Holds one infant-nurse order: live-in flag, frequency, baby sex and age, pet type and a
 * hoped-for price, on top of the shared OrderModel fields. It is built from plain values, from a
 * Cursor row by column index, or from a server JSONObject by key. Both of the last two set the
 * order type to the infant-nurse constant. Booleans are kept as ints in the database and in the
 * JSON data, and are turned into true only when the value is greater than zero.
 */
package com.welroren.db.model;

import android.database.Cursor;

import com.welroren.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class InfantsNurseModel extends OrderModel {
	private boolean isLiveInHome;		//是否住家
	private String serviceFrequence;	//服务频率
	private boolean babySex;			//宝宝性别
	private int babyAge;				//宝宝年龄
	private int petType;				//宠物忌否
	private float hopePrice;			//心理价位
	
	/**
	 * Leaves every local field at its Java default.
	 */
	public InfantsNurseModel(){};
	
	public InfantsNurseModel(long orderid, String orderToken,int ordertype,
			String name, String phone, String cityID, String address, int status, 
			long orderTimie, boolean isLiveInHome, String serviceFrequence,
			boolean babySex, int babyAge, int petType, float hopePrice) {
		super(orderid, orderToken, ordertype, name, phone, cityID, address, status, orderTimie);
		this.isLiveInHome = isLiveInHome;
		this.serviceFrequence = serviceFrequence;
		this.babySex = babySex;
		this.babyAge = babyAge;
		this.petType = petType;
		this.hopePrice = hopePrice;
	}
	
	/**
	 * Column order must match the query: contact fields in 0 to 5, the six infant fields in 6 to
	 * 11, then service, payment, times, status and user token in 12 to 21.
	 */
	public InfantsNurseModel(Cursor cursor){
		super.setOrderid(cursor.getLong(0));
		super.setOrderToken(cursor.getString(1));
		super.setOrdertype(Constants.Order.ORDER_TYPE_INFANTS_NURSE);
		super.setName(cursor.getString(2));
		super.setPhone(cursor.getString(3));
		super.setCityID(cursor.getString(4));
		super.setAddress(cursor.getString(5));
		// database sqlite don't support bool type,so do it 
		this.isLiveInHome = cursor.getInt(6) > 0 ? true : false;
		this.serviceFrequence = cursor.getString(7);
		// As with column 6, only a value above zero gives true, so 0 and -1 both give false.
		this.babySex = cursor.getInt(8) >0 ? true : false;
		this.babyAge = cursor.getInt(9);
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
	
	public InfantsNurseModel(JSONObject data){
		try {
			super.setOrderid(data.getLong("number"));
			super.setOrderToken(data.getString("order_token"));
			super.setOrdertype(Constants.Order.ORDER_TYPE_INFANTS_NURSE);
			super.setOrderTime(data.getLong("addtime"));
			super.setStatus(data.getInt("status"));
			
			// shifouzhujia arrives as a string: "1" gives true and "0" gives false.
			this.isLiveInHome = Integer.parseInt(data.getString("shifouzhujia")) > 0 ? true : false;
			this.serviceFrequence = data.getString("fuwupinlv");
			// fuwuduixiang is read as an int here, not parsed from a string.
			this.babySex = data.getInt("fuwuduixiang") > 0 ? true : false;
			this.babyAge = data.getInt("baobaonianling");
			this.petType = Integer.parseInt(data.getString("chongwu"));
			// xinlijiawei is parsed from a string, so "12.5" becomes 12.5f. A non-numeric value
			// jumps to the catch below.
			this.hopePrice = Float.parseFloat(data.getString("xinlijiawei"));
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
					// Seconds-style values are scaled by 1000 here. The order time set above from
					// the same addtime key keeps the raw value.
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
	public boolean isBabySex() {
		return babySex;
	}
	public void setBabySex(boolean babySex) {
		this.babySex = babySex;
	}
	public int getBabyAge() {
		return babyAge;
	}
	public void setBabyAge(int babyAge) {
		this.babyAge = babyAge;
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
