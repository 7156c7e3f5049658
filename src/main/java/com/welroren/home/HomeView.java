/*
 * Builds the home screen: a three-page image banner, five service tiles and a list of orders still
 * waiting for payment. Banner metadata and images are fetched on a background task and cached
 * under the app files directory, then shown on the UI thread. The unpaid-order list is requested
 * with the stored token and rebuilt into PayLineView rows. The list is fetched again when a
 * RELOAD_ACTION local broadcast arrives or when Alipay reports a successful payment through
 * mainHandler. The hosting context must be a HomeActivity, since payment and image display cast
 * it.
 */
package com.welroren.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welroren.R;
import com.welroren.alipay.AlipayUtility;
import com.welroren.alipay.PayResult;
import com.welroren.common.Constants;
import com.welroren.order.AgedCareActivity;
import com.welroren.order.ConfinementNurseActivity;
import com.welroren.order.HomeCleanActivity;
import com.welroren.order.HourlyWorkerActivity;
import com.welroren.order.InfantsNurseActivity;
import com.welroren.order.OrderDetailActivity;
import com.welroren.order.PayLineView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps on the phone, city and service-tile views itself; tiles not matched in onClick do
 * nothing.
 */
public class HomeView extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Local broadcast action that makes this view fetch its unpaid-order list again.
	 */
	public static final String RELOAD_ACTION = "reload";
	
	/**
	 * Kept for resources, preferences and starting activities; it is cast to Activity and
	 * HomeActivity, so it must be one.
	 */
	private Context context;
	
	/**
	 * Created in the constructor on the calling thread, so it binds to that thread's looper and
	 * receives Alipay results there.
	 */
	private Handler mainHandler;
	
	private TextView city;
	private TextView phone;
	private ViewPager bannerPager;
	/**
	 * The three banner images, shared by the pager adapter and by showImage, which addresses them
	 * by index 0 to 2.
	 */
	private List<ImageView> viewList;
	private View indicator1;
	private View indicator2;
	private View indicator3;
	
	private View homeClean;
	private View hourlyWorker;
	private View infantsNurse;
	private View agedCare;
	private View confinementNurse;
	
	private LinearLayout payContainer;
	private TextView payTitle;
	
	/**
	 * Registered in the constructor and only removed by unregistReceiver, which the owner must
	 * call.
	 */
	private ReloginReceiver receiver;

	public HomeView(Context context) {
		super(context);
		this.context = context;
		inflate(context, R.layout.home_view_layout, this);
		
		city = (TextView)findViewById(R.id.home_view_city);
		city.setOnClickListener(this);
		phone = (TextView)findViewById(R.id.home_view_call);
		phone.setOnClickListener(this);
		bannerPager = (ViewPager)findViewById(R.id.home_view_banner_viewPager);
		viewList = new ArrayList<ImageView>();
		
		// One LayoutParams instance is shared by all three placeholder images; each starts with
		// the same drawable until a cached or downloaded file replaces it.
		LayoutParams mParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageView imageView1 = new ImageView(context);
		imageView1.setLayoutParams(mParams);
		imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView1.setImageResource(R.drawable.myself_top_image);
		viewList.add(imageView1);
		ImageView imageView2 = new ImageView(context);
		imageView2.setLayoutParams(mParams);
		imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView2.setImageResource(R.drawable.myself_top_image);
		viewList.add(imageView2);
		ImageView imageView3 = new ImageView(context);
		imageView3.setLayoutParams(mParams);
		imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView3.setImageResource(R.drawable.myself_top_image);
		viewList.add(imageView3);
		bannerPager.setAdapter(new BannerPageAdapter(viewList));
		bannerPager.setOnPageChangeListener(new BannerPageChangeListener());
		// Starts the banner download now; showImage only swaps bitmaps on existing ImageViews, so
		// the adapter can be set first.
		initBanner();

		indicator1 = findViewById(R.id.banner_indicator_1);
		indicator2 = findViewById(R.id.banner_indicator_2);
		indicator3 = findViewById(R.id.banner_indicator_3);
		
		homeClean = findViewById(R.id.home_view_homeclean);
		payContainer = (LinearLayout)findViewById(R.id.home_view_pay_order_container);
		payTitle = (TextView)findViewById(R.id.home_pay_title);
		homeClean.setOnClickListener(this);
		hourlyWorker = findViewById(R.id.home_view_hourlyworker);
		hourlyWorker.setOnClickListener(this);
		infantsNurse = findViewById(R.id.home_view_infants_nurse);
		infantsNurse.setOnClickListener(this);
		agedCare = findViewById(R.id.home_view_agedcare);
		agedCare.setOnClickListener(this);
		confinementNurse = findViewById(R.id.home_view_confinementnurse);
		confinementNurse.setOnClickListener(this);
		
		receiver = new ReloginReceiver();
		// Registered before the first fetch so a reload broadcast can trigger another request at
		// any time.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(RELOAD_ACTION));
		// The task's onPostExecute is posted to the main thread, so it cannot run before this
		// constructor returns.
		getPayList();
		
		// Assigned after getPayList starts; that is fine because mainHandler is only used when a
		// pay button is pressed.
		mainHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Message code 1 carries the raw Alipay result string, parsed by PayResult.
					PayResult payResult = new PayResult((String) msg.obj);
					String res = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(res, "9000")) {
						Toast.makeText(HomeView.this.context, "支付成功", Toast.LENGTH_SHORT).show();
						// Only a confirmed success refreshes the list, so a paid order drops out
						// of the unpaid rows.
						getPayList();
					} else if (TextUtils.equals(res, "8000")) {
						// 支付结果确认中，不能认为是成功了
						Toast.makeText(HomeView.this.context, "支付结果确认中", Toast.LENGTH_SHORT).show();
					} else {
						// 其他值就判断为支付失败
						Toast.makeText(HomeView.this.context, "支付失败", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}
	
	/**
	 * Must be called when the view is discarded; otherwise the broadcast manager keeps a reference
	 * to this view.
	 */
	public void unregistReceiver(){
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
	
	/**
	 * Posts the saved token to the payment endpoint and hands the unpaid-order JSON string to
	 * initPayInfo, or hides the section when nothing usable comes back.
	 */
	private void getPayList(){
		new AsyncTask<String, Void, String>(){
			@Override
			protected String doInBackground(String... params) {
				PrintWriter out = null;
			    BufferedReader in = null;
			    String result = null;
	    		try {
			    	URL realUrl = new URL("https://www.homeservice.example/appapi/index.php/Index/payment");
			        URLConnection conn = realUrl.openConnection();
			        // 设置通用的请求属性
			        conn.setRequestProperty("accept", "*/*");
			        conn.setRequestProperty("connection", "Keep-Alive");
		            // Enabling output makes URLConnection send the body as a POST.
		            conn.setDoOutput(true);
		            conn.setDoInput(true);
		            out = new PrintWriter(conn.getOutputStream());
		            StringBuffer param = new StringBuffer();
		            // Form body is token=<value>; a missing token is sent as an empty value.
		            param.append("token").append("=").append(context.getSharedPreferences("info", Context.MODE_PRIVATE).getString("token", ""));
		            out.print(param.toString());
		            out.flush();
		            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		            String temp;
		            String jsonRes;
		            // Reads the reply line by line and stops at the first non-empty line that
		            // parses with status 0; lines that fail to parse are logged and skipped.
		            while((temp = in.readLine()) != null){
		            	if(!TextUtils.isEmpty(temp)){
		            		try{
		            			JSONObject jsonObject = new JSONObject(temp);
		            			int status = Integer.parseInt(String.valueOf(jsonObject.get("status")));
		            			if(status == 0){
		            				// The field holds a JSON array encoded as a string, which
		            				// initPayInfo parses again.
		            				jsonRes = jsonObject.getJSONObject("data").getString("fukuanjilu");
		            				result = jsonRes;
		            				break;
		            			}
		            		}catch(Exception e){
		            			e.printStackTrace();
		            		}
		            	}
		            }
				}catch(Exception e){
					e.printStackTrace();
				}finally{
		            try{
		                if(out!=null){
		                    out.close();
		                }
		                if(in!=null){
		                    in.close();
		                }
		            }catch(IOException ex){
		                ex.printStackTrace();
		            }
		        }
	    		// Stays null on any network failure or when no line had status 0, which
	    		// onPostExecute treats as empty.
	    		return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread, so the container can be changed directly.
				if(TextUtils.isEmpty(result)){
					payContainer.setVisibility(View.GONE);
				}else{
					initPayInfo(result);
				}
			}
		}.execute();
	}
	
	/**
	 * Rebuilds payContainer with one PayLineView per order. For example, two orders set the title
	 * to 您有2笔待付款 and add rows 0 and 1, then a 1-pixel divider after row 1, giving three children.
	 * Any parse error is caught and leaves the container as it was.
	 */
	private void initPayInfo(String json){
		try{
			final JSONArray array = new JSONArray(json);
			if(array.length() > 0){
				payContainer.setVisibility(View.VISIBLE);
				// Clears rows from an earlier fetch so repeated reloads do not stack duplicate
				// rows.
				payContainer.removeAllViews();
				payTitle.setText("您有" + array.length() + "笔待付款");
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				for(int i = 0; i < array.length(); i++){
					// Declared final so both click listeners below can read the same order object
					// when tapped.
					final JSONObject object = array.getJSONObject(i);
					PayLineView order = new PayLineView(context);
					order.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, OrderDetailActivity.class);
							try {
								intent.putExtra("orderToken", object.getString("order_token"));
								// If a field is missing, the JSONException is caught and the
								// activity still starts, without the extras set after the failing
								// field.
								intent.putExtra("orderId", Long.parseLong(object.getString("number")));
								intent.putExtra("orderType", Integer.parseInt(object.getString("fuwuleixing")));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							context.startActivity(intent);
						}
					});
					// The description arrives URL-encoded and is decoded as UTF-8 for display.
					order.setLeftValue(URLDecoder.decode(object.getString("shuoming"), "utf-8"));
					order.setCenterValue(Float.parseFloat(object.getString("jine")));
					order.needPay(true);
					order.setRightOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								int type = Integer.parseInt(object.getString("fuwuleixing"));
								String subject;
								// Maps the service type to a display subject; any type not listed
								// falls through to the confinement-nurse string.
								if(type == Constants.Order.ORDER_TYPE_HOME_CLEAN){
									subject = context.getString(R.string.home_home_clean);
								}else if(type == Constants.Order.ORDER_TYPE_HOURLY_WORKER){
									subject = context.getString(R.string.home_hourly_worker);
								}else if(type == Constants.Order.ORDER_TYPE_INFANTS_NURSE){
									subject = context.getString(R.string.home_infants_nurse);
								}else if(type == Constants.Order.ORDER_TYPE_AGED_CARE){
									subject = context.getString(R.string.home_aged_care);
								}else{
									subject = context.getString(R.string.home_confinement_nurse);
								}
								// Passes id_token as the order id and the amount string unchanged.
								pay(object.getString("id_token"), subject, URLDecoder.decode(object.getString("shuoming"), "utf-8"), object.getString("jine"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					payContainer.addView(order, params);
					// The last row hides its own divider and is followed by a standalone
					// full-width divider view.
					if(i == (array.length() - 1)){
						order.showDivider(false);
						View divider = new View(context);
						LayoutParams p1 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
						divider.setLayoutParams(p1);
						divider.setBackgroundResource(R.color.normal_divider);
						payContainer.addView(divider, p1);
					}
				}
			}else{
				payContainer.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands the order to AlipayUtility with body before subject in its argument order; the result
	 * comes back to mainHandler as message code 1.
	 */
	private void pay(String orderID, String orderSubject, String orderBody, String money){
		AlipayUtility utility = new AlipayUtility();
		// The cast fails with ClassCastException if the view was built on any activity other than
		// HomeActivity.
		utility.pay((HomeActivity)context, orderID, orderBody, orderSubject, money, mainHandler);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.home_view_call:
			// Uses the stored service number, or the built-in default when none was saved.
			String phone = context.getSharedPreferences("info", Context.MODE_PRIVATE).getString("service_phone", "01000000000");
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			context.startActivity(intent);
			break;
		case R.id.home_view_homeclean:
			context.startActivity(new Intent(context, HomeCleanActivity.class));
			break;
		case R.id.home_view_hourlyworker:
			context.startActivity(new Intent(context, HourlyWorkerActivity.class));
			break;
		case R.id.home_view_infants_nurse:
			context.startActivity(new Intent(context, InfantsNurseActivity.class));
			break;
		case R.id.home_view_agedcare:
			context.startActivity(new Intent(context, AgedCareActivity.class));
			break;
		case R.id.home_view_confinementnurse:
			context.startActivity(new Intent(context, ConfinementNurseActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Downloads the banner JSON, compares it with the first line cached in the "banner" file, and
	 * either shows the cached images or downloads new ones and rewrites the cache.
	 */
	private void initBanner(){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				File homeCache = new File(context.getFilesDir(), "banner");
				// Fetched before the cache is checked, so every run makes this request even when
				// the cache is still current.
				String newJson = downloadBannerJson();
				try{
					if(homeCache.exists()){
						BufferedReader reader = new BufferedReader(new FileReader(homeCache));
						String oldJson = reader.readLine();
						// If the download failed, newJson is empty and does not match; parsing it
						// then throws, the exception is caught, and the placeholder images stay.
						if(newJson.equals(oldJson)){
							// Unchanged metadata means banner0.png to banner2.png from an earlier
							// run are still valid, so they are shown without downloading.
							showImage(0);
							showImage(1);
							showImage(2);
						}else{
							JSONObject json = new JSONObject(newJson);
							JSONArray array = json.getJSONArray("data");
							parseJson(array);
							// The cache is rewritten only after parseJson has tried every image,
							// so a crash part way leaves the old JSON in place.
							FileOutputStream stream = new FileOutputStream(homeCache);
							stream.write(newJson.getBytes());
							stream.close();
						}
						reader.close();
					}else{
						JSONObject json = new JSONObject(newJson);
						JSONArray array = json.getJSONArray("data");
						parseJson(array);
						FileOutputStream stream = new FileOutputStream(homeCache);
						stream.write(newJson.getBytes());
						stream.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}
			
			// Returns only the first line of the reply, or an empty string on any error.
			private String downloadBannerJson(){
				String json = "";
				try{
					URL realUrl = new URL("https://www.homeservice.example/appapi/index.php/Index/banner");
			        URLConnection conn = realUrl.openConnection();
			        InputStream inputStream = conn.getInputStream();
			        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			        json = reader.readLine();
					inputStream.close();
				}catch(Exception e){
					e.printStackTrace();
					json = "";
				}
				return json;
			}
			
			private void parseJson(JSONArray array){
				for(int i = 0; i < array.length(); i++){
					try{
						JSONObject object = array.getJSONObject(i);
						// Image paths are relative to the API base; backslashes from escaped
						// slashes are stripped before they are appended.
						String url = "https://www.homeservice.example/appapi" + object.getString("pic_url").replace("\\", "");
						downloadImage(i, url);
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			}
			
			// Streams the image to banner<index>.png in 1 KB chunks, then shows it; on error the
			// old file or placeholder stays visible.
			private void downloadImage(int index, String imgUrl){
				try{
					URL realUrl = new URL(imgUrl);
			        URLConnection conn = realUrl.openConnection();
			        InputStream inputStream = conn.getInputStream();
			        byte[] buffer = new byte[1024];
			        int length;
			        File f = new File(context.getFilesDir(), "banner" + index + ".png");
			        FileOutputStream stream = new FileOutputStream(f);
			        while((length = inputStream.read(buffer)) != -1){
			        	stream.write(buffer, 0, length);
			        }
					inputStream.close();
					stream.close();
					showImage(index);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// Posts to the UI thread because ImageView changes must not run on the background task
			// thread. Index 0 and 1 map to their own slot; any other index loads banner2.png into
			// the third slot.
			private void showImage(final int index){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(index == 0){
							File banner = new File(context.getFilesDir(), "banner0.png");
							ImageView imageView = viewList.get(0);
							imageView.setImageURI(Uri.fromFile(banner));
						}else if(index == 1){
							File banner = new File(context.getFilesDir(), "banner1.png");
							ImageView imageView = viewList.get(1);
							imageView.setImageURI(Uri.fromFile(banner));
						}else{
							File banner = new File(context.getFilesDir(), "banner2.png");
							ImageView imageView = viewList.get(2);
							imageView.setImageURI(Uri.fromFile(banner));
						}
					}
				});
			}
		}.execute();
	}

	/**
	 * Serves the fixed viewList pages; each page object is the ImageView itself.
	 */
	private class BannerPageAdapter extends PagerAdapter {
	    public List<ImageView> mListViews;
	 
	    public BannerPageAdapter(List<ImageView> mListViews) {
	        this.mListViews = mListViews;
	    }
	 
	    @Override
	    public void destroyItem(View container, int position, Object object) {
	        ((ViewPager) container).removeView(mListViews.get(position));
	    }
	 
	    @Override
	    public void finishUpdate(View container) {
	 
	    }
	 
	    @Override
	    public int getCount() {
	        return mListViews.size();
	    }
	 
	    @Override
	    public Object instantiateItem(View container, int position) {
	        ((ViewPager) container).addView(mListViews.get(position), 0);
	        return mListViews.get(position);
	    }
	 
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // Identity comparison works because instantiateItem returns the same ImageView it
	        // added.
	        return view == (object);
	    }
	 
	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {
	 
	    }
	 
	    @Override
	    public Parcelable saveState() {
	        // No state is saved, so the pages are rebuilt from viewList after recreation.
	        return null;
	    }
	 
	    @Override
	    public void startUpdate(View container) {
	 
	    }
	}
	 
	/**
	 * Keeps exactly one of the three indicator dots blue, matching the current page.
	 */
	public class BannerPageChangeListener implements ViewPager.OnPageChangeListener {
	 
		@Override
	    public void onPageSelected(int position) {
	        if (position == 0) {
	           	indicator1.setBackgroundResource(R.drawable.blue_circle_indicator_bg);
	        	indicator2.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        	indicator3.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        } else if(position == 1) {
	           	indicator2.setBackgroundResource(R.drawable.blue_circle_indicator_bg);
	        	indicator1.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        	indicator3.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        } else if(position == 2){
	           	indicator3.setBackgroundResource(R.drawable.blue_circle_indicator_bg);
	        	indicator2.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        	indicator1.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        }
	    }
	 
	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    	// While dragging, position is the page at the left edge, so the blue dot tracks that
	    	// page until the scroll settles.
	    	if (position == 0) {
	           	indicator1.setBackgroundResource(R.drawable.blue_circle_indicator_bg);
	        	indicator2.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        	indicator3.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        } else if(position == 1) {
	           	indicator2.setBackgroundResource(R.drawable.blue_circle_indicator_bg);
	        	indicator1.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        	indicator3.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        } else if(position == 2){
	           	indicator3.setBackgroundResource(R.drawable.blue_circle_indicator_bg);
	        	indicator2.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        	indicator1.setBackgroundResource(R.drawable.white_circle_indicator_bg);
	        }
	    }
	 
	    @Override
	    public void onPageScrollStateChanged(int state) {
	 
	    }
	}
	
	/**
	 * Reacts to RELOAD_ACTION by fetching the unpaid-order list again; the broadcast contents are
	 * ignored.
	 */
	private class ReloginReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			getPayList();
		}
		
	}
}
