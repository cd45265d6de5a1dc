/*
 * Runs a camera2 preview on a TextureView: a tap saves a JPEG and a long press records an MP4,
 * both into the cache directory. The file is then handed to PostDynamicActivity and the screen
 * finishes. initCamera picks the camera once, and onResume starts the camera HandlerThread.
 * openCamera only proceeds once both the handler and the texture exist, whichever arrives second.
 * startSession builds a session of the preview surface plus one output: the ImageReader for
 * photos, or the MediaRecorder surface while recording. Switching modes therefore closes and
 * rebuilds the session, and onPause stops any recording, closes the camera and quits the thread.
 */
package com.sellevik.social.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.sellevik.social.R;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.CameraEncodeConfig;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 拍摄页：轻触拍照，长按录像，松开结束。拍完带着文件路径进入发布页
 */
public class CaptureActivity extends AVBaseThemeActivity {
    private static final String TAG = "CaptureActivity";

    private TextureView textureView;
    private String cameraId;
    /**
     * Characteristics of the chosen camera, read for photo size, video config, preview sizes and
     * orientation hints.
     */
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Created with room for one image, which is closed as soon as it is written.
     */
    private ImageReader imageReader;
    private MediaRecorder mediaRecorder;
    private String videoPath;
    /**
     * Set before the recording session exists; the touch listener and onPause use it to decide
     * whether stopRecord must run.
     */
    private boolean isRecording;
    private HandlerThread cameraThread;
    /**
     * Camera, session and image callbacks all run on this background thread, not the UI thread.
     */
    private Handler cameraHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        textureView = findViewById(R.id.texture_preview);
        findViewById(R.id.iv_capture_close).setOnClickListener(v -> ActionUtils.finish(this));
        findViewById(R.id.view_shutter).setOnClickListener(v -> takePicture());
        // Returning true consumes the long press, so the click listener does not also take a
        // picture.
        findViewById(R.id.view_shutter).setOnLongClickListener(v -> {
            startRecord();
            return true;
        });
        findViewById(R.id.view_shutter).setOnTouchListener((v, event) -> {
            // Returning false lets click and long-click detection still see the events; release
            // stops only a recording that was started.
            if (isRecording && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                stopRecord();
            }
            return false;
        });
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
        initCamera();
    }

    // 选后置摄像头（没有则取第一个）
    private void initCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // The first id is a fallback that any back-facing camera overrides, so with
                // several back cameras the last one listed wins; e.g. "0" back and "1" front keeps
                // "0".
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                    characteristics = c;
                }
            }
        } catch (CameraAccessException e) {
            LogUtils.e(TAG, "camera list failed: " + e.getMessage());
        }
        // With no camera, openCamera returns at once every time, so the preview stays empty after
        // the toast.
        if (cameraId == null) {
            ToastUtils.showShort(this, "未找到可用的相机");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraThread = new HandlerThread("camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // When resuming, the surface may already exist and its listener will not fire again, so
        // the camera is opened here; otherwise onSurfaceTextureAvailable opens it.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        if (isRecording) {
            stopRecord();
        }
        closeCamera();
        // quitSafely lets messages already due finish; the next onResume creates a fresh thread
        // and handler.
        cameraThread.quitSafely();
        super.onPause();
    }

    private void openCamera() {
        // Prevents a second open when both the surface listener and onResume fire, and any open
        // before onResume has created the handler.
        if (cameraId == null || cameraDevice != null || cameraHandler == null) {
            return;
        }
        Size photoSize = CameraEncodeConfig.initImageEncodeConfig(characteristics, false);
        imageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(reader -> {
            File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes the Image, freeing the reader's single slot for the next
            // capture, and closes the stream even on failure.
            try (Image image = reader.acquireNextImage(); FileOutputStream out = new FileOutputStream(file)) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out.write(bytes);
                // goPost starts an activity, so it is posted from the camera thread to the UI
                // thread.
                runOnUiThread(() -> goPost(file.getAbsolutePath()));
            } catch (Exception e) {
                LogUtils.e(TAG, "save picture failed: " + e.getMessage());
            }
        }, cameraHandler);
        try {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    cameraDevice = camera;
                    // The first session after opening is photo mode: preview plus the ImageReader
                    // surface.
                    startSession(imageReader.getSurface(), null);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // Clearing the field lets a later openCamera pass its guard and reopen.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                }
            }, cameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            ToastUtils.showShort(this, "打开相机失败");
        }
    }

    /**
     * 建立预览会话；recorder 不为空时同时把画面送给它并开始录像
     */
    private void startSession(Surface outputSurface, MediaRecorder recorder) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Takes the first listed size no larger than 1920x1080, or the first size if all are
        // larger; e.g. 4032x3024, 1920x1080, 1280x720 gives 1920x1080.
        Size previewSize = map.getOutputSizes(SurfaceTexture.class)[0];
        for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080) {
                previewSize = size;
                break;
            }
        }
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The buffer size is set before the Surface is made, so preview frames arrive at the
        // chosen size.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface previewSurface = new Surface(texture);
        try {
            // A session's outputs are fixed when it is created, which is why recording closes the
            // photo session and builds a new one with the recorder surface.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, outputSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera may have been closed while the session was configuring; the
                    // session is then left unused.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                                recorder == null ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
                        builder.addTarget(previewSurface);
                        if (recorder != null) {
                            builder.addTarget(outputSurface);
                        }
                        session.setRepeatingRequest(builder.build(), null, cameraHandler);
                        if (recorder != null) {
                            // The recorder starts only after the session is configured and
                            // streaming to its surface.
                            recorder.start();
                        }
                    } catch (CameraAccessException | IllegalStateException e) {
                        LogUtils.e(TAG, "preview failed: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    LogUtils.e(TAG, "session configure failed");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            LogUtils.e(TAG, "create session failed: " + e.getMessage());
        }
    }

    private void takePicture() {
        // Ignored before a session is ready and during recording, when the session has no
        // ImageReader target.
        if (captureSession == null || isRecording) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // Uses the sensor orientation alone, without the device's current rotation.
            builder.set(CaptureRequest.JPEG_ORIENTATION, characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            captureSession.capture(builder.build(), null, cameraHandler);
        } catch (CameraAccessException e) {
            ToastUtils.showShort(this, "拍照失败");
        }
    }

    private void startRecord() {
        if (captureSession == null || isRecording) {
            return;
        }
        isRecording = true;
        // The photo session is closed first, since its outputs cannot include the recorder
        // surface.
        captureSession.close();
        captureSession = null;
        videoPath = new File(getCacheDir(), "VID_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        mediaRecorder = new MediaRecorder();
        // Setup runs before prepare because MediaRecorder takes its output file and orientation
        // hint only before prepare, and getSurface is valid only after it.
        CameraEncodeConfig.initVideoEncodeConfig(mediaRecorder, characteristics, false);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setOrientationHint(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
        try {
            mediaRecorder.prepare();
            startSession(mediaRecorder.getSurface(), mediaRecorder);
        } catch (Exception e) {
            ToastUtils.showShort(this, "录像失败");
            isRecording = false;
            mediaRecorder.release();
            mediaRecorder = null;
            startSession(imageReader.getSurface(), null);
        }
    }

    private void stopRecord() {
        // Cleared first so the touch listener and onPause do not call stop a second time.
        isRecording = false;
        try {
            // Repeating frames to the recorder surface are halted before the recorder is stopped.
            captureSession.stopRepeating();
            mediaRecorder.stop();
            // On success the screen moves to the post page and finishes, so no new session is
            // built.
            goPost(videoPath);
        } catch (Exception e) {
            // 录制时间过短时 stop 会失败，不生成文件
            ToastUtils.showShort(this, "录制时间太短");
            startSession(imageReader.getSurface(), null);
        } finally {
            // Runs on both paths, so a recorder is never reused after stop.
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void closeCamera() {
        // Session, device and reader are closed in that order, and each is nulled so openCamera's
        // guard passes on the next resume.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    // 进入发布页，路径以 JSON 数组传递，发布类型沿用调用方的 type
    private void goPost(String path) {
        // A late capture callback after the screen has begun finishing would otherwise still open
        // the post page.
        if (isFinishing()) {
            return;
        }
        // Wrapped as a one-element list, e.g. ["/cache/VID_1.mp4"] in JSON.
        List<String> paths = Collections.singletonList(path);
        Intent intent = new Intent(this, PostDynamicActivity.class);
        intent.putExtra(PostDynamicActivity.FILE_PATH, GsonUtils.toJson(paths));
        intent.putExtra(PostDynamicActivity.PAGE_TYPE, getIntent().getIntExtra("type", 0));
        ActionUtils.startActivity(this, intent);
        finish();
    }
}
