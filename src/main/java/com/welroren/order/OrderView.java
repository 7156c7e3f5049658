/*
 * Shows the signed-in user's orders as a paged list and keeps it in step with local broadcasts.
 * The constructor starts a server load of page 1, builds the list and registers UpdateReceiver for
 * ORDER_ACTION; the owner must later call unregistReceiver to end that registration. Server pages
 * come through loadDataFromServer, with pageIndex naming the next page to request, and further
 * pages are requested when the list calls onLoad. UpdateReceiver can change one row's status,
 * reload from page 1 or append a single order fetched by its token. A tapped row opens
 * OrderDetailActivity with that order's fields as extras.
 */
package com.welroren.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.welroren.R;
import com.welroren.common.Constants;
import com.welroren.common.Utility;
import com.welroren.db.DBManager;
import com.welroren.db.model.OrderModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderView extends LinearLayout implements AutoListView.OnLoadListener,AdapterView.OnItemClickListener{
	
	/*
	 * 订单变化的action
	 */
	public static final String ORDER_ACTION="order_update";
	
	/*
	 * 订单变化动作类型
	 */
	public static final String ORDER_ACTION_TYPE="order_update_type";
	
	/*
	 * 更新订单状态
	 */
	public static final String ORDER_ACTION_ID="order_id";
	/**
	 * Extra carrying the new status; the receiver reads it with a default of 1 when it is absent.
	 */
	public static final String ORDER_ACTION_STATUS="order_status";
	/**
	 * Values of ORDER_ACTION_TYPE.
	 */
	public static final int ORDER_UPDATE_ORDER_STATUS=0x9996;
	
	/*
	 * 是否加载下一页数据
	 */
	public static final int ORDER_NEXTPAGE=0x9997;
	
	/*
	 * 有新的订单产生
	 */
	public static final int ORDER_ADD=0x9998;
	
	/*
	 * 更新全部数据
	 */
	public static final int ORDER_UPDATE=0x9999;
	
	
	private Context context;
	
	private AutoListView listView;
	
	private View emptyView;
	
	private OrderListAdapter adapter;
	
	/**
	 * Number of rows taken from the database by next-page loads; each such load adds the size of
	 * its result.
	 */
	private int loadOffset=0;
	
	/**
	 * Gates server loading in onLoad and in the ORDER_UPDATE and ORDER_ADD broadcast cases; when
	 * false those requests are skipped.
	 */
	private boolean fromServer=true;
	
	/**
	 * Next server page to ask for, starting at 1; raised by one after each non-empty page and
	 * reset to 1 when the list is reloaded.
	 */
	private int pageIndex=1;
	
	private UpdateReceiver receiver;
	
	public OrderView(Context context) {
		super(context);
		this.context=context;
		//加载第一页数据
		if(Utility.hasInternet(context)){
			// Runs in the background and applies its result in onPostExecute, which touches
			// listView and emptyView assigned below.
			loadDataFromServer(pageIndex);
		}
		inflate(this.context,R.layout.order_view_layout,this);
		listView=(AutoListView)findViewById(R.id.order_listview);
		emptyView=findViewById(R.id.order_emptyview);
		adapter=new OrderListAdapter(this.context,null);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setOnItemClickListener(this);
		receiver=new UpdateReceiver();
		LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(context);
		// Registered here for the view's lifetime; unregistReceiver must be called to undo it.
		localBroadcastManager.registerReceiver(receiver,new IntentFilter(ORDER_ACTION));
	}
	
	/**
	 * Posts a form body such as token=abc&page=2 to the order list URL and reads the reply one
	 * line at a time. The first line that parses as JSON with status 0 has its data array turned
	 * into OrderModel objects and returned; empty lines and lines that fail to parse are skipped.
	 * If no line succeeds the task returns null.
	 */
	private void loadDataFromServer(int pageIndex){
		new AsyncTask<Integer, Void, List<OrderModel>>() {

			@Override
			protected List<OrderModel> doInBackground(Integer... params) {
				PrintWriter out = null;  
				BufferedReader in = null; 
		        List<OrderModel> datalist=null;
		        try {  
		            URL realUrl = new URL(Constants.URL.ORDERLIST); 
		            URLConnection conn = realUrl.openConnection();  
		            conn.setRequestProperty("accept", "*/*");  
		            conn.setRequestProperty("connection", "Keep-Alive");  
		            conn.setDoOutput(true);  
		            conn.setDoInput(true);  
		            out=new PrintWriter(conn.getOutputStream());
		            StringBuffer param=new StringBuffer();
		            // The token comes from the "info" preferences; when it is missing an empty
		            // value is sent.
		            param.append("token").append("=").append(context.getSharedPreferences("info", Context.MODE_PRIVATE).getString("token", ""));
		            param.append("&").append("page").append("=").append(params[0]);
		            out.print(param.toString());
		            out.flush();  
		            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		            String line=null;
		            while((line=in.readLine())!=null){
		    			if(TextUtils.isEmpty(line)){
		    				continue;
		    			}
		    			try{
		    				JSONObject jobj=new JSONObject(line);
		    				int status=Integer.parseInt(jobj.get("status").toString());
		    				if(status==0){
		    					//查询成功
		    					JSONArray jarray=jobj.getJSONArray("data");
		    					datalist=new ArrayList<OrderModel>();
		    					for(int i=0;i<jarray.length();i++){
		    						JSONObject jsonObject=jarray.getJSONObject(i);
		    						OrderModel model=new OrderModel(jsonObject);
		    						datalist.add(model);
		    					}
		    					return datalist;
		    				}
		    			}catch(Exception e){
		    				e.printStackTrace();
		    			}
		            }
		            //清空原有数据
		            if(params[0]==1){
		            	adapter.clearData();
		            	OrderView.this.pageIndex=1;
		            }
		    		}
		        catch (Exception e) {  
		            e.printStackTrace();  
		        }  
		        finally{  
		            try{  
		                if(out!=null){  
		                    out.close();  
		                }  
		                if(in!=null){  
		                    in.close();  
		                }  
		            }  
		            catch(IOException e){  
		                e.printStackTrace();  
		            }  
		        } 
				return null;
			}
			
			// A non-empty page advances pageIndex and is appended. A full page of
			// AutoListView.PAGE_SIZE rows passes false to loadDone and a shorter one passes true;
			// for example, with a page size of 20, a page of 20 keeps paging open while a page of
			// 7 ends it.
			protected void onPostExecute(List<OrderModel> result) {
				if(result!=null&&result.size()!=0){
					OrderView.this.pageIndex++;
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					adapter.addData(result);
					if(result.size()==AutoListView.PAGE_SIZE){
						listView.loadDone(false);
					}else{
						listView.loadDone(true);
					}
					adapter.notifyDataSetChanged();
				}else{
					// A failed or empty page keeps any rows already shown; the empty view appears
					// only when the adapter holds nothing.
					if(adapter.getCount()>0){
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						listView.loadDone(true);
					}else{
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			};
			
		}.execute(pageIndex);
	}
	
	/**
	 * Reads orders from the local database in the background; the type picks the query and the
	 * offset is used only for next-page loads.
	 */
	private void loadDataFromDB(int type,int offset){
		new AsyncTask<Integer, Void, List<OrderModel>>() {
			
			// Copied from params in doInBackground because onPostExecute receives only the result
			// and must branch on the same type.
			int type;

			@Override
			protected List<OrderModel> doInBackground(Integer... params) {
				List<OrderModel> list=null;
				this.type=params[0];
				DBManager dbManager=new DBManager(context);
				switch(params[0]){
				case ORDER_UPDATE:
					// Re-reads as many rows from the top as the adapter now holds, so a full
					// refresh keeps the current list length.
					list=dbManager.getOrderByOffset(0, adapter.getCount());
					break;
				case ORDER_ADD:
					// Only the newest row, offset 0, is read for an added order.
					list=dbManager.getOrderByOffset(0, 1);
					break;
				case ORDER_NEXTPAGE:
					list=dbManager.getOrderByOffset(params[1], AutoListView.PAGE_SIZE);
					break;
				}
				return list;
			}
			
			@Override
			protected void onPostExecute(List<OrderModel> result) {
				switch(type){
				case ORDER_NEXTPAGE:
					listView.onLoadComplete();
					if(result !=null && result.size()!=0){
						// Advances the database offset by the rows received; for example, 20 plus
						// a result of 7 gives 27, and the short page passes true to loadDone.
						loadOffset+=result.size();
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						adapter.addData(result);
						if(result.size()==AutoListView.PAGE_SIZE){
							listView.loadDone(false);
						}else{
							listView.loadDone(true);
						}
						adapter.notifyDataSetChanged();
					}else{
						if(adapter.getCount()>0){
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							listView.loadDone(true);
						}else{
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case ORDER_ADD:
					if(result !=null && result.size()>0){
						adapter.addData(result);
						adapter.notifyDataSetChanged();
						listView.loadDone(true);
					}
					break;
				case ORDER_UPDATE:
					// An empty result leaves the current rows in place instead of clearing them.
					if(result !=null && result.size()>0){
						adapter.clearData();
						adapter.addData(result);
						adapter.notifyDataSetChanged();
					}
					break;
				}
			}
			
		}.execute(type,offset);
	}

	@Override
	public void onLoad() {
		// Requests pageIndex, which the last successful server page already advanced.
		if(fromServer){
			loadDataFromServer(pageIndex);
		}
	}
	
	public void unregistReceiver(){
		LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(context);
		localBroadcastManager.unregisterReceiver(receiver);
	}
	
	private class UpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			// An intent without a type gets -1, which matches no case and is ignored.
			int updataction=intent.getIntExtra(ORDER_ACTION_TYPE,-1);
			switch(updataction){
			case ORDER_UPDATE_ORDER_STATUS:
				long orderid=intent.getLongExtra(ORDER_ACTION_ID, -1);
				// An id of -1 means the extra was missing, and nothing is updated.
				if(orderid!=-1){
					int orderStatus=intent.getIntExtra(ORDER_ACTION_STATUS, 1);
					adapter.updateOrderStatus(orderid, orderStatus);
					adapter.notifyDataSetChanged();
				}
				break;
			case ORDER_UPDATE:
				
				if(fromServer){
					// The list is emptied at once so stale rows vanish before page 1 arrives;
					// pageIndex is reset so later pages count from 2.
					adapter.clearData();
					adapter.notifyDataSetChanged();
					pageIndex=1;
					loadDataFromServer(1);
				}
				break;
			case ORDER_ADD:
				if(fromServer){
					String orderToken=intent.getStringExtra("orderToken");
					loadOneOrderFromServer(orderToken);
				}
				break;
			}
		}
		
		/**
		 * Posts order_token to the order info URL and parses the first status 0 line's data object
		 * into one OrderModel. A non-null result is appended to the adapter, the list is shown and
		 * true is passed to loadDone; a null result changes nothing.
		 */
		private void loadOneOrderFromServer(final String orderToken){
			new AsyncTask<String, Void, OrderModel>() {

				@Override
				protected OrderModel doInBackground(String... params) {
					PrintWriter out = null;  
					BufferedReader in = null; 
			        OrderModel model=null; 
			        try {  
			            URL realUrl = new URL(Constants.URL.ORDERINFO); 
			            URLConnection conn = realUrl.openConnection();  
			            conn.setRequestProperty("accept", "*/*");  
			            conn.setRequestProperty("connection", "Keep-Alive");  
			            conn.setDoOutput(true);  
			            conn.setDoInput(true);  
			            out=new PrintWriter(conn.getOutputStream());
			            StringBuffer param=new StringBuffer();
			            param.append("order_token").append("=").append(params[0]);
			            out.print(param.toString());
			            out.flush();  
			            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			            String line=null;
			            while((line=in.readLine())!=null){
			    			if(TextUtils.isEmpty(line)){
			    				continue;
			    			}
			    			try{
			    				JSONObject jobj=new JSONObject(line);
			    				int status=Integer.parseInt(jobj.get("status").toString());
			    				if(status==0){
			    					//查询成功
			    					JSONObject jsonObject=jobj.getJSONObject("data");
			    					model=new OrderModel(jsonObject);
			    					return model;
			    				}
			    			}catch(Exception e){
			    				e.printStackTrace();
			    			}
			            }
			    		}
			        catch (Exception e) {  
			            e.printStackTrace();  
			        }  
			        finally{  
			            try{  
			                if(out!=null){  
			                    out.close();  
			                }  
			                if(in!=null){  
			                    in.close();  
			                }  
			            }  
			            catch(IOException e){  
			                e.printStackTrace();  
			            }  
			        } 
					return null;
				}
				
				@Override
				protected void onPostExecute(OrderModel result) {
					if(result !=null){
						List<OrderModel> tmplist=new ArrayList<OrderModel>();
						tmplist.add(result);
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						listView.loadDone(true);
						adapter.addData(tmplist);
						adapter.notifyDataSetChanged();
					}
				}
				
			}.execute(orderToken);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The detail screen receives orderId, orderStatus, orderType and orderToken, each read
		// from the adapter item at the tapped position.
		Intent intent=new Intent(context,OrderDetailActivity.class);
		intent.putExtra("orderId",adapter.getItem(position).getOrderid());
		intent.putExtra("orderStatus", adapter.getItem(position).getStatus());
		intent.putExtra("orderType", adapter.getItem(position).getOrdertype());
		intent.putExtra("orderToken", adapter.getItem(position).getOrderToken());
		context.startActivity(intent);
	}

}
