/*
 * Custom view that draws four horizontal rows of up to 13 level bars, with INPUT and OUTPUT labels
 * at the left. The constructor fixes the content width from the screen width in dp and derives bar
 * width and spacing from it. setBandLevels clamps and scales four incoming values to bar counts
 * and invalidates, and onDraw then lays out each row's bars left to right from barStartX.
 * onMeasure always requests that computed width and a 160 dp height.
 */
package com.lanretra.wifiamplifier.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanretra.wifiamplifier.R;

public class CustomEQView extends View {



    /**
     * Field initializers run before this body, so barStartX and maxWidthDp already hold 125 and
     * 400 here.
     */
    public CustomEQView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.screenWidthDp = this.getScreenWidthDp();

        // Content width is the screen width capped at 400 dp, less 16 dp.
        if (screenWidthDp > this.maxWidthDp) {
            contentWidth = maxWidthDp - 16;
        }else{
            contentWidth = screenWidthDp - 16;
        };



        // Split the space right of the labels into 13 bar slots
        barWidth = ((int) ((contentWidth - 8 - barStartX)/13))-2;
        // Example: a 360 dp screen gives contentWidth 344 and a slot of (344 - 8 - 125) / 13 =
        // 16.23 dp, so barSpacing is 16.23 and barWidth is 16 - 2 = 14, leaving a gap between
        // bars.
        barSpacing =((contentWidth - 8 - barStartX)/13);


        //Bar level drawables:
        for (int i = 0; i < 13; i++) {
            // Each slot gets its own drawable set to level i, so a bar's index decides which item
            // of the level list it shows.
            barDrawables[i] = (getResources().getDrawable(R.drawable.input_indicator_level_list));
            barDrawables[i].setLevel(i);
        };


    }


    int bandOneLevel = 0;
    int bandTwoLevel = 0;
    int bandThreeLevel = 0;
    int bandFourLevel = 0;

    TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    Typeface labelTypeface = ResourcesCompat.getFont(getContext(), R.font.nunito);

    final int barStartX = 125; //bar starting point in x.

    int currentBarX = barStartX; //used as a buffer. Not intended to hold constant value.

    float contentWidth = 0;
    int barWidth = 0;
    float screenWidthDp = 0;
    float maxWidthDp = 400;

    float barSpacing;


    Drawable[] barDrawables = new Drawable[13];  //input_indicator_level_list

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Incoming measure specs are ignored; the size comes only from the constructor's width and
        // a fixed 160 dp height.
        int desiredWidth = (int) dpToPx(contentWidth);
        int desiredHeight = (int) dpToPx(160);

        int widthSize;
        int heightSize;

        widthSize = View.MeasureSpec.makeMeasureSpec(desiredWidth,View.MeasureSpec.EXACTLY);

        heightSize = View.MeasureSpec.makeMeasureSpec(desiredHeight,View.MeasureSpec.EXACTLY);

        setMeasuredDimension(widthSize, heightSize);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        //EQ bar drawing and layout
        currentBarX = barStartX;

        // Rows span y 10-38, 42-70, 90-118 and 122-150 dp. currentBarX is an int, so each step
        // truncates: 125 + 16.23 becomes 141, then 157.
        for (int i=0; i < bandOneLevel; i++) {
            barDrawables[i].setBounds((int) dpToPx(currentBarX), (int) dpToPx(10), (int) dpToPx(currentBarX + barWidth), (int) dpToPx(38));
            barDrawables[i].draw(canvas);
            currentBarX = (int) (currentBarX + barSpacing);
        }

        currentBarX = barStartX;

        for (int i=0; i < bandTwoLevel; i++) {
            barDrawables[i].setBounds((int) dpToPx(currentBarX), (int) dpToPx(42), (int) dpToPx(currentBarX + barWidth), (int) dpToPx(70));
            barDrawables[i].draw(canvas);
            currentBarX = (int) (currentBarX + barSpacing);
        }

        currentBarX = barStartX;

        for (int i=0; i < bandThreeLevel; i++) {
            barDrawables[i].setBounds((int) dpToPx(currentBarX), (int) dpToPx(90), (int) dpToPx(currentBarX + barWidth), (int) dpToPx(118));
            barDrawables[i].draw(canvas);
            currentBarX = (int) (currentBarX + barSpacing);
        }

        currentBarX = barStartX;

        for (int i=0; i < bandFourLevel; i++) {
            barDrawables[i].setBounds((int) dpToPx(currentBarX), (int) dpToPx(122), (int) dpToPx(currentBarX + barWidth), (int) dpToPx(150));
            barDrawables[i].draw(canvas);
            currentBarX = (int) (currentBarX + barSpacing);
        }


        //Labels
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(spToPx(16));
        labelPaint.setTypeface(labelTypeface);

        // Both labels sit at x 25 dp, with baselines at 45 and 125 dp, beside the upper and lower
        // pair of rows.
        canvas.drawText("INPUT",
                dpToPx(25),
                dpToPx(11+34),
                labelPaint);

        canvas.drawText("OUTPUT",
                dpToPx(25),
                dpToPx(40 + 80 + 5),
                labelPaint);
    }


    public void setBandLevels(int bandOne, int bandTwo, int bandThree, int bandFour) {

        //Values are clamped to [-500, 0]
        bandOne = Math.max(Math.min(bandOne, 0), -500);
        bandTwo = Math.max(Math.min(bandTwo, 0), -500);
        bandThree = Math.max(Math.min(bandThree, 0), -500);
        bandFour = Math.max(Math.min(bandFour, 0), -500);

        //Map -500..0 onto 0..13 bars
        bandOne = (13) - (bandOne / -38);
        // Integer division by -38 counts whole 38-unit steps below zero: 0 gives 13 bars, -100
        // gives 13 - 2 = 11, and -494 to -500 give 0, so levels stay within the 13 drawables.
        bandTwo = (13) - (bandTwo / -38);
        bandThree = (13) - (bandThree / -38);
        bandFour = (13) - (bandFour / -38);

        this.bandOneLevel = bandOne;
        this.bandTwoLevel = bandTwo;
        this.bandThreeLevel = bandThree;
        this.bandFourLevel = bandFour;

        invalidate();
    }


    // convert SP to pixel
    public static float spToPx(float sp) {
        return sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    // convert DP to pixel
    public static float dpToPx(float dp) {
        // Uses the system display metrics, not the view's context; densityDpi / 160 is the density
        // scale, e.g. 2.0 at 320 dpi.
        return  dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }


    public float getScreenWidthDp() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }
}
