/*
 * Shows one service order's details and lets the user pay open items and rate the servicer.
 * onCreate reads the order id, type, status and token from the launching intent. intiView then
 * loads the order from the server when a token is present, or from the local database when it is
 * not, and either path passes the OrderModel to updateOrderInfo on the main thread.
 * updateOrderInfo fills the rows left visible for the order type and builds pay rows through
 * addPayOrder. Payment results come back through mainHandler, which on success re-syncs the order.
 */
package com.welroren.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welroren.R;
import com.welroren.alipay.AlipayUtility;
import com.welroren.alipay.PayResult;
import com.welroren.common.AddressManager;
import com.welroren.common.Constants;
import com.welroren.common.OrderDialog;
import com.welroren.common.Utility;
import com.welroren.db.DBManager;
import com.welroren.db.model.AgedCareModel;
import com.welroren.db.model.ConfinementNurseModel;
import com.welroren.db.model.HomeCleanModel;
import com.welroren.db.model.HourlyWorkerModel;
import com.welroren.db.model.InfantsNurseModel;
import com.welroren.db.model.OrderModel;
import com.welroren.myself.PersonalLineView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情
 * 
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener{

	/**
	 * Intent extra keys read in onCreate. ORDER_ID and ORDER_TYPE are required; ORDER_STATUS and
	 * ORDER_TOKEN are optional.
	 */
	public static final String ORDER_ID = "orderId";
	public static final String ORDER_TYPE = "orderType";
	public static final String ORDER_STATUS = "orderStatus";
	public static final String ORDER_TOKEN = "orderToken";
	
	// title栏
	private TextView title;
	private ImageView back;
	
	/**
	 * Both come from intent extras, where -1 marks a missing extra and closes the screen.
	 * orderType also selects the model subclass and which detail rows are shown.
	 */
	private long orderID;
	private int orderType;
	/**
	 * The status the caller passed in. syncOrderInfo compares the server status with it to decide
	 * whether to broadcast an update. It is assigned only in onCreate.
	 */
	private int orderStatus;
	/**
	 * A non-empty token selects the server path (syncOrderInfo); a null or empty token selects the
	 * database path (getOrderInfoFromDb).
	 */
	private String orderToken;
	
	// 订单主要信息
	private TextView orderIdTv;
	private TextView orderTime;
	private ImageView typeIcon;
	private TextView typeTxt;
	private TextView orderStatusTv;
	
	// 详细信息（基于具体服务内容）
	private OrderModel model;
	private PersonalLineView area;
	private PersonalLineView liveHome;
	private PersonalLineView frequence;
	private PersonalLineView sex;
	private PersonalLineView age;
	private PersonalLineView time;
	private PersonalLineView peopleCnt;
	private PersonalLineView taste;
	private PersonalLineView date;
	private PersonalLineView level;
	private PersonalLineView pet;
	private PersonalLineView price;
	private PersonalLineView address;
	private PersonalLineView name;
	private PersonalLineView phone;
	
	// 服务人员信息
	private View waiterInfoLayout;
	private TextView waiterName;
	private TextView waiterEvaluate;
	
	// 各种待付款提示信息
	private View payInfoLayout;
	private LinearLayout payOrderContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_detail);
		
		AddressManager.getInstance(this);
		
		// The -1 defaults let a missing id or type be detected. finish() closes the activity, and
		// the else branch keeps the rest of setup from running.
		orderID = getIntent().getLongExtra(ORDER_ID, -1);
		orderType = getIntent().getIntExtra(ORDER_TYPE, -1);
		if (orderID == -1 || orderType == -1){
			Toast.makeText(this, "传入参数有误！", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// A missing status defaults to 1 and a missing token to null.
			orderStatus = getIntent().getIntExtra(ORDER_STATUS, 1);
			orderToken = getIntent().getStringExtra(ORDER_TOKEN);
			// The load starts before mainHandler exists. The handler is only used once a pay row
			// is tapped, and pay rows are added in onPostExecute, which cannot run before onCreate
			// returns.
			intiView();
			// The handler is created on the main thread, so payment results posted to it run on
			// the UI thread and may update views.
			mainHandler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						// Message 1 carries the raw payment result string, and PayResult parses
						// its status code from it.
						PayResult payResult = new PayResult((String) msg.obj);

						String resultStatus = payResult.getResultStatus();

						// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
						if (TextUtils.equals(resultStatus, "9000")) {
							Toast.makeText(OrderDetailActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
							// Re-fetches the order so the status and pay rows reflect the payment.
							// This does nothing when the screen was opened without a token,
							// because syncOrderInfo skips empty tokens. The local "reload"
							// broadcast is for other receivers.
							syncOrderInfo(orderToken);
							LocalBroadcastManager.getInstance(OrderDetailActivity.this).sendBroadcast(new Intent("reload"));
						} else {
							// 判断resultStatus 为非"9000"则代表可能支付失败
							// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
							if (TextUtils.equals(resultStatus, "8000")) {
								Toast.makeText(OrderDetailActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

							} else {
								// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
								Toast.makeText(OrderDetailActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

							}
						}
						break;

					default:
						break;
					}
				}
				
			};
		}
	}
	
	private Handler mainHandler;
	
	private void intiView(){
		// The load starts first, but its onPostExecute is delivered on the main thread only after
		// onCreate returns. So the views found below are assigned before updateOrderInfo uses
		// them.
		syncOrderInfo(orderToken);
		// title
		title = (TextView) findViewById(R.id.title_back_txt);
		title.setText(R.string.order_detail_title);
		back = (ImageView) findViewById(R.id.title_back);
		back.setOnClickListener(this);
		
		// 订单主要信息
		orderIdTv = (TextView) findViewById(R.id.order_item_id);
		orderTime = (TextView) findViewById(R.id.order_item_time);
		typeIcon = (ImageView) findViewById(R.id.order_item_type_icon);
		typeTxt = (TextView) findViewById(R.id.order_item_type_txt);
		orderStatusTv = (TextView) findViewById(R.id.order_item_status);
		
		// 详细信息
		// 家政小时工/育儿嫂/护理员
		area = (PersonalLineView) findViewById(R.id.order_detail_area);
		liveHome = (PersonalLineView) findViewById(R.id.order_detail_livehome);
		frequence = (PersonalLineView) findViewById(R.id.order_detail_frequence);
		sex = (PersonalLineView) findViewById(R.id.order_detail_sex);
		age = (PersonalLineView) findViewById(R.id.order_detail_age);
		time = (PersonalLineView) findViewById(R.id.order_detail_time);
		peopleCnt = (PersonalLineView) findViewById(R.id.order_detail_people_cnt);
		taste = (PersonalLineView) findViewById(R.id.order_detail_taste);
		// 产后护理员
		date = (PersonalLineView) findViewById(R.id.order_detail_service_date);
		level = (PersonalLineView) findViewById(R.id.order_detail_level);
		
		pet = (PersonalLineView) findViewById(R.id.order_detail_pet);
		price = (PersonalLineView) findViewById(R.id.order_detail_price);
		address = (PersonalLineView) findViewById(R.id.order_detail_address);
		name = (PersonalLineView) findViewById(R.id.order_detail_name);
		phone = (PersonalLineView) findViewById(R.id.order_detail_phone);
		
		// Does nothing when orderToken is set, so only one of the two load paths runs.
		getOrderInfoFromDb(orderID, orderType);
		
		// 服务人员信息
		waiterInfoLayout = findViewById(R.id.order_detail_service_layout);
		waiterName = (TextView) findViewById(R.id.order_detail_waiter_name);
		waiterEvaluate = (TextView) findViewById(R.id.order_detail_waiter_evaluate);
		
		// 支付信息
		payInfoLayout = findViewById(R.id.order_detail_pay_layout);
		payOrderContainer = (LinearLayout) findViewById(R.id.order_detail_pay_container);
		
		// Each case hides exactly the rows that updateOrderInfo leaves unfilled for that order
		// type, and an unknown type keeps every row visible. Aged care reuses the sex and age rows
		// with its own labels and icon.
		switch (orderType) {
		case Constants.Order.ORDER_TYPE_HOME_CLEAN:
			liveHome.setVisibility(View.GONE);
			frequence.setVisibility(View.GONE);
			sex.setVisibility(View.GONE);
			age.setVisibility(View.GONE);
			peopleCnt.setVisibility(View.GONE);
			taste.setVisibility(View.GONE);
			date.setVisibility(View.GONE);
			level.setVisibility(View.GONE);
			pet.setVisibility(View.GONE);
			price.setVisibility(View.GONE);
			break;
		case Constants.Order.ORDER_TYPE_HOURLY_WORKER:
			liveHome.setVisibility(View.GONE);
			sex.setVisibility(View.GONE);
			age.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
			date.setVisibility(View.GONE);
			level.setVisibility(View.GONE);
			price.setVisibility(View.GONE);
			break;
		case Constants.Order.ORDER_TYPE_INFANTS_NURSE:
			area.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
			peopleCnt.setVisibility(View.GONE);
			taste.setVisibility(View.GONE);
			date.setVisibility(View.GONE);
			level.setVisibility(View.GONE);
			break;
		case Constants.Order.ORDER_TYPE_AGED_CARE:
			area.setVisibility(View.GONE);
			sex.setLeftValue(getString(R.string.order_aged_sex));
			age.setLeftValue(getString(R.string.order_aged_status));
			age.setLeftImage(R.drawable.aged_status);
			time.setVisibility(View.GONE);
			peopleCnt.setVisibility(View.GONE);
			taste.setVisibility(View.GONE);
			date.setVisibility(View.GONE);
			level.setVisibility(View.GONE);
			break;
		case Constants.Order.ORDER_TYPE_CONFINEMENT_NURSE:
			area.setVisibility(View.GONE);
			liveHome.setVisibility(View.GONE);
			frequence.setVisibility(View.GONE);
			sex.setVisibility(View.GONE);
			age.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
			peopleCnt.setVisibility(View.GONE);
			taste.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		// This listener is registered only in updateOrderInfo when serviceState is 2. A load has
		// set model by then, so model is non-null here.
		case R.id.order_detail_waiter_evaluate:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.order_evaluate_dialog, null);
			RatingBar evaluateBar = (RatingBar) view.findViewById(R.id.evaluate_ratingbar);
			evaluateBar.setRating(model.getCommentLevel());
			TextView evaluateName = (TextView) view.findViewById(R.id.evaluate_name);
			evaluateName.setText(model.getServicerName());
			builder.setView(view);
			final AlertDialog dialog = builder.create();
			evaluateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					// The fromUser check ignores the setRating call above. Only a user's tap
					// closes the dialog and submits.
					if (fromUser){
						dialog.dismiss();
						// The rating is truncated to whole stars: 3.5 shows and submits 3.
						waiterEvaluate.setText((int)rating + "星");
						waiterEvaluate.setBackgroundResource(R.drawable.white_rounded_rectangles_bg);
						waiterEvaluate.setTextColor(Color.parseColor("#45AAA2"));
						// The button is disabled so the order cannot be rated a second time from
						// this screen.
						waiterEvaluate.setClickable(false);
						submitEvaluate((int)rating);
					}
				}
			});
			dialog.show();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Posts the rating as the form fields token, order_token and pingjiadengji, taking the user
	 * token from the "info" preferences. The response is read to the end and ignored. A failure
	 * only prints a stack trace, so the button state set in onClick stays either way.
	 */
	private void submitEvaluate(final int level){
		new AsyncTask<String, Void, OrderModel>(){

			@Override
			protected OrderModel doInBackground(String... arg0) {
				PrintWriter out = null;
				BufferedReader in = null;
				try {
					URL realUrl = new URL("https://www.home-service.example/appapi/index.php/order/order_appraisal");
					URLConnection conn = realUrl.openConnection();
					conn.setRequestProperty("accept", "*/*");
					conn.setRequestProperty("connection", "Keep-Alive");
					// setDoOutput makes the connection send the body written below as a POST.
					conn.setDoOutput(true);
					conn.setDoInput(true);
					out = new PrintWriter(conn.getOutputStream());
					StringBuffer param = new StringBuffer();
					SharedPreferences preferences = getSharedPreferences("info", MODE_PRIVATE);
					String token = preferences.getString("token", "");
					param.append("token").append("=").append(token).append("&");
					param.append("order_token").append("=").append(arg0[0]).append("&");
					param.append("pingjiadengji").append("=").append(level);
					out.print(param.toString());
					out.flush();
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = "";
					while ((line = in.readLine()) != null){}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						if (out != null){
							out.close();
						}
						if (in != null){
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
		}.execute(new String[]{orderToken});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * Pet values are 1-based: petType 2 shows pet_array[1]. A value outside 1 to the array length
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void setPet(int petInt){
		String[] petArray = getResources().getStringArray(R.array.pet_array);
		pet.setRightValue(petArray[petInt-1]);
	}
	
	
	/**
	 * 去除方括号
	 * @param input 输入字符串
	 * @param type 哪种类型
	 * @return 处理过的字符串
	 */
	private String removeSquareBrackets(String input, int type){
		// Type 1 maps the weekday tokens [1] to [7]; any other type maps the taste tokens [1] to
		// [6]. Each replacement adds a trailing space, so "[1][3]" becomes "周一 周三 ". Unmatched
		// tokens are left as they are.
		if (type == 1){
			input = (input.replace("[1]", "周一 ").replace("[2]", "周二 ").replace("[3]", "周三 ").replace("[4]", "周四 ").replace("[5]", "周五 ").replace("[6]", "周六 ").replace("[7]", "周日 "));
		}else{
			input = (input.replace("[1]", "清淡 ").replace("[2]", "面食 ").replace("[3]", "偏辣 ").replace("[4]", "偏甜 ").replace("[5]", "偏咸 ").replace("[6]", "无 "));
		}
		return input;
	}
	
	/**
	 * 设置订单状态描述
	 * @param status
	 * @param orderStatusTv
	 */
	private void setOrderStautsDesc(int status, TextView orderStatusTv){
		// Four statuses are mapped, to entries 0 to 3 of order_status with their own colours. Any
		// other status leaves the text view unchanged.
		String[] orderStatusArray = getResources().getStringArray(R.array.order_status);
		switch (status){
		case Constants.Order.ORDER_STATUS_SUCCESS:
			orderStatusTv.setText(orderStatusArray[0]);
			orderStatusTv.setTextColor(Color.parseColor("#ff696a"));
			break;
		case Constants.Order.ORDER_STATUS_SENDED:
			orderStatusTv.setText(orderStatusArray[1]);
			orderStatusTv.setTextColor(Color.parseColor("#ffa400"));
			break;
		case Constants.Order.ORDER_STATUS_IN_SERVICE:
			orderStatusTv.setText(orderStatusArray[2]);
			orderStatusTv.setTextColor(Color.parseColor("#45aaa2"));
			break;
		case Constants.Order.ORDER_STATUS_DOWE:
			orderStatusTv.setText(orderStatusArray[3]);
			orderStatusTv.setTextColor(Color.parseColor("#61c8f9"));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 先从数据库中读取信息，并显示在view中
	 * @param orderid
	 * @param ordertype
	 */
	private void getOrderInfoFromDb(final long orderid, final int ordertype){

		// Runs only when there is no order token. The non-cancelable dialog stays up until the
		// task returns, with or without a result.
		if (TextUtils.isEmpty(orderToken)){
			final OrderDialog dialog = new OrderDialog(this);
			dialog.show();
			dialog.showLoading();
			dialog.setCancelable(false);
		new AsyncTask<Long, Void, OrderModel>(){

			@Override
			protected OrderModel doInBackground(Long... arg0) {
				
				DBManager manager = new DBManager(getApplicationContext());
				// The type travels as the second Long and is narrowed back with intValue. The
				// lookup is also keyed by the stored user token.
				return manager.getOneOrder(arg0[0], arg0[1].intValue(), getSharedPreferences("info", MODE_PRIVATE).getString("token", ""));
			}

			@Override
			protected void onPostExecute(OrderModel result) {
				if (result == null){
					dialog.dismiss();
				}else{
					// model is set before updateOrderInfo so the rating dialog can read it later.
					model = result;
					updateOrderInfo(result);
					dialog.dismiss();
				}
			}
			
		}.execute(new Long[]{orderid, (long)ordertype});
		}
	}
	
	/**
	 * 更新view中的基本信息
	 * @param result 异步任务返回的包含订单信息的OrderModel对象
	 */
	private void updateOrderInfo(OrderModel result){
		orderIdTv.setText(Long.toString(result.getOrderid()));
		// The stored time is in seconds and is scaled to milliseconds for formatting, so
		// 1500000000 becomes 1500000000000.
		orderTime.setText(Utility.getDateYMDHMStr(1000L * result.getOrderTime()));
		
		setOrderStautsDesc(result.getStatus(), orderStatusTv);
		
		// The cast is chosen by the orderType field, not by the model's class, so each load path
		// must build the subclass that matches that type. A type without a case fills no
		// type-specific rows.
		switch (orderType){
		case Constants.Order.ORDER_TYPE_HOME_CLEAN:
			HomeCleanModel homeCleanModel = (HomeCleanModel) result;
			
			typeIcon.setImageResource(R.drawable.order_homeclean);
			typeTxt.setText(R.string.home_home_clean);
			
			int areaIndex = homeCleanModel.getHomeArea();
			String[] areaArray = getResources().getStringArray(R.array.area_array);
			// Area values are 1-based indexes into area_array.
			String areastr = areaArray[areaIndex - 1];
			SpannableString ss = new SpannableString(areastr);
			// Splits the text into two colours: all but the last two characters red, and the last
			// two grey. A 5-character entry colours characters 0 to 2 red and 3 to 4 grey, so each
			// entry needs at least two characters.
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#EC4949")), 0, areastr.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#BFBFBF")), areastr.length()-2, areastr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			area.setRightValue(ss);
			
			time.setRightValue(Utility.getDateYMDHMStr(1000L * homeCleanModel.getServiceTime()));
			// The address is the province and city looked up from the city id, followed by the
			// street address.
			address.setRightValue(AddressManager.getInstance(getApplicationContext()).getProvinceAndCity(homeCleanModel.getCityID()) + homeCleanModel.getAddress());
			name.setRightValue(homeCleanModel.getName());
			phone.setRightValue(homeCleanModel.getPhone());
			
			break;
			
		case Constants.Order.ORDER_TYPE_HOURLY_WORKER:
			HourlyWorkerModel  hourlyWorkerModel = (HourlyWorkerModel) result ;
			
			typeIcon.setImageResource(R.drawable.order_hourlyworker);
			typeTxt.setText(R.string.home_hourly_worker);
			
			areaIndex = hourlyWorkerModel.getHomeArea();
			areaArray = getResources().getStringArray(R.array.area_array);
			areastr = areaArray[areaIndex - 1];
			ss = new SpannableString(areastr);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#EC4949")), 0, areastr.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#BFBFBF")), areastr.length()-2, areastr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			area.setRightValue(ss);
			
			frequence.setRightValue(removeSquareBrackets(hourlyWorkerModel.getServiceFrequence(), 1));
			peopleCnt.setRightValue(Integer.toString(hourlyWorkerModel.getPeopleCnt()));
			taste.setRightValue(removeSquareBrackets(hourlyWorkerModel.getTastePrefrence(), 2));
			setPet(hourlyWorkerModel.getPetType());
			address.setRightValue(AddressManager.getInstance(getApplicationContext()).getProvinceAndCity(hourlyWorkerModel.getCityID()) + hourlyWorkerModel.getAddress());
			name.setRightValue(hourlyWorkerModel.getName());
			phone.setRightValue(hourlyWorkerModel.getPhone());
			
			break;
			
		case Constants.Order.ORDER_TYPE_INFANTS_NURSE:
			InfantsNurseModel infantsNurseModel = (InfantsNurseModel) result;
			typeIcon.setImageResource(R.drawable.order_infantsnurse);
			typeTxt.setText(R.string.home_infants_nurse);
			
			if (infantsNurseModel.isLiveInHome()){
				liveHome.setRightValue(getString(R.string.order_yes));
			}else{
				liveHome.setRightValue(getString(R.string.order_no));
			}
			frequence.setRightValue(removeSquareBrackets(infantsNurseModel.getServiceFrequence(), 1));
			if (infantsNurseModel.isBabySex()){
				sex.setRightValue(getString(R.string.order_male));
			}else{
				sex.setRightValue(getString(R.string.order_female));
			}
			
			int babyAge = infantsNurseModel.getBabyAge();
			String[] babyAgeArray = getResources().getStringArray(R.array.baby_age_array);
			// Baby age, aged status and nurse level are likewise 1-based indexes into their string
			// arrays, as in setPet.
			age.setRightValue(babyAgeArray[babyAge-1]);
			
			setPet(infantsNurseModel.getPetType());
			
			price.setRightValue(Float.toString(infantsNurseModel.getHopePrice()));
			address.setRightValue(AddressManager.getInstance(getApplicationContext()).getProvinceAndCity(infantsNurseModel.getCityID()) + infantsNurseModel.getAddress());
			name.setRightValue(infantsNurseModel.getName());
			phone.setRightValue(infantsNurseModel.getPhone());
			
			break;
			
		case Constants.Order.ORDER_TYPE_AGED_CARE:
			typeIcon.setImageResource(R.drawable.order_agedcare);
			typeTxt.setText(R.string.home_aged_care);
			AgedCareModel agedCareModel = (AgedCareModel) result;
			if (agedCareModel.isLiveInHome()){
				liveHome.setRightValue(getString(R.string.order_yes));
			}else{
				liveHome.setRightValue(getString(R.string.order_no));
			}
			frequence.setRightValue(removeSquareBrackets(agedCareModel.getServiceFrequence(), 1));
			if (agedCareModel.isAgedSex()){
				sex.setRightValue(getString(R.string.order_male));
			}else{
				sex.setRightValue(getString(R.string.order_female));
			}
			
			int agedStatus = agedCareModel.getAgedStatus();
			String[] agedStatusArray = getResources().getStringArray(R.array.aged_status);
			age.setRightValue(agedStatusArray[agedStatus-1]);
			
			setPet(agedCareModel.getPetType());
			
			price.setRightValue(Float.toString(agedCareModel.getHopePrice()));
			address.setRightValue(AddressManager.getInstance(getApplicationContext()).getProvinceAndCity(agedCareModel.getCityID()) + agedCareModel.getAddress());
			name.setRightValue(agedCareModel.getName());
			phone.setRightValue(agedCareModel.getPhone());
			
			break;
			
		case Constants.Order.ORDER_TYPE_CONFINEMENT_NURSE:
			ConfinementNurseModel confinementNurseModel = (ConfinementNurseModel) result;
			typeIcon.setImageResource(R.drawable.order_confinementnurse);
			typeTxt.setText(R.string.home_confinement_nurse);
			
			date.setRightValue(Utility.getDateYMDStr(confinementNurseModel.getDueDate()));
			
			int nurseLevel = confinementNurseModel.getNurseLevel();
			String[] nurseLevelArray = getResources().getStringArray(R.array.nurse_level);
			level.setRightValue(nurseLevelArray[nurseLevel-1]);
			
			setPet(confinementNurseModel.getPetType());
			price.setRightValue(Float.toString(confinementNurseModel.getHopePrice()));
			address.setRightValue(AddressManager.getInstance(getApplicationContext()).getProvinceAndCity(confinementNurseModel.getCityID()) + confinementNurseModel.getAddress());
			name.setRightValue(confinementNurseModel.getName());
			phone.setRightValue(confinementNurseModel.getPhone());
			
			break;
		}
		
		// serviceState 0 leaves the servicer block and pay rows as the layout defines them. 1
		// shows the name only, 2 shows a clickable rate button, and 3 shows the stored rating as
		// stars. Other non-zero values show the name and leave the button as laid out.
		int serviceState = result.getServiceState();
		if (serviceState != 0){
			waiterInfoLayout.setVisibility(View.VISIBLE);
			waiterName.setText(result.getServicerName());
			if (serviceState == 1){
				waiterEvaluate.setVisibility(View.GONE);
			}else if (serviceState == 2){
				waiterEvaluate.setText(R.string.order_detail_evaluate);
				waiterEvaluate.setBackgroundResource(R.drawable.blue_rounded_rectangles_bg);
				waiterEvaluate.setTextColor(Color.WHITE);
				waiterEvaluate.setClickable(true);
				// The listener is registered only here, so the rating dialog opens only for orders
				// in state 2.
				waiterEvaluate.setOnClickListener(this);
			}else if (serviceState == 3){
				waiterEvaluate.setText(result.getCommentLevel() + "星");
				waiterEvaluate.setBackgroundResource(R.drawable.white_rounded_rectangles_bg);
				waiterEvaluate.setTextColor(Color.parseColor("#45AAA2"));
				waiterEvaluate.setClickable(false);
			}
			
			// Pay rows are built only for a non-zero service state with a non-empty pay list.
			if (!TextUtils.isEmpty(result.getPayOrder())){
				addPayOrder(result.getPayOrder());
			}
			
		}
	}
	
	/**
	 * 加载支付信息
	 * @param orderContents
	 */
	private void addPayOrder(String orderContents){
		// Parses a JSON array of pay items. Each item has shuoming (URL-encoded UTF-8 text), jine
		// (an amount string), status and id_token. A parse error anywhere stops the loop, and the
		// rows added so far stay.
		JSONArray orders = new JSONArray();
		try {
			orders = new JSONArray(orderContents);
			payInfoLayout.setVisibility(View.VISIBLE);
			// The container is cleared first so that a re-sync after payment replaces the rows
			// instead of appending a second set.
			payOrderContainer.removeAllViews();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			for (int i = 0 ; i < orders.length() ; ++i){
				final JSONObject object = orders.getJSONObject(i);
				PayLineView payLineView = new PayLineView(this);
				String desc = URLDecoder.decode(object.getString("shuoming"), "UTF-8");
				payLineView.setLeftValue(desc);
				payLineView.setCenterValue(Float.parseFloat(object.getString("jine")));
				int payStatus = Integer.parseInt(object.getString("status"));
				// Status 1 marks a paid item with no action. Any other value makes the row
				// clickable to pay that item's id_token, with the order type label, description
				// and amount.
				if (payStatus == 1){
					payLineView.needPay(false);
				}else{
					payLineView.needPay(true);
					payLineView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								pay(object.getString("id_token"), typeTxt.getText().toString(), URLDecoder.decode(object.getString("shuoming"), "UTF-8"), object.getString("jine"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				payOrderContainer.addView(payLineView, layoutParams);
				// The last row drops its own divider, and a 1-pixel line is appended below it to
				// close the list.
				if (i == orders.length() - 1){
					payLineView.showDivider(false);
					View line = new View(this);
					LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
					line.setLayoutParams(lineParam);
					line.setBackgroundResource(R.color.normal_divider);
					payOrderContainer.addView(line, lineParam);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * mainHandler is passed so the payment result can reach the message 1 branch set up in
	 * onCreate.
	 */
	private void pay(String outtradeno, String orderType, String orderContent, String orderPrice){
		AlipayUtility alipay = new AlipayUtility();
		alipay.pay(this, outtradeno, orderType, orderContent, orderPrice, mainHandler);
	}
	
	/**
	 * 从服务器同步订单信息
	 * @param ordertoken
	 */
	private void syncOrderInfo(final String ordertoken){
		// Runs only with a non-empty token. The non-cancelable loading dialog is dismissed in
		// onPostExecute whether or not a model comes back.
		if (!TextUtils.isEmpty(ordertoken)){
			final OrderDialog dialog = new OrderDialog(this);
			dialog.show();
			dialog.showLoading();
			dialog.setCancelable(false);
		new AsyncTask<String, Void, OrderModel>(){

			@Override
			protected OrderModel doInBackground(String... arg0) {
				BufferedReader in = null;
				PrintWriter out = null;
				OrderModel model = null;
				try {
					URL realUrl = new URL("https://www.home-service.example/appapi/index.php/order/order_info");
					URLConnection conn = realUrl.openConnection();
					conn.setRequestProperty("accept", "*/*");
					conn.setRequestProperty("connection", "Keep-Alive");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					out = new PrintWriter(conn.getOutputStream());
					StringBuffer param = new StringBuffer();
					// The request body is a single order_token form field.
					param.append("order_token").append("=").append(arg0[0]);
					out.print(param.toString());
					out.flush();
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = "";
					// Each non-empty line is tried as a JSON object. The first line with status 0
					// and a known orderType returns the matching model at once, and the finally
					// block still closes both streams. Lines that fail to parse are skipped, and
					// if no line qualifies the method returns null.
					while ((line = in.readLine()) != null){
						if (TextUtils.isEmpty(line)){
							continue;
						}
						try {
							JSONObject jsonObject = new JSONObject(line);
							// status is read through toString so it parses whether the JSON holds
							// a number or a numeric string.
							int status = Integer.parseInt(jsonObject.get("status").toString());
							if (status == 0){
								JSONObject content = jsonObject.getJSONObject("data");
								switch (orderType) {
								case Constants.Order.ORDER_TYPE_HOME_CLEAN:
									model = new HomeCleanModel(content);
									return model;
								case Constants.Order.ORDER_TYPE_HOURLY_WORKER:
									model = new HourlyWorkerModel(content);
									return model;
								case Constants.Order.ORDER_TYPE_INFANTS_NURSE:
									model = new InfantsNurseModel(content);
									return model;
								case Constants.Order.ORDER_TYPE_AGED_CARE:
									model = new AgedCareModel(content);
									return model;
								case Constants.Order.ORDER_TYPE_CONFINEMENT_NURSE:
									model = new ConfinementNurseModel(content);
									return model;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						if (out != null){
							out.close();
						}
						if (in != null){
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return model;
			}

			@Override
			protected void onPostExecute(OrderModel result) {
				if (result == null){
					dialog.dismiss();
					return;
				}
				// This assigns the activity field, not the local of the same name in
				// doInBackground.
				model = result;
				
				// Compares against the status from the launching intent. A difference sends an
				// order_update local broadcast carrying the order id and the new status. Because
				// orderStatus is not changed here, every later sync compares against the original
				// value.
				if (orderStatus != result.getStatus()){
					Intent intent = new Intent("order_update");
					intent.putExtra("order_update_type", OrderView.ORDER_UPDATE_ORDER_STATUS);
					intent.putExtra("order_id", result.getOrderid());
					intent.putExtra("order_status", result.getStatus());
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				}
				
				// The view is filled before the dialog closes, so the user never sees a
				// half-updated screen without the loading overlay.
				updateOrderInfo(result);
				dialog.dismiss();
			}
			
		}.execute(new String[]{ordertoken});
		}
	}
	
}
