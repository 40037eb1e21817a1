/*
 * Shows a list of flowers that the current user can send to another user, whose User object
 * arrives as the "user" intent extra. setupData fills the list from the flowers held by
 * AppManager, or asks the server for them when none are held. Choosing a flower calls onHandsel,
 * which shows a wait dialog and starts a send request. SendFlowerResultTask then closes the dialog
 * and either reports success, updates the client user's coin balance, or offers a recharge dialog.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.adapter.FlowerShopAdapter;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.material.widget.CircularProgress;
import com.velrorio.yicfjmmy.model.Flower;
import com.velrorio.yicfjmmy.model.SendFlowerResult;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AllFlowerRequest;
import com.velrorio.yicfjmmy.net.SendFlowerResultRequest;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * (花店界面)
 */
public class FlowerShopActivity extends BaseActivity {
	/**
	 * Recipient of every flower sent here, read from the intent in setupData; its uid goes into
	 * each send request.
	 */
	private User mUser;
	private RecyclerView mRecyclerView;
	private CircularProgress mProgressBar;
	/**
	 * Backing list given to the adapter; both load paths add to this same list rather than
	 * replacing it.
	 */
	private List<Flower> mFlowers;
	private FlowerShopAdapter mFlowerShopAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flower_shop);
		Toolbar toolbar = getActionBarToolbar();
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.mipmap.ic_up);
		}
		setupViews();
		setupData();
	}

	private void setupViews() {
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mProgressBar = (CircularProgress) findViewById(R.id.progress_bar);
	}

	private void setupData() {
		mUser = (User) getIntent().getSerializableExtra("user");
		mFlowers = new ArrayList<Flower>();
		mFlowerShopAdapter = new FlowerShopAdapter(this, mFlowers, mUser) {
			// Runs when a flower is chosen in the adapter; the wait dialog stays up until
			// SendFlowerResultTask's success or error callback dismisses it.
			@Override
			public void onHandsel(Flower flower) {
				// requestHandselFlower
				ProgressDialogUtils.instance(FlowerShopActivity.this).show(
						R.string.dialog_please_wait);
				new SendFlowerResultTask().request(flower.id, mUser.uid);
			}
		};
		mRecyclerView.setAdapter(mFlowerShopAdapter);

		// A non-empty list from AppManager is shown at once and no request is made; a null or
		// empty one falls through to the server request.
		if (AppManager.getFlower() != null
				&& AppManager.getFlower().size() > 0) {
			mProgressBar.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
			mFlowers.addAll(AppManager.getFlower());
		} else {
			// requestAllFlowerVariety
			new AllFlowerVarietyTask().request();
		}
	}

	class AllFlowerVarietyTask extends AllFlowerRequest {

		@Override
		public void onPostExecute(List<Flower> flowers) {
			// A null or empty reply leaves the progress bar showing and the list unchanged.
			if (flowers != null && flowers.size() > 0) {
				mProgressBar.setVisibility(View.GONE);
				mRecyclerView.setVisibility(View.VISIBLE);
				mFlowers.clear();
				mFlowers.addAll(flowers);
				mFlowerShopAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onErrorExecute(String error) {
			ToastUtil.showMessage(error);
		}

	}

	class SendFlowerResultTask extends SendFlowerResultRequest {
		@Override
		public void onPostExecute(SendFlowerResult sendFlowerResult) {
			ProgressDialogUtils.instance(FlowerShopActivity.this).dismiss();
			if (sendFlowerResult != null) {
				// When the client user's channelStatus is 1 or the avoid-city preference is set,
				// any non-null result counts as success, and the code and balance are not read.
				if (AppManager.getClientUser().channelStatus == 1
						|| PreferencesUtils.getIsAvoidCity(FlowerShopActivity.this)) {
					ToastUtil.showMessage(R.string.send_flower_success);
				} else {
					// Otherwise code 0 means sent, and surplus becomes the client user's new
					// beansCoinNum; code 1 opens the recharge dialog; any other code shows
					// nothing.
					if (sendFlowerResult.code == 0) {
						ToastUtil.showMessage(R.string.send_flower_success);
						AppManager.getClientUser().beansCoinNum = sendFlowerResult.surplus;
					} else if (sendFlowerResult.code == 1) {
						showNoBeansCoinDialog();
					}
				}
			}
		}

		@Override
		public void onErrorExecute(String error) {
			ProgressDialogUtils.instance(FlowerShopActivity.this).dismiss();
			ToastUtil.showMessage(error);
		}
	}

	/**
	 * 
	 * (显示余额不足对话框)
	 */
	private void showNoBeansCoinDialog() {
		// Cancel only closes the dialog, while recharge opens MyBeansCoinActivity; any exception
		// while building or showing it is printed and swallowed.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tips);
			builder.setMessage(R.string.no_beans_coin_recharge_tips);
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.recharge,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(FlowerShopActivity.this,
									MyBeansCoinActivity.class);
							startActivity(intent);
						}
					});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
