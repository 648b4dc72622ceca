/*
 * Month calendar view: a weekday header over a 6x7 grid of day cells for the selected year and
 * month. Navigation changes mSelYear and mSelMonth and redraws. onDraw marks dates found in
 * mDaysHasThingList, rings the selected day and colors today. A tap within touch slop on a day
 * cell reports raw coordinates to OnItemSelectListener. The listener is then expected to call
 * doClickAction, which maps the coordinates back to a day through dayAt, stores it and returns it
 * as yyyy-MM-dd.
 */
package com.belvaren.zscj.views.datePicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 月历: 第一行为星期, 下面6行日期. 列表中的日期(yyyy-MM-dd)画实心圆标记,
 * 点击某天时把坐标交给 OnItemSelectListener, 再由 doClickAction 换成日期.
 */
public class MonthDateView extends View {

    public interface OnItemSelectListener {
        void onItemSelect(int x, int y);
    }

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int ROWS = 6;

    private int mSelYear;
    private int mSelMonth; //0-11
    private int mSelDay;
    /**
     * Today is read once at construction and used only to color today's number.
     */
    private final int mTodayYear;
    private final int mTodayMonth;
    private final int mTodayDay;

    /**
     * Holds the caller's list itself, so later changes to it show on the next redraw.
     */
    private List<String> mDaysHasThingList = new ArrayList<String>();
    private TextView mTextView;
    private OnItemSelectListener mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public MonthDateView(Context context) {
        this(context, null);
    }

    public MonthDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Calendar c = Calendar.getInstance();
        mTodayYear = mSelYear = c.get(Calendar.YEAR);
        mTodayMonth = mSelMonth = c.get(Calendar.MONTH);
        mTodayDay = mSelDay = c.get(Calendar.DAY_OF_MONTH);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 要标记的日期, 格式 yyyy-MM-dd.
     */
    public void setDaysHasThingList(List<String> list) {
        // null becomes an empty list so onDraw can always call contains.
        mDaysHasThingList = list == null ? new ArrayList<String>() : list;
        invalidate();
    }

    /**
     * 显示当前年月的TextView.
     */
    public void setTextView(TextView textView) {
        mTextView = textView;
        updateTitle();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mListener = listener;
    }

    /**
     * 上一个月.
     */
    public void onLeftClick() {
        // January steps back to December of the previous year; onRightClick does the mirror step.
        if (mSelMonth == 0) {
            mSelYear--;
            mSelMonth = 11;
        } else {
            mSelMonth--;
        }
        monthChanged();
    }

    /**
     * 下一个月.
     */
    public void onRightClick() {
        if (mSelMonth == 11) {
            mSelYear++;
            mSelMonth = 0;
        } else {
            mSelMonth++;
        }
        monthChanged();
    }

    /**
     * 选中坐标处的日期并返回 yyyy-MM-dd; 坐标不在本月日期上时返回原来选中的日期.
     */
    public String doClickAction(int x, int y) {
        int day = dayAt(x, y);
        if (day > 0) {
            mSelDay = day;
            invalidate();
        }
        return format(mSelYear, mSelMonth, mSelDay);
    }

    private void monthChanged() {
        // Keeps the selected day valid for the new month. For example, day 31 moving into a 28-day
        // February becomes 28.
        mSelDay = Math.min(mSelDay, daysInMonth());
        updateTitle();
        invalidate();
    }

    private void updateTitle() {
        if (mTextView != null) {
            mTextView.setText(mSelYear + "年" + (mSelMonth + 1) + "月");
        }
    }

    private static String format(int year, int month, int day) {
        // month is 0-based here, hence the +1. Locale.US keeps ASCII digits so the strings match
        // the list entries; 2024, 0, 5 gives 2024-01-05.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    private int daysInMonth() {
        Calendar c = Calendar.getInstance();
        // clear() resets the time fields from getInstance, so only the set year, month and day
        // count.
        c.clear();
        c.set(mSelYear, mSelMonth, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    //本月1号是星期几, 0为星期日
    private int firstWeekday() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mSelYear, mSelMonth, 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives day 1's column under
        // WEEK.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private float headerHeight() {
        return 30 * mDensity;
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        // The rows share the height left under the header evenly.
        return (getHeight() - headerHeight()) / ROWS;
    }

    //坐标处的日期, 不在本月日期上为0
    private int dayAt(float x, float y) {
        if (y < headerHeight() || x < 0 || x >= getWidth()) {
            return 0;
        }
        int col = (int) (x / cellWidth());
        int row = (int) ((y - headerHeight()) / cellHeight());
        // Cells are numbered row by row, counting from day 1's column. With day 1 on Wednesday
        // (3), row 1 column 0 gives 7 + 0 - 3 + 1 = 5. Cells before day 1 or after the last day
        // give 0.
        int day = row * 7 + col - firstWeekday() + 1;
        return day >= 1 && day <= daysInMonth() ? day : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the view takes 320 dp; otherwise it takes the full offered width.
        // The height asks for the header plus six 40 dp rows, then resolveSize fits it to the
        // parent's spec.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (320 * mDensity) : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (headerHeight() + ROWS * 40 * mDensity);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = cellWidth();
        float ch = cellHeight();
        float hh = headerHeight();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(14 * mDensity);
        mPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            // Subtracting half of ascent plus descent centers the text vertically on the given y.
            canvas.drawText(WEEK[i], cw * i + cw / 2, hh / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
        int first = firstWeekday();
        int days = daysInMonth();
        // Circles fit inside the cell with a 4 dp margin.
        float radius = Math.min(cw, ch) / 2 - 4 * mDensity;
        for (int day = 1; day <= days; day++) {
            // cell is the grid index, with column cell % 7 and row cell / 7.
            int cell = first + day - 1;
            float cx = cw * (cell % 7) + cw / 2;
            float cy = hh + ch * (cell / 7) + ch / 2;
            boolean marked = mDaysHasThingList.contains(format(mSelYear, mSelMonth, day));
            boolean today = mSelYear == mTodayYear && mSelMonth == mTodayMonth && day == mTodayDay;
            if (marked) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.parseColor("#E53935"));
                canvas.drawCircle(cx, cy, radius, mPaint);
            }
            if (day == mSelDay) {
                //选中的日期画圆圈
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(1.5f * mDensity);
                mPaint.setColor(Color.parseColor("#43A047"));
                canvas.drawCircle(cx, cy, radius, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            // Marked days draw white text on their filled circle. Otherwise today uses the mark
            // color and other days the dark text color.
            mPaint.setColor(marked ? Color.WHITE : today ? Color.parseColor("#E53935") : Color.parseColor("#333333"));
            canvas.drawText(String.valueOf(day), cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Consuming ACTION_DOWN is what delivers the matching ACTION_UP here.
                return true;
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                float y = event.getY();
                // Counts as a tap only if the finger moved less than the touch slop on both axes
                // and lifted on a day of this month.
                if (Math.abs(x - mDownX) < mTouchSlop && Math.abs(y - mDownY) < mTouchSlop
                        && dayAt(x, y) > 0 && mListener != null) {
                    mListener.onItemSelect((int) x, (int) y);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
