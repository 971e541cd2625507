/*
 * Queues image requests keyed by a user id, resolves each id to an icon URL from the local user
 * table or else from the server, and shows the result as a round network image. The shared
 * instance has no queue limit, LIFO order and up to ten workers. One LinkedList is shared by the
 * enqueueing call and every worker. Each worker polls that list until it finds it empty, and it
 * moves to the next task only after calling continueLoop.
 */
package com.minonix.iportal.service;

import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuHttpClient;

import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 服务端图片加载线程池
 */
public class ImageFatcher {
	public final static int HEADER_MODE = 0; // 栈头模式(LIFO)
	public final static int TAIL_MODE = 1; // 队列模式(FIFO)
	private static final ImageFatcher instance = new ImageFatcher(0, HEADER_MODE, 10);

	public static ImageFatcher getInstance() {
		return instance;
	}

	private LinkedList<LoaderTask> tasks;
	private int maxWorkers;
	private int currentWorkers;
	private int size;
	private int mode;

	/**
	 * 
	 * @param size
	 *            队列大小，0=无限制
	 * @param mode
	 *            任务队列模式
	 * @param maxWorkers
	 *            最多使用多少个线程
	 */
	public ImageFatcher(int size, int mode, int maxWorkers) {
		this.size = size;
		this.mode = mode;
		this.maxWorkers = maxWorkers;
		tasks = new LinkedList<LoaderTask>();
	}

	private void asyncFatchImageById(String id, ImageView imageView, DisplayImageOptions options) {
		// TODO 使用
		LoaderTask task = new LoaderTask(id, imageView, options);
		// Removing first relies on LoaderTask.equals comparing only the id. A repeat request for
		// the same id therefore replaces the queued one instead of doubling it, and in HEADER_MODE
		// it moves to the front.
		tasks.remove(task);
		addTask(task);
		// Each pass starts one more worker while fewer than maxWorkers are counted and tasks
		// remain.
		while (currentWorkers < maxWorkers && tasks.size() > 0) {
			currentWorkers++;
			Looper.doWhile(new Looper.LoopBlock() {
				private LoaderTask task;

				@Override
				public boolean testCondition() {
					// poll takes from the head, so the add mode decides what runs next: in
					// HEADER_MODE the latest task, in TAIL_MODE the oldest.
					task = tasks.poll();
					return task != null;
				}

				private String iconUrl;

				@Override
				public void loop(final Looper looper) {
					String id = task.getId();
					iconUrl = null;
					try {
						Dao<User, Long> dao = DBHelper.getInstance(null).getUserDao();
						// A non-numeric id makes parseLong throw, and the empty catch lets it fall
						// through with iconUrl null, which leads to the server lookup.
						User queryForId = dao.queryForId(Long.parseLong(id));
						if (queryForId != null) {
							iconUrl = queryForId.getIconUrl();
						}
					} catch (Exception e) {

					}
					if (iconUrl == null) {
						// 调用服务器接口提取
						SeuHttpClient.getClient().get("api", null, new JsonHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								try {
									iconUrl = response.getString("iconUrl");
									ImageUtil.showNetWorkRoundImage(iconUrl, task.getImageView(), task.getOptions());
								} catch (JSONException e) {

								}
							};

							// continueLoop is called here rather than after get returns, because
							// the request completes later; onFinish runs after success and failure
							// alike.
							public void onFinish() {
								// 线程不是马上返回
								looper.continueLoop();
							};
						});
					} else {
						ImageUtil.showNetWorkRoundImage(iconUrl, task.getImageView(), task.getOptions());
						looper.continueLoop();
					}

				}

				@Override
				public void afterLoop() {

				}
			});
		}
	}

	protected boolean addTask(LoaderTask task) {
		boolean success = true;
		if (size == 0) {
			add(task);
		} else if (tasks.size() > size) {
			success = false;
		} else {
			add(task);
		}
		return success;
	}

	private void add(LoaderTask task) {
		switch (mode) {
		case HEADER_MODE:
			tasks.addFirst(task);
			break;
		case TAIL_MODE:
			tasks.add(task);
			break;
		// Any unknown mode falls back to appending, as TAIL_MODE does.
		default:
			tasks.add(task);
			break;
		}
	}

	private static class LoaderTask {
		private String id;
		private ImageView imageView;
		private DisplayImageOptions options;

		public LoaderTask(String id, ImageView imageView, DisplayImageOptions options) {
			this.id = id;
			this.imageView = imageView;
			this.options = options;
		}

		public DisplayImageOptions getOptions() {
			return options;
		}

		public String getId() {
			return id;
		}

		public ImageView getImageView() {
			return imageView;
		}

		/**
		 * Only the id counts toward identity, which keeps hashCode consistent with equals; the
		 * view and the options are ignored.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LoaderTask other = (LoaderTask) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}

	}

}
