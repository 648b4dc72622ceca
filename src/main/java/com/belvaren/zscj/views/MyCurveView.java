/*
 * Draws a line chart on a fixed 0 to 15 vertical scale: labels 0, 5, 10 and 15 down the left,
 * labels 1 to 7 along the bottom, and one vertex per value in mPointsList, joined by straight
 * segments and marked with a dot and its value plus "h". onDraw recomputes all positions from the
 * measured size and padding, and the horizontal step is always a seventh of the padded width,
 * whatever the number of values. The setters replace the data or a paint colour and request a
 * redraw with postInvalidate.
 */
package com.belvaren.zscj.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belvaren.zscj.constants.TheApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义曲线图.
 */
public class MyCurveView extends View {

    //最小高度
    private int mMinHeight = TheApplication.getPxFromDp(190);

    //划线颜色
    private int mLineColor = Color.parseColor("#B1B1B1");

    //轴颜色
    private int mOrdinateColor = Color.WHITE;

    //顶点颜色
    private int mPointColor = Color.WHITE;

    //顶点集
    private List<Float> mPointsList = new ArrayList<>();

    //轴数值画笔
    private Paint mOrdinatePaint;

    //线画笔
    private Paint mLinePaint;

    //顶点画笔
    private Paint mPointPaint;

    //文字画笔
    private Paint mFontPaint;

    public MyCurveView(Context context) {
        this(context, null);
    }

    public MyCurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Until setPointsList is called, the chart shows seven zero values on the bottom line. Axis
     * label text is 16 sp.
     */
    public MyCurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //默认值
        mPointsList.add(0f);
        mPointsList.add(0f);
        mPointsList.add(0f);
        mPointsList.add(0f);
        mPointsList.add(0f);
        mPointsList.add(0f);
        mPointsList.add(0f);

        mFontPaint = new Paint();
        float pxFromSp = TheApplication.getPxFromSp(16);
        mFontPaint.setTextSize(pxFromSp);
        mFontPaint.setColor(Color.RED);
        mFontPaint.setAntiAlias(true);

        //ordinatePaint
        mOrdinatePaint = new Paint();
        mOrdinatePaint.setTextSize(pxFromSp);
        mOrdinatePaint.setColor(mOrdinateColor);
        mOrdinatePaint.setAntiAlias(true);

        //pointPaint
        mPointPaint = new Paint();
        mPointPaint.setColor(mPointColor);
        mPointPaint.setAntiAlias(true);

        //linePaint
        mLinePaint = new Paint();
        mLinePaint.setTextSize(TheApplication.getPxFromSp(8));
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(1.5f);
        mLinePaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int measuredHeight = getMeasuredHeight();

        int drawAreaHeight = measuredHeight - paddingTop - paddingBottom;


        // 绘制纵坐标
        float y = (drawAreaHeight - mOrdinatePaint.getTextSize()) / 3f;
        for (int i = 4; i > 0; i--) {
            String text = (i - 1) * 5 + "";
            canvas.drawText(text, paddingLeft, drawAreaHeight - (i - 1) * y, mOrdinatePaint);
        }

        // 绘制横坐标
        //7个格子
        int measuredWidth = getMeasuredWidth();
        int drawAreaWidth = measuredWidth - paddingLeft - paddingRight;
        // Integer division: 700 px gives 100 px per step, and label i+1 sits at paddingLeft +
        // (i+1)·100.
        int numWidth = drawAreaWidth / 7;
        for (int i = 0; i < 7; i++) {
            String text = (i + 1) + "";
            canvas.drawText(text, (i + 1) * numWidth + paddingLeft, drawAreaHeight, mOrdinatePaint);
        }

