/*
 * Animates a loading indicator: fifteen side-by-side vertical bars in random colours and heights,
 * centred in the view, with the caption "努力加载中.." below them. The colours and heights are drawn
 * afresh on every onDraw, and a timer started on attach calls postInvalidate every 150 ms, so the
 * bars change on each repaint. Detaching cancels the timer.
 */
package com.belvaren.zscj.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belvaren.zscj.constants.TheApplication;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义加载指示view.
 */
public class MyLoadingView extends View {

    //绘制区域的高度
    private int drawAreaHeight = TheApplication.getPxFromDp(50);
    //绘制区域的宽度
    private int drawAreaWidth = TheApplication.getPxFromDp(60);

    //彩色竖线的颜色
    private int[] colors = new int[]{
            Color.GRAY,
            Color.BLACK,
            Color.parseColor("#E4F0FF"),
            Color.parseColor("#F19C0A")
    };

    private Paint mTextPaint = new Paint();

    private Timer timer;

    public MyLoadingView(Context context) {
        this(context, null);
    }

    public MyLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This view runs its own 150ms repaint timer while it is attached to a window.
     */
    public MyLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextSize(TheApplication.getPxFromSp(14));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //启动定时刷新
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //重绘
                postInvalidate();
            }
        }, 0, 150);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //计算绘制区域
        int widthArea = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int heightArea = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // The bar group is centred in the padded area, offset by padding left and top.
        int startX = getPaddingLeft() + widthArea / 2 - drawAreaWidth / 2;
        // startY is the bottom edge of the bars, half the 50 dp group height below the centre;
        // bars grow upwards from it.
        int startY = getPaddingTop() + heightArea / 2 + drawAreaHeight / 2;

        //每个宽度
        int itemWidth = drawAreaWidth / 15;
        Paint linePaint = new Paint();
        Random random = new Random();
        for (int i = 0; i < 15; i++) {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(itemWidth);

            int choiceColor = random.nextInt(colors.length);
            linePaint.setColor(colors[choiceColor]);

            // Heights fall in [0, drawAreaHeight), so no bar rises above the top of the group.
            int randHeight = random.nextInt(drawAreaHeight);

            canvas.drawLine(startX + itemWidth * i, startY, startX + itemWidth * i, startY - randHeight, linePaint);
        }
        //绘制文字
        String text = "努力加载中..";
        float textWidth = mTextPaint.measureText(text);
        // The width of one glyph is used as the caption's height; the baseline goes that far plus
        // 8 dp below the bars.
        float textHeight = mTextPaint.measureText("加");
        int gap = TheApplication.getPxFromDp(8);
        canvas.drawText(text, getPaddingLeft() + widthArea / 2 - textWidth / 2f, startY + textHeight + gap, mTextPaint);

    }
}
