/*
 * Chooses sizes and MediaRecorder settings for camera2 video recording and still capture.
 * initVideoEncodeConfig picks a size with getBestSupportedSize, derives the bitrate from its pixel
 * count and takes a fixed frame rate, then configures the recorder from reset onward.
 * initImageEncodeConfig independently picks a JPEG output size. Both read the camera's stream
 * configuration map and index into its size list, so that list must be non-empty.
 */
package com.sellevik.social.utils;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Size;

import java.util.Arrays;
import java.util.Comparator;

public class CameraEncodeConfig {

    /**
     * Video bitrates in bits per second using 1024-based megabits of 20, 35 and 100; for example
     * 1024*1024*20 = 20,971,520.
     */
    private static final int BITRATE_720P = 1024 * 1024 * 20;
    private static final int BITRATE_1080P = 1024 * 1024 * 35;
    private static final int BITRATE_4K = 1024 * 1024 * 100;
    private static final int FRAME_RATE = 30;  // 标准帧率
    private static final int FRAME_RATE_FALLBACK = 24;
    /**
     * 初始化视频录制参数
     */
    public static void initVideoEncodeConfig(MediaRecorder recorder, CameraCharacteristics characteristics, boolean isHighQuality) {
        Size videoSize = getBestSupportedSize(characteristics, isHighQuality);

        int width = videoSize.getWidth();
        int height = videoSize.getHeight();
        int bitRate = getAdaptedBitRate(width, height);
        int frameRate = getSupportedFrameRate(characteristics);

        // MediaRecorder needs sources set before the output format, and the format before encoders
        // and sizes. reset returns a reused recorder to its initial state so this order can be
        // applied again.
        recorder.reset();

        // 音频设置
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // 视频设置
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // 音频编码参数
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 128 * 1024 = 131,072 bit/s for the AAC track.
        recorder.setAudioEncodingBitRate(128 * 1024);
        recorder.setAudioSamplingRate(44100);       // 标准采样率
        recorder.setAudioChannels(1);               // 单声道

        // 视频编码参数
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(frameRate);
        recorder.setCaptureRate(frameRate);  // 确保捕获和编码帧率一致
    }

    /**
     * 初始化图片录制参数
     */
    public static Size initImageEncodeConfig(CameraCharacteristics characteristics, boolean isHighQuality) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);

        // 按面积降序排序
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size s1, Size s2) {
                return Long.compare((long) s2.getWidth() * s2.getHeight(),
                        (long) s1.getWidth() * s1.getHeight());
            }
        });

        // 高质量模式返回最大尺寸
        if (isHighQuality) {
            return sizes[0];
        }

        // 一般质量模式：寻找合适的尺寸
        for (Size size : sizes) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080) {
                return size;
            }
        }

        // 保底方案
        return sizes[0];
    }

    /**
     * 获取最佳支持的视频尺寸
     */
    private static Size getBestSupportedSize(CameraCharacteristics characteristics, boolean isHighQuality) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map.getOutputSizes(MediaRecorder.class);

        // 定义目标尺寸（高质量使用1080p，否则720p）
        Size targetSize = isHighQuality ?
                new Size(1920, 1080) :
                new Size(1280, 720);

        // 首先尝试找到精确匹配目标尺寸的
        Size bestSize = null;
        // Either orientation counts as an exact match, so 1080x1920 satisfies a 1920x1080 target;
        // the first match in the map's order wins.
        for (Size size : sizes) {
            if ((size.getWidth() == targetSize.getWidth() && size.getHeight() == targetSize.getHeight()) ||
                    (size.getWidth() == targetSize.getHeight() && size.getHeight() == targetSize.getWidth())) {
                bestSize = size;
                break;
            }
        }

        // 如果没有精确匹配，按面积降序排序并选择最大的可用尺寸
        if (bestSize == null) {
            // Without an exact match, the largest recorder size is used even for normal quality,
            // which can be far above 720p.
            Arrays.sort(sizes, new Comparator<Size>() {
                @Override
                public int compare(Size s1, Size s2) {
                    return Long.compare((long) s2.getWidth() * s2.getHeight(),
                            (long) s1.getWidth() * s1.getHeight());
                }
            });
            bestSize = sizes[0];
        }

        return bestSize;
    }

    /**
     * 根据视频分辨率自适应获取比特率
     */
    private static int getAdaptedBitRate(int width, int height) {
        // Pixel count picks the tier. 1920x1080 = 2,073,600 reaches the 1080p tier, and 2560x1440
        // also lands there because it is below 3840x2160.
        int pixels = width * height;

        // 4K级别
        if (pixels >= (3840 * 2160)) {
            return BITRATE_4K;
        }
        // 1080p级别
        else if (pixels >= (1920 * 1080)) {
            return BITRATE_1080P;
        }
        // 720p级别
        else if (pixels >= (1280 * 720)) {
            return BITRATE_720P;
        }
        // 根据比例计算合适的比特率
        else {
            // 基准：1280*720@20Mbps
            return (int) (BITRATE_720P * ((double) pixels / (1280 * 720)));
        }
    }

    /**
     * 获取帧率，固定使用后备帧率
     */
    private static int getSupportedFrameRate(CameraCharacteristics characteristics) {
        // Returns 24 whatever the camera reports, so setVideoFrameRate and setCaptureRate both
        // receive 24.
        return FRAME_RATE_FALLBACK;
    }
}
