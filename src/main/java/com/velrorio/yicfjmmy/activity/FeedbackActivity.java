package com.velrorio.yicfjmmy.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.net.FeedbackRequest;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 意见反馈：提交成功后提示并关闭。
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        mContent = (EditText) findViewById(R.id.content);
        findViewById(R.id.submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            String content = mContent.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showMessage(R.string.feedback_empty_tips);
                return;
            }
            ProgressDialogUtils.instance(this).show(R.string.dialog_request_submit_data);
            new FeedbackTask().request(content);
        }
    }

    class FeedbackTask extends FeedbackRequest {
        @Override
        public void onPostExecute(Integer result) {
            ProgressDialogUtils.instance(FeedbackActivity.this).dismiss();
            ToastUtil.showMessage(R.string.feedback_success);
            finish();
        }

        @Override
        public void onErrorExecute(String error) {
            ProgressDialogUtils.instance(FeedbackActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
