/*
 * Builds an AlertDialog for picking a color in HSV space, using a vertical hue bar and a
 * saturation/brightness square that are each dragged by touch. Both touch handlers and the OK
 * button share the hsv array. A drag writes one or two components, moves the matching marker,
 * repaints the new-color swatch and updates its RGB label, while the old-color swatch keeps the
 * initial color. Marker placement needs measured view sizes, so it first runs from a one-shot
 * global layout listener. OK reports getColor() to the listener; the Cancel button and a dialog
 * cancel both report onDialogCancelled.
 */
package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

/**
 * A simple dialog for selecting a color.
 */
public class ColorPickerDialog {

    /**
     * Callback for receiving the result of the {@link ColorPickerDialog}.
     */
    public interface Listener {

        /**
         * Called when the user selects a color.
         */
        void onColorSelected(ColorPickerDialog dialog, int color);

        /**
         * Called when the user cancels.
         */
        void onDialogCancelled(ColorPickerDialog dialog);
    }

    final AlertDialog dialog;
    final Listener listener;
    final View viewHue;
    final ColorPickerView viewSatBri;
    final ImageView viewCursor;
    final View viewOldColor;
    final View viewNewColor;
    final ImageView viewTarget;
    final ViewGroup viewContainer;
    final TextView codeBefore, codeAfter;
    /**
     * Current color: hue in degrees within [0, 360), saturation and value within [0, 1]. Alpha is
     * not stored, so getColor always yields an opaque color.
     */
    final float[] hsv = new float[3];

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    private void setValue(float value) {
        hsv[2] = value;
    }

    private int getColor() {
        AppLog.logInfo("ColorPickerDialog", "QuickSettings", "getColor() Color.HSVToColor(currentColorHsv) : "+Color.HSVToColor(hsv));
        return Color.HSVToColor(hsv);
    }

    private float getHue() {
        AppLog.logInfo("ColorPickerDialog", "QuickSettings", "getHue() currentColorHsv[0] : "+hsv[0]);
        return hsv[0];
    }

    private float getSaturation() {
        AppLog.logInfo("ColorPickerDialog", "QuickSettings", "getSat() currentColorHsv[1] : "+hsv[1]);
        return hsv[1];
    }

    private float getValue() {
        AppLog.logInfo("ColorPickerDialog", "QuickSettings", "getVal() currentColorHsv[2] : "+hsv[2]);
        return hsv[2];
    }

    /**
     * Extracts the red, green and blue bytes and ignores alpha; for example, 0xFF3366CC gives "51
     * | 102 | 204".
     */
    public String formatRgb(int c) {
        String warna = "";
        float R = (c >> 16) & 0xff;
        float G = (c >> 8) & 0xff;
        float B = (c) & 0xff;
        try {
            warna = ((int) R) + " | " + ((int) G) + " | " + ((int) B);
        } catch (Exception e) {
        }
        return warna;
    }