        //先求出对应与纵坐标
        float paddings = y * 3;
        int unit = 5;
        // Because paddings is 3y, startY works out to the text size, so 15 lands on the top
        // label's baseline; topSpace and the 5 px unit lift the zero line above the bottom labels.
        // With the numbers above, startY is 48, endY is 447 and totalSpace is 399.
        float topSpace = mOrdinatePaint.getTextSize();
        //纵坐标最大刻度对应的y值
        float startY = drawAreaHeight - paddings;
        //总的空间
        float totalSpace = drawAreaHeight - topSpace - unit - startY;
        //数值0对应的y值
        float endY = drawAreaHeight - topSpace - unit;
        //各顶点的x、y坐标
        float[] vertexCoords = new float[mPointsList.size() * 2];
        int t = 0;
        for (int i = 0; i < mPointsList.size(); i++) {
            // Each value is a fraction of 15: 7.5 gives 447 − 0.5·399 = 247.5. A value of 20 gives
            // −85, above startY, so it is pinned at the top padding plus half a text height;
            // negative values are not clamped and fall below the zero line.
            float pro = mPointsList.get(i) / 15f;
            //计算比例值结束的坐标值
            float cuPointY = endY - totalSpace * pro;
            //超出最大刻度时置于顶部
            if (cuPointY < startY) {
                cuPointY = paddingTop + mOrdinatePaint.getTextSize() / 2f;
            }

            // The label's x plus half the width of a digit, less 1 px, so each vertex sits over
            // the centre of its bottom label.
            vertexCoords[t] = (paddingLeft + mOrdinatePaint.measureText("1") / 2f - 1 + (i + 1) * numWidth);
            vertexCoords[t + 1] = cuPointY;
            t += 2;
        }

        //绘制画线
        int k = 0;
        // Each segment joins two neighbouring points; each step reads the pair at k and the next
        // pair at k + 2.
        for (int i = 0; i < mPointsList.size() - 1; i++) {
            float lineStartX = vertexCoords[k];
            float lineStartY = vertexCoords[k + 1];
            float lineEndX = vertexCoords[k + 2];
            float lineEndY = vertexCoords[k + 3];
            canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, mLinePaint);
            k += 2;

        }


        //画点
        for (int i = 0; i < vertexCoords.length; i += 2) {
            float pointX = vertexCoords[i];
            float pointY = vertexCoords[i + 1];
            canvas.drawCircle(pointX, pointY, 10, mPointPaint);
        }

        //文字
        int n = 0;
        for (int i = 0; i < mPointsList.size(); i++) {
            float value = mPointsList.get(i);
            value = (float) (value * 100.0) / 100;
            Paint areaPaint = new Paint();
            areaPaint.setTextSize(TheApplication.getPxFromSp(10));
            areaPaint.setColor(Color.WHITE);
            String txt = value + "h";
            float width = areaPaint.measureText(txt);
            // The value text is centred on its vertex, with its baseline 15 px above it.
            canvas.drawText(txt, vertexCoords[n] - width / 2f, vertexCoords[n + 1] - 15, areaPaint);
            n += 2;
        }

    }

    /**
     * The list itself is kept, not copied, so later changes to it appear on the next redraw;
     * postInvalidate allows calls off the UI thread. An empty list draws only the axes.
     */
    public void setPointsList(List<Float> pointsList) {
        this.mPointsList = pointsList;
        postInvalidate();
    }

    public void setPointColor(int pointColor) {
        mPointColor = pointColor;
        mPointPaint.setColor(mPointColor);
        mPointPaint.setAntiAlias(true);
        postInvalidate();
    }

    /**
     * Also resets the label text size to 16 sp.
     */
    public void setOrdinateColor(int ordinateColor) {
        mOrdinateColor = ordinateColor;
        float pxFromSp = TheApplication.getPxFromSp(16);
        mOrdinatePaint.setTextSize(pxFromSp);
        mOrdinatePaint.setColor(mOrdinateColor);
        mOrdinatePaint.setAntiAlias(true);
        postInvalidate();
    }

    public void setLineColor(int lineColor) {
        mLineColor = lineColor;
        mLinePaint.setTextSize(TheApplication.getPxFromSp(8));
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(1.5f);
        mLinePaint.setAntiAlias(true);
        postInvalidate();
    }
}
