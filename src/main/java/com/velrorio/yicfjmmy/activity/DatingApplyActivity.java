/*
 * Collects the fields of a dating request for the user whose id arrives in the user_id extra, then
 * submits them through AddDatingApplyRequest. Theme and duration come from list dialogs. The
 * address comes back from ShareLocationActivity through onActivityResult. The start time comes
 * from a two-wheel dialog, where moving the date wheel makes onValueChange rebuild the time
 * wheel's slots. The fields mPickerDates, mPickerTimes and mSelDate are rebuilt each time that
 * dialog opens and are shared by the wheel listener and the confirm button, so they must stay
 * aligned with the wheels' indexes.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.net.AddDatingApplyRequest;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.widget.utils.ProgressDialogUtils;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class DatingApplyActivity extends BaseActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    /**
     * 地址选择请求码
     */
    private static final int LOCATION_RESULT = 101;
    /**
     * 提前约会时间 2小时
     */
    private static final int AHEAD_TIME = 2;
    /**
     * 列表选择请求码 场景
     */
    private static final int SELECT_DATING_PROJECT = 201;
    /**
     * 列表选择请求码 时长
     */
    private static final int SELECT_TIME_LENGTH = 202;
    /**
     * Both wheels are taken fresh from the dialog layout each time the start-time dialog opens.
     * Until then they are null, so onValueChange and the confirm handler only run after
     * showDatingTimePickerDialog has assigned them.
     */
    private NumberPicker mDatePicker;
    private NumberPicker mTimePicker;
    private TextView mDatingProject, mStartTime, mAddress, mTimeLength;
    private RelativeLayout mDatingProjectLay, mStartTimeLay, mAddressLay, mTimeLengthLay;
    private FancyButton mDatingApply;
    /**
     * mUid is the target user read from the intent, and is 0 when the extra is missing.
     * mDatingTimeLength is the 1-based index of the chosen duration entry, and it is the value
     * sent to the server.
     */
    private int mUid, mDatingTimeLength;
    /**
     * Both stay 0.0 until a location result arrives, and the submit check treats 0.0 in either one
     * as no location chosen.
     */
    private double mLatitude, mLongitude;
    private TextView mLeaveMessage;
    private String mSelAddress;
    /**
     * Labels of the time wheel for the currently selected date, indexed by the wheel's value. The
     * confirm button reads the chosen slot from this list.
     */
    private List<String> mPickerTimes;
    /**
     * Date behind the date wheel's current position: the current moment for today, or midnight for
     * later days. The confirm button keeps its day and replaces its hour and minute.
     */
    private Date mSelDate;
    /**
     * Dates behind the date wheel, in the same order as its labels, so a wheel value indexes
     * straight into this list.
     */
    private List<Date> mPickerDates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating_apply);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // Views must be bound before setupEvent and setupData use them.
        setupViews();
        setupEvent();
        setupData();
    }

    /**
     * 描述: 初始化控件.
     */
    private void setupViews() {
        mDatingProjectLay = (RelativeLayout) findViewById(R.id.dating_project_lay);
        mDatingProject = (TextView) findViewById(R.id.dating_project);
        mStartTimeLay = (RelativeLayout) findViewById(R.id.start_time_lay);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mAddressLay = (RelativeLayout) findViewById(R.id.address_lay);
        mAddress = (TextView) findViewById(R.id.address);
        mDatingApply = (FancyButton) findViewById(R.id.dating_apply);
        mTimeLength = (TextView) findViewById(R.id.time_length);
        mTimeLengthLay = (RelativeLayout) findViewById(R.id.time_length_lay);
        mLeaveMessage = (TextView) findViewById(R.id.leave_message);
    }

    /**
     * 描述: 初始化事件监听器.
     */
    private void setupEvent() {
        mDatingProjectLay.setOnClickListener(this);
        mStartTimeLay.setOnClickListener(this);
        mAddressLay.setOnClickListener(this);
        mTimeLengthLay.setOnClickListener(this);
        mDatingApply.setOnClickListener(this);
    }

    /**
     * 描述: 程序逻辑初始化.
     */
    private void setupData() {
        mUid = getIntent().getIntExtra("user_id", 0);
        mDatingProject.setText(getResources().getStringArray(R.array.dating_project)[0]);
        // The default duration shows entry 1 of the array and stores 2, which matches the which +
        // 1 rule in showSelDialog.
        mTimeLength.setText(getResources().getStringArray(R.array.dating_time_length)[1]);
        mDatingTimeLength = 2;
        // The default start time is tomorrow at 10:00. Seconds keep the current value but are
        // dropped by the minute format.
        Calendar c = Calendar.getInstance();
        //增加一天
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        mStartTime.setText(DateUtil.formatDateByFormat(c.getTime(), DateUtil.TIMESTAMP_MINUTE));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dating_apply:
                // A location counts as chosen only when both coordinates are non-zero and an
                // address label is set. Otherwise a hint toast is shown and nothing is sent.
                if (mLatitude == 0.0 || mLongitude == 0.0 || TextUtils.isEmpty(mSelAddress)) {
                    ToastUtil.showMessage(R.string.dating_location_sel_tips);
                } else {
                    // With no user id (0) the click does nothing. The start time is re-parsed from
                    // the label text, so the label must stay in TIMESTAMP_MINUTE format to
                    // round-trip.
                    if (mUid != 0) {
                        ProgressDialogUtils.instance(this).show(R.string.dialog_request_submit_data);
                        new AddDatingApplyTask().request(mUid, mLeaveMessage.getText().toString(), mDatingProject.getText().toString(), DateUtil.parseDate(mStartTime.getText().toString(), DateUtil.TIMESTAMP_MINUTE).getTime(), mDatingTimeLength, mSelAddress, mLongitude, mLatitude);
                    }
                }
                break;
            case R.id.dating_project_lay:
                showSelDialog(R.string.dating_project, getResources().getStringArray(R.array.dating_project), SELECT_DATING_PROJECT);
                break;
            case R.id.start_time_lay:
                Calendar c = Calendar.getInstance();
                List<String> ds = new ArrayList<String>();
                mPickerDates = new ArrayList<Date>();
                mPickerTimes = new ArrayList<String>();
                // Builds up to seven days starting today. Day 0 keeps the current time of day so
                // getDatingTime can offer slots from two hours ahead, while days 1 to 6 are moved
                // to midnight.
                for (int i = 0; i < 7; i++) {
                    if (i != 0) {
                        //增加一天
                        c.add(Calendar.DAY_OF_MONTH, 1);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                    }
                    // 当天过晚时已无可选时间, 只跳过当天
                    if (i != 0 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 22) {
                        // At 21:40 the hour 21 is below 22, so today is listed and getDatingTime
                        // gives 23:00 and 23:30. At 22:05 today is skipped, because hour + 2 would
                        // reach 24 and leave no slot, so the first entry becomes tomorrow.
                        ds.add(DateUtil.formatDateByFormat(c.getTime(), DateUtil.CHINA_MONTH_DAY_PATTERN));
                        mPickerDates.add(c.getTime());
                    }
                }
                // The time wheel starts with the slots of the first listed date, and mSelDate is
                // set to match it, because onValueChange only fires when the user moves the date
                // wheel.
                if (mPickerDates != null && mPickerDates.size() > 0) {
                    String[] dates = new String[ds.size()];
                    dates = ds.toArray(dates);
                    String[] times = getDatingTime(mPickerDates.get(0));
                    mPickerTimes = Arrays.asList(times);
                    mSelDate = mPickerDates.get(0);
                    showDatingTimePickerDialog(dates, times);
                }
                break;
            case R.id.time_length_lay:
                showSelDialog(R.string.time_length, getResources().getStringArray(R.array.dating_time_length), SELECT_TIME_LENGTH);
                break;
            case R.id.address_lay:
                // The location screen's result arrives in onActivityResult under LOCATION_RESULT.
                Intent intent = new Intent();
                intent.setClass(this, ShareLocationActivity.class);
                startActivityForResult(intent, LOCATION_RESULT);
                break;
            default:
                break;
        }
    }

    /**
     * 描述: 根据数据获取滚轮的数据.
     *
     * @param d
     */
    private String[] getDatingTime(Date d) {
        // Reads the current year and day of month before setTime replaces the calendar's time with
        // d. It then compares them with d's fields to decide which slot list to build.
        Calendar timeCal = Calendar.getInstance();
        int year = timeCal.get(Calendar.YEAR);
        int month = timeCal.get(Calendar.DATE);
        int date = timeCal.get(Calendar.DATE);
        timeCal.setTime(d);
        List<String> times = new ArrayList<String>();
        // For today, slots start AHEAD_TIME hours past the current hour, on the hour and half
        // hour, up to 23:30. At 15:10, for example, the list runs 17:00, 17:30 … 23:30, which is
        // 14 entries.
        if (year == timeCal.get(Calendar.YEAR) && month == timeCal.get(Calendar.DATE) && date == timeCal.get(Calendar.DATE)) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            for (int i = (hour + AHEAD_TIME); i < 24; i++) {
                timeCal.set(Calendar.HOUR_OF_DAY, i);
                timeCal.set(Calendar.MINUTE, 0);
                times.add(DateUtil.formatDateByFormat(timeCal.getTime(), DateUtil.TIMESTAMP_HOUR_MINUTE));
                timeCal.set(Calendar.MINUTE, 30);
                times.add(DateUtil.formatDateByFormat(timeCal.getTime(), DateUtil.TIMESTAMP_HOUR_MINUTE));
            }
        } else {
            // Other days get all 48 half-hour slots from 00:00 to 23:30.
            timeCal.set(Calendar.HOUR_OF_DAY, 0);
            for (int i = 0; i < 24; i++) {
                timeCal.set(Calendar.HOUR_OF_DAY, i);
                timeCal.set(Calendar.MINUTE, 0);
                times.add(DateUtil.formatDateByFormat(timeCal.getTime(), DateUtil.TIMESTAMP_HOUR_MINUTE));
                timeCal.set(Calendar.MINUTE, 30);
                times.add(DateUtil.formatDateByFormat(timeCal.getTime(), DateUtil.TIMESTAMP_HOUR_MINUTE));
            }
        }
        String[] timeArray = new String[times.size()];
        timeArray = times.toArray(timeArray);
        return timeArray;
    }

    /**
     * 描述： 描述: 选择约会时间.
     *
     * @param dates
     * @param times
     */
    private void showDatingTimePickerDialog(final String[] dates, final String[] times) {

        try {
            // The dialog layout is inflated anew on each call and the wheel fields are overwritten
            // with its pickers, so the listeners registered here act on the visible dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dating_time);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_dating_time_picker, null);
            mDatePicker = (NumberPicker) view.findViewById(R.id.date_picker);
            mTimePicker = (NumberPicker) view.findViewById(R.id.time_picker);
            // Listeners are attached before initNumberPicker sets the values. Only changes on the
            // date wheel are acted on in onValueChange.
            mDatePicker.setOnValueChangedListener(this);
            mTimePicker.setOnValueChangedListener(this);
            initNumberPicker(dates, mDatePicker);
            initNumberPicker(times, mTimePicker);
            builder.setView(view);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Maps the time wheel's index to its label and parses only hour and minute
                        // from it. Those are written onto mSelDate's day with seconds and
                        // milliseconds zeroed, so picking 18:30 on the third listed date gives
                        // that date at 18:30:00.000.
                        String value = mPickerTimes.get(mTimePicker.getValue());
                        Date t = DateUtil.parseDate(value, DateUtil.TIMESTAMP_HOUR_MINUTE);
                        Calendar tc = Calendar.getInstance();
                        tc.setTime(t);

                        Calendar dc = Calendar.getInstance();
                        dc.setTime(mSelDate);
                        dc.set(Calendar.HOUR_OF_DAY, tc.get(Calendar.HOUR_OF_DAY));
                        dc.set(Calendar.MINUTE, tc.get(Calendar.MINUTE));
                        dc.set(Calendar.SECOND, 0);
                        dc.set(Calendar.MILLISECOND, 0);
                        mStartTime.setText(DateUtil.formatDateByFormat(dc.getTime(), DateUtil.TIMESTAMP_MINUTE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        switch (picker.getId()) {
            case R.id.date_picker:
                // newVal indexes mPickerDates, which holds the same dates in the same order as the
                // wheel labels.
                Date date = mPickerDates.get(newVal);
                String[] times = getDatingTime(date);
                if (times != null) {
                    mPickerTimes = Arrays.asList(times);
                    // The order of the two calls keeps the label array at least as long as the
                    // wheel's range at each step: when growing, the labels go in first; when
                    // shrinking, the maximum drops first. Moving from today at 20:00 (4 slots, max
                    // 3) to tomorrow (48 slots) sets the labels, then max 47.
                    if ((mPickerTimes.size() - 1) > mTimePicker.getMaxValue()) {
                        mTimePicker.setDisplayedValues(times);
                        mTimePicker.setMaxValue(times.length - 1);
                    } else {
                        mTimePicker.setMaxValue(times.length - 1);
                        mTimePicker.setDisplayedValues(times);
                    }
                    // mSelDate is updated last so the confirm button combines the chosen slot with
                    // the date now shown.
                    mSelDate = date;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 描述： 描述: 初始化滚轮选择器.
     *
     * @param data
     *            选择数据
     * @param np
     *            滚轮选择器
     */
    private void initNumberPicker(String[] data, NumberPicker np) {
        try {
            // The range is set before the labels so it matches their count. Callers pass at least
            // one entry, since today is only listed while it has slots and other days have 48.
            np.setMinValue(0);
            np.setMaxValue(data.length - 1);
            np.setValue(0);
            np.setDisplayedValues(data);
            // Holding an arrow steps the wheel once per 1000 ms.
            np.setOnLongPressUpdateInterval(1000);
            setNumberPickerDividerColor(np);
            setNumberPickerTextColor(np, getResources().getColor(R.color.theme_primary));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述： 描述: 设置分隔线透明色.
     *
     * @param numberPicker
     */
    private void setNumberPickerDividerColor(NumberPicker numberPicker) {
        try {
            // Looks up the wheel's private divider drawable by name and replaces it with a
            // transparent ColorDrawable. If no field has that name, the loop finds nothing and the
            // divider stays as it is.
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field pf : pickerFields) {
                if (pf.getName().equals("mSelectionDivider")) {
                    pf.setAccessible(true);
                    try {
                        pf.set(numberPicker, new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    // Stops after the first field with that name.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 描述： 描述: 设置滚轮文字颜色.
     *
     * @param numberPicker
     *            滚轮选择器
     * @param color
     *            文字颜色
     * @return 设置是否成功
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {

        boolean result = false;
        try {
            // Colours both the private paint used to draw the wheel's rows and the EditText child
            // showing the current value, then redraws. Returns true only if an EditText child was
            // found and both were set; returns false if reflection failed or there was no such
            // child.
            final int count = numberPicker.getChildCount();

            for (int i = 0; i < count; i++) {
                View child = numberPicker.getChildAt(i);

                if (child instanceof EditText) {
                    try {
                        Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                        selectorWheelPaintField.setAccessible(true);
                        ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                        ((EditText) child).setTextColor(color);
                        numberPicker.invalidate();
                        result = true;
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 描述：
     * 描述: 选择列表.
     *
     * @param titleId
     * @param data
     * @param type
     */
    private void showSelDialog(int titleId, final String[] data,final int type){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleId);
            builder.setItems(data, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // type tells which field the chosen row fills. For the duration, the stored
                    // value is the 1-based row, so the first entry stores 1 and the third stores
                    // 3.
                    if (type == SELECT_DATING_PROJECT) {
                        mDatingProject.setText(data[which]);
                    } else if (type == SELECT_TIME_LENGTH) {
                        mTimeLength.setText(data[which]);
                        mDatingTimeLength = which + 1;
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results leave the earlier location untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case LOCATION_RESULT:
                    if(data != null){
                        // Missing coordinates fall back to 0.0, which the submit check treats as
                        // no location.
                        mLatitude = data.getDoubleExtra("latitude", 0.0);
                        mLongitude = data.getDoubleExtra("longitude", 0.0);
                        mSelAddress = data.getStringExtra("title_name");
                        // The title is replaced by the full address when it is empty or is the
                        // literal [位置] label.
                        if(TextUtils.isEmpty(mSelAddress) || mSelAddress.equals("[位置]")){
                            mSelAddress = data.getStringExtra("address");
                        }
                        mAddress.setText(mSelAddress);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @描述:约会请求.
     */
    class AddDatingApplyTask extends AddDatingApplyRequest {

        @Override
        public void onPostExecute(Integer result) {
            // On success the progress dialog closes, a toast confirms, and the screen finishes.
            ProgressDialogUtils.instance(DatingApplyActivity.this).dismiss();
            ToastUtil.showMessage(R.string.dating_apply_success);
            finish();
        }

        @Override
        public void onErrorExecute(String error) {
            // On error the form stays open with its values, so the request can be submitted again.
            ProgressDialogUtils.instance(DatingApplyActivity.this).dismiss();
            ToastUtil.showMessage(error);
        }
    }
}
