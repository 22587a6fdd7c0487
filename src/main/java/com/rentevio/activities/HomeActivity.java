package com.rentevio.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rentevio.RenteVioApp;
import com.rentevio.models.DataManager;
import com.rentevio.models.Location;
import com.rentevio.models.Prize;
import com.rentevio.utilities.AppRater;
import com.rentevio.utilities.MeMapOverlay;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.zxing.client.android.CaptureActivity;
import com.readystatesoftware.viewbadger.BadgeView;
import com.tekle.oss.android.animation.AnimationFactory;
import com.ralrimex.rentevio.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 这个活动是主要的应用程序流。 它显示地点列表和地图，并处理扫描和登录。
 *
 */
public class HomeActivity extends MapActivity implements WebServiceDelegate, AdapterView.OnItemClickListener  {

	private ListView listLocations;

	private MapView mapLocations;
	private MeMapOverlay meMapOverlay;
	private LocationMapOverlay locationMapOverlay;

	private volatile boolean running; // 启用和禁用更新任务
	private BadgeView giftBadge;
	private EditText txtSearch;

	private Thread updateThread; // 在这里运行数据管理器更新数据

	// 这些变量处理视图型和视图模式状态。
	private boolean mapMode = false; // 指示地图模式处于活动状态
	private Button modeButton; // 切换列表和地图的按钮

	// Views and parent container to flip view modes
	private ViewFlipper flipMode;
	private View listModeView; // View shown in list mode.
	private View mapModeView; // View shown in map mode.

	// Custom list adapter that fills the list view.
	private LocationListAdapter listAdapter;
	
	// 用于网络服务调用的请求ID
	private final Number REQUEST_TYPE_SIGN_IN = 0;
	private final Number REQUEST_TYPE_PRIZE = 1;
	private final Number REQUEST_TYPE_APP_VERSION = 2;
	
