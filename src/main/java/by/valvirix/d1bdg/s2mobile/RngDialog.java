/*
 * Fills a byte array of the requested size from finger movements and hands it to a listener. Each
 * touch compares the angle of the current raw screen point with the previous one, keeps two low
 * bits of that difference and shifts them into the current byte. After eight touches the byte is
 * complete and the progress bar advances. When all bytes are filled, the array is XORed with
 * SecureRandom output and passed to onGenerated, and the dialog closes. byte_num, bit_num, X and Y
 * carry this state between touch events.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.security.SecureRandom;

public class RngDialog {
    eventsListener events;
    Context context;
    boolean cancelButton;
    byte [] rng;
    /**
     * Index of the byte being filled, and the number of touches already folded into it (0 to 7).
     */
    int byte_num =0;
    int bit_num =0;
    /**
     * Raw coordinates of the previous accepted touch, 0,0 before the first one.
     */
    double X=0, Y=0;

    interface eventsListener {
        public void onGenerated(byte[] rng);
        public void onCancel();
    }

    public RngDialog(Context context, int byte_count, boolean cancel, eventsListener events) {
        this.context = context;
        this.cancelButton = cancel;
        rng = new byte[byte_count];
        this.events = events;
    }

    public void show() {
        View dlgRngData = LayoutInflater.from(context).inflate(R.layout.rng_data_view, null);
        final TextView rngXY = (TextView)dlgRngData.findViewById(R.id.textViewRngXY);
        final ProgressBar progressRng = (ProgressBar)dlgRngData.findViewById(R.id.progressBarRng);
        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setTitle("Сбор случайных данных")
                .setIcon(R.mipmap.info)
                .setView(dlgRngData)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (RngDialog.this.events != null)
                            RngDialog.this.events.onCancel();
                    }
                });
        if(RngDialog.this.cancelButton)
            alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (RngDialog.this.events != null)
                        RngDialog.this.events.onCancel();
                }
            });
        final AlertDialog dialog = alert.create();
        // Without the cancel button the dialog also ignores the back key and taps outside it.
        dialog.setCancelable(RngDialog.this.cancelButton);
        dlgRngData.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                rngXY.setText(Float.toString(motionEvent.getRawX())
                        + ", " + Float.toString(motionEvent.getRawY()));

                // Once all bytes are filled, further touches only update the coordinate text.
                if(RngDialog.this.byte_num < RngDialog.this.rng.length) {
                    double cX = motionEvent.getRawX();
                    double cY = motionEvent.getRawY();

                    // Touches at a zero or negative coordinate are skipped without updating the
                    // stored point.
                    if(cX<=0 || cY<=0)
                        return true;

                    // get the angle
                    double sin2 = X==0 && Y==0 ? 0: Y /
                            Math.sqrt(X * X + Y * Y) * 65536.0;
                    double sin1 = cX==0 && cY==0 ? 0: cY /
                            Math.sqrt(cX * cX + cY * cY) * 65536.0;

                    double delta;
                    if (sin1 > sin2)
                        delta = sin1 - sin2;
                    else
                        delta = sin2 - sin1;

                    // With the point (300,400) and a previous point of 0,0, sin1 is 400/500*65536
                    // = 52428.8 and sin2 is 0. The delta truncates to 52428, whose two low bits
                    // are 0.
                    RngDialog.this.rng[RngDialog.this.byte_num] |= (byte) ((byte) delta & 3);

                    // The eighth touch completes a byte without shifting. The seven touches before
                    // it each shift the byte left by one.
                    if(RngDialog.this.bit_num ==7){
                        // Uses the index before it is incremented, e.g. finishing byte 3 of 32
                        // shows 3*100/32 = 9%.
                        progressRng.setProgress(RngDialog.this.byte_num *100/RngDialog.this.rng.length);
                        RngDialog.this.bit_num =0;
                        RngDialog.this.byte_num++;
                    }
                    else {
                        RngDialog.this.rng[RngDialog.this.byte_num] <<= 1;
                        RngDialog.this.bit_num++;
                    }

                    if(RngDialog.this.byte_num >= RngDialog.this.rng.length) {
                        progressRng.setProgress(100);
                        // The touch-derived bytes are XORed with an equal number of SecureRandom
                        // bytes before delivery.
                        mixSystemRandom(RngDialog.this.rng);
                        if (RngDialog.this.events != null)
                            RngDialog.this.events.onGenerated(RngDialog.this.rng);
                        dialog.dismiss();
                    }

                    RngDialog.this.X = cX;
                    RngDialog.this.Y = cY;
                }
                return true;
            }
        });
        dialog.show();
    }

    private static void mixSystemRandom(byte[] data) {
        byte[] extra = new byte[data.length];
        new SecureRandom().nextBytes(extra);
        for (int i = 0; i < data.length; i++)
            data[i] ^= extra[i];
    }
}
