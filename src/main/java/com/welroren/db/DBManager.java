/*
 * Reads and writes the local order and user tables that DBHelper defines. Each add...Record method
 * inserts the shared OrderInfo row and then the matching service-table row inside one transaction.
 * Those inserts use positional VALUES lists whose order must follow DBHelper's columns; text is
 * bound through ? placeholders while numbers are written into the SQL text. The read methods run a
 * query, build an OrderModel or subclass from each cursor row, close the cursor and return. Most
 * of the methods that open the database close it before returning.
 */
package com.welroren.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welroren.common.Constants;
import com.welroren.db.model.AgedCareModel;
import com.welroren.db.model.ConfinementNurseModel;
import com.welroren.db.model.HomeCleanModel;
import com.welroren.db.model.HourlyWorkerModel;
import com.welroren.db.model.InfantsNurseModel;
import com.welroren.db.model.OrderModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQLite表分为系统表sqlite_master和用户定义表两大类，
 * 这两类表的结构相同。
 *   系统表sqlite_master：用于管理和记录此数据库中所有表。
 *   用户定义表：用于保存用户的数据
 *
 */
public class DBManager {
	private static Map<String,Integer> orderStatus;
	/**
	 * One helper per DBManager, and every method gets its connection through it. Closing the
	 * database in one method means the helper opens it again on the next call.
	 */
	private DBHelper dbHelper ;

	public DBManager(Context context) {
		// The two-argument constructor fixes the schema version at DBHelper's VERSION; no file is
		// opened here.
		dbHelper = new DBHelper(context, DBHelper.DBName);
	}

	/**
	 * 向本地数据库中插入一条用户数据
	 * @param userinfo
	 */
	public void  addUserInfo(Map<String, String> userinfo){
		// A null or empty map returns before any database is opened.
		if ((userinfo == null) || (userinfo.size() == 0)){
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// With no WHERE clause, any existing row counts, whatever its token or phone.
		String sql = "select * from UserInfo;";
		Cursor cursor = db.rawQuery(sql, null);

		//如果本地库中有记录存在，则表示此条数据需要update的本地数据库中
		if ((cursor != null) && (cursor.getCount() > 0)){
			// Called when the table already has a row; execution then carries on to the insert
			// building below rather than returning.
			updateUserInfo(userinfo);
		}
		if (cursor != null){
			cursor.close();
		}

		StringBuilder key_builder = new StringBuilder("insert into UserInfo (");
		StringBuilder value_builder = new StringBuilder(" values (");

		// Keys go into the SQL text unquoted, each followed by a comma in the map's iteration
		// order, so they must be UserInfo column names. For example, keys phone and name give
		// "insert into UserInfo (phone,name,".
		Iterator<String> it = userinfo.keySet().iterator();
		while (it.hasNext()){
			String eleKey = it.next();
			key_builder.append(eleKey).append(",");
		}

	}

	public void updateUserInfo(Map<String, String> user_info){

	}

	public void getOrderStatus(String userToken) {

	}

	/**
	 * 将服务器上的订单列表与本地的订单列表更新同步
	 * @param orders
	 */
	public void updateOrderFromServer(List<OrderModel> orders){
	}

	/**
	 * 获取数据库中所有的订单
	 * @return
     */
	public List<OrderModel> getAllOrder(){
		// Returns an empty list, never null, for an empty table; with no ORDER BY, rows come in
		// SQLite's scan order.
		List<OrderModel> orders = new ArrayList<>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from OrderInfo ";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null){
			while (cursor.moveToNext()){
				// OrderModel is built from the cursor's current row, so it receives OrderInfo's
				// columns in select * order.
				orders.add(new OrderModel(cursor));
			}
			cursor.close();
		}
		return orders;
	}

