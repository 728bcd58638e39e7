/*
 * Shows a live camera preview and tries to read a QR code from each preview frame, then returns
 * the first decoded text to the caller. The camera is opened in onResume and released in onPause,
 * while the surface callbacks track whether the preview surface exists. Preview starts only when
 * both the camera and the surface are in place, so whichever of openCamera or surfaceCreated runs
 * last starts it. A decoded result finishes the activity with the text in the scanner extra, and
 * Cancel finishes with RESULT_CANCELED.
 */
package by.valvirix.d1bdg.s2mobile;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    SurfaceHolder surfaceHolder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; while it is false, startPreview will
     * not attach the camera to the surface.
     */
    boolean surfaceReady = false;
    QRCodeReader reader = new QRCodeReader();
    boolean auth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceViewScanner)).getHolder();
        surfaceHolder.addCallback(this);

        findViewById(R.id.buttonScannerCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        AppInfo.verifyPermission(this, Manifest.permission.CAMERA);
        auth = getIntent().getBooleanExtra("auth", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        // When the auth extra was false, this resume skips the AppSecurity check once and resets
        // the flag to true, so every later resume checks again.
        if (auth)
            new AppSecurity(this).authActivity(this);
        else
            auth = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Camera.open may throw or return null when no camera can be opened; both cases leave camera
     * null and show a toast, so startPreview and releaseCamera then do nothing. If setting
     * parameters fails, the error is reported but preview is still attempted.
     */
    void openCamera() {
        try {
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "Камера недоступна", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Rotates only the on-screen preview by 90 degrees; the frame bytes passed to
            // onPreviewFrame keep the sensor orientation.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Parameters are written back only when the device lists continuous-picture focus;
            // otherwise the default focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewCallback(this);
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка камеры: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        startPreview();
    }

    void startPreview() {
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка камеры: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The preview callback is cleared before stopping so no frames arrive for a camera being
     * released. Errors are ignored and the field is nulled anyway, so openCamera can reopen on the
     * next resume.
     */
    void releaseCamera() {
        if (camera == null) return;
        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        } catch (Exception e) {
        }
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops here; the camera itself is released in onPause.
        surfaceReady = false;
        if (camera != null) camera.stopPreview();
    }

    //Кадр предпросмотра в формате NV21 размером preview-size камеры
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive after finish has been requested are ignored, so a later frame cannot
        // deliver a second result.
        if (data == null || isFinishing()) return;
        try {
            Camera.Size size = (camera != null ? camera : this.camera).getParameters().getPreviewSize();
            // Reads only the first width*height bytes of the NV21 frame, which form the luminance
            // plane, with the crop covering the whole frame.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            // decode throws when no QR code is found; the exception is swallowed and the next
            // frame is tried. On success the text goes back under the scanner extra with result
            // code 30466.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("scanner", result.getText());
            setResult(30466, intent);
            finish();
        } catch (Exception e) {
        } finally {
            // The reader is reset after every attempt, successful or not, so state from one frame
            // does not carry into the next.
            reader.reset();
        }
    }
}
