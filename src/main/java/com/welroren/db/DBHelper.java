/*
 * Defines the local SQLite schema: an OrderInfo table holding the fields every order shares, a
 * UserInfo profile table, and five service tables whose orderid references OrderInfo.
 * SQLiteOpenHelper runs onCreate only when the database file does not exist yet. It compares the
 * version passed to it with the stored one to decide whether onUpgrade runs. DBManager inserts
 * with positional VALUES lists, so the column order written here is part of the contract: adding,
 * removing or moving a column means changing the matching insert too.
 */
package com.welroren.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Constructing this opens nothing; the file and schema appear on the first getReadableDatabase or
 * getWritableDatabase call.
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * File name that DBManager passes in; SQLiteOpenHelper keeps the file under the app's database
	 * directory with this name.
	 */
	public static final String DBName = "welroren";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing older file. A value below
	 * the stored version makes opening fail under the default downgrade handling.
	 */
	private static final int VERSION = 1;
	
	/**
	 * 此为系统性调用方法
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * 简化调用方法一
	 * @param context
	 * @param name
	 */
	public DBHelper(Context context, String name) {
		// Callers that give no version get VERSION, so the three-argument form is only needed to
		// open with another schema version.
		this(context, name, VERSION);
	}
	
	/**
	 * 简化调用方法二
	 * @param context
	 * @param name
	 * @param version
	 */
	public DBHelper(Context context, String name, int version) {
		this(context, name,null,version); //传递一个null游标工厂
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// orderid is declared long, which SQLite gives NUMERIC affinity. Because it is not written
		// as INTEGER PRIMARY KEY it does not alias the rowid, so the primary key gets its own
		// index and a second row with the same orderid fails to insert.
		String sql = "CREATE TABLE [OrderInfo] (" + 
                "  [orderid] long NOT NULL," + 
                "  [order_token] VARCHAR(50), " +
						"[ordertype] INT(2) NOT NULL," + 
                "  [ordertime] long NOT NULL," + 
                "  [status] INT(2) NOT NULL," + 
						"  [userToken] VARCHAR(30) NOT NULL," +
                "  CONSTRAINT [sqlite_autoindex_order_1] PRIMARY KEY ([orderid])" + 
                ");";
		
		// SQLiteOpenHelper runs onCreate inside a transaction, so if any later CREATE fails none
		// of these tables are kept.
		db.execSQL(sql);
		
		// UserInfo has no primary key and only phone is NOT NULL. SQLite does not enforce the
		// lengths in CHAR(n) or VARCHAR(n), so for example a phone longer than 11 characters is
		// stored as given.
		sql = "CREATE TABLE [UserInfo] (" + 
              "  [token] VARCHAR(50)," + //用户唯一标识
					"  [phone] CHAR(11) NOT NULL," +
              "  [name] VARCHAR(30)," + 
              "  [birth_date] INT64," + 
					"  [sex] BOOLEAN," +
              "  [email] VARCHAR(100)," + 
              "  [ID_number] CHAR(18)," +  //身份证号
              "  [other_certificates_number] VARCHAR(30)," + 
					"  [city_id] VARCHAR(10)," +
              "  [address] VARCHAR(255)," + 
              "  [telephone] VARCHAR(20)," + 
              "  [postal_code] CHAR(6)," + //邮政编码
              "  [jiatingchangzhu] INT(2)," +
              "  [chengnianrenrenshu] INT(2)," + 
					"  [liuzhishibasuirenshu] INT(2)," +
              "  [sanzhiliusuirenshu] INT(2)," + 
              "  [sansuiyixiarenshu] INT(2)," +
					"  [chongwu] INT(2)," +
              "  [zongmianji] INT(2)," +
              "  [tingshuliang] INT(2)," + 
              "  [fangjianshuliang] INT(2)," + 
              "  [weishengjianshuliang] INT(2)," + 
              "  [yangtaishuliang] INT(2)," +
              "  [huayuanshuliang] INT(2)" +
              ");";

		db.execSQL(sql);
		
		// 创建老人陪护服务表
		sql = "CREATE TABLE [AgedCare] (" +
				  "[orderid] INT NOT NULL " +
				  "CONSTRAINT [ac_id] " +
				  "REFERENCES [OrderInfo]([orderid]) " +
				  "ON DELETE CASCADE ON UPDATE NO ACTION, " +
				  "[order_token] VARCHAR(50), " +
				  "[uname] VARCHAR(255) NOT NULL, " +
				  " [phone] VARCHAR(20) NOT NULL, " +
				  " [city_id] CHAR(7) NOT NULL, " +
				  " [address] VARCHAR(255) NOT NULL, " +
				  "[shifouzhujia] BOOLEAN NOT NULL, " + //是否住家
				  "[fuwupinlv] VARCHAR(21) NOT NULL, " + // 服务频率
				  "[fuwuduixiang] BOOLEAN NOT NULL, " + //男老人/女老人
				  "[laorenzhuangkuang] INT(1) NOT NULL, " + //老人状况
				  "[chongwu] INT(2) NOT NULL, " + //宠物类型
				  "[xinlijiawei] FLOAT NOT NULL, " + // 心里价位
				  "[fuwuxinxi] INT(2) NOT NULL, " + // 服务信息
				  "[housekeeping_name] VARCHAR(255), " + // 服务人员
				  "[pingjiadengji] INT(2), " + // 评价等级
				  "[jine] FLOAT, " + // 金额
				  "[paystatus] INT(2), " + // 支付状态
				  "[addtime] LONG ," + // 添加时间
						"[fukuanshijian] long" +
				"	);";

		// Each service table starts with orderid referencing OrderInfo; ON DELETE CASCADE removes
		// child rows only on connections where foreign-key enforcement is on. Then come the
		// contact columns, the table's own columns, and the same seven trailing columns from
		// fuwuxinxi to fukuanshijian. AgedCare has 19 columns, and its BOOLEAN ones receive 0 or 1
		// from DBManager.
		db.execSQL(sql);
		
		// 创建月嫂服务表
		sql = " CREATE TABLE [ConfinementNurse] ("	+
				"[orderid] INT NOT NULL " +
				"CONSTRAINT [cn_id] " +
				"REFERENCES [OrderInfo]([orderid]) " +
				"ON DELETE CASCADE ON UPDATE NO ACTION, " +
				"[order_token] VARCHAR(50), " +
				"[uname] VARCHAR(255) NOT NULL, " +
				" [phone] VARCHAR(20) NOT NULL, " +
				" [city_id] CHAR(7) NOT NULL, " +
				" [address] VARCHAR(255) NOT NULL, " +
				"[yuchanqi] INT64 NOT NULL, " + //预产期
				"[yuesaodengji] INT(1) NOT NULL," + //月嫂等级
				"[chongwu] INT(2) NOT NULL, " + //宠物类型
				"[xinlijiawei] FLOAT NOT NULL, " + // 心里价位
				"[fuwuxinxi] INT(2) NOT NULL, " + // 服务信息
				"[housekeeping_name] VARCHAR(255), " + // 服务人员
				"[pingjiadengji] INT(2), " + // 评价等级
				"[jine] FLOAT, " + // 金额
				"[paystatus] INT(2), " + // 支付状态
				"[addtime] LONG ," + // 添加时间
						"[fukuanshijian] long" +
				"	);";

		// ConfinementNurse has 17 columns: yuchanqi and yuesaodengji take the place of AgedCare's
		// shifouzhujia through laorenzhuangkuang.
		db.execSQL(sql);
		
		// 创建家政服务表
		sql = "CREATE TABLE [HomeClean] (" +
				  "[orderid] int NOT NULL " +
				  "CONSTRAINT [fc_id] " +
				  "REFERENCES [OrderInfo]([orderid]) " +
				  "ON DELETE CASCADE ON UPDATE NO ACTION, " +
				  "[order_token] VARCHAR(50), " +
				  "[uname] VARCHAR(255) NOT NULL, " +//名字
				  " [phone] VARCHAR(20) NOT NULL, " + //电话
				  " [province] CHAR(7), " + //省份
				  " [city_id] CHAR(7) NOT NULL, " + // 城市
				  " [address] VARCHAR(255) NOT NULL, " +//地址
				  "[fuwumianji] INT(2) NOT NULL, " + // 服务面积
				  "[fuwushijian] INT64 NOT NULL, " + // 服务时间
				  "[fuwuxinxi] INT(2) NOT NULL, " + // 服务信息
				  "[housekeeping_name] VARCHAR(255), " + // 服务人员
				  "[pingjiadengji] INT(2), " + // 评价等级
				  "[jine] FLOAT, " + // 金额
				  "[paystatus] INT(2), " + // 支付状态
				  "[addtime] LONG ," + // 添加时间
						"[fukuanshijian] long" +
				"	);";

		// HomeClean has 16 columns and is the only table with a province column, which unlike
		// city_id may be null; it has no chongwu or xinlijiawei.
		db.execSQL(sql);
		
		// 创建钟点工服务表
		sql = "CREATE TABLE [HourlyWorker] (" +
				  "[orderid] INT NOT NULL " +
				  "CONSTRAINT [hw_id] " +
				  "REFERENCES [OrderInfo]([orderid]) " +
				  "ON DELETE CASCADE ON UPDATE NO ACTION, " +
				  "[order_token] VARCHAR(50), " +
				  "[uname] VARCHAR(255) NOT NULL, " +//名字
				  " [phone] VARCHAR(20) NOT NULL, " + //电话
				  " [city_id] CHAR(7) NOT NULL, " +//城市
				  " [address] VARCHAR(255) NOT NULL, " +//家庭住址
				  "[fuwumianji] INT(2) NOT NULL, " + // 服务面积
				  "[fuwupinlv] VARCHAR(21) NOT NULL, " + // 服务频率
				  "[fuwurenshu] INT(2) NOT NULL, " + // 服务人数
				  "[kouweipianhao] VARCHAR(24) NOT NULL, " + // 口味偏好
				  "[chongwu] INT(2) NOT NULL, " + //宠物类型
				  "[fuwuxinxi] INT(2) NOT NULL, " + // 服务信息
				  "[housekeeping_name] VARCHAR(255), " + // 服务人员
				  "[pingjiadengji] INT(2), " + // 评价等级
				  "[jine] FLOAT, " + // 金额
				  "[paystatus] INT(2), " + // 支付状态
				  "[addtime] LONG ," + // 添加时间
						"[fukuanshijian] long" +
				"	);";

		// HourlyWorker has 18 columns, with fuwupinlv and kouweipianhao as text and no
		// xinlijiawei.
		db.execSQL(sql);
		
		// 创建育婴服务表
		sql = "CREATE TABLE [InfantsNurse] (" +
				  "[orderid] INT NOT NULL " +
				  "CONSTRAINT [in_id] " +
				  "REFERENCES [OrderInfo]([orderid]) " +
				  "ON DELETE CASCADE ON UPDATE NO ACTION, " +
				  "[order_token] VARCHAR(50), " +
				  "[uname] VARCHAR(255) NOT NULL, " +//名字
				  " [phone] VARCHAR(20) NOT NULL, " + // 电话
				  " [city_id] CHAR(7) NOT NULL, " + //城市
				  " [address] VARCHAR(255) NOT NULL, " +//家庭住址
				  "[shifouzhujia] BOOLEAN NOT NULL, " + //是否住家
				  "[fuwupinlv] VARCHAR(21) NOT NULL, " + //服务频率
				  "[fuwuduixiang] BOOLEAN NOT NULL, " + //男宝宝/女宝宝
				  "[baobaonianling] INT(1) NOT NULL, " + // 宝宝年龄
				  "[chongwu] INT(2) NOT NULL, " + //宠物类型
				  "[xinlijiawei] FLOAT NOT NULL, " + // 心里价位
				  "[fuwuxinxi] INT(2) NOT NULL, " + // 服务信息
				  "[housekeeping_name] VARCHAR(255), " + // 服务人员
				  "[pingjiadengji] INT(2), " + // 评价等级
				  "[jine] FLOAT, " + // 金额
				  "[paystatus] INT(2), " + // 支付状态
				  "[addtime] LONG ," + // 添加时间
						"[fukuanshijian] long" +
				"	);";
		
		// InfantsNurse uses the same 19-column layout as AgedCare, with baobaonianling in place of
		// laorenzhuangkuang.
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