	/**
	 * 根据偏移量来读取部分数据
	 * @param start
	 * @param offset
	 * @return
     */
	public List<OrderModel> getOrderByOffset(int start , int offset){
		List<OrderModel> orders = new ArrayList<>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// SQLite reads LIMIT a,b as skip a rows and then return at most b. So start is the number
		// skipped and offset is the page size: start=20, offset=10 returns the 21st to 30th newest
		// orders by ordertime.
		String sql = "select * from OrderInfo order by ordertime desc limit " + start + "," + offset;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null){
			while (cursor.moveToNext()){
				orders.add(new OrderModel(cursor));
			}
			cursor.close();
		}
		// The list is fully built before this, so nothing reads the cursor after the connection
		// closes.
		db.close();
		return orders;

	}

	public List<OrderModel> getOrderByType(int orderType){
		return null;
	}

	/**
	 * Joins the service table chosen by orderType to OrderInfo to add ordertime and status,
	 * filtered by orderid and userToken. Returns null when no case matches orderType or no row
	 * matches; if several rows match, only the first is used.
	 */
	public OrderModel getOneOrder(long orderid , int orderType , String userToken){
		OrderModel order = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = null;
		// userToken 以绑定参数传入
		String[] args = new String[]{String.valueOf(userToken)};
		switch (orderType){
			case Constants.Order.ORDER_TYPE_HOME_CLEAN:
			 		// orderid is a long, so concatenating it adds only digits to the SQL: orderid
			 		// 1001 gives "HomeClean.orderid=1001 AND OrderInfo.userToken=?".
			 		sql = "select HomeClean.*,OrderInfo.[ordertime],OrderInfo.[status] " +
							 	"from OrderInfo, HomeClean where OrderInfo.orderid = HomeClean.orderid AND " +
								"HomeClean.orderid=" + orderid + " AND OrderInfo.userToken=?";
					Cursor cursor = db.rawQuery(sql, args);
					if (cursor.moveToNext()){
						order = new HomeCleanModel(cursor);
					}
					cursor.close();
				break;
			case Constants.Order.ORDER_TYPE_HOURLY_WORKER:
				sql = "select HourlyWorker.*,OrderInfo.[ordertime],OrderInfo.[status] " +
						"from OrderInfo, HourlyWorker where OrderInfo.orderid = HourlyWorker.orderid AND " +
						"HourlyWorker.orderid=" + orderid + " AND OrderInfo.userToken=?";
				Cursor cursor1 = db.rawQuery(sql, args);
				if (cursor1.moveToNext()){
					order = new HourlyWorkerModel(cursor1);
				}
				cursor1.close();

				break;
			case Constants.Order.ORDER_TYPE_INFANTS_NURSE:
				sql = "select InfantsNurse.*,OrderInfo.[ordertime],OrderInfo.[status] " +
						"from OrderInfo, InfantsNurse where OrderInfo.orderid = InfantsNurse.orderid AND " +
						"InfantsNurse.orderid=" + orderid + " AND OrderInfo.userToken=?";
				Cursor cursor2 = db.rawQuery(sql, args);
				if (cursor2.moveToNext()){
					order = new InfantsNurseModel(cursor2);
				}
				cursor2.close();
				break;
			case Constants.Order.ORDER_TYPE_AGED_CARE:
				// This branch also selects OrderInfo.userToken, so the cursor handed to
				// AgedCareModel has one more trailing column than in the other four branches.
				sql = "select AgedCare.*,OrderInfo.[ordertime],OrderInfo.[status],OrderInfo.[userToken] " +
						"from OrderInfo,  AgedCare where OrderInfo.orderid = AgedCare.orderid AND " +
						"AgedCare.orderid=" + orderid + " AND OrderInfo.userToken=?";
				Cursor cursor3 = db.rawQuery(sql, args);
				if (cursor3.moveToNext()){
					order = new AgedCareModel(cursor3);
				}
				cursor3.close();
				break;
			case Constants.Order.ORDER_TYPE_CONFINEMENT_NURSE:
				sql = "select ConfinementNurse.*,OrderInfo.[ordertime],OrderInfo.[status] " +
						"from OrderInfo, ConfinementNurse where OrderInfo.orderid = ConfinementNurse.orderid AND " +
						"ConfinementNurse.orderid=" + orderid + " AND OrderInfo.userToken=?";
				Cursor cursor4 = db.rawQuery(sql, args);
				if (cursor4.moveToNext()){
					order = new ConfinementNurseModel(cursor4);
				}
				cursor4.close();
				break;
		}

		// Closed after the switch, so every branch, including an unmatched type, releases the
		// connection.
		db.close();
		return order;
	}

	/**
	 * Writes the parent OrderInfo row first, then the AgedCare row with the same orderid, inside
	 * one transaction. Numbers go into the SQL text and strings are bound; the six ? are filled
	 * in order: order token, name, phone, city, address, frequency. A duplicate orderid makes the
	 * first insert throw on the OrderInfo primary key; the transaction is still ended.
	 */
	public void addAgedCareRecord(AgedCareModel order){
		// The handle is fetched before the try, so if opening fails no transaction is begun and
		// the finally block does not run.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {

		// OrderInfo's six columns are orderid, order_token, ordertype, ordertime, status and
		// userToken; the two ? take the two tokens.
		StringBuilder son_builder = new StringBuilder("insert into OrderInfo values(");
		son_builder.append(order.getOrderid()).append(",")
				  .append("?,")
				  .append(order.getOrdertype()).append(",")
				  .append(order.getOrderTime()).append(",")
				  .append(order.getStatus()).append(",")
				  .append("?);");
		db.execSQL(son_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getUserToken())});

		StringBuilder me_builder = new StringBuilder("insert into AgedCare values(")	;
		// Booleans are turned into 0 or 1 because they are written into the SQL text.
		int isZhujia = 0;
		if (order.isLiveInHome())
			isZhujia = 1;

		int isBoy = 0;
		if (order.isAgedSex())
			isBoy = 1;
		// Nineteen values in AgedCare's column order. After the five bound contact fields come
		// shifouzhujia, the bound frequency, fuwuduixiang, laorenzhuangkuang, chongwu and
		// xinlijiawei. Then fuwuxinxi 0, housekeeping_name '', pingjiadengji 0, jine 0.0 and
		// paystatus 0, with addtime set to the order time and fukuanshijian 0.
		me_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("?,")
				.append(isZhujia).append(",")
				.append("?,")
				.append(isBoy).append(",")
				.append(order.getAgedStatus()).append(",")
				.append(order.getPetType()).append(",")
				.append(order.getHopePrice()).append(",")
				.append("0,")
				.append("'',")
				.append("0,")
				.append("0.0,")
				.append("0,")
				.append(order.getOrderTime()).append(",")
				.append("0);");

		// getPhone is passed as is, while the other fields go through String.valueOf, which turns
		// a null into the text "null" rather than SQL NULL.
		db.execSQL(me_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getName()), order.getPhone(),
				String.valueOf(order.getCityID()), String.valueOf(order.getAddress()),
				String.valueOf(order.getServiceFrequence())});

		// Reached only when both inserts succeed. If either throws, endTransaction rolls back the
		// OrderInfo row too, so no parent row is left without its service row.
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Closing after endTransaction releases the connection whether the inserts committed
			// or rolled back.
			db.close();
		}
	}

	/**
	 * Same two-step transaction as addAgedCareRecord, with a 16-value HomeClean row that has no
	 * boolean or pet fields.
	 */
	public void addHomeCleanRecord(HomeCleanModel order){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {

		StringBuilder son_builder = new StringBuilder("insert into OrderInfo values(");
		son_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append(order.getOrdertype()).append(",")
				.append(order.getOrderTime()).append(",")
				.append(order.getStatus()).append(",")
				.append("?);");
		db.execSQL(son_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getUserToken())});

		StringBuilder me_builder = new StringBuilder("insert into HomeClean values(")	;

		// The province column gets the fixed text 'province'. The five ? are order token, name,
		// phone, city and address.
		me_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("'province',")
				.append("?,")
				.append("?,")
				.append(order.getHomeArea()).append(",") // 面积
				.append(order.getServiceTime()).append(",") // 时间
				.append("0,") //服务信息
				.append("'',") // 服务人员
				.append("0,") // 评价等级
				.append("0.0,") //金额
				.append("0,")
				.append(order.getOrderTime()).append(",")
				.append("0);");

		db.execSQL(me_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getName()), order.getPhone(),
				String.valueOf(order.getCityID()), String.valueOf(order.getAddress())});

		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Same two-step transaction, with an 18-value HourlyWorker row; frequency and taste preference
	 * are bound as text, matching the VARCHAR fuwupinlv and kouweipianhao columns.
	 */
	public void addHourlyWorkerRecord(HourlyWorkerModel order){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {

		StringBuilder son_builder = new StringBuilder("insert into OrderInfo values(");
		son_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append(order.getOrdertype()).append(",")
				.append(order.getOrderTime()).append(",")
				.append(order.getStatus()).append(",")
				.append("?);");
		db.execSQL(son_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getUserToken())});

		StringBuilder me_builder = new StringBuilder("insert into HourlyWorker values(")	;

		// The seven ? are, in order: order token, name, phone, city, address, service frequency and taste
		// preference. Area, head count and pet type go into the text as numbers.
		me_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("?,")
				.append(order.getHomeArea()).append(",") // 面积
				.append("?,")
				.append(order.getPeopleCnt()).append(",") // 服务人数
				.append("?,")//口味偏好
				.append(order.getPetType()).append(",") //宠物类型
				.append("0,") //服务信息
				.append("'',") // 服务人员
				.append("0,") // 评价等级
				.append("0.0,") //金额
				.append("0,")
				.append(order.getOrderTime()).append(",")
				.append("0);");

		db.execSQL(me_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getName()), order.getPhone(),
				String.valueOf(order.getCityID()), String.valueOf(order.getAddress()),
				String.valueOf(order.getServiceFrequence()), String.valueOf(order.getTastePrefrence())});

		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Same layout as addAgedCareRecord: isBabySex feeds fuwuduixiang and getBabyAge takes the
	 * place of the aged status.
	 */
	public void addInfantsNurseRecord(InfantsNurseModel order){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {

		StringBuilder son_builder = new StringBuilder("insert into OrderInfo values(");
		son_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append(order.getOrdertype()).append(",")
				.append(order.getOrderTime()).append(",")
				.append(order.getStatus()).append(",")
				.append("?);");
		db.execSQL(son_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getUserToken())});

		StringBuilder me_builder = new StringBuilder("insert into InfantsNurse values(")	;
		int isZhujia = 0;
		if (order.isLiveInHome())
			isZhujia = 1;

		int isBoy = 0;
		if (order.isBabySex())
			isBoy = 1;
		me_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("?,")
				.append(isZhujia).append(",")
				.append("?,")
				.append(isBoy).append(",")
				.append(order.getBabyAge()).append(",")
				.append(order.getPetType()).append(",")
				.append(order.getHopePrice()).append(",")
				.append("0,")
				.append("'',")
				.append("0,")
				.append("0.0,")
				.append("0,")
				.append(order.getOrderTime()).append(",")
				.append("0);");

		db.execSQL(me_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getName()), order.getPhone(),
				String.valueOf(order.getCityID()), String.valueOf(order.getAddress()),
				String.valueOf(order.getServiceFrequence())});

		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Same two-step transaction, with a 17-value ConfinementNurse row that has no boolean fields.
	 */
	public void addConfinementNurseRecord(ConfinementNurseModel order){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {

		StringBuilder son_builder = new StringBuilder("insert into OrderInfo values(");
		son_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append(order.getOrdertype()).append(",")
				.append(order.getOrderTime()).append(",")
				.append(order.getStatus()).append(",")
				.append("?);");
		db.execSQL(son_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getUserToken())});

		StringBuilder me_builder = new StringBuilder("insert into ConfinementNurse values(")	;

		// The five ? are, in order: order token, name, phone, city and address. The due date and nurse
		// level go into the text as numbers.
		me_builder.append(order.getOrderid()).append(",")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("?,")
				.append("?,")
				.append(order.getDueDate()).append(",")
				.append(order.getNurseLevel()).append(",")
				.append(order.getPetType()).append(",")
				.append(order.getHopePrice()).append(",")
				.append("0,")
				.append("'',")
				.append("0,")
				.append("0.0,")
				.append("0,")
				.append(order.getOrderTime()).append(",")
				.append("0);");

		db.execSQL(me_builder.toString(), new Object[]{
				String.valueOf(order.getOrderToken()), String.valueOf(order.getName()), order.getPhone(),
				String.valueOf(order.getCityID()), String.valueOf(order.getAddress())});

		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
