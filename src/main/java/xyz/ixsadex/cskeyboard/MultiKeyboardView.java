/*
 * Keyboard view that paints custom backgrounds, icons and labels over the platform key rendering.
 * onDraw lets KeyboardView draw first, then gives every code in specialKeyCodes a background
 * chosen by mode plus a large label, and then adds per-code icons, backgrounds or labels. Text
 * sizes and mode are read once from styled attributes in the constructor. All three draw helpers
 * place their output at the key's position shifted by the view padding.
 */
package xyz.ixsadex.cskeyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.briralia.sclandroidclient.R;

import java.util.Arrays;
import java.util.List;

public class MultiKeyboardView extends KeyboardView {
    public Rect iconBounds = new Rect();
    public int textSize;
    public int textSizeLarge;
    public int mode;
    /**
     * Codes treated as special; isSpecialKey checks membership by linear scan.
     */
    public static int[] specialKeyCodes = {
            -6,
            -7,
            -1,
            -4,
            -2,
            -3,
            -11,
            -5,
            -12,
            -20,
            -21,
            -22,
            -15,
            -16,
            -17,
            -18,
            -19
    };

    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to nearest; e.g. 24dp at density 1.33 gives 31.92 +
        // 0.5, so 32 rather than 31.
        return (int) ((float) dp * density + 0.5f);
    }

    /**
     * 设置图标
     */
    public final void drawIcon(Keyboard.Key key, Canvas canvas, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        int drawableX = 0;
        int drawableY = 0;

        // 设置图标的大小
        int intrinsicWidth = dpToPx(24);
        int intrinsicHeight = dpToPx(24);

        // Reached only if the 24dp conversion gives zero; a missing side is then derived from the
        // drawable's aspect ratio, or its own size is used.
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            if (intrinsicWidth > 0) {
                intrinsicHeight = intrinsicWidth * drawableHeight / drawableWidth;
            } else if (intrinsicHeight > 0) {
                intrinsicWidth = intrinsicHeight * drawableWidth / drawableHeight;
            } else {
                intrinsicWidth = drawableWidth;
                intrinsicHeight = drawableHeight;
            }
        }
        // Shrinks to the key width with the drawable's aspect ratio; e.g. a 100x50 drawable in a
        // 40-wide key becomes 40x20.
        if (intrinsicWidth > key.width) {
            intrinsicHeight = key.width * drawableHeight / drawableWidth;
            intrinsicWidth = key.width;
        }
        // Runs after the width clamp, again using the drawable's ratio; e.g. a 50x100 drawable in
        // a 30-high key becomes 15x30.
        if (intrinsicHeight > key.height) {
            intrinsicWidth = drawableWidth * key.height / drawableHeight;
            intrinsicHeight = key.height;
        }

        // Centers the icon in the key; e.g. key x 100, width 80, a 66px icon and no padding give a
        // left edge of 107.
        drawableX = (key.width - intrinsicWidth) / 2 + key.x
                + getPaddingLeft();
        drawableY = (key.height - intrinsicHeight) / 2 + key.y
                + getPaddingTop();

        iconBounds.set(drawableX, drawableY, drawableX + intrinsicWidth, drawableY + intrinsicHeight);
        drawable.setBounds(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
        drawable.draw(canvas);
    }

    /**
     * 设置背景
     */
    public final void drawBackground(Keyboard.Key key, Canvas canvas, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        int[] states = key.getCurrentDrawableState();
        // Pressed or checked state is applied only when the first code is nonzero; a code-0 key
        // keeps the drawable's default state.
        if (key.codes[0] != 0) {
            drawable.setState(states);
        }
        drawable.setBounds(key.x + getPaddingLeft(), key.y + getPaddingTop(), key.x + key.width + getPaddingLeft(), key.y + key.height + getPaddingTop());
        drawable.draw(canvas);
    }

    /**
     * 设置文字
     *
     * @param engFormat 是否使用大号字体
     */
    public final void drawLabel(Keyboard.Key key, Canvas canvas, boolean engFormat) {
        if (key.label != null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextAlign(Paint.Align.CENTER);
            p.setFakeBoldText(false);
            if (engFormat) {
                p.setTextSize(textSizeLarge);
            } else {
                p.setTextSize(textSize);
            }

            // Key -13 has white text normally and black while pressed; every other key is black.
            if (key.codes[0] == -13) {
                if (key.pressed) {
                    p.setColor(Color.BLACK);
                } else {
                    p.setColor(Color.WHITE);
                }
            } else {
                p.setColor(Color.BLACK);
            }
            // x is the key's center since the Paint is center-aligned; y drops from the key's
            // middle by half of size minus descent minus 6, e.g. size 40, descent 10, key y 0,
            // height 100 gives baseline 62.
            canvas.drawText(key.label.toString(), key.x + key.width / 2 + getPaddingLeft(), key.y + key.height / 2 + (p.getTextSize() - p.descent() - 6) / 2 + getPaddingTop(), p);
        }
    }

    public MultiKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9');
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultiKeyboardView, 0, 0);
        // Both sizes fall back to 14 pixels when the attribute is absent; mode defaults to 0, and
        // only 1 changes drawing.
        textSize = typedArray.getDimensionPixelSize(R.styleable.MultiKeyboardView_textSize, 14);
        textSizeLarge = typedArray.getDimensionPixelSize(R.styleable.MultiKeyboardView_textSizeLarge, 14);
        mode = typedArray.getInt(R.styleable.MultiKeyboardView_mode, 0);
        typedArray.recycle();
    }

    public final boolean isSpecialKey(int primaryCode) {
        for (int i : specialKeyCodes) {
            if (primaryCode == i) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Platform drawing runs first so each custom layer paints over it.
        super.onDraw(canvas);
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        Keyboard kb = getKeyboard();
        for (Keyboard.Key key : keys) {
            // In mode 1, -20, -5, -21 and -22 get the gray rounded background and other special
            // codes the confirm-style one; other modes use the generic special background.
            if (isSpecialKey(key.codes[0])) {
                if (mode == 1) {
                    if (key.codes[0] == -20 || key.codes[0] == -5 || key.codes[0] == -21 || key.codes[0] == -22) {
                        drawBackground(key, canvas, R.drawable.selector_keyboard_confirm_key_gray_corner4);
                    } else {
                        drawBackground(key, canvas, R.drawable.selector_keyboard_confirm_key_corner4);
                    }
                } else {
                    drawBackground(key, canvas, R.drawable.selector_keyboard_special_key_bg);
                }
                drawLabel(key, canvas, true);
            }

            // -5, -20 and -22 already have a background and label from the first pass, so only
            // their icon is added here.
            if (key.codes[0] == -5) {
                drawIcon(key, canvas, R.drawable.common_icon_click_keyboard_delete);
            } else if (key.codes[0] == -13) {
                // -13 is not in specialKeyCodes, so its background and label come only from this
                // branch.
                if (mode == 1) {
                    drawBackground(key, canvas, R.drawable.selector_keyboard_confirm_key_corner4);
                } else {
                    drawBackground(key, canvas, R.drawable.selector_keyboard_confirm_key_bg);
                }
                drawLabel(key, canvas, true);
            } else if (key.codes[0] == -20) {
                if (kb.isShifted()) {
                    drawIcon(key, canvas, R.drawable.common_icon_click_keyboard_capital_open);
                } else {
                    drawIcon(key, canvas, R.drawable.common_icon_click_keyboard_capital_close);
                }
            } else if (key.codes[0] == -22) {
                drawIcon(key, canvas, R.drawable.common_icon_click_keyboard_down);
            } else if (key.codes[0] == -8) {
                // -8 is likewise not special and gets both layers here.
                drawBackground(key, canvas, R.drawable.selector_key_background);
                drawLabel(key, canvas, true);
            } else if (key.codes[0] == 32) { // 空白键
                drawBackground(key, canvas, R.drawable.selector_key_qwer);
                drawLabel(key, canvas, true);
            } else if (key.codes[0] == -21 || key.codes[0] == -6 || key.codes[0] == -7) {
                // These special codes get their large label painted again, over the one from the
                // first pass.
                drawLabel(key, canvas, true);
            } else if (isSpecialKey(key.codes[0])) {
                // 特殊键的文字已在上面绘制
            } else {
                // Any other code gets a normal-size label; special codes reaching the empty branch
                // above already have a large one.
                drawLabel(key, canvas, false);
            }
        }
    }
}
