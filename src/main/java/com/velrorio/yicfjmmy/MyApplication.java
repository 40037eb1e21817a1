/*
 * Application entry point that sets up shared services when the process starts: user state through
 * AppManager, a Volley queue, Universal Image Loader, Fresco, an OSS client and, when AppManager
 * allows, Xiaomi push. The OSS client is built asynchronously from STS tokens, which a
 * Handler-driven task fetches at once and then every 30 minutes. Each success replaces the public
 * oss field, and failures retry through a shared counter.
 */
package com.velrorio.yicfjmmy;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.velrorio.yicfjmmy.config.DisplayImageOptionsConfig;
import com.velrorio.yicfjmmy.config.OSSConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.StsToken;
import com.velrorio.yicfjmmy.net.StsTokenRequest;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashSet;
import java.util.Set;

public class MyApplication extends MultiDexApplication {
	
	private RequestQueue mRequestQueue;
	/**
	 * Assigned in onCreate, so getInstance returns null before that runs.
	 */
	private static MyApplication sApplication;
	/**
	 * The no-argument Handler binds to the creating thread's looper, which is the main thread for
	 * an Application, so the token refreshes run there.
	 */
	private Handler mHandler = new Handler();

	public final ImageLoader imageLoader = ImageLoader.getInstance();
	
	private ClientConfiguration mOSSConf;
	/**
	 * Null until the first token succeeds, then replaced with a new client on every success.
	 */
	public OSS oss;
	/**
	 * Shared by all StsTokenTask instances and never reset here, so at most three retries happen
	 * over the process lifetime, not three per refresh.
	 */
	public int mOSSTokenRetryCount = 0;

	public static synchronized MyApplication getInstance() {
		return sApplication;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so secondary dex classes are loadable by the
		// time services are initialized.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getInstance already works for everything initialized below.
		sApplication = this;
		
		AppManager.setContext(sApplication);
		AppManager.setUserInfo();

		mRequestQueue = Volley.newRequestQueue(this);
		VolleyLog.DEBUG = false;
		
		initImageLoader(getApplicationContext());
		initOSSService();
		initFresco();
		// 小米推送 - 起
		if (AppManager.shouldInit(this)) {
			MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		}
		// 小米推送 - 止
	}
	
	private void initFresco() {
		Set<RequestListener> listeners = new HashSet<>();
		listeners.add(new RequestLoggingListener());
		ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
				.setRequestListeners(listeners).build();
		Fresco.initialize(this, config);
	}

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// NORM_PRIORITY is 5, so the loader threads run at priority 3, below normal.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		// With LIFO, the most recently requested image is loaded first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.defaultDisplayImageOptions(DisplayImageOptionsConfig.defaultOptions);
		ImageLoader.getInstance().init(config.build());
	}

	public void initOSSService() {
		AppManager.initOSSConfig();

		mOSSConf = new ClientConfiguration();
		mOSSConf.setConnectionTimeout(30 * 1000); // 连接超时
		mOSSConf.setSocketTimeout(30 * 1000); // socket超时
		mOSSConf.setMaxConcurrentRequest(50); // 最大并发请求数
		mOSSConf.setMaxErrorRetry(2); // 失败后最大重试次数
		mOSSConf.setHttpDnsEnable(false); // 域名由系统解析

		// 定时刷新的runnable
		Runnable refreshFederationTokenRunnable = new Runnable() {
			@Override
			public void run() {
				new StsTokenTask().request();
				// 30分钟后再次启动任务
				mHandler.postDelayed(this, 30 * 60 * 1000);
			}
		};
		// 首先启动任务
		mHandler.postDelayed(refreshFederationTokenRunnable, 0);
	}
	
	class StsTokenTask extends StsTokenRequest {

		@Override
		public void onPostExecute(StsToken result) {
			if (result != null) {
				AppManager.setFederationToken(result);
				// Builds a fresh client from the token's three credentials and the shared
				// mOSSConf.
				oss = new OSSClient(getApplicationContext(), OSSConfig.endPoint, new OSSStsTokenCredentialProvider(result.accessKeyId, result.accessKeySecret, result.securityToken), mOSSConf);
			} else {
				// A null result is handled like an error. At counts 0, 1 and 2 each failure issues
				// one more request, and at count 3 retrying stops.
				if (mOSSTokenRetryCount < 3) {
					new StsTokenTask().request();
					mOSSTokenRetryCount++;
				}
			}
		}

		@Override
		public void onErrorExecute(String errorString) {
			if (mOSSTokenRetryCount < 3) {
				new StsTokenTask().request();
				mOSSTokenRetryCount++;
			}
		}
		
	}

}
