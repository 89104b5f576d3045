/*
 * Custom view that paints the customer-facing order board. It places a logo on the right in
 * landscape or at the bottom in portrait, and fills the other half of the screen with a grid of
 * boxes, one per CustomerOrder. show supplies the list and asks for a redraw. onDraw recomputes
 * the grid and font sizes on every pass from the view's current size, then drawBox paints each
 * order's number and either its time or a finished label.
 */
package com.braredex.client.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.braredex.Util;
import com.braredex.client.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomerOrderView extends View {
    private List<CustomerOrder> orders = new ArrayList<>();
    /**
     * Both logos are decoded once per view instance in field initializers, which run after the
     * View constructor, so getResources is already usable.
     */
    Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.elementary_logo);
    Bitmap logoRotated = BitmapFactory.decodeResource(this.getResources(), R.drawable.elementary_logo_r);

    public CustomerOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Landscape or portrait
        boolean landscape = getWidth() > getHeight();
        // Padding scales with the long side; for example, a 1920 px wide landscape view gets 64
        // px.
        int padding = landscape ? getWidth() / 30 : getHeight() / 20;

        // Draw logo
        if (landscape) {
            canvas.drawBitmap(logoRotated,
                    getWidth() - logoRotated.getWidth() - padding,
                    getHeight() / 2 - logoRotated.getHeight() / 2,
                    new Paint()
            );
        } else {
            canvas.drawBitmap(logo,
                    getWidth() / 2 - logo.getWidth() / 2,
                    getHeight() - logo.getHeight() - padding,
                    new Paint()
            );
        }

        // With no orders, only the logo is drawn. Otherwise the grid has maxCount rows and twice
        // as many columns in landscape (the reverse in portrait), so it holds 2*maxCount² boxes,
        // always at least the order count. For example, 5 orders give ceil(sqrt(2.5)) = 2, a 2 by
        // 4 grid with 8 slots.
        if (orders.size() > 0) {
            // Maximum amount of orders either in the horizontal/vertical direction
            int maxCount = (int) Math.ceil(Math.sqrt(orders.size() / 2f));

            // Size of label
            int width, height;
            if (landscape) {
                // Landscape boxes share the width left of the logo and its padding, split into
                // 2*maxCount columns; integer division drops any remainder.
                width = (getWidth() - logoRotated.getWidth() - padding) / 2 / maxCount;
                height = getHeight() / maxCount;
            } else {
                width = getWidth() / maxCount;
                height = (getHeight() - logo.getHeight() - padding) / 2 / maxCount;
            }

            // Ideal order number font size
            float textSize = 150 * this.getResources().getDisplayMetrics().density;
            final String orderNumber = "000";
            TextPaint orderPaint = new TextPaint();
            orderPaint.setAntiAlias(true);
            orderPaint.setColor(Color.WHITE);
            // Steps the size down by 10 from 150 * density until "000" fits within three quarters
            // of the box width and half its height. If nothing fits, the paint keeps the last size
            // tried, which is at most 10.
            while (textSize > 0) {
                orderPaint.setTextSize(textSize);
                float textWidth = orderPaint.measureText(orderNumber);
                float textHeight = - orderPaint.ascent() + orderPaint.descent();
                if (textWidth < width * 3 / 4 && textHeight < height / 2) {
                    break;
                }
                textSize -= 10;
            }

            // Ideal date/time font size
            textSize = 150 * this.getResources().getDisplayMetrics().density;
            final String dateText = "23:00:00";
            TextPaint datePaint = new TextPaint();
            datePaint.setAntiAlias(true);
            datePaint.setColor(Color.WHITE);
            while (textSize > 0) {
                datePaint.setTextSize(textSize);
                float textWidth = datePaint.measureText(dateText);
                float textHeight = - datePaint.ascent() + datePaint.descent();
                // The time line gets the same width limit but only a quarter of the box height, so
                // the number and time together stay under three quarters of the box.
                if (textWidth < width * 3 / 4 && textHeight < height / 4) {
                    break;
                }
                textSize -= 10;
            }

            // Fills the grid row by row from this one iterator and leaves the labelled outer loop
            // as soon as the orders run out, so later slots stay empty.
            Iterator<CustomerOrder> orderIterator = orders.iterator();
            outer:
            for (int y = 0; y < maxCount * (landscape ? 1 : 2); ++y) {
                for (int x = 0; x < maxCount * (landscape ? 2 : 1); ++x) {
                    if (!orderIterator.hasNext()) {
                        break outer;
                    }
                    CustomerOrder order = orderIterator.next();
                    drawBox(canvas, x * width, y * height, width, height, order.getBillNumber(), Util.formatTime(order.getTimestamp()), orderPaint, datePaint, order.isFinished());
                }
            }
        }
    }

    /**
     * Finished orders get one fill colour and open orders another. The rectangle is inset 5 px on
     * every side, so neighbouring boxes show a 10 px gap.
     */
    private void drawBox(Canvas canvas, int x, int y, int width, int height, int number, String date, TextPaint paint, TextPaint date_paint, boolean finished) {
        Paint rectanglePaint = new Paint();
        if(finished)
        {
            rectanglePaint.setColor(Color.parseColor("#419C30"));
        }
        else
        {
            rectanglePaint.setColor(Color.parseColor("#698896"));
        }

        rectanglePaint.setStrokeWidth(10);
        canvas.drawRect(x + 5, y + 5, x + width - 5, y + height - 5, rectanglePaint);

        String orderNumber = Integer.toString(number);
        float textWidth = paint.measureText(orderNumber);
        float textHeight = - paint.ascent() + paint.descent();
        // Baseline of the order number; the second line is placed below it
        float baseline = y + textHeight;
        canvas.drawText(orderNumber,  x + width/2 - textWidth / 2, baseline, paint);

        // The second line sits one date-line height below the number's baseline, centred like the
        // number. It shows the formatted timestamp for open orders and the order_finished string
        // for finished ones.
        if(!finished)
        {
            textWidth = date_paint.measureText(date);
            textHeight = - date_paint.ascent() + date_paint.descent();
            canvas.drawText(date,  x + width/2 - textWidth / 2, baseline + textHeight, date_paint);
        }
        else
        {
            final String dateText = getResources().getString(R.string.order_finished);
            textWidth = date_paint.measureText(dateText);
            textHeight = - date_paint.ascent() + date_paint.descent();
            canvas.drawText(dateText,  x + width/2 - textWidth / 2, baseline + textHeight, date_paint);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it appear on the next
     * redraw; invalidate schedules onDraw.
     */
    public void show(List<CustomerOrder> orders) {
        this.orders = orders;
        this.invalidate();
    }

    // Redraw if needed
    public void refresh() {
        this.invalidate();
    }
}