    /**
     * Creates a new dialog to select a color.
     * @param context used to access resources.
     * @param color the initially selected color.
     * @param listener called when the user selects a color.
     */
    public ColorPickerDialog(Context context, int color, Listener listener) {
        this.listener = listener;
        // The alpha of the initial color is dropped here, so a translucent input comes back opaque
        // from OK.
        Color.colorToHSV(color, hsv);
        AppLog.logInfo("ColorPickerDialog", "QuickSettings", "ColorPickerDialog() currentColorHsv[0] : "+hsv[0]);
        AppLog.logInfo("ColorPickerDialog", "QuickSettings", "ColorPickerDialog() currentColorHsv[1] : "+hsv[1]);
        AppLog.logInfo("ColorPickerDialog", "QuickSettings", "ColorPickerDialog() currentColorHsv[2] : "+hsv[2]);

        final View view = LayoutInflater.from(context).inflate(R.layout.color_picker_dialog, null);
        viewHue = view.findViewById(R.id.picker_viewHue);
        viewSatBri = (ColorPickerView) view.findViewById(R.id.picker_viewSatBri);
        viewCursor = (ImageView) view.findViewById(R.id.picker_cursor);
        viewOldColor = view.findViewById(R.id.picker_warnaLama);
        viewNewColor = view.findViewById(R.id.picker_warnaBaru);
        viewTarget = (ImageView) view.findViewById(R.id.picker_target);
        viewContainer = (ViewGroup) view.findViewById(R.id.picker_viewContainer);
        codeBefore = (TextView) view.findViewById(R.id.pickerCodeBefore);
        codeAfter = (TextView) view.findViewById(R.id.pickerCodeAfter);

        // initialize the colors and RGB codes before / after
        viewSatBri.setHue(getHue());
        // Both swatches start with the initial color; only the new one follows later drags.
        viewOldColor.setBackgroundColor(color);
        viewNewColor.setBackgroundColor(color);

        String code = formatRgb(color);
        codeBefore.setText(code);
        codeAfter.setText(code);

        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Down, move and up all set the hue, and returning true keeps the move and up
                // events arriving after the down.
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    float y = event.getY();
                    if (y < 0.f) y = 0.f;
                    if (y > viewHue.getMeasuredHeight()) {
                        y = viewHue.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
                    }
                    // Maps the top of the bar to 360 and the bottom toward 0; for example, height
                    // 360 px and y 90 give 360 - 1 * 90 = 270. A 360 at the top then wraps to 0 to
                    // stay within [0, 360).
                    float hue = 360.f - 360.f / viewHue.getMeasuredHeight() * y;
                    if (hue == 360.f) hue = 0.f;
                    setHue(hue);

                    // The square is re-tinted for the new hue while saturation and value stay
                    // unchanged.
                    viewSatBri.setHue(getHue());
                    positionHueCursor();
                    viewNewColor.setBackgroundColor(getColor());

                    String code = formatRgb(Color.HSVToColor(hsv));
                    codeAfter.setText(code);
                    return true;
                }
                return false;
            }
        });

        viewSatBri.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

                    float x = event.getX();
                    float y = event.getY();

                    // Unlike the hue bar, x and y may reach the full width and height, giving
                    // saturation 1 and value 0 at those edges.
                    if (x < 0.f) x = 0.f;
                    if (x > viewSatBri.getMeasuredWidth()) {
                        x = viewSatBri.getMeasuredWidth() ;
                    }

                    if (y < 0.f) y = 0.f;
                    if (y > viewSatBri.getMeasuredHeight()) {
                        y = viewSatBri.getMeasuredHeight();
                    }

                    // Saturation grows left to right and value falls top to bottom; for example, a
                    // 200 px square touched at x 50, y 150 gives saturation 0.25 and value 1 -
                    // 0.75 = 0.25.
                    setSaturation(1.f / (viewSatBri.getMeasuredWidth()) * x );
                    setValue( 1.f - (1.f / (viewSatBri.getMeasuredHeight())* y) );

                    positionSatBriTarget();

                    viewNewColor.setBackgroundColor(getColor());

                    String code = formatRgb(Color.HSVToColor(hsv));
                    codeAfter.setText(code);
                    return true;
                }
                return false;
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (ColorPickerDialog.this.listener != null) {
                            ColorPickerDialog.this.listener.onColorSelected(ColorPickerDialog.this, getColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // This button and the cancel listener below both report onDialogCancelled, so
                    // the listener sees the same outcome for either way of backing out.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (ColorPickerDialog.this.listener != null) {
                            ColorPickerDialog.this.listener.onDialogCancelled(ColorPickerDialog.this);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (ColorPickerDialog.this.listener != null) {
                            ColorPickerDialog.this.listener.onDialogCancelled(ColorPickerDialog.this);
                        }
                    }
                })
                .create();
        // Zero spacing around the custom view.
        dialog.setView(view, 0, 0, 0, 0);
        // Measured sizes and positions are zero until the first layout pass, so the markers are
        // placed here; the listener removes itself so later layouts do not reset them.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                positionHueCursor();
                positionSatBriTarget();

                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    protected void positionHueCursor() {
        // Inverse of the hue-bar touch mapping: height 360 and hue 270 give y 90. Hue 0 gives y
        // equal to the height, which is moved to 0 so the cursor sits at the top, matching the
        // touch code's wrap.
        float y = viewHue.getMeasuredHeight() - (getHue() * viewHue.getMeasuredHeight() / 360.f);
        if (y == viewHue.getMeasuredHeight()) y = 0.f;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewCursor.getLayoutParams();
        // Centers the cursor horizontally on the hue bar's left edge and vertically on y. getLeft
        // and getTop are relative to the parent, while margins count from inside the container's
        // padding, hence the padding subtraction.
        layoutParams.leftMargin = (int) (viewHue.getLeft() - Math.floor(viewCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (viewHue.getTop() + y - Math.floor(viewCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
        viewCursor.setLayoutParams(layoutParams);
    }

    protected void positionSatBriTarget() {
        // Inverse of the square's touch mapping: saturation 0.25 and value 0.25 in a 200 px square
        // give x 50, y 150.
        float x = getSaturation() * viewSatBri.getMeasuredWidth() ;
        float y = (1.f - getValue()) * viewSatBri.getMeasuredHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewTarget.getLayoutParams();
        // Centers the target on that point, using the same parent-to-margin conversion as
        // positionHueCursor.
        layoutParams.leftMargin = (int) (viewSatBri.getLeft() + x - Math.floor(viewTarget.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
        layoutParams.topMargin = (int) (viewSatBri.getTop() + y - Math.floor(viewTarget.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
        viewTarget.setLayoutParams(layoutParams);
    }

    /** Shows the dialog on screen. */
    public void show() {
        // The markers are positioned by the layout listener once the dialog's view is first laid
        // out.
        dialog.show();
    }
}