	// 这是用于表示在活动中显示项目列表项的类型代码。
	enum ViewType {
		VisitHeader, Visit, LocationHeader, Location,
		/**
		 * Must stay the final constant, because getViewTypeCount returns its ordinal (4 here) as
		 * the number of row types.
		 */
		Last // Used to determine the number of different view types
	}
	/**
	 * Rebuilds the adapter's location copy and the map when a "LOCATIONS_UPDATED" local broadcast
	 * arrives; the work is posted to the UI thread because it touches views.
	 */
	private BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				public void run() {
					listAdapter.copyLocations();
					listAdapter.notifyDataSetChanged();
					// 更新地图
					updateMapView();
				}
			});
		}
	};
	/**
	 * Background loop that refreshes DataManager once a second and posts a message so the UI
	 * thread refreshes the list, gift badge and foreground state.
	 */
	private Runnable updateTask = new Runnable() {
		// 该变量测试应用程序是否在前台运行
		boolean foreground = false;

		// This handler is built when the activity instance is created, so its messages are handled
		// on the UI thread even though the loop posts them from updateThread.
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					// While locations are being updated elsewhere, the list is left untouched; the
					// foreground check below still runs.
					if (RenteVioApp.updatingLocations == false) {
						if (DataManager.locationCount() != listAdapter.locations
								.size()) {
							// 如果列表的大小已改变
							listAdapter.copyLocations();
						}
						listAdapter.notifyDataSetChanged();

						int gifts = DataManager.giftCount();
						if (gifts > 0) {
							giftBadge.setText(String.format("%d", gifts));
							giftBadge.show();
						} else {
							giftBadge.hide();
						}
					}



					// Foreground means a running process named "com.ralrimex.rentevio" has foreground
					// importance; any other package name never matches.
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
							.getRunningAppProcesses();

					if (runningAppProcesses != null) {
						boolean isForeground = false;
						for (ActivityManager.RunningAppProcessInfo runningProcess : runningAppProcesses) {
							// 检查此进程是否在前台。
							if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
									&& runningProcess.processName
											.equals("com.ralrimex.rentevio")) {
								isForeground = true;

								break;
							}
						}

						// Entering the foreground refreshes active prizes and, at most once per 24
						// hours, asks the user to rate the app.
						if (isForeground && foreground == false) {
							RenteVioApp.App().updateActivePrizes();
							foreground = true;
							Log.d("WebService", "!!!!!!!!!!! TO FOREGROUND !!!!!!!!!!!!!");

							// 检查应用程序评分
							String prefName = "LastAppRateCheck";
								// A missing preference reads as 0, so the first check always finds
								// more than 24 hours elapsed.
								long dateLong = RenteVioApp.App().prefs
										.getLong(prefName, 0);
							java.util.Date theLastTime = new java.util.Date(
									dateLong);
							java.util.Date theCurrentTime = new java.util.Date();
							long diff = theCurrentTime.getTime()
									- theLastTime.getTime();
							// Whole minutes since the last check; for example, 90,000,000 ms gives
							// 1500 minutes, which is over the 1440-minute limit.
							int diffInMinutes = (int) (diff / (60 * 1000));

							// Check every 24 hours
							if (diffInMinutes > 24 * 60) {
								// Update the pref
								SharedPreferences.Editor editor = RenteVioApp.App().prefs
										.edit();
								// The time is stored before the prompt is shown, so the prompt is
								// not repeated within the next 24 hours.
								editor.putLong(prefName,
										theCurrentTime.getTime());
								editor.commit();
								AppRater.displayAsk2Rate(HomeActivity.this, 0,
										1, true);
							}

						} else if (isForeground == false
								&& foreground == true) {
							foreground = false;
							Log.d("WebService", "!!!!!!!!!!! TO BACKGROUND !!!!!!!!!!!!!");
							
						}
					}

				} catch (Exception ex) {
				}
			}
		};

		@Override
		public void run() {
			while (true) {
				// Checked once per pass: after onDestroy clears it, the thread finishes its
				// current update and sleep, then returns.
				if (running == true) {
					// 更新数据管理器中的数据，然后通知主线程刷新界面
					DataManager.update();
					handler.sendMessage(handler.obtainMessage());
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
	};

	// Listener for when the user submits a search
	TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			boolean handled = false;
			// Since && binds tighter than ||, a key event is needed only for the Enter-key case;
			// the IME action cases still work when event is null.
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_DONE
					|| event != null
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

				// 隐藏键盘
				hideKeyboard();

				// 执行搜索
				DataManager.filterLocations(txtSearch.getText()
						.toString());

				// Update the list and map view
				listAdapter.notifyDataSetChanged();
				updateMapView();
				handled = true;
			}
			return handled;
		}
	};
	
	/**
	 * 当从启动UriIntent的活动中调用此应用程序时，将调用此方法。
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Handles URIs whose host is "scan": the path minus its leading slash becomes the flip
		// code, and both are lower-cased. For example, host "SCAN" and path "/AbC" send "abc". A
		// URI without a host or a path is passed over.
		Uri data = intent.getData();

		if(data == null || data.getHost() == null || data.getPath() == null || data.getPath().length() == 0){
			return;
		}
		
		String host = data.getHost().toLowerCase();
		String flipcode = data.getPath().substring(1).toLowerCase();
		if(host.equals("scan")){
			sendFlipcodeToServer(flipcode);
		}
	}
	/** 
	 * 在创建HomeActivity时调用此函数。
	 * 应该设置所需的所有视图和附加行为。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		
		// 获取要使用的控件的引用
		flipMode = (ViewFlipper) findViewById(R.id.flipMode);
		listLocations = (ListView) findViewById(R.id.listLocations);
		listModeView = findViewById(R.id.listModeView);
		mapModeView = findViewById(R.id.mapModeView);
		modeButton = (Button) findViewById(R.id.btnMode);
		txtSearch = (EditText) findViewById(R.id.txtSearch);

		// Set a listener for when the user submits a search
		txtSearch.setOnEditorActionListener(searchListener);

		// The badge attaches to the gift button container and is shown or hidden by the update
		// handler according to DataManager.giftCount().
		giftBadge = new BadgeView(this, findViewById(R.id.giftButtonContainer));
		giftBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		mapLocations = (MapView) findViewById(R.id.mapLocations);

		// 创建一个自定义适配器，以保存选项列表
		listAdapter = new LocationListAdapter(this);
		listLocations.setAdapter(listAdapter);
		listLocations.setOnItemClickListener(this);

		// 为位置更新事件注册一个本地广播接收器
		LocalBroadcastManager.getInstance(this).registerReceiver(
				locationUpdateReceiver,
				new IntentFilter("LOCATIONS_UPDATED"));
		listAdapter.notifyDataSetChanged();

		// 为地图设置用户和位置覆盖
		locationMapOverlay = new LocationMapOverlay(getResources().getDrawable(
				R.drawable.mappin)); // marker for the locations

		mapLocations.getOverlays().add(locationMapOverlay); // add the overlay
															// for locations
		meMapOverlay = new MeMapOverlay(getResources()
				.getDrawable(R.drawable.mepin)); // marker for the user
		mapLocations.getOverlays().add(meMapOverlay);

		// 更新用户和位置覆盖的位置
		updateMapView();
		Log.d("WebService","HomeActivity onCreate");

		// 启动更新线程并启用标记
		// 更新线程运行完成数据管理器更新
		if (RenteVioApp.AppStarting == true) {
			RenteVioApp.AppStarting = false;
			running = true;
			updateThread = new Thread(updateTask);
			updateThread.start();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// 停止被动定位更新
		RenteVioApp.App().stopLocationUpdates();
	}

	/**
	 * Location updates are started here and stopped in onStop, so they run only while the activity
	 * is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// 启用被动定位更新
		RenteVioApp.App().startLocationUpdates();
		
		// Runs at most once per 24 hours; the result is handled in callSuccess.
		appVersionCheck(); // 做一个 app ver check
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/** Called when the activity is shown to the user. Refreshes the list,
	 * then, if the user is signed in, removes the splash view and gets the
	 * active gifts, otherwise signs the user in.
	 */
	@Override
	protected void onResume() {
		super.onResume();


		// 这是为了确保在恢复任何时候显示的列表信息在数据发生变化时最新
		if (DataManager.locationCount() != listAdapter.locations.size()) {
			// If the size of the list has changed
			listAdapter.copyLocations();
		}
		listAdapter.notifyDataSetChanged();

		// 确保用户已登录，否则先进行登录。
		if (RenteVioApp.App().currentUser != null) {
			if (RenteVioApp.App().isSignedIn) {
				removeSplashView();

				// 获取用户的有效礼品
				RenteVioApp.App().updateActiveGifts();
			} else {
				signIn();
			}
		} else {
			// 如果没有用户账户，则转到登录屏幕。
			Intent myIntent = new Intent(this, SignUpActivity.class);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_up, R.anim.no_anim);

		}
	}

	/**
	 * 移除启动画面视图
	 */
	private void removeSplashView() {
		// 获取内容视图的对象视图
		ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
		// 获取内容视图的根视图
		view = (ViewGroup) view.getChildAt(0);
		// 从内容视图中删除启动视图
		view.removeView(findViewById(R.id.viewSplash));
	}


	/**
	 * Tries sign-in methods in a fixed order: the legacy login ID (when that mode is on and the ID
	 * is positive), then email and password, then Facebook ID. When none applies, the stored user
	 * is cleared and the sign-up screen opens.
	 */
	private void signIn() {
		if (RenteVioApp.UseOldAppUserLoginMethod
				&& RenteVioApp.App().currentUser != null
				&& RenteVioApp.App().currentUser.LoginId > 0) {
			// 使用原始的登录表单（仅限登录ID）
			WebService.OldSignIn(RenteVioApp.App().currentUser.LoginId, this,
					REQUEST_TYPE_SIGN_IN, true);
		} else if (RenteVioApp.App().currentUser != null
				&& RenteVioApp.App().currentUser.Email != null
				&& RenteVioApp.App().currentUser.Password != null) {
			// Use the normal sign in form
			WebService.signIn(RenteVioApp.App().currentUser.Email,
					RenteVioApp.App().currentUser.Password, null, this,
					REQUEST_TYPE_SIGN_IN, true);
		} else if (RenteVioApp.App().currentUser != null
				&& RenteVioApp.App().currentUser.FacebookID != null) {
			// 使用脸谱网登录
			WebService.signIn(null, null, RenteVioApp.App().currentUser.FacebookID, this,
					REQUEST_TYPE_SIGN_IN, true);
		} else {
			RenteVioApp.App().currentUser = null;
			
			// 不弹出窗口，直接转到登录页面。
			Intent myIntent = new Intent(this, SignUpActivity.class);
			startActivity(myIntent);
			this.overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
		}
	}
	
	/**
	 * Asks the server for the latest app version when more than 1440 minutes have passed since the
	 * last stored check; the timestamp is saved before the request is sent.
	 */
	private void appVersionCheck() {

		String prefName = "LastAppVersionCheck";

		long dateLong = RenteVioApp.App().prefs.getLong(prefName, 0);
		java.util.Date theLastTime = new java.util.Date(dateLong);
		java.util.Date theCurrentTime = new java.util.Date();

		long diff = theCurrentTime.getTime() - theLastTime.getTime();
		int diffInMinutes = (int) (diff / (60 * 1000));

		// Check every 24 hours
		if (diffInMinutes > 24 * 60) {
			// Update the preference
			SharedPreferences.Editor editor = RenteVioApp.App().prefs.edit();
			editor.putLong(prefName, theCurrentTime.getTime());
			editor.commit();
			
			WebService.appVersion(this, REQUEST_TYPE_APP_VERSION, true);
		}
	}


	/**
	 * Does nothing until a current location exists. Any exception is swallowed, so a failure
	 * leaves the map as it was.
	 */
	private void updateMapView() {
		try{
			RenteVioApp app = RenteVioApp.App();
			if (app.currentLocation != null) {
				// Copy list of locations to the overlay
				locationMapOverlay.copyLocations();
	
				// populate() must run after the items change so ItemizedOverlay reloads them
				// through size() and createItem().
				locationMapOverlay.update();
	
				meMapOverlay.update();
	
				// GeoPoint takes microdegrees; for example, latitude 37.4219 becomes 37421900.
				mapLocations.getController().setCenter(
						new GeoPoint(
								(int) (app.currentLocation.getLatitude() * 1E6),
								(int) (app.currentLocation.getLongitude() * 1E6)));
				mapLocations.getController().setZoom(13);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		// 信号更新线程停止
		// 这是异步完成的，以便更新线程将实际停止工作。
		// 一旦当前处理循环完成。
		running = false;
		// The next HomeActivity made, as after a rotation, starts the update thread again.
		RenteVioApp.AppStarting = true;
		// 注销本地位置更新活动
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				locationUpdateReceiver);


		// 最后调用父类方法
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * 主屏幕扫描按钮的功能处理程序。
	 * @param v 按钮参考。
	 */
	public void onButtonScan(View v) {
		Intent intent = new Intent(this, CaptureActivity.class);
		// Request code 1 links this scan to the case in onActivityResult.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
	}


	
	/**
	 * 此方法发送扫描的代码到服务器并开始进度对话框。
	 * 
	 * @param flipcode 发送到服务器的Flip代码。
	 */
	public void sendFlipcodeToServer(String flipcode) {
		// 发送到服务器
		double lat = 0, lng = 0;

		// 获取最新的 GPS 位置,如果有。
		if (RenteVioApp.App().currentLocation != null) {
			lat = RenteVioApp.App().currentLocation.getLatitude();
			lng = RenteVioApp.App().currentLocation.getLongitude();
		}

		RenteVioApp.DisplayProgress(this);

		WebService.requestPrize(flipcode, lat, lng, this, REQUEST_TYPE_PRIZE,
				true);
	}
	

	/**
	 * 从其他活动返回时调用此函数。 当它从一个被称为返回
	 * 条形码扫描器活动。 正在捕获来自该结果的条形码和
	 * <em>sendFlipcodeToServer</em>方法随后调用
	 * 将条码发送到服务器。
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The scanner returns the code in the "flipcode" extra; results with other codes or not
		// RESULT_OK are ignored.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				String flipcode = intent.getStringExtra("flipcode");
				sendFlipcodeToServer(flipcode);
			}
			break;
		}
	}

	/**
	 * This for ViewFlipper to flip the selected view container. The container
	 * to be flipped to is passed as the view that was tapped to trigger this
	 * method.
	 * 
	 * @param v
	 *            View representing the selected mode.
	 */
	public void flipTo(View v) {
		// Matches by identity against the flipper's direct children; a view that is not a direct
		// child changes nothing.
		for (int i = 0; i < flipMode.getChildCount(); i++) {
			if (flipMode.getChildAt(i) == v) {
				flipMode.setDisplayedChild(i);
				break;
			}
		}
	}
	
	
	/**
	 * Button handler for the list / map view toggle button. Flips between the
	 * list view and the map view.
	 * 
	 * @param v
	 *            View representing the map / list mode toggle button.
	 */
	public void onButtonMode(View v) {
		// Toggle state
		mapMode = !mapMode;

		// 实际更改视图模式
		if (mapMode == true) {
			View fromView = listModeView;
			View toView = mapModeView;
			// a[0] animates the outgoing view and a[1] the incoming one; the listener on a[1]
			// relabels the button only after the flip finishes.
			Animation[] a = AnimationFactory
					.flipAnimation(fromView, toView,
							AnimationFactory.FlipDirection.LEFT_RIGHT, 500,
							null);
			a[1].setAnimationListener(new FlipAnimListener(toView));

			flipMode.setOutAnimation(a[0]);
			flipMode.setInAnimation(a[1]);

			this.flipTo(toView);
		} else {
			View fromView = mapModeView;
			View toView = listModeView;
			Animation[] a = AnimationFactory
					.flipAnimation(fromView, toView,
							AnimationFactory.FlipDirection.RIGHT_LEFT, 500,
							null);
			a[1].setAnimationListener(new FlipAnimListener(toView));

			flipMode.setOutAnimation(a[0]);
			flipMode.setInAnimation(a[1]);

			this.flipTo(toView);
		}
	}

	
	/**
	 * Handler for the gifts button on the <em>HomeActivity</em> view. When
	 * selected this button shows the user's list of gifts.
	 * 
	 * @param v
	 *            View showing the gifts button.
	 */
	public void onButtonGifts(View v) {
		Intent intent = new Intent(this, GiftListActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
	}

	public void onButtonProfile(View v) {
		Intent intent = new Intent(this, UserProfileActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
	}
	
	@Override
	public void callSuccess(Object data, Object userData) throws Exception {
		// The request types are compared by reference, so userData must be the same object that
		// was passed to WebService.
		if (userData == REQUEST_TYPE_SIGN_IN) {

			JSONObject jsonObject = (JSONObject) data;
			int loginId = jsonObject.getInt("MobileUserID");

			boolean sendNotificationCode = jsonObject.getBoolean("SendNotificationCode");
			
			// Hide the splash screen
			removeSplashView();

			RenteVioApp.App().userSignedIn(loginId, sendNotificationCode);
				
		} else if (userData == REQUEST_TYPE_PRIZE) {
			RenteVioApp.RemoveProgress();

			// Update the specified visit
			Prize prize = DataManager.updatePrize((JSONObject) data);
			if (prize != null) {

				// Prizes with 10 seconds or less remaining do not open the scratcher; an error
				// message is shown instead.
				if (prize.secondsRemaining() > 10) {
					// 跳转到访问的刮板视图，除非它过期
					// 失败并带有错误信息。
					if (prize.Winner == true) {
						// 增加应用使用计数器来是否评估应用
						AppRater.increaseAppUsed(this);
					}

					// 并调用刮刀
					Intent myIntent = new Intent(this, ScratcherActivity.class);
					myIntent.putExtra("VisitID", prize.VisitID);
					startActivity(myIntent);
					this.overridePendingTransition(R.anim.slide_up,
							R.anim.no_anim);
				} else {
					RenteVioApp
							.App()
							.DisplayError(
									this,
									"You can not scan the same Flip Code twice on the same day.");
				}
			}
		} else if (userData == REQUEST_TYPE_APP_VERSION) {
			//处理 App version 

			JSONObject jsonObject = (JSONObject) data;
			double latestVer =  jsonObject.getDouble("AppVersion");
			
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			// versionName must parse as a double; "2.1" works, but "2.1.0" throws out of
			// callSuccess. Both values are shown to one decimal place.
			double currentVer = Double.parseDouble(pInfo.versionName);
			
			if(currentVer< latestVer){
				// Need to notice app have the new version
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String message =  String.format("Front Flip version %.1f is available. You are currently using version %.1f.",latestVer, currentVer);
				
				

				builder.setMessage(message)
				       .setCancelable(false)
				       .setPositiveButton("Update", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.ralrimex.rentevio&hl=en"));
								startActivity(myIntent);
								HomeActivity.this.overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
				           }
				       })
				       .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
				           }
				       })
				       .show();	
				
			}
			
		}
	}

	@Override
	public void callError(String error, Object userData) {
		RenteVioApp.RemoveProgress();
		// A sign-in failure signs the user out and runs signIn again; the error text is also shown
		// below for every request type.
		if (userData == REQUEST_TYPE_SIGN_IN) {
			// 当登录调用失败，而我们认为用户可能有效时发生。 很可能是登录ID或密码
			// 不匹配云中的值，因此请使用服务器提供的错误信息，主动签出用户并转到登录页面。
			RenteVioApp.App().DisplayError(this, error);
			RenteVioApp.App().SignOut();
			signIn();
		}

		RenteVioApp.App().DisplayError(this, error);
	}

	@Override
	public void callFail(JSONObject data, Object userData) {
		RenteVioApp.RemoveProgress();
		// 调用失败时只需移除进度条，无需采取进一步行动。
	}
	
	/**
	 * 处理对<em> ListView </em>中单个项目（地点或奖品）的单击事件。
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position-to-item mapping here must match the one in LocationListAdapter.getView:
		// filtered results have no headers, and otherwise the layout is an optional visit header
		// and visits, then a location header and locations.
		ViewType type = null;
		
		if(DataManager.HaveFilteredLocations()) {
			// Search results are a flat list of locations
			type = ViewType.Location;
		} else if(DataManager.prizeCount() == 0) {
			// Handle selection of location list
			if(position == 0){
				type = ViewType.LocationHeader;
			} else {
				type = ViewType.Location;
				position--;
			}
		} else {
			// Handle visits part of list
			if(position == 0){
				type = ViewType.VisitHeader;
			} else if(position <= DataManager.prizeCount()){
				type = ViewType.Visit;
				position = position - 1;
			} else {
				// Handle locations section of list
				if(position == DataManager.prizeCount() + 1){
					type = ViewType.LocationHeader;
				} else {
					type = ViewType.Location;
					// With prizes, positions run: 0 is the visit header, 1..P are visits, P+1 is
					// the location header, and the rest are locations. For P=3, position 5 is
					// location 0 (5-3-2).
					position = position - DataManager.prizeCount() - 2;
				}
			}

		}
		
		switch (type) {
			case Visit:
				// Guards against the prize count dropping between drawing and tapping.
				if (position < DataManager.prizeCount()) {
					// Start prize view and tell the scratcher to start on the correct prize by giving it the visit ID.
					Prize prize = DataManager.prizeAtIndex(position);
					if(prize != null){
						Intent i = new Intent(HomeActivity.this, ScratcherActivity.class);
						i.putExtra("VisitID", prize.VisitID);
						startActivity(i);
						overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
					}
				}
				break;
				
			case Location:
				Location location = null;
				if (DataManager.HaveFilteredLocations()) {
					location = DataManager.filteredLocationAtIndex(position);
				} else if (position < listAdapter.locations.size()) {
					location = listAdapter.locations.get(position);
				}
				if(location != null){
					Intent i = new Intent(HomeActivity.this, LocationActivity.class);
					i.putExtra("LocationID", location.LocationID);
					startActivity(i);
					overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
				}
				break;
			default:
				// Don't do anything
		}
	}
	
	
	/**
	 * Subclass of view flipper animation listener that triggers the change in
	 * Map/List button label after the view has flipped.
	 * 
	 * 
	 */
	class FlipAnimListener implements Animation.AnimationListener {
		private View toView;

		public FlipAnimListener(View toView) {
			super();
			this.toView = toView;
		}

		public void onAnimationStart(Animation animation) {
			// do nothing
		}

		public void onAnimationRepeat(Animation animation) {
			// do nothing
		}

		/**
		 * Brings the shown view to the front, then labels the button with the mode it now switches
		 * to.
		 */
		public void onAnimationEnd(Animation animation) {
			// Bring the shown view to the front
			toView.bringToFront();

			// 设置按钮标签
			if (toView == listModeView) {
				modeButton.setText(R.string.map_view);
			} else {
				modeButton.setText(R.string.list_view);
			}
		}
	}
	
	
	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	}
	/**
	 * 清除搜索结果。
	 */
	public void onButtonSearchCancel(View v) {
		// Hide the keyboard
		hideKeyboard();
		
		// Clear out the search filter
		txtSearch.setText("");
		
		
		DataManager.clearSearchResults();

		listAdapter.notifyDataSetChanged();
		updateMapView();

	}
	
	/**
	 * 适用于位置列表的自定义适配器。
	 * 
	 * 
	 */
	private class LocationListAdapter extends BaseAdapter {
		public ArrayList<Location> locations = new ArrayList<Location>(0);
		private LayoutInflater inflater;
		private Context context;

		/**
		 * 自定义适配器的构造函数，此构造函数保存对活动的引用和视图
		 * 膨胀器创建视图和填充列表。
		 * 
		 * @param ctx 活动上下文。
		 */
		public LocationListAdapter(Context ctx) {
			// 缓存上下文和填充器以避免冗余调用
			context = ctx;
			inflater = LayoutInflater.from(context);
		}

		public void copyLocations() {
			locations.clear();
			// Replaces the reference with a fresh copy rather than refilling the cleared list.
			locations = DataManager.copyLocationList();
			notifyDataSetChanged();
		}
		/**
		 * 这必须返回在用于显示列表的<em>ListView</em>视图中的记录数。
		 */
		@Override
		public int getCount() {
			int size = 0;
			if (DataManager.HaveFilteredLocations()) {
				size += DataManager.filteredLocationCount();
			} else {
				// Count visits
				if(DataManager.prizeCount() > 0){
					// Each non-empty section adds one header row; for example, 3 prizes and 5
					// locations give 4 + 6 = 10 rows.
					size += DataManager.prizeCount() + 1;
				}
				
				// Count locations
				if(DataManager.locationCount() > 0){
					// The row count uses the adapter's copy, but whether the section is shown
					// depends on DataManager's live count.
					size += locations.size() + 1;
				}
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			
			if(DataManager.HaveFilteredLocations()){
				o = DataManager.filteredLocationAtIndex(position);
			} else {
				if(DataManager.prizeCount() == 0){
					// Handle selection of location list
					if(position == 0){
						// Do nothing as it is a header
					} else {
						o = locations.get(position -1);
					}
				} else {
					// Handle visits part of list
					if(position == 0){
						// Do nothing as it is a header
					} else if(position <= DataManager.prizeCount()){
						o = DataManager.prizeAtIndex(position - 1);
					} else {
						// Handle locations section of list
						if(position == DataManager.prizeCount() + 1){
							// Do nothing as it is a header
						} else {
							o = locations.get(position - DataManager.prizeCount() - 2);
						}
					}
				}
			}
			
			return o;
		}

		@Override
		public long getItemId(int position) {
			// Ids equal positions, so an id stays tied to a slot rather than to the item shown in
			// it.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return ViewType.Last.ordinal();
		}

		@Override
		public int getItemViewType(int position) {
			ViewType type = null;
			
			if(DataManager.HaveFilteredLocations()){
				type = ViewType.Location;
			} else {
				if(DataManager.prizeCount() == 0){
					// Handle selection of location list
					if(position == 0){
						type = ViewType.LocationHeader;
					} else {
						type = ViewType.Location;
					}
				} else {
					// Handle visits part of list
					if(position == 0){
						type = ViewType.VisitHeader;
					} else if(position <= DataManager.prizeCount()){
						type = ViewType.Visit;
					} else {
						// Handle locations section of list
						if(position == DataManager.prizeCount() + 1){
							type = ViewType.LocationHeader;
						} else {
							type = ViewType.Location;
						}
					}
				}
			}
			
			return type.ordinal();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewType type = null;
			
			
			if (DataManager.HaveFilteredLocations()) {
				type = ViewType.Location;
			} else {
				if (DataManager.prizeCount() == 0) {
					// Handle selection of location list
					if (position == 0) {
						type = ViewType.LocationHeader;
					} else {
						type = ViewType.Location;
						position = position - 1;
					}
				} else {
					// Handle visits part of list
					if (position == 0) {
						type = ViewType.VisitHeader;
					} else if (position <= DataManager.prizeCount()) {
						type = ViewType.Visit;
						position = position - 1;
					} else {
						// Handle locations section of list
						if (position == DataManager.prizeCount() + 1) {
							type = ViewType.LocationHeader;
						} else {
							type = ViewType.Location;
							position = position - DataManager.prizeCount() - 2;
						}
					}

				}
			}
			
			// Build the view based on type
			switch(type){
				case Visit:
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.listitem_visit, parent, false);
					}

					// Alternate the row background colors.
					if(position % 2 == 0){
						convertView.setBackgroundColor(Color.WHITE);
					} else {
						convertView.setBackgroundColor(Color.rgb(238, 238, 238));
					}
					
					Prize prize = DataManager.prizeAtIndex(position);
					ImageView showTypeImage = (ImageView) convertView.findViewById(R.id.imgStatus);
					TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
					TextView txtConditions = (TextView) convertView.findViewById(R.id.txtConditions);
					TextView txtTimeout = (TextView) convertView.findViewById(R.id.txtTimeout);
					
					
					if (prize.scratched == true) {
						if (prize.Winner == true) {
							showTypeImage.setImageResource(R.drawable.prize_icon_winner);
							txtName.setText(prize.Name);
							txtConditions.setText(prize.Condition);
						} else {
							showTypeImage.setImageResource(R.drawable.prize_icon_sorry);
							txtName.setText(getText(R.string.not_a_winner));
							txtConditions.setText(getText(R.string.loser_message_single_line));
						}
					} else {
						showTypeImage.setImageResource(R.drawable.prize_icon_scratch);
						txtName.setText(getString(R.string.not_scratched));
						txtConditions.setText(getString(R.string.scratch_to_see) + " " + prize.LocationName);
					}

					int secondsRemaining = prize.secondsRemaining();
					if(secondsRemaining >= 0){
						// Below a minute only seconds are shown, below an hour minutes and
						// seconds, below a day hours, minutes and seconds; the number of lines
						// matches the number of parts.
						if(secondsRemaining < 60){
							txtTimeout.setLines(1);
							txtTimeout.setText(String.format("%ds", secondsRemaining));
						} else if(secondsRemaining < 3600){
							int times[] = new int[2]; 
							times[0] = secondsRemaining / 60;
							times[1] = secondsRemaining % 60;
							txtTimeout.setLines(2);
							txtTimeout.setText(String.format("%dm\n%ds", times[0], times[1]));
						} else if (secondsRemaining < 86400) {
							int times[] = new int[3]; 
							times[0] = secondsRemaining / 3600;
							times[1] = (secondsRemaining % 3600) / 60;
							times[2] = secondsRemaining % 60;
							txtTimeout.setLines(3);
							txtTimeout.setText(String.format("%dh\n%dm\n%ds", times[0], times[1], times[2]));
						} else {
							int times[] = new int[3]; 
							times[0] = secondsRemaining / 86400;
							times[1] = (secondsRemaining % 86400) / 3600;
							// Subtracting 86400 leaves the remainder by 3600 unchanged, so this is
							// the minutes within the hour; for example, 90061 s shows "1d 1h 1m".
							times[2] = ((secondsRemaining - 86400) % 3600) / 60;
							txtTimeout.setLines(3);
							txtTimeout.setText(String.format("%dd\n%dh\n%dm", times[0], times[1], times[2]));
						}
					}
					
					break;
				case Location:
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.listitem_location, parent, false);
					}

					
					// Alternate the row background colors.
					if(position % 2 == 0){
						convertView.setBackgroundColor(Color.WHITE);
					} else {
						convertView.setBackgroundColor(Color.rgb(238, 238, 238));
					}

					Location location = null;
					if (DataManager.HaveFilteredLocations()) {
						location = DataManager.filteredLocationAtIndex(position);
					} else {
						// Here, position has already been shifted to an index into the location
						// section.
						location = locations.get(position);
					}
	
					// Returning null here depends on filteredLocationAtIndex giving null for an
					// index it does not have.
					if (location == null) {
						return null;
					}
	
					// Set the location name.
					TextView name = (TextView) convertView.findViewById(R.id.txtLocationName);
					name.setText(location.Name);
	
					// Set the possible prizes for the location.
					TextView prizes = (TextView) convertView.findViewById(R.id.txtPrizes);
					prizes.setText("Chance to win " + location.getGroup().getPrizeString());
	
					// Set the tags
					TextView txtTags = (TextView) convertView.findViewById(R.id.txtTags);
					txtTags.setText(location.getGroup().getTagString());
	
					// Set distance
					TextView distance = (TextView) convertView.findViewById(R.id.txtDistance);
					android.location.Location currentLocation = ((RenteVioApp) getApplication()).currentLocation;
					if (currentLocation != null) {
						// Divides by 1000 and multiplies by miles per kilometre, so distanceFrom
						// is read as metres; for example, 5000 gives about 3.1 mi. Below 10 miles
						// one decimal place is shown, otherwise whole miles.
						double distanceInMiles = location.distanceFrom(currentLocation) / 1000.0f * 0.62137119;
						String displayDistance;
						if (distanceInMiles < 10) {
							DecimalFormat formatter = new DecimalFormat("#.#");
							displayDistance = String.format("%s mi.",
									formatter.format(distanceInMiles));
						} else {
							DecimalFormat formatter = new DecimalFormat("#");
							displayDistance = String.format("%s mi.",
									formatter.format(distanceInMiles));
						}
						distance.setText(displayDistance);
					}
					break;
				case VisitHeader:
					if(convertView == null){
						convertView = inflater.inflate(R.layout.listitem_header, parent, false);					
					}
					
					// Both header types use the same layout; a recycled view without txtTitle is
					// replaced with a newly inflated one.
					TextView title = (TextView) convertView.findViewById(R.id.txtTitle);
					if(title == null){
						convertView = inflater.inflate(R.layout.listitem_header, parent, false);
						title = (TextView) convertView.findViewById(R.id.txtTitle);
					}
					if(title != null) {
						title.setText(String.format(getString(R.string.visit_table_header), DataManager.prizeCount()));
					}
					
					break;
				case LocationHeader:
					if(convertView == null){
						convertView = inflater.inflate(R.layout.listitem_header, parent, false);					
					}
					
					title = (TextView) convertView.findViewById(R.id.txtTitle);
					if(title == null){
						convertView = inflater.inflate(R.layout.listitem_header, parent, false);
						title = (TextView) convertView.findViewById(R.id.txtTitle);
					}
					if(title != null) {
						title.setText(String.format(getString(R.string.location_table_header), DataManager.locationCount()));
					}
					
					break;
				default:
					// Do nothing
			}
			
			return convertView;
		}
	}
	
	/**
	 * Custom map overlay to display points of interest, i.e. location pins.
	 * 
	 * 
	 */
	private class LocationMapOverlay extends ItemizedOverlay<OverlayItem> {

		public ArrayList<Location> locations = new ArrayList<Location>(0);

		/**
		 * Default constructor that sets up the overlay, the overlay size is
		 * determined by the number of items provided in list.
		 * 
		 * @param m
		 *            <em>Drawable</em> of the marker.
		 */
		public LocationMapOverlay(Drawable m) {
			super(boundCenterBottom(m));
			// ItemizedOverlay needs populate() before it is drawn; at this point size() is the
			// filtered count or 0.
			populate();
		}

		/**
		 * Copies the list of locations from the <em>DataManager</em>.
		 */
		public void copyLocations() {
			locations.clear();
			
			locations = DataManager.copyLocationList();
		}

		/**
		 * Creates an item for a given overlay ID, in this case the location
		 * corresponds to the overlay's id and is used.
		 */
		@Override
		protected OverlayItem createItem(int i) {

			Location location = null;
			
			if(DataManager.HaveFilteredLocations()){
				location = DataManager.filteredLocationAtIndex(i);
			} else {
				location = locations.get(i);
			}
			
			if(location != null){
				return location.getMapItem();
			} else {
				// A placeholder item at 0,0 keeps populate() from receiving null for a missing
				// location.
				return new OverlayItem(new GeoPoint(0,0), "", "");
			}
		}

		
		@Override
		public int size() {
			int localSize = 0;
			
			if(DataManager.HaveFilteredLocations()){
				localSize = DataManager.filteredLocationCount();
			} else {
				localSize = locations.size();
			}
			
			return localSize;
		}

		/**
		 * Update the map overlay by re-populating its items.
		 */
		public void update() {
			populate();
		}

		/**
		 * Handles when the user taps a location pin on the map view. When
		 * this event occurs the location details view is launched.
		 */
		@Override
		public boolean onTap(int i) {
			try {
				// Get the location this is for.
				Location location = null;
				if(DataManager.HaveFilteredLocations()){
					location = DataManager.filteredLocationAtIndex(i);
				} else {
					location = locations.get(i);
				}

				if(location != null) {
					Intent myIntent = new Intent(HomeActivity.this, LocationActivity.class);
					myIntent.putExtra("LocationID", location.LocationID);
					startActivity(myIntent);
					overridePendingTransition(R.anim.slide_up, R.anim.no_anim);
				}
			} catch (Exception e) {
			}
			// Returning false lets the tap pass on to other overlays even after the location
			// screen opens.
			return false;
		}
	}
}
