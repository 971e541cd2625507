/*
 * Backs a list of RssOption rows, each showing a column name, an add control and, for non-zero
 * column types only, an unsubscribe control. Adding posts the row's siteId and columnId to the
 * add-subscription URL; on a "1" result the returned NavigationRss rows are upserted through
 * ORMLite and the row leaves the list. Unsubscribing first asks for confirmation, then posts to
 * the cancel URL and, on success, deletes the matching database rows on a background task while
 * the row leaves the list at once. Both paths set RssColumnEditActivity.needRefresh and post a
 * ColumnToRssEvent on the bus once the list becomes empty.
 */
package com.minonix.iportal.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToRssEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnToRssManageAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this with the caller's list reference, so every add or remove here
	 * also changes the caller's list.
	 */
	private List<RssOption> columnToRsses = new ArrayList<RssOption>();
	private DBHelper dbHelper;
	/**
	 * Both DAOs are fetched again inside each network callback and background task, and those
	 * fetches overwrite these fields.
	 */
	private Dao<NavigationRss, Long> navRssDao;
    private Context mCtx;
    private Dao<RssOption, String> rssOptionDao = null;
    private LayoutInflater inflater;
	    // Guards against sending a second subscribe request while one is pending
	    private boolean repeatClick=false;
    
    
    public ColumnToRssManageAdapter(Context ctx,List<RssOption> columnToRss){
    	this.columnToRsses=columnToRss;
        this.mCtx = ctx;
        inflater = LayoutInflater.from(ctx);
    }
    
    /**
     * Creates the helper on first use, so a DAO is only requested once a request has succeeded.
     */
    private DBHelper getHelper(){
		if(dbHelper==null){
			 dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	@Override
	public int getCount() {
		return columnToRsses.size();
	}

	@Override
	public Object getItem(int position) {
		return columnToRsses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the option's cid as the stable row id rather than its position.
		return columnToRsses.get(position).getCid();
	}
	public void remove(int position) {
        // The guard only skips an empty list; a position outside 0..size-1 on a non-empty list
        // still throws IndexOutOfBoundsException.
        if (columnToRsses != null && columnToRsses.size() > 0) {
        	columnToRsses.remove(position);
        }
        // Runs even when nothing was removed, so the list view always redraws.
        notifyDataSetChanged();
    }

    public void remove(Object object) {
        if (columnToRsses != null && columnToRsses.size() > 0) {
        	// Removes by equals(); if the object is absent the list is unchanged.
        	columnToRsses.remove(object);
        }
        notifyDataSetChanged();
    }

    public void insert(RssOption object, int index) {
        if (columnToRsses != null) {
        	// The index must lie between 0 and size inclusive, otherwise add throws.
        	columnToRsses.add(index, object);
        }
        notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RssOption item;
		RssColumnHolder holder;
		final View view;
		// Recycled rows reuse the holder stored as the tag, which is set again for both branches
		// before the view is returned.
		if (convertView == null) {
            holder = new RssColumnHolder();
            view = inflater.inflate(R.layout.item_column_to_rss_manage, null);

            holder.nameView = (TextView) view.findViewById(R.id.column_to_rss_name_text);
            holder.deleteView = (TextView) view.findViewById(R.id.column_to_rss_delete);
            holder.addView = (TextView) view.findViewById(R.id.column_to_rss_add);
        } else {
            view = convertView;
            holder = (RssColumnHolder) view.getTag();
        }
		 // The item is final so the click listeners capture it; the listeners are rebound on every
		 // call, so a recycled row acts on its current item.
		 item = columnToRsses.get(position);
		holder.nameView.setText(item.getColumnName());
		// Column type 0 gets no unsubscribe control; any other type shows it.
		if(item.getColumnType()==0){
			holder.deleteView.setVisibility(View.GONE);
		}else{
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String msg="您正在退订，确认继续？";
					AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
					dialog.setTitle("提示");
					dialog.setMessage(msg);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "退订", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The refresh flag is set on confirmation, before the server has
							// answered.
							RssColumnEditActivity.needRefresh=true;
							deleteHistorySubscription(item);
						}});
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					dialog.show();
				}
			});
		}
		holder.addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set even when the click is ignored because a subscribe request is
				// still pending.
				RssColumnEditActivity.needRefresh=true;
				if (repeatClick==false) {
		    		repeatClick=true;
					userSubscription(item);
				}
			}
		});
		view.setTag(holder);
		return view;
	}
	    /**
	     * Sends a one-element JSON array, e.g. siteId 3 and columnId 12 become
	     * [{"siteId":3,"columnId":12}], as the columnIds parameter of a login-required POST.
	     */
	    private void userSubscription(final RssOption c) {
			JSONArray array = new JSONArray();
			JSONObject obj = new JSONObject();
			try {
				obj.put("siteId", c.getSiteId());
				obj.put("columnId", c.getColumnId());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			array.put(obj);
			String columnIds = array.toString();
			String url = Urls.AddNavigationRss_URL;
			RequestParams params = new RequestParams();
			params.put("columnIds", columnIds);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					if (response != null) {
						try {
							// Only the string "1" counts as success; any other result logs the
							// server's reason and leaves the list unchanged.
							if (response.getString("result").equals("1")) {
								try {
									rssOptionDao = getHelper().getRssOptionDao();
									navRssDao = getHelper().getNavRssDao();
								} catch (SQLException e) {
									e.printStackTrace();
								}
								JSONArray data = response.getJSONArray("data");
								List<NavigationRss> rsss = new ArrayList<NavigationRss>();
								for (int i = 0; i < data.length(); i++) {
									NavigationRss navRss= new NavigationRss();
									JSONObject object = data.getJSONObject(i);
									// Null or empty entries in data are skipped rather than stored
									// as blank rows.
									if (object == null || object.length()==0) {
										continue;
									}
									navRss.setId(object.getLong("id"));
									navRss.setName(object.getString("name"));
									// type and sort arrive as strings and are parsed to int.
									navRss.setQueryType(Integer.parseInt(object.getString("type").toString()));
									navRss.setColumnId(object.getLong("columnId"));
									navRss.setSiteId(object.getLong("siteId"));
									navRss.setSort(Integer.parseInt(object.getString("sort").toString()));	
									
									rsss.add(navRss);
								}
								for (NavigationRss rss : rsss) {
									try {
										// createOrUpdate inserts or updates by id; a failure on
										// one row is printed and the remaining rows are still
										// saved.
										navRssDao.createOrUpdate(rss);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}
								// The row is dropped only after the returned rows have been saved;
								// removal uses equals().
								columnToRsses.remove(c);
								ColumnToRssManageAdapter.this.notifyDataSetChanged();
								// Firing when the last row is gone lets a listener on the bus
								// react to an empty list.
								if (columnToRsses.size()==0) {
									BusProvider.getInstance().post(new ColumnToRssEvent());
								}
								Toast.makeText(mCtx, "添加成功", Toast.LENGTH_SHORT).show();
							} else {
								SeuLogUtil.error("RssColumnSelectActivity",response.getString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error("RssColumnSelectActivity","解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode, headers, response);
					// Runs after any successful HTTP response, whatever the result field says, so
					// the next click can send a new request.
					repeatClick=false;
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					// Also reset on failure, otherwise add would stay disabled for the life of the
					// adapter.
					repeatClick=false;
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}

	    /**
	     * Builds the same one-element columnIds array as userSubscription but posts it to the
	     * cancel-subscription URL; this path uses no repeat-click guard.
	     */
	    private void deleteHistorySubscription(final RssOption c) {
			JSONArray array = new JSONArray();
			JSONObject obj = new JSONObject();
			try {
				obj.put("siteId", c.getSiteId());
				obj.put("columnId", c.getColumnId());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			array.put(obj);
			String columnIds = array.toString();
			String url = Urls.Cancel_UserSubscription_ByColumn;
			RequestParams params = new RequestParams();
			params.put("columnIds", columnIds);
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					if (response != null) {
						try {
							if (response.getString("result").equals("1")) {
								// The database delete runs on a background thread, while the list
								// row is removed at once on the calling thread without waiting for
								// it.
								new MyDeleteHistoryDBTask().execute(c);
								columnToRsses.remove(c);
								ColumnToRssManageAdapter.this.notifyDataSetChanged();
								if (columnToRsses.size()==0) {
									BusProvider.getInstance().post(new ColumnToRssEvent());
								}
							} else {
								SeuLogUtil.error(mCtx.toString(),
										response.getString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error(mCtx.toString(),"解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}

	    /**
	     * Takes the RssOption as its first parameter and always returns null, so onPostExecute
	     * receives nothing to act on.
	     */
	    class MyDeleteHistoryDBTask extends
				AsyncTask<Object, Integer, RssOption> {
			@Override
			protected RssOption doInBackground(Object... params) {
				RssOption c = (RssOption) params[0];
				try {
					navRssDao = getHelper().getNavRssDao();
					rssOptionDao = getHelper().getRssOptionDao();
					
					// Removes every stored navigation row for the column's columnId and siteId
					// pair, binding both values as strings.
					navRssDao.executeRaw(
							"delete from t_m_navigationrss  where columnId=? and siteId=? ",
							c.getColumnId() + "",c.getSiteId()+"");

					// Deletes the option itself through its DAO; any exception from either delete
					// is printed and the rest of the task is skipped.
					rssOptionDao.delete(c);
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(RssOption result) {
				super.onPostExecute(result);
			}

		}
	    /**
	     * Caches the three row views so recycled rows skip the findViewById lookups.
	     */
	    class RssColumnHolder {
			public TextView nameView;
			public TextView deleteView;
			public TextView addView;
		}
}
